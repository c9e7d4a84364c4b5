package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for importing an existing keypair into the bunker.
 *
 * <p>This use case imports an existing Nostr key (nsec) into the bunker for management.</p>
 *
 * <p>This use case is thread-safe and can handle concurrent requests.</p>
 */
public class ImportIdentityToBunkerUseCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportIdentityToBunkerUseCase.class);

    /**
     * Checks shape only: the nsec1 prefix, then exactly 58 characters from the lowercase bech32
     * alphabet. The checksum is not verified here.
     */
    private static final Pattern NSEC_PATTERN = Pattern.compile("^nsec1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");
    /**
     * A raw private key written as exactly 64 hex digits, in either case.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Both dependencies are required; a null one fails here rather than inside the future chain.
     */
    public ImportIdentityToBunkerUseCase(BunkerConnectionPort connectionPort,
                                          BunkerIdentityRepository identityRepository) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Import an existing keypair into the bunker without a passphrase.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Validates the input parameters</li>
     *   <li>Sends the import request to the bunker</li>
     *   <li>Saves the identity metadata to local storage</li>
     * </ol>
     *
     * <p>Example:
     * <pre>{@code
     * BunkerIdentity identity = importIdentityToBunkerUseCase.execute(
     *     "my-imported-key",
     *     "nsec1abc..."
     * ).join();
     * }</pre>
     * </p>
     *
     * @param keyName    the name to associate with the imported key
     * @param nsec       the private key in nsec (bech32) or hex format
     * @return a CompletableFuture resolving to the imported identity
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName, String nsec) {
        // A null passphrase is passed to the bunker import, and the unlock step is skipped.
        return execute(keyName, nsec, null);
    }

    /**
     * Import an existing keypair into the bunker with optional passphrase.
     *
     * @param keyName    the name to associate with the imported key
     * @param nsec       the private key in nsec (bech32) or hex format
     * @param passphrase the passphrase for unlocking the key (can be null)
     * @return a CompletableFuture resolving to the imported identity
     * @throws NullPointerException if keyName or nsec is null
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName, String nsec, String passphrase) {
        // Only keyName and nsec are required. These checks throw synchronously, while every later
        // failure arrives as a failed future.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(nsec, "Private key (nsec) cannot be null");

        // Intentionally do not log nsec/passphrase to avoid sensitive key material in log output
        LOGGER.info("import_identity_to_bunker_started key_name={} has_passphrase={}",
                keyName, passphrase != null);

        // Validate nsec format
        if (!isValidKeyFormat(nsec)) {
            // The key is rejected before the repository or the bunker is touched.
            LOGGER.warn("import_identity_rejected key_name={} reason=invalid_key_format", keyName);
            return CompletableFuture.failedFuture(new IdentityException(
                    "Invalid private key format. Expected nsec1... (bech32) or 64-character hex string. " +
                    "Suggestion: Verify the key format and try again."));
        }

        // Check if identity with this key name already exists
        return identityRepository.existsByKeyName(keyName)
                .thenCompose(exists -> {
                    // Checking the name first means a duplicate never reaches the bunker, so no
                    // key has to be removed afterwards.
                    if (exists) {
                        LOGGER.warn("import_identity_rejected key_name={} reason=already_exists", keyName);
                        return CompletableFuture.failedFuture(new IdentityException(
                                "An identity with key name '" + keyName + "' already exists. " +
                                "Suggestion: Use a different key name or delete the existing identity first."));
                    }

                    // The local save runs only after the bunker import succeeds. If the save
                    // fails, persistIdentity tries to delete the key from the bunker again.
                    return importKeyToBunker(keyName, nsec, passphrase);
                })
                .thenCompose(identity -> persistIdentity(identity))
                .whenComplete((identity, ex) -> {
                    if (ex != null) {
                        LOGGER.error("import_identity_to_bunker_failed key_name={} error={}",
                                keyName, ex.getMessage());
                    } else {
                        // Only the first 16 hex characters of the public key are logged.
                        LOGGER.info("import_identity_to_bunker_complete key_name={} id={} pubkey={}",
                                identity.getKeyName(), identity.getId(),
                                identity.getPublicKey().toHex().substring(0, 16));
                    }
                });
    }

    /**
     * Accepts either the bech32 or the hex form. The raw string is passed to the bunker without
     * conversion.
     */
    private boolean isValidKeyFormat(String key) {
        return NSEC_PATTERN.matcher(key).matches() || HEX_PATTERN.matcher(key).matches();
    }

    /**
     * Imports the key, then tries to unlock it when a passphrase is given. A failed or false unlock
     * still yields the imported identity; only an import failure fails this future.
     */
    private CompletableFuture<BunkerIdentity> importKeyToBunker(String keyName, String nsec, String passphrase) {
        LOGGER.debug("bunker_import_key key_name={}", keyName);

        return connectionPort.importKey(keyName, nsec, passphrase)
                .thenCompose(identity -> {
                    if (passphrase == null) {
                        return CompletableFuture.completedFuture(identity);
                    }
                    // Unlock the key to activate signing
                    LOGGER.debug("bunker_unlock_key key_name={} after_import=true", keyName);

                    return connectionPort.unlockKey(keyName, passphrase)
                            .thenApply(unlocked -> {
                                if (unlocked) {
                                    LOGGER.info("bunker_key_activated key_name={}", keyName);
                                } else {
                                    // A false result is only logged. The key stays imported and
                                    // the flow continues.
                                    LOGGER.warn("bunker_key_unlock_returned_false key_name={}", keyName);
                                }
                                // This is the identity returned by importKey, unchanged by the
                                // unlock outcome.
                                return identity;
                            })
                            .exceptionally(unlockEx -> {
                                // Key was imported but unlock failed - this is non-fatal
                                LOGGER.warn("bunker_key_unlock_failed key_name={} error={} action=continue",
                                        keyName, unlockEx.getMessage());
                                return identity;
                            });
                })
                .exceptionally(ex -> {
                    // Unlock failures are recovered above. Only import failures, or an exception
                    // thrown while starting the unlock, reach this wrap.
                    throw new IdentityException("Failed to import key '" + keyName + "' to bunker: " +
                            ex.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify the key format.", ex);
                });
    }

    /**
     * Saves locally and passes the same identity on. The value the save completes with is ignored.
     */
    private CompletableFuture<BunkerIdentity> persistIdentity(BunkerIdentity identity) {
        LOGGER.debug("persist_identity id={} key_name={}",
                identity.getId(), identity.getKeyName());

        return identityRepository.save(identity)
                .thenApply(v -> identity)
                .exceptionally(ex -> {
                    // Rollback: attempt to delete the key from bunker to avoid orphaned key
                    LOGGER.warn("persist_identity_failed id={} error={} action=rollback",
                            identity.getId(), ex.getMessage());
                    
                    // The delete is started but not awaited. The persist error below is raised
                    // whatever the delete outcome, and a delete failure is only logged.
                    connectionPort.deleteKey(identity.getKeyName())
                        .exceptionally(deleteEx -> {
                            LOGGER.error("rollback_delete_key_failed key_name={} error={}",
                                    identity.getKeyName(), deleteEx.getMessage());
                            // Recovers the delete future so that its failure stays a log entry.
                            return false;
                        });
                    
                    throw new IdentityException("Failed to persist identity locally: " + ex.getMessage() + ". " +
                            "Suggestion: Check local storage and retry.", ex);
                });
    }

    /**
     * Result of an identity import operation.
     */
    public record ImportIdentityResult(
            boolean success,
            BunkerIdentity identity,
            String errorMessage
    ) {
        /**
         * These factories enforce that a success always has an identity and a failure always has a
         * message.
         */
        public static ImportIdentityResult success(BunkerIdentity identity) {
            Objects.requireNonNull(identity, "Identity cannot be null for success result");
            return new ImportIdentityResult(true, identity, null);
        }

        public static ImportIdentityResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new ImportIdentityResult(false, null, errorMessage);
        }
    }
}
