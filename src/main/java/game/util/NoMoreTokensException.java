/*
 * Unchecked exception without a message, thrown by Tokenizer.nextToken when no token remains.
 */
package game.util;

public final class NoMoreTokensException extends RuntimeException {
    public NoMoreTokensException() {
        super();
    }
}
