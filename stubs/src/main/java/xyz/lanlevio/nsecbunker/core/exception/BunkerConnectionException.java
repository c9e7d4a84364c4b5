/*
 * Stand-in for the nsecBunker client library (not served by any registry): a failed connect.
 */
package xyz.lanlevio.nsecbunker.core.exception;

public class BunkerConnectionException extends BunkerException {
    public BunkerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
