/*
 * Checks single classes by reflection after load() or launch(): the tokenizer, the text wrapper,
 * ImageSet palette commands and CRC, AnimatedSprite collision and frame stepping, GameStorage
 * saves and texts, and GameEngine.showMessage. The helpers tokens, wrap, palette and storage each
 * build or reach one object and return its output, so assertions can compare strings, numbers or
 * bytes. Tests that need only classes call load(). Those using the engine's static state or record
 * stores call launch().
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, each class loaded through the emulator's MIDlet class loader. */
public class RulesTest extends GameHost {

    /**
     * Builds a Tokenizer from text, delimiters and a return-delimiters flag, then drains it with
     * hasMoreTokens and nextToken.
     */
    List<Object> tokens(Object... args) throws Exception {
        Object tokenizer = make("game.util.Tokenizer", new Class[] {String.class, String.class, boolean.class}, args);
        List<Object> list = new ArrayList<Object>();
        while ((Boolean) call("game.util.Tokenizer", tokenizer, "hasMoreTokens")) {
            list.add(call("game.util.Tokenizer", tokenizer, "nextToken"));
        }
        return list;
    }

    @Test
    public void tokenizerSkipsRunsOfDelimitersOrReturnsEachAndThrowsPastTheEnd() throws Exception {
        load();
        // Without the flag, leading, trailing and doubled commas give no tokens.
        assertEquals("[a, b]", tokens(",a,,b,", ",", false).toString());
        // With it, each comma comes back as a token of its own.
        assertEquals("[a, ,, ,, b]", tokens("a,,b", ",", true).toString());
        // The two-argument constructor on delimiters only yields no token.
        Object empty = make("game.util.Tokenizer", new Class[] {String.class, String.class}, ",,", ",");
        try {
            call("game.util.Tokenizer", empty, "nextToken");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Reflection wraps the thrown exception, so its cause is checked.
            assertEquals("game.util.NoMoreTokensException", e.getCause().getClass().getName());
        }
    }

    String wrap(String text, int width) throws Exception {
        // The wrapper uses the default font, so widths are measured the same way as below.
        Object wrapper = make("game.util.TextWrapper", new Class[] {String.class, int.class, Font.class},
                text, width, Font.getDefaultFont());
        return call("game.util.TextWrapper", wrapper, "wrapLines").toString();
    }

    @Test
    public void textWrapperBreaksBeforeTheWordThatOverflowsAndEndsEachParagraph() throws Exception {
        load();
        Font font = Font.getDefaultFont();
        // The width fits "aaa" plus " bbb" exactly.
        int width = font.stringWidth("aaa") + font.stringWidth(" bbb");
        // " ccc" keeps its leading space on the next line, and a "\n" entry ends the paragraph.
        assertEquals("[aaa bbb,  ccc, \n]", wrap("aaa bbb ccc", width));
        // With width 1 no word fits: the first line is empty and each word gets its own line.
        assertEquals("[, aaa,  bbb, \n]", wrap("aaa bbb", 1));
        // A newline in the text ends a paragraph early.
        assertEquals("[x, \n, y, \n]", wrap("x\ny", width));
    }

