package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port interface for bunker identity persistence.
 *
 * <p>This port defines the contract for storing and retrieving BunkerIdentity
 * records from the library's local storage.</p>
 *
 * @see BunkerConnectionPort
 * @see IdentityRepository
 */
public interface BunkerIdentityRepository {

    /**
     * Finds a bunker identity by its internal ID.
     *
     * @param id the internal identity ID
     * @return a future completing with an Optional containing the identity
     */
    CompletableFuture<Optional<BunkerIdentity>> findById(String id);

    /**
     * Finds a bunker identity by key name.
     *
     * @param keyName the key name on the bunker
     * @return a future completing with an Optional containing the identity
     */
    CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName);

    /**
     * Finds a bunker identity by its public key.
     *
     * @param publicKey the public key
     * @return a future completing with an Optional containing the identity
     */
    CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey);

    /**
     * Retrieves all bunker identities.
     *
     * @return a future completing with the list of identities
     */
    CompletableFuture<List<BunkerIdentity>> findAll();

    /**
     * Saves a bunker identity (create or update).
     *
     * @param identity the identity to save
     * @return a future completing when saved
     */
    CompletableFuture<Void> save(BunkerIdentity identity);

    /**
     * Deletes a bunker identity by ID.
     *
     * @param id the identity ID to delete
     * @return a future completing when deleted
     */
    CompletableFuture<Void> delete(String id);

    /**
     * Deletes a bunker identity by key name.
     *
     * @param keyName the key name to delete
     * @return a future completing when deleted
     */
    CompletableFuture<Void> deleteByKeyName(String keyName);

    /**
     * Checks if an identity exists by ID.
     *
     * @param id the identity ID
     * @return a future completing with true if exists
     */
    CompletableFuture<Boolean> exists(String id);

    /**
     * Checks if a key name is taken.
     *
     * @param keyName the key name
     * @return a future completing with true if taken
     */
    CompletableFuture<Boolean> existsByKeyName(String keyName);

    /**
     * Counts total bunker identities.
     *
     * @return a future completing with the count
     */
    CompletableFuture<Long> count();

    /**
     * Synchronizes local metadata with bunker state.
     *
     * @return a future completing with the number of synced identities
     */
    CompletableFuture<Integer> syncWithBunker();
}
