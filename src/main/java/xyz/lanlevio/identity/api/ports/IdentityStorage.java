/*
 * Stores private keys by identity id; every operation except exists declares
 * IdentityStorageException.
 */
package xyz.lanlevio.identity.api.ports;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.domain.PrivateKey;

public interface IdentityStorage {

    void save(String identityId, PrivateKey privateKey) throws IdentityStorageException;

    /**
     * A missing key is reported as KeyNotFoundException, a subtype of IdentityStorageException.
     */
    PrivateKey load(String identityId) throws KeyNotFoundException, IdentityStorageException;

    void delete(String identityId) throws IdentityStorageException;

    boolean exists(String identityId);

}
