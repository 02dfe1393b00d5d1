/*
 * Drives the whole game through GameHost. Each test launches or relaunches DVDMidlet on in-memory
 * record stores, sends keys through MainCanvas's own handlers, then polls engine and canvas fields
 * by reflection until the expected state appears. The helpers above the tests read record stores,
 * sound slots and image slots straight from the game's static fields. walkRightTo and the await
 * helpers wrap GameHost.await so that a test can block on a text index, a field value or the
 * player's movement. launch starts from empty stores, while relaunch keeps what the last run
 * saved; the continue and options tests rely on that.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/** One test a job (see NOTES.md), through the game as GameLoader joins it. */
public class JobsTest extends GameHost {

    /**
     * Reads the named static RecordStore field of GameStorage. getNumRecords throws
     * RecordStoreNotOpenException once that store is closed, and the exit test relies on this.
     */
    int records(String store) throws Exception {
        return ((RecordStore) get("GameStorage", null, store)).getNumRecords();
    }

    /**
     * Indexes the SoundBank's static sounds array as it stands now. A bank built later replaces
     * it, so a slot can read as null, as the last sound test checks.
     */
    Object sound(int slot) throws Exception {
        return ((Object[]) get("game.util.SoundBank", null, "sounds"))[slot];
    }

    /**
     * Reads the playing flag of the sound in that slot. An empty slot makes the field read fail.
     */
    boolean playing(int slot) throws Exception {
        return (Boolean) get("com.nokia.mid.sound.Sound", sound(slot), "playing");
    }

    /**
     * Reaches the images array through the static imageSet of AnimatedSprite. The pixel tests
     * index their image slots here.
     */
    Image image(int slot) throws Exception {
        return ((Image[]) get("ImageSet", get("AnimatedSprite", null, "imageSet"), "images"))[slot];
    }

    /** Holds the right key until the game shows the given text. */
    void walkRightTo(final int messageIndex) throws Exception {
        // Maps the game action to the device key once. It is final so the anonymous check can use
        // it.
        final int right = canvas.getKeyCode(Canvas.RIGHT);
        await("text " + messageIndex, new Check() {
            public boolean ok(GameHost h) throws Exception {
                // Sends the press again on each poll, about every 60 ms with the await's own
                // sleep, until messageIndex reaches the wanted index.
                h.call("MainCanvas", h.canvas, "keyPressed", right);
                Thread.sleep(50);
                return h.num("GameEngine", "messageIndex") == messageIndex;
            }
        });
        // messageIndex can change before the page is up, so this also waits for screen state 3 and
        // for loading to end before the key is released.
        awaitText(messageIndex);
        call("MainCanvas", canvas, "keyReleased", right);
    }

    void awaitPlayerAbove(final int y) throws Exception {
        await("the player moving up from " + y, new Check() {
            public boolean ok(GameHost h) throws Exception {
                // Only needs y to be smaller than the given value, not an exact spot, so one tick
                // of movement is enough.
                return h.sy(50) < y;
            }
        });
    }

    void awaitPlay() throws Exception {
        await("play resumed", new Check() {
            public boolean ok(GameHost h) throws Exception {
                // Both must hold: the engine ticks again and the canvas menu is no longer drawn.
                return !h.bool("GameEngine", "halted") && !(Boolean) h.get("MainCanvas", h.canvas, "menuVisible");
            }
        });
    }

    void awaitNum(final String cls, final String name, final int value) throws Exception {
        await(cls + "." + name + " == " + value, new Check() {
            public boolean ok(GameHost h) throws Exception {
                // A null class reads the field from the MainCanvas instance through num(String);
                // otherwise it reads a static field of the named class.
                return (cls == null ? h.num(name) : h.num(cls, name)) == value;
            }
        });
    }

