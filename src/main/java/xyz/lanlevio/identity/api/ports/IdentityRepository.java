/*
 * Synchronous store of Identity records, looked up by id or public key, with save, delete and
 * existence checks by id.
 */
package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.domain.PublicKey;

public interface IdentityRepository {

    Optional<Identity> findById(String id);

    Optional<Identity> findByPublicKey(PublicKey publicKey);

    List<Identity> findAll();

    void save(Identity identity);

    void delete(String id);

    boolean exists(String id);

}
