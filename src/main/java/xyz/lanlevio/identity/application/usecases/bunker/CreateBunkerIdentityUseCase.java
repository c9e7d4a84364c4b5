package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for creating a new bunker identity.
 * <p>
 * This use case orchestrates:
 * 1. Creating a key in the remote bunker
 * 2. Persisting the identity locally (via repository interface)
 * 3. Returning the created BunkerIdentity with its public key
 * <p>
 * Business rules:
 * - Key name must be unique (no duplicate identities)
 * - Optional passphrase passed to the bunker on key creation
 * <p>
 * This use case returns a simple domain model (BunkerIdentity)
 * rather than CLI-specific results.
 */
public class CreateBunkerIdentityUseCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateBunkerIdentityUseCase.class);

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new CreateBunkerIdentityUseCase.
     *
     * @param connectionPort Bunker connection port
     * @param identityRepository Identity repository
     */
    public CreateBunkerIdentityUseCase(
            BunkerConnectionPort connectionPort,
            BunkerIdentityRepository identityRepository) {

        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Creates a new identity in the bunker.
     *
     * @param keyName Name for the new key (must be unique)
     * @return CompletableFuture with the created BunkerIdentity
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName) {
        return execute(keyName, null);
    }

    /**
     * Creates a new identity in the bunker with optional passphrase.
     *
     * @param keyName Name for the new key (must be unique)
     * @param passphrase Optional passphrase
     * @return CompletableFuture with the created BunkerIdentity
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName, String passphrase) {
        return execute(keyName, passphrase, null, null);
    }

    /**
     * Creates a new identity in the bunker with optional passphrase and metadata.
     *
     * @param keyName Name for the new key (must be unique)
     * @param passphrase Optional passphrase
     * @param description Optional description
     * @param lightningAddress Optional Lightning address
     * @return CompletableFuture with the created BunkerIdentity
     */
    public CompletableFuture<BunkerIdentity> execute(
            String keyName,
            String passphrase,
            String description,
            String lightningAddress) {

        // Only keyName is required. A null name throws immediately instead of returning a failed
        // future. Passphrase, description and lightningAddress may be null.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        // Logs only whether a passphrase is present, never its value.
        LOGGER.info("create_bunker_identity_started key_name={} has_passphrase={} has_lightning_address={}",
                    keyName, passphrase != null, lightningAddress != null);

        // The local existence check runs before anything touches the bunker, so a duplicate name
        // fails without creating a remote key.
        return identityRepository.existsByKeyName(keyName)
            .thenCompose(exists -> {
                if (exists) {
                    LOGGER.warn("create_bunker_identity_rejected key_name={} reason=already_exists", keyName);
                    return CompletableFuture.failedFuture(
                        new IdentityException(
                            "An identity with key name '" + keyName + "' already exists. " +
                            "Suggestion: Use a different key name or delete the existing identity first."
                        )
                    );
                }

                // This is reached only when no local identity has this name.
                return createKeyInBunker(keyName, passphrase);
            })
            .thenApply(identity -> {
                // Enrich identity with optional metadata before persisting
                BunkerIdentity enriched = identity;
                // Null metadata leaves the identity as returned by the bunker. Enrichment happens
                // before persistIdentity, so the stored record includes it.
                if (description != null) {
                    enriched = enriched.withDescription(description);
                }
                if (lightningAddress != null) {
                    enriched = enriched.withLightningAddress(lightningAddress);
                }
                return enriched;
            })
            .thenCompose(this::persistIdentity)
            .whenComplete((identity, ex) -> {
                if (ex != null) {
                    LOGGER.error("create_bunker_identity_failed key_name={} error={}",
                               keyName, ex.getMessage());
                } else {
                    LOGGER.info("create_bunker_identity_complete key_name={} id={} pubkey={}",
                               identity.getKeyName(),
                               identity.getId(),
                               identity.getPublicKey().toHex().substring(0, 16));
                }
            });
    }

    /**
     * Creates the key in the bunker via connection port.
     *
     * @param keyName Name for the new key
     * @param passphrase Optional passphrase
     * @return CompletableFuture with the created BunkerIdentity
     */
    private CompletableFuture<BunkerIdentity> createKeyInBunker(String keyName, String passphrase) {
        LOGGER.debug("bunker_create_key key_name={}", keyName);

        return connectionPort.createKey(keyName, passphrase)
            .exceptionally(ex -> {
                // Throwing here fails the chain, so after a createKey failure no metadata is
                // added, nothing is saved and no rollback delete is attempted.
                throw new IdentityException(
                    "Failed to create key '" + keyName + "' in bunker: " + ex.getMessage() + ". " +
                    "Suggestion: Check bunker connectivity and verify you have permission to create keys.",
                    ex
                );
            });
    }

    /**
     * Persists the identity to local storage via repository.
     *
     * @param identity The identity to persist
     * @return CompletableFuture with the persisted identity
     */
    private CompletableFuture<BunkerIdentity> persistIdentity(BunkerIdentity identity) {
        LOGGER.debug("persist_identity id={} key_name={}", identity.getId(), identity.getKeyName());

        // The value from save is discarded. The identity passed in, with its metadata, is what the
        // future completes with.
        return identityRepository.save(identity)
            .thenApply(v -> identity)
            .exceptionally(ex -> {
                // A save failure deletes the key just created in the bunker so no remote key is
                // left without a local record. The delete is not awaited, so the returned future
                // fails whether or not that delete succeeds.
                LOGGER.warn("persist_identity_failed id={} error={} action=rollback",
                           identity.getId(), ex.getMessage());

                // If persistence fails, try to delete from bunker (best-effort rollback)
                connectionPort.deleteKey(identity.getKeyName())
                    .exceptionally(deleteEx -> {
                        // If rollback also fails, log the error
                        LOGGER.error("rollback_delete_key_failed key_name={} error={}",
                                    identity.getKeyName(), deleteEx.getMessage());
                        // Returning false only absorbs the delete failure. The persistence error
                        // below is still thrown.
                        return false;
                    });

                throw new IdentityException(
                    "Failed to persist identity locally: " + ex.getMessage() + ". " +
                    "Suggestion: Check local storage and retry.",
                    ex
                );
            });
    }

    /**
     * Result of identity creation operation.
     */
    public record CreateBunkerIdentityResult(
        boolean success,
        BunkerIdentity identity,
        String errorMessage
    ) {
        /**
         * A success result always has an identity and a null error message.
         */
        public static CreateBunkerIdentityResult success(BunkerIdentity identity) {
            Objects.requireNonNull(identity, "Identity cannot be null for success result");
            return new CreateBunkerIdentityResult(true, identity, null);
        }

        /**
         * A failure result always has an error message and a null identity.
         */
        public static CreateBunkerIdentityResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new CreateBunkerIdentityResult(false, null, errorMessage);
        }
    }
}
