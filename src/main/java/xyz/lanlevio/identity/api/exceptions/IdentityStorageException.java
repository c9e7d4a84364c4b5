/*
 * Reports a storage failure with a message and, optionally, the underlying cause.
 */
package xyz.lanlevio.identity.api.exceptions;

public class IdentityStorageException extends IdentityException {
    public IdentityStorageException(String message) {
        super(message);
    }

    public IdentityStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
