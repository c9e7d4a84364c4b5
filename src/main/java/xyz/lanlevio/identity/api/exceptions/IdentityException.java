package xyz.lanlevio.identity.api.exceptions;

/**
 * Base of the identity exceptions; unchecked, so ports and use cases need no throws clauses.
 */
public class IdentityException extends RuntimeException {
    public IdentityException(String message) {
        super(message);
    }

    public IdentityException(String message, Throwable cause) {
        super(message, cause);
    }
}
