/*
 * Extends the storage exception, so handlers for storage failures also catch a missing private
 * key.
 */
package xyz.lanlevio.identity.api.exceptions;

public class KeyNotFoundException extends IdentityStorageException {
    public KeyNotFoundException(String identityId) {
        super("Private key not found for identity: " + identityId);
    }
}
