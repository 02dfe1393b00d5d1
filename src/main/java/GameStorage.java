import javax.microedition.rms.RecordStore;

import game.util.ResourceReader;
import game.util.Tokenizer;

public final class GameStorage
{
    public static RecordStore dataStore;
    public static RecordStore saveStore;
    public static RecordStore areaStore;
    public static RecordStore messageStore;
    
    public final boolean initData(final MainCanvas mainCanvas) {
        try {
            // On the first run, the message text is copied into the store, one record per
            // ^-separated entry.
            if (GameStorage.dataStore.getNumRecords() <= 0) {
                final byte[] array = ResourceReader.readResource("/msg0.txt");
                final Tokenizer tokenizer = new Tokenizer(new String(array), "^");
                // selectedIndex is bumped here, evidently as a loading progress counter.
                mainCanvas.selectedIndex += 10;
                while (tokenizer.hasMoreTokens()) {
                    final byte[] bytes = tokenizer.nextToken().trim().getBytes();
                    GameStorage.dataStore.addRecord(bytes, 0, bytes.length);
                }
                mainCanvas.selectedIndex += 20;
                return true;
            }
            mainCanvas.selectedIndex += 30;
            // saveExists is set when a saved game has progress above zero.
            if (this.restoreProgress() > 0) {
                mainCanvas.saveExists = true;
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    public final void saveGame(final GameEngine gameEngine, final int n) {
        byte[] bytes = null;
        int i = 0;
        int j = 0;
        try {
            if (GameStorage.saveStore.getNumRecords() > 0) {
                // The existing values are kept so that a save with n <= 0 only rewrites the
                // settings and leaves progress unchanged.
                i = Integer.parseInt(new String(GameStorage.saveStore.getRecord(1)));
                j = Integer.parseInt(new String(GameStorage.saveStore.getRecord(3)));
                GameStorage.saveStore.closeRecordStore();
                // The store is recreated so that the new records get ids 1 to 4 again. The readers
                // rely on the order: 1 progress, 2 volume, 3 maxHealth, 4 sleepMs.
                RecordStore.deleteRecordStore("KubaSave");
                GameStorage.saveStore = RecordStore.openRecordStore("KubaSave", true);
            }
            if (n > 0) {
                bytes = Integer.toString(n).getBytes();
            }
            else {
                bytes = Integer.toString(i).getBytes();
            }
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
            bytes = Integer.toString(SoundPlayer.volume).getBytes();
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
            if (n > 0) {
                bytes = Integer.toString(GameEngine.maxHealth).getBytes();
            }
            else {
                bytes = Integer.toString(j).getBytes();
            }
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
            bytes = Integer.toString(GameEngine.sleepMs).getBytes();
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception ex) {}
    }
    
    public final int getSavedVolume() {
        // These defaults are used when no save exists or the stored record cannot be read.
        int int1 = 250;
        String s = null;
        try {
            if (GameStorage.saveStore.getNumRecords() != 0) {
                s = new String(GameStorage.saveStore.getRecord(2));
                int1 = Integer.parseInt(s);
            }
        }
        catch (Exception ex) {}
        return int1;
    }
    
    public final int getSavedSetting() {
        int int1 = 85;
        String s = null;
        try {
            if (GameStorage.saveStore.getNumRecords() != 0) {
                s = new String(GameStorage.saveStore.getRecord(4));
                int1 = Integer.parseInt(s);
            }
        }
        catch (Exception ex) {}
        return int1;
    }
    
    public final void loadArea(final int n) {
        try {
            // The area and message stores are emptied before each load so that record ids always
            // start at 1 for the current level.
            GameStorage.areaStore.closeRecordStore();
            RecordStore.deleteRecordStore("KubaArea");
            GameStorage.areaStore = RecordStore.openRecordStore("KubaArea", true);
            String s = new StringBuffer().append("/lv").append(Integer.toString(n)).append(".txt").toString();
            Tokenizer tokenizer = new Tokenizer(new String(ResourceReader.readResource(s)), "^");
            while (tokenizer.hasMoreTokens()) {
                final byte[] bytes = tokenizer.nextToken().trim().getBytes();
                GameStorage.areaStore.addRecord(bytes, 0, bytes.length);
            }
            // Levels above 1 also append the records from the "a" file after the main level
            // records.
            if (n > 1) {
                s = new StringBuffer().append("/lv").append(Integer.toString(n)).append("a.txt").toString();
                tokenizer = new Tokenizer(new String(ResourceReader.readResource(s)), "^");
                while (tokenizer.hasMoreTokens()) {
                    final byte[] bytes = tokenizer.nextToken().trim().getBytes();
                    GameStorage.areaStore.addRecord(bytes, 0, bytes.length);
                }
            }
            GameStorage.messageStore.closeRecordStore();
            RecordStore.deleteRecordStore("KubaMessage");
            GameStorage.messageStore = RecordStore.openRecordStore("KubaMessage", true);
            s = new StringBuffer().append("/msg").append(Integer.toString(n)).append(".txt").toString();
            tokenizer = new Tokenizer(new String(ResourceReader.readResource(s)), "^");
            while (tokenizer.hasMoreTokens()) {
                final byte[] bytes = tokenizer.nextToken().trim().getBytes();
                GameStorage.messageStore.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }
    
    public final int restoreProgress() {
        String s = null;
        try {
            if (GameStorage.saveStore.getNumRecords() != 0) {
                s = new String(GameStorage.saveStore.getRecord(1));
                final int progress = Integer.parseInt(s);
                s = new String(GameStorage.saveStore.getRecord(3));
                GameEngine.maxHealth = Integer.parseInt(s);
                return progress;
            }
        }
        catch (Exception ex) {
            return 0;
        }
        return 0;
    }
    
    public final String getText(final int n) {
        String s = null;
        try {
            // Ids below 100 read the shared data store, and ids of 100 or more read the current
            // level's messages by n%100. For example, 203 reads message record 3.
            if (n < 100) {
                s = new String(GameStorage.dataStore.getRecord(n));
            }
            else {
                s = new String(GameStorage.messageStore.getRecord(n % 100));
            }
        }
        catch (Exception ex) {
            return null;
        }
        return s;
    }
    
    public GameStorage() {
        try {
            GameStorage.dataStore = RecordStore.openRecordStore("KubaData", true);
            GameStorage.saveStore = RecordStore.openRecordStore("KubaSave", true);
            GameStorage.areaStore = RecordStore.openRecordStore("KubaArea", true);
            GameStorage.messageStore = RecordStore.openRecordStore("KubaMessage", true);
            // Leftover area and message records from an earlier run are cleared at startup.
            if (GameStorage.areaStore.getNumRecords() > 0) {
                GameStorage.areaStore.closeRecordStore();
                RecordStore.deleteRecordStore("KubaArea");
                GameStorage.areaStore = RecordStore.openRecordStore("KubaArea", true);
            }
            if (GameStorage.messageStore.getNumRecords() > 0) {
                GameStorage.messageStore.closeRecordStore();
                RecordStore.deleteRecordStore("KubaMessage");
                GameStorage.messageStore = RecordStore.openRecordStore("KubaMessage", true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void closeStores() {
        try {
            // Only these two stores are closed here.
            GameStorage.dataStore.closeRecordStore();
            GameStorage.saveStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    static {
        GameStorage.dataStore = null;
        GameStorage.saveStore = null;
        GameStorage.areaStore = null;
        GameStorage.messageStore = null;
    }
}