    byte[] palette(String commands, int... rgb) throws Exception {
        // Each int keeps only its low byte.
        byte[] data = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++) data[i] = (byte) rgb[i];
        set("ImageSet", null, "data", data);
        set("ImageSet", null, "dataOffset", 0);
        set("ImageSet", null, "dataLength", data.length);
        // The bytes form the whole palette, at offset 0 with full length; the commands change the
        // array in place, and it is returned.
        call("ImageSet", null, "applyCommands", commands);
        return data;
    }

    void assertPalette(byte[] data, int... rgb) {
        for (int i = 0; i < rgb.length; i++) assertEquals("entry byte " + i, rgb[i], data[i] & 0xFF);
    }

    @Test
    public void paletteCommandsRecolourTheirEntries() throws Exception {
        load();
        // Entries equal to 808080 become FF0000, and 010203 is left alone.
        assertPalette(palette("0 808080 FF0000", 0x80, 0x80, 0x80, 1, 2, 3, 0x80, 0x80, 0x80),
                0xFF, 0, 0, 1, 2, 3, 0xFF, 0, 0);
        // 60,60,60 becomes 40,20,60, while the second entry stays.
        assertPalette(palette("1 39", 0x60, 0x60, 0x60, 0x10, 0x20, 0x30), 0x40, 0x20, 0x60, 0x10, 0x20, 0x30);
        // Red and blue swap: 10,20,30 becomes 30,20,10.
        assertPalette(palette("2 2", 0x10, 0x20, 0x30), 0x30, 0x20, 0x10);
        // Each byte becomes FF minus it: 10 gives EF.
        assertPalette(palette("9 3", 0x10, 0x20, 0x30), 0xEF, 0xDF, 0xCF);
        // With flag 1, 102030 is added, capped at FF: F8+10 gives FF, 10+20 gives 30, 0+30 gives
        // 30.
        assertPalette(palette("4 102030 1", 0xF8, 0x10, 0), 0xFF, 0x30, 0x30);
        // With flag 0 it is subtracted, floored at 0: F8-10 gives E8, and the rest give 0.
        assertPalette(palette("4 102030 0", 0xF8, 0x10, 0), 0xE8, 0, 0);
        // The CRC of the four bytes IEND is the fixed CRC of a PNG end chunk.
        assertEquals(0xAE426082, call("ImageSet", null, "computeCrc", "IEND".getBytes(), 4));
    }

    @Test
    public void spritesCollideOnlyWhenTheyOverlapAndAnimateByFrameStep() throws Exception {
        launch();
        Class<?>[] box = {int.class, int.class, int.class, int.class};
        // a covers x 0 to 9. b at x 10 only touches it, so no collision; at x 9 they share a
        // column.
        Object a = make("AnimatedSprite", box, 0, 0, 10, 10);
        Object b = make("AnimatedSprite", box, 10, 0, 10, 10);
        set("AnimatedSprite", b, "hidden", false);
        assertFalse((Boolean) call("AnimatedSprite", a, "collidesWith", b));
        set("AnimatedSprite", b, "x", 9);
        assertTrue((Boolean) call("AnimatedSprite", a, "collidesWith", b));
        set("AnimatedSprite", a, "collidable", false);
        // a not collidable, or b hidden, gives no collision in either direction.
        assertFalse((Boolean) call("AnimatedSprite", a, "collidesWith", b));
        set("AnimatedSprite", b, "hidden", true);
        assertFalse((Boolean) call("AnimatedSprite", b, "collidesWith", a));

        set("AnimatedSprite", b, "loopStart", 1);
        set("AnimatedSprite", b, "frame", 1);
        set("AnimatedSprite", b, "lastFrame", 2);
        set("AnimatedSprite", b, "frameStep", 50);
        // A small off-screen image gives draw a Graphics to paint into.
        javax.microedition.lcdui.Graphics g = Image.createImage(20, 20).getGraphics();
        int[] frames = new int[6];
        // b is hidden only on the first draw.
        for (int i = 0; i < 6; i++) {
            set("AnimatedSprite", b, "hidden", i == 0);
            call("AnimatedSprite", b, "draw", g);
            frames[i] = (Integer) get("AnimatedSprite", b, "frame");
        }
        // The frame changes every second draw within 1..2, then wraps back to loopStart 1.
        assertEquals("[1, 1, 2, 2, 1, 1]", java.util.Arrays.toString(frames));
        set("AnimatedSprite", b, "loop", false);
        // With loop off, it stops at lastFrame 2 and frameStep drops to 0.
        for (int i = 0; i < 4; i++) call("AnimatedSprite", b, "draw", g);
        assertEquals(2, get("AnimatedSprite", b, "frame"));
        assertEquals(0, get("AnimatedSprite", b, "frameStep"));
    }

    Object storage(String method, Object... args) throws Exception {
        return call("GameStorage", get("GameEngine", null, "levels"), method, args);
    }

    @Test
    public void storageDefaultsSavesKeepProgressAndReadsTexts() throws Exception {
        launch();
        // Fresh stores give volume 250, setting 85 and progress 0.
        assertEquals(250, storage("getSavedVolume"));
        assertEquals(85, storage("getSavedSetting"));
        assertEquals(0, storage("restoreProgress"));
        set("GameEngine", null, "maxHealth", 5);
        // The first save records progress 2 together with maxHealth 5.
        storage("saveGame", engine(), 2);
        set("game.util.SoundBank", null, "volume", 100);
        set("GameEngine", null, "sleepMs", 170);
        set("GameEngine", null, "maxHealth", 3);
        // A save with 0 stores volume and sleepMs but keeps progress 2, and restoreProgress sets
        // maxHealth back to 5.
        storage("saveGame", engine(), 0);
        assertEquals(2, storage("restoreProgress"));
        assertEquals(5, num("GameEngine", "maxHealth"));
        assertEquals(100, storage("getSavedVolume"));
        assertEquals(170, storage("getSavedSetting"));

        // Text 6 is available from the start.
        assertTrue(((String) storage("getText", 6)).endsWith("No saved game."));
        // Text 101 is missing until area 2 is loaded. After that it ends with "The end.", and 200
        // stays missing.
        assertNull(storage("getText", 101));
        storage("loadArea", 2);
        assertEquals(3, ((javax.microedition.rms.RecordStore) get("GameStorage", null, "areaStore")).getNumRecords());
        assertTrue(((String) storage("getText", 101)).endsWith("The end."));
        assertNull(storage("getText", 200));
    }

    @Test
    public void showMessageReadsTheImageLineAddsTheStepLineAndCapsTheIndex() throws Exception {
        launch();
        // Text 6 has no image, so messageImage is -1 and the canvas shows text page 3.
        call("GameEngine", engine(), "showMessage", 6);
        assertEquals(-1, num("GameEngine", "messageImage"));
        assertEquals(3, num("screenState"));
        set("GameEngine", null, "step", 3);
        // With step at 3, text 2 gets the step line added.
        call("GameEngine", engine(), "showMessage", 2);
        assertTrue(text().contains("You took an odd step. Step three or four."));
        call("GameStorage", get("GameEngine", null, "levels"), "loadArea", 2);
        // In area 2, index 501 is capped to 500.
        call("GameEngine", engine(), "showMessage", 501);
        assertEquals(500, num("GameEngine", "messageIndex"));
        assertTrue(text().contains("The end."));
    }
}
