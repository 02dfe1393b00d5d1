package game.util;

import java.util.Enumeration;

public final class Tokenizer implements Enumeration {
    // Controls
    private boolean returnDelims;
    private char maxDelimChar;
    private boolean peeked = false;
    
    // State variables
    private int position;
    private int length;
    private int tokenEnd = -1;
    private String source;
    private String delimiters;

    /**
     * Computes the maximum character code among the delimiters.
     */
    private void computeMaxDelim() {
        if (this.delimiters == null) {
            this.maxDelimChar = '\u0000';
            return;
        }

        char c = '\u0000';
        for (int i = 0; i < this.delimiters.length(); ++i) {
            char d = this.delimiters.charAt(i);
            if (c < d) {
                c = d;
            }
        }
        this.maxDelimChar = c;
    }

    /**
     * Initializes tokenizer with target string, delimiters, and token-return flag.
     */
    public Tokenizer(String string, String delimiters, boolean returnTokens) {
        this.position = 0;
        this.source = string;
        this.length = string.length();
        this.delimiters = delimiters;
        this.returnDelims = returnTokens;
        this.computeMaxDelim();
    }

    /**
     * Initializes tokenizer with target string and delimiters.
     */
    public Tokenizer(String string, String delimiters) {
        this(string, delimiters, false);
    }

    /**
     * Skips over delimiters starting from current position.
     */
    private int skipDelimiters(int startPos) {
        if (this.delimiters == null) {
            throw new NullPointerException();
        }

        while (!this.returnDelims && startPos < this.length) {
            char c = this.source.charAt(startPos);
            if ((c > this.maxDelimChar) || (this.delimiters.indexOf(c) < 0)) {
                break;
            }
            ++startPos;
        }
        return startPos;
    }

    /**
     * Scans for the next token from the current position.
     */
    private int scanToken(int startPos) {
        int pos = startPos;
        while (pos < this.length) {
            char c = this.source.charAt(pos);
            if ((c <= this.maxDelimChar) && (this.delimiters.indexOf(c) >= 0)) {
                break;
            }
            ++pos;
        }

        // Handle single delimiter token return
        if (this.returnDelims && (startPos == pos)) {
            char c = this.source.charAt(pos);
            if ((c <= this.maxDelimChar) && (this.delimiters.indexOf(c) >= 0)) {
                ++pos;
            }
        }
        return pos;
    }

    /**
     * Checks if there are more tokens available.
     */
    public final boolean hasMoreTokens() {
        this.tokenEnd = this.skipDelimiters(this.position);
        return (this.tokenEnd < this.length);
    }

    /**
     * Returns next token.
     */
    public final String nextToken() {
        if (this.tokenEnd >= 0 && !this.peeked) {
            this.position = this.tokenEnd;
        } else {
            this.position = this.skipDelimiters(this.position);
        }

        this.peeked = false;
        this.tokenEnd = -1;

        if (this.position >= this.length) {
            throw new NoMoreTokensException();
        }

        int start = this.position;
        this.position = this.scanToken(this.position);
        return this.source.substring(start, this.position);
    }

    /**
     * Implementation of Enumeration interface via hasMoreTokens.
     */
    public final boolean hasMoreElements() {
        return this.hasMoreTokens();
    }

    /**
     * Implementation of Enumeration interface via nextToken.
     */
    public final Object nextElement() {
        return this.nextToken();
    }
}
