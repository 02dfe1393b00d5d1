/*
 * Breaks a string into display lines no wider than a pixel width under a given font. wrapLines()
 * first splits on newlines, then word-wraps each paragraph into the shared lines vector. After
 * each paragraph it adds a "\n" entry as a paragraph marker.
 */
package game.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    // State
    String text = null;
    Font font = null;
    int width = 0;
    Vector lines = null;

    public TextWrapper(String text, int width, Font font) {
        this.text = text;
        this.width = width;
        this.font = font;
    }

    /**
     * Wraps lines of text to fit a specific width.
     */
    public final Vector wrapLines() {
        // Each piece after the first starts with its '\n' because splitLines cuts at the newline
        // itself; trim() removes it along with surrounding spaces.
        Vector splitLines = this.splitLines();
        this.lines = new Vector();
        Enumeration e = splitLines.elements();
        while (e.hasMoreElements()) {
            this.wrapLine(((String)e.nextElement()).trim());
        }
        return this.lines;
    }

    /**
     * Splits text into lines separated by '\n'.
     */
    private Vector splitLines() {
        Vector result = new Vector();
        int index = this.text.indexOf("\n");
        int lastIndex = 0;

        // Example: "ab\ncd" gives "ab" then "\ncd".
        for (; index != -1; lastIndex = index, index = this.text.indexOf("\n", index + 1)) {
            result.addElement(this.text.substring(lastIndex, index));
        }

        if (lastIndex != this.text.length()) {
            result.addElement(this.text.substring(lastIndex, this.text.length()));
        }

        return result;
    }

    /**
     * Wraps a single line to fit the maximum width.
     */
    private void wrapLine(String line) {
        int currentWidth = 0;
        int nextIndex = 0;
        int lastIndex = 0;
        // Words keep their leading space because lastIndex is set to the space itself, so widths
        // include the gap: "ab cd" splits into "ab" and " cd".
        int spaceIndex = line.indexOf(" ");

        StringBuffer buffer = new StringBuffer();

        while (spaceIndex != -1) {
            String word = line.substring(lastIndex, spaceIndex);
            nextIndex = this.font.stringWidth(word);
            
            // A word that doesn't fit closes the current line and starts the next one.
            if (currentWidth + nextIndex <= this.width) {
                buffer.append(word);
                currentWidth += nextIndex;
            } else {
                this.lines.addElement(buffer.toString());
                buffer = new StringBuffer();
                buffer.append(word);
                currentWidth = nextIndex;
            }
            lastIndex = spaceIndex;
            spaceIndex = line.indexOf(" ", spaceIndex + 1);
        }

        // Text after the last space is placed here; an empty line skips this and yields only the
        // "\n" marker.
        if (lastIndex != line.length()) {
            String remainder = line.substring(lastIndex, line.length());
            nextIndex = this.font.stringWidth(remainder);
            
            if (currentWidth + nextIndex <= this.width) {
                buffer.append(remainder);
                this.lines.addElement(buffer.toString());
            } else {
                this.lines.addElement(buffer.toString());
                buffer = new StringBuffer();
                buffer.append(remainder);
                this.lines.addElement(buffer.toString());
            }
        }

        this.lines.addElement("\n");
    }
}