    @Test
    public void launchLoadsTheGameAndOpensTheMenuOnContinueWhenSaved() throws Exception {
        launch();
        // Empty stores start the menu at index 0, with dataStore already holding seven records,
        // image 0 loaded and sound slot 2 playing.
        assertEquals(0, num("selectedIndex"));
        assertEquals(7, records("dataStore"));
        assertNotNull(image(0));
        assertTrue(playing(2));
        // A level-2 save is written into the stores that relaunch keeps, and the menu then opens
        // on index 1.
        call("GameStorage", get("GameEngine", null, "levels"), "saveGame", engine(), 2);
        relaunch();
        assertEquals(1, num("selectedIndex"));
    }

    @Test
    public void mainMenuCyclesAndExitQuits() throws Exception {
        launch();
        key(Canvas.RIGHT);
        // One RIGHT from 0 gives 1. Two LEFTs from 1 pass 0 and wrap to 3.
        awaitNum(null, "selectedIndex", 1);
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        awaitNum(null, "selectedIndex", 3);
        // Entry 3 opens text page 1; the second FIRE confirms it.
        key(Canvas.FIRE);
        awaitText(1);
        assertEquals(3, num("screenState"));
        assertTrue(text().contains("Exit the game?"));
        key(Canvas.FIRE);
        await("the midlet destroyed", new Check() {
            public boolean ok(GameHost h) throws Exception {
                // destroyed belongs to MIDlet itself, so field0 looks it up on MIDlet.class and
                // not through the game's loader.
                Object destroyed = h.field0(MIDlet.class, "destroyed").get(h.midlet);
                return (Boolean) destroyed;
            }
        });
        // After quitting, the sprites' image set is dropped and the save store is closed, so
        // counting its records must throw.
        assertNull(get("AnimatedSprite", null, "imageSet"));
        try {
            records("saveStore");
            fail("the save store is still open");
        } catch (RecordStoreNotOpenException closed) {
        }
    }

    @Test
    public void newGameLoadsLevelOneAndPlacesThePlayerInItsFirstArea() throws Exception {
        newGame();
        assertEquals(1, num("GameEngine", "currentLevel"));
        // Level one leaves three area records and two message records in the stores.
        assertEquals(3, records("areaStore"));
        assertEquals(2, records("messageStore"));
        assertEquals(0x304030, pixel(image(66), 0, 0));
        assertEquals(0x304030, pixel(image(65), 100, 100));
        // Sprite slot 10 of the first area carries code 101, and play starts with the menu hidden.
        assertEquals(101, ints("codes")[10]);
        assertFalse((Boolean) get("MainCanvas", canvas, "menuVisible"));
    }

    @Test
    public void playerWalksThreePixelsATickUntilAWallAndThePanelShowsTheHits() throws Exception {
        newGame();
        // UP is pressed and held, with no release until the wall.
        call("MainCanvas", canvas, "keyPressed", canvas.getKeyCode(Canvas.UP));
        awaitPlayerAbove(100);
        // The player starts at y 100, so any y seen while moving must differ from 100 by a
        // multiple of 3.
        assertEquals(0, (100 - sy(50)) % 3);
        // The player stops at y 4, and 300 ms later is still there.
        awaitPlayer(40, 4);
        Thread.sleep(300);
        assertEquals(4, sy(50));
        call("MainCanvas", canvas, "keyReleased", canvas.getKeyCode(Canvas.UP));
        set("GameEngine", null, "needRedraw", true);
        // needRedraw is forced so that paint draws the whole frame. Then a red pixel at 9,9 and
        // the 0x304030 background at 100,100 are checked.
        Image frame = frame();
        assertEquals(0xFF0000, pixel(frame, 9, 9));
        assertEquals(0x304030, pixel(frame, 100, 100));
    }

    @Test
    public void enemyContactTakesAHitAndStartsTheCooldown() throws Exception {
        newGame();
        // Moving the player onto enemy 40 drops health to 2 and leaves a positive cooldown.
        place(50, sx(40), sy(40));
        awaitNum("GameEngine", "health", 2);
        assertTrue(num("GameEngine", "cooldown") > 0);
    }

