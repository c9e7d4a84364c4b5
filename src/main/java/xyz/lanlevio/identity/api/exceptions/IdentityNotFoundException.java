/*
 * Signals a missing identity, with a message naming the requested identity id.
 */
package xyz.lanlevio.identity.api.exceptions;

public class IdentityNotFoundException extends IdentityException {
    public IdentityNotFoundException(String identityId) {
        super("Identity not found: " + identityId);
    }
}
