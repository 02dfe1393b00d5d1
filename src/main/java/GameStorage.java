/*
 * Keeps four MIDP record stores. The data store is filled once from /msg0.txt. The save store
 * holds four numeric records. The area and message stores are rebuilt for each level. Each
 * resource text is split on '^', and each trimmed token becomes one record, so record ids follow
 * token order from 1. The constructor opens all four stores and empties area and message. initData
 * then fills the data store if it is empty, loadArea refills the per-level stores, and getText
 * reads from them. Most failures are caught and turned into defaults.
 */
import javax.microedition.rms.RecordStore;

import game.util.ResourceReader;
import game.util.Tokenizer;

public final class GameStorage
{
    public static RecordStore dataStore;
    public static RecordStore saveStore;
    public static RecordStore areaStore;
    public static RecordStore messageStore;
    
    /**
     * Either path adds 30 to selectedIndex in total (10 + 20 on a fresh fill, or 30 at once). A
     * fresh fill returns before the save store is checked, so saveExists is not set on that path.
     * Returns false on any exception.
     */
    public final boolean initData(final MainCanvas mainCanvas) {
        try {
            // The store persists between runs, so it is empty only on the first run.
            if (GameStorage.dataStore.getNumRecords() <= 0) {
                final byte[] array = ResourceReader.readResource("/msg0.txt");
                final Tokenizer tokenizer = new Tokenizer(new String(array), "^");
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
    
    /**
     * With level > 0, the given level and the current GameEngine.maxHealth are written. Otherwise
     * the stored ones are kept, or 0 if there was no save. Volume and sleepMs are always the
     * current values. Exceptions are swallowed.
     */
    public final void saveGame(final GameEngine gameEngine, final int level) {
        byte[] bytes = null;
        int savedLevel = 0;
        int savedMaxHealth = 0;
        try {
            if (GameStorage.saveStore.getNumRecords() > 0) {
                // The existing values are kept so that a save with level <= 0 only rewrites the
                // settings and leaves progress unchanged.
                savedLevel = Integer.parseInt(new String(GameStorage.saveStore.getRecord(1)));
                savedMaxHealth = Integer.parseInt(new String(GameStorage.saveStore.getRecord(3)));
                GameStorage.saveStore.closeRecordStore();
                // The store is recreated so that the new records get ids 1 to 4 again. The readers
                // rely on the order: 1 progress, 2 volume, 3 maxHealth, 4 sleepMs.
                RecordStore.deleteRecordStore("KubaSave");
                GameStorage.saveStore = RecordStore.openRecordStore("KubaSave", true);
            }
            if (level > 0) {
                bytes = Integer.toString(level).getBytes();
            }
            else {
                bytes = Integer.toString(savedLevel).getBytes();
            }
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
            bytes = Integer.toString(SoundPlayer.volume).getBytes();
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
            if (level > 0) {
                bytes = Integer.toString(GameEngine.maxHealth).getBytes();
            }
            else {
                bytes = Integer.toString(savedMaxHealth).getBytes();
            }
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
            bytes = Integer.toString(GameEngine.sleepMs).getBytes();
            GameStorage.saveStore.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads record 2, falling back to 250 when there is no save or the read or parse fails.
     */
    public final int getSavedVolume() {
        int volume = 250;
        String s = null;
        try {
            if (GameStorage.saveStore.getNumRecords() != 0) {
                s = new String(GameStorage.saveStore.getRecord(2));
                volume = Integer.parseInt(s);
            }
        }
        catch (Exception ex) {}
        return volume;
    }
    
    /**
     * Reads record 4, written from GameEngine.sleepMs, falling back to 85 on no save or failure.
     */
    public final int getSavedSetting() {
        int sleepMs = 85;
        String s = null;
        try {
            if (GameStorage.saveStore.getNumRecords() != 0) {
                s = new String(GameStorage.saveStore.getRecord(4));
                sleepMs = Integer.parseInt(s);
            }
        }
        catch (Exception ex) {}
        return sleepMs;
    }
    
    /**
     * Each store is closed, deleted and reopened so it is empty and its ids restart at 1. For
     * level 3, /lv3.txt and then /lv3a.txt go to the area store, and /msg3.txt goes to the message
     * store. On an exception the error is printed and whatever was added so far stays.
     */
    public final void loadArea(final int level) {
        try {
            GameStorage.areaStore.closeRecordStore();
            RecordStore.deleteRecordStore("KubaArea");
            GameStorage.areaStore = RecordStore.openRecordStore("KubaArea", true);
            String s = new StringBuffer().append("/lv").append(Integer.toString(level)).append(".txt").toString();
            Tokenizer tokenizer = new Tokenizer(new String(ResourceReader.readResource(s)), "^");
            while (tokenizer.hasMoreTokens()) {
                final byte[] bytes = tokenizer.nextToken().trim().getBytes();
                GameStorage.areaStore.addRecord(bytes, 0, bytes.length);
            }
            // Level 1 has no "a" file read.
            if (level > 1) {
                s = new StringBuffer().append("/lv").append(Integer.toString(level)).append("a.txt").toString();
                tokenizer = new Tokenizer(new String(ResourceReader.readResource(s)), "^");
                while (tokenizer.hasMoreTokens()) {
                    final byte[] bytes = tokenizer.nextToken().trim().getBytes();
                    GameStorage.areaStore.addRecord(bytes, 0, bytes.length);
                }
            }
            GameStorage.messageStore.closeRecordStore();
            RecordStore.deleteRecordStore("KubaMessage");
            GameStorage.messageStore = RecordStore.openRecordStore("KubaMessage", true);
            s = new StringBuffer().append("/msg").append(Integer.toString(level)).append(".txt").toString();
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
    
    /**
     * Returns record 1 and, as a side effect, loads record 3 into GameEngine.maxHealth. It returns
     * 0 when there is no save, or when either parse fails.
     */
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
    
    public final String getText(final int id) {
        String s = null;
        try {
            // Ids below 100 read the shared data store, and ids of 100 or more read the current
            // level's messages by id%100. For example, 203 reads message record 3.
            if (id < 100) {
                s = new String(GameStorage.dataStore.getRecord(id));
            }
            else {
                s = new String(GameStorage.messageStore.getRecord(id % 100));
            }
        }
        catch (Exception ex) {
            // A missing record gives null. For example, id 0, or 100 and 200, which map to record
            // 0, and RMS ids start at 1.
            return null;
        }
        return s;
    }
    
    /**
     * Data and save stores persist. Area and message stores left from an earlier run are deleted
     * so each session starts with them empty.
     */
    public GameStorage() {
        try {
            GameStorage.dataStore = RecordStore.openRecordStore("KubaData", true);
            GameStorage.saveStore = RecordStore.openRecordStore("KubaSave", true);
            GameStorage.areaStore = RecordStore.openRecordStore("KubaArea", true);
            GameStorage.messageStore = RecordStore.openRecordStore("KubaMessage", true);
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
    
    /**
     * Only the data and save stores are closed here.
     */
    public final void closeStores() {
        try {
            GameStorage.dataStore.closeRecordStore();
            GameStorage.saveStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    static {
        // The stores stay null until a GameStorage is constructed. Before that, every method hits
        // an exception inside its try and returns its fallback.
        GameStorage.dataStore = null;
        GameStorage.saveStore = null;
        GameStorage.areaStore = null;
        GameStorage.messageStore = null;
    }
}
