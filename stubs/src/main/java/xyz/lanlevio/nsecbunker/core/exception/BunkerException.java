/*
 * Stand-in for the nsecBunker client library (not served by any registry): the base of its errors.
 */
package xyz.lanlevio.nsecbunker.core.exception;

public class BunkerException extends RuntimeException {
    public BunkerException(String message) {
        super(message);
    }

    public BunkerException(String message, Throwable cause) {
        super(message, cause);
    }
}