    @Test
    public void gameOverAsksToContinueYesResumesTheSaveAndNoSavesAndQuits() throws Exception {
        newGame();
        // This level-2 save is what the continue answer resumes.
        call("GameStorage", get("GameEngine", null, "levels"), "saveGame", engine(), 2);
        set("GameEngine", null, "health", 1);
        // With health at 1, one contact ends the game and shows text 7.
        place(50, sx(40), sy(40));
        awaitText(7);
        assertTrue(text().contains("Game over."));
        // FIRE closes the text and shows screen 7. FIRE there on the default answer resumes the
        // save: level 2, player at 40,100, health 3.
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 7);
        key(Canvas.FIRE);
        awaitNum("GameEngine", "currentLevel", 2);
        awaitPlayer(40, 100);
        assertEquals(3, num("GameEngine", "health"));
        set("GameEngine", null, "health", 0);
        // Health forced to 0 brings game over again without any contact.
        awaitText(7);
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 7);
        // DOWN then FIRE picks the other answer. The game is hidden back at the main menu, and
        // saveStore holds four records.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 0);
        assertTrue(bool("MainCanvas", "gameHidden"));
        assertEquals(4, records("saveStore"));
    }

    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        launch();
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        // On empty stores index 1 shows text 6, and FIRE returns to the menu.
        awaitText(6);
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 0);
        // LEFT back to index 0 starts a new game.
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        awaitPlayer(40, 100);
        // Walking right from level 1 ends on text 500 with currentLevel 2.
        walkRightTo(500);
        assertTrue(text().contains("The end."));
        assertEquals(2, num("GameEngine", "currentLevel"));
        // Closing that page returns to the menu with index 1 selected. Continuing then restores
        // level 2, whose codes[4] is 102.
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 0);
        assertEquals(1, num("selectedIndex"));
        key(Canvas.FIRE);
        awaitPlayer(40, 100);
        assertEquals(2, num("GameEngine", "currentLevel"));
        assertEquals(102, ints("codes")[4]);
    }

    @Test
    public void optionsChangeVolumeAndSpeedAndAreReadBackOnTheNextLaunch() throws Exception {
        launch();
        // Index 2 opens screen 2. Its first entry sets volume 0, the next sets sleepMs 170, and
        // the third returns to the menu, still on index 2.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 2);
        key(Canvas.FIRE);
        awaitNum("game.util.SoundBank", "volume", 0);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        awaitNum("GameEngine", "sleepMs", 170);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 0);
        assertEquals(2, num("selectedIndex"));
        // relaunch keeps the stores, so both settings come back from them.
        relaunch();
        assertEquals(0, num("game.util.SoundBank", "volume"));
        assertEquals(170, num("GameEngine", "sleepMs"));
    }

    @Test
    public void pauseMenuStopsPlayChangesVolumeAndQuitSaves() throws Exception {
        newGame();
        // -6 reaches keyPressed unmapped, because key() maps only positive codes. It opens screen
        // 6 and halts the engine.
        key(-6);
        awaitNum(null, "screenState", 6);
        assertTrue(bool("GameEngine", "halted"));
        // DOWN, FIRE sets volume 0; UP, FIRE resumes play.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        awaitNum("game.util.SoundBank", "volume", 0);
        key(Canvas.UP);
        key(Canvas.FIRE);
        awaitPlay();
        // The menu is opened again; UP, FIRE now quits to the main menu, hiding the game and
        // saving.
        key(-6);
        awaitNum(null, "screenState", 6);
        key(Canvas.UP);
        key(Canvas.FIRE);
        awaitNum(null, "screenState", 0);
        assertTrue(bool("MainCanvas", "gameHidden"));
        assertEquals(4, records("saveStore"));
    }

    @Test
    public void textPageShowsItsImageScrollsAndClosesBackToPlay() throws Exception {
        newGame();
        // From 48,190, holding RIGHT reaches the trigger for text 5.
        place(50, 48, 190);
        call("MainCanvas", canvas, "keyPressed", canvas.getKeyCode(Canvas.RIGHT));
        awaitText(5);
        call("MainCanvas", canvas, "keyReleased", canvas.getKeyCode(Canvas.RIGHT));
        assertTrue(text().contains("Move with up, down, left, right."));
        // The page's image shows green at width-5,5.
        assertEquals(0x00C000, pixel(frame(), canvas.getWidth() - 5, 5));
        // While lines remain below, painting a frame advances the scroll arrow's frameTimer.
        Object arrow = get("MainCanvas", null, "scrollArrow");
        int timer = (Integer) get("AnimatedSprite", arrow, "frameTimer");
        frame();
        assertNotEquals(timer, get("AnimatedSprite", arrow, "frameTimer"));
        // Scrolling ends at itemCount - 4, and that many DOWN presses bring selectedIndex there.
        int last = num("itemCount") - 4;
        for (int i = 0; i < last; i++) {
            key(Canvas.DOWN);
        }
        awaitNum(null, "selectedIndex", last);
        // At the last position a painted frame leaves the arrow's timer as it was.
        timer = (Integer) get("AnimatedSprite", arrow, "frameTimer");
        frame();
        assertEquals(timer, get("AnimatedSprite", arrow, "frameTimer"));
        // FIRE closes the page and play goes on.
        key(Canvas.FIRE);
        awaitPlay();
    }

    @Test
    public void suspendAndHideStopBothThreadsAndResumeAndShowWakeThem() throws Exception {
        // Paused while the loading screen shows, before the loader has built the canvas.
        load();
        // pauseApp runs on a fresh DVDMidlet that has not been started and has no canvas. Any
        // exception would fail the test before newGame.
        org.microemu.MIDletBridge.setThreadMIDletContext(null);
        call("DVDMidlet", type("DVDMidlet").newInstance(), "pauseApp");
        newGame();
        // Read after newGame, so these are the running game's two loop threads.
        final Thread engine = (Thread) get("DVDMidlet", midlet, "engineThread");
        final Thread painter = (Thread) get("DVDMidlet", midlet, "canvasThread");
        // A loop counts as stopped when its thread is WAITING, the state Thread.getState reports
        // during an untimed wait.
        Check stopped = new Check() {
            public boolean ok(GameHost h) throws Exception {
                return engine.getState() == Thread.State.WAITING && painter.getState() == Thread.State.WAITING;
            }
        };
        // Once both loops wait, a pressed UP leaves the player at y 100.
        call("DVDMidlet", midlet, "pauseApp");
        await("both threads waiting", stopped);
        call("MainCanvas", canvas, "keyPressed", canvas.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        assertEquals(100, sy(50));
        // What startApp does on a resume, once past the protect check.
        call("MainCanvas", canvas, "wakeUp");
        // wakeUp on the canvas and signalUpdate on the engine restart both loops.
        call("GameEngine", engine(), "signalUpdate");
        awaitPlayerAbove(100);
        // hideNotify stops both loops and showNotify restarts them; y is taken after the stop, so
        // it must not change while hidden.
        call("MainCanvas", canvas, "hideNotify");
        await("both threads waiting", stopped);
        int y = sy(50);
        Thread.sleep(300);
        assertEquals(y, sy(50));
        call("MainCanvas", canvas, "showNotify");
        awaitPlayerAbove(y);
        // A wake that comes after the render loop saw paused, but before it waits, is not lost.
        Thread late = new Thread() {
            public void run() {
                try {
                    // Runs just after showNotify has woken the canvas. An exception also ends this
                    // thread, so only a blocking call keeps it alive.
                    call("MainCanvas", canvas, "waitForSignal");
                } catch (Exception e) {
                }
            }
        };
        late.start();
        // Waits at most two seconds; the thread must have finished by then.
        late.join(2000);
        assertFalse(late.isAlive());
    }

    @Test
    public void imageSetRecolorsEachEntryAndRewritesThePaletteCrc() throws Exception {
        launch();
        // The top-left pixel of each slot shows the colour its entry was recoloured to. Image 0 is
        // 220 pixels high.
        assertEquals(0x2A2A2A, pixel(image(0), 0, 0));
        assertEquals(0xFF0080, pixel(image(28), 0, 0));
        assertEquals(0x3FFF3F, pixel(image(31), 0, 0));
        assertEquals(0xB0B0B0, pixel(image(25), 0, 0));
        assertEquals(0x606060, pixel(image(10), 0, 0));
        assertEquals(220, image(0).getHeight());
        // data holds the last PNG ImageSet loaded, with dataOffset at its palette bytes and
        // dataLength their count.
        byte[] png = (byte[]) get("ImageSet", null, "data");
        int offset = num("ImageSet", "dataOffset");
        int length = num("ImageSet", "dataLength");
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // A PNG chunk's CRC covers its 4 type bytes, which sit just before the data, plus the data
        // itself.
        crc.update(png, offset - 4, length + 4);
        // The stored CRC is the big-endian int right after the data, read unsigned.
        long stored = java.nio.ByteBuffer.wrap(png, offset + length, 4).getInt() & 0xFFFFFFFFL;
        assertEquals(crc.getValue(), stored);

        // A palette of 100 colours: its PLTE chunk is 300 bytes long.
        byte[] rgb = new byte[100];
        // Entry i is grey i,i,i, and the alpha array is all zero.
        for (int i = 0; i < 100; i++) rgb[i] = (byte) i;
        java.awt.image.BufferedImage wide = new java.awt.image.BufferedImage(1, 1,
                java.awt.image.BufferedImage.TYPE_BYTE_INDEXED, new java.awt.image.IndexColorModel(8, 100, rgb, rgb, new byte[100]));
        // The only pixel uses entry 90.
        wide.getRaster().setSample(0, 0, 0, 90);
        java.io.File dir = java.nio.file.Files.createTempDirectory("png").toFile();
        javax.imageio.ImageIO.write(wide, "png", new java.io.File(dir, "wide.png"));
        ((org.microemu.app.classloader.MIDletClassLoader) loader).addURL(dir.toURI().toURL());
        call("ImageSet", null, "loadEntry", "0\nwide\n0 5A5A00 123456");
        // The palette is now that of the new PNG: 100 entries of 3 bytes.
        assertEquals(300, num("ImageSet", "dataLength"));
        png = (byte[]) get("ImageSet", null, "data");
        // Entry 90 starts 270 bytes in. Reading four bytes from one before it and keeping the low
        // three gives its RGB, which must be 0x123456.
        offset = num("ImageSet", "dataOffset") + 3 * 90;
        assertEquals(0x123456, java.nio.ByteBuffer.wrap(png, offset - 1, 4).getInt() & 0xFFFFFF);
    }

    @Test
    public void soundsLoadFromTheListAndPlayUnlessTheVolumeIsZero() throws Exception {
        launch();
        assertNotNull(sound(0));
        assertNotNull(sound(1));
        assertFalse(playing(0));
        // playSound starts slot 0. After setVolume 0, slot 1's gain is 0 and playSound leaves it
        // stopped.
        call("game.util.SoundBank", null, "playSound", 0);
        assertTrue(playing(0));
        call("SoundPlayer", null, "setVolume", 0);
        assertEquals(0, get("com.nokia.mid.sound.Sound", sound(1), "gain"));
        call("game.util.SoundBank", null, "playSound", 1);
        assertFalse(playing(1));
        // A bank with more slots than the list names sounds.
        make("SoundPlayer", new Class[] {int.class, int.class}, 4, 100);
        // A new bank replaces the sounds array: slot 3 gets no sound, and slot 0 gets gain 100.
        assertNull(sound(3));
        assertEquals(100, get("com.nokia.mid.sound.Sound", sound(0), "gain"));
    }
}
