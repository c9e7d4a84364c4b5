package xyz.lanlevio.identity.infrastructure.bunker;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;
import xyz.lanlevio.identity.api.exceptions.Nip05VerificationException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Manager;

/**
 * Adapter implementation for NIP-05 operations.
 *
 * <p>This adapter wraps the {@link Nip05Manager} from nsecbunker library, providing
 * a clean interface that uses domain models instead of library-specific types.</p>
 *
 * <p>Key features:</p>
 * <ul>
 *   <li>Availability checking before creation (prevents collisions)</li>
 *   <li>Key name to public key resolution</li>
 *   <li>Domain model conversion</li>
 *   <li>Structured logging for all operations</li>
 * </ul>
 *
 * @see Nip05Port
 * @see Nip05Manager
 */
public class Nip05Adapter implements Nip05Port {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip05Adapter.class);

    private final Nip05Manager nip05Manager;
    private final BunkerConnectionPort bunkerConnectionPort;

    /**
     * Create a new adapter with the specified NIP-05 manager and bunker connection.
     *
     * @param nip05Manager the underlying NIP-05 manager from nsecbunker
     * @param bunkerConnectionPort the bunker port for resolving key names to public keys
     */
    public Nip05Adapter(Nip05Manager nip05Manager, BunkerConnectionPort bunkerConnectionPort) {
        // Both collaborators are checked here so that a missing dependency fails at construction
        // rather than inside an async stage.
        this.nip05Manager = Objects.requireNonNull(nip05Manager, "Nip05Manager cannot be null");
        this.bunkerConnectionPort = Objects.requireNonNull(bunkerConnectionPort, "BunkerConnectionPort cannot be null");
    }

    @Override
    public CompletableFuture<Nip05Record> createNip05(String keyName, String username, String domain) {
        // Same as the four-argument form, with an empty relay list.
        return createNip05(keyName, username, domain, List.of());
    }

    @Override
    public CompletableFuture<Nip05Record> createNip05(String keyName, String username, String domain,
                                                       List<String> relays) {
        // Relays may be null; a null list is replaced with an empty one when the record is built.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(username, "Username cannot be null");
        Objects.requireNonNull(domain, "Domain cannot be null");

        String nip05Identifier = username + "@" + domain;

        LOGGER.info("nip05_create starting key_name={} nip05={}", keyName, nip05Identifier);

        // Check if NIP-05 is available (prevent collisions)
        return isNip05Available(nip05Identifier)
                .thenCompose(available -> {
                    // Throwing here fails the future, skips the key lookup and setup stages, and
                    // goes straight to the exceptionally handler.
                    if (!available) {
                        LOGGER.warn("nip05_create failed_already_exists nip05={}", nip05Identifier);
                        throw new Nip05AlreadyExistsException(nip05Identifier);
                    }
                    // Resolve key name to public key
                    return bunkerConnectionPort.getKey(keyName);
                })
                .thenCompose(keyOpt -> {
                    if (keyOpt.isEmpty()) {
                        LOGGER.warn("nip05_create failed_key_not_found key_name={}", keyName);
                        throw new KeyNotFoundException(keyName);
                    }

                    // The key is resolved before setupNip05 runs. An unknown key name therefore
                    // never reaches the manager.
                    PublicKey publicKey = keyOpt.get().getPublicKey();

                    return nip05Manager.setupNip05(username, domain)
                            .thenApply(nsecRecord -> {
                                // Create domain model record
                                Nip05Record domainRecord = new Nip05Record(
                                        username,
                                        domain,
                                        publicKey,
                                        relays != null ? relays : List.of()
                                );

                                // The returned record is built from the caller's inputs and the
                                // resolved key, not from the record the manager returns. Null
                                // relays become an empty list.
                                LOGGER.info("nip05_create success nip05={} pubkey={}",
                                        nip05Identifier, truncatePubkey(publicKey.toHex()));
                                return domainRecord;
                            });
                })
                .exceptionally(error -> {
                    // Stages before this one fail with a CompletionException wrapped around the
                    // real exception, so the root cause is found first. The two domain exceptions
                    // are rethrown unchanged and are not logged again here. Every other failure is
                    // logged once and wrapped with its root message.
                    Throwable cause = unwrapException(error);
                    if (cause instanceof Nip05AlreadyExistsException || cause instanceof KeyNotFoundException) {
                        // The cast holds because both exceptions are thrown from lambdas above
                        // without being declared, so they are unchecked.
                        throw (RuntimeException) cause;
                    }
                    LOGGER.error("nip05_create failed nip05={} error={}", nip05Identifier, cause.getMessage(), cause);
                    throw new RuntimeException("Failed to create NIP-05: " + cause.getMessage(), cause);
                });
    }

    @Override
    public CompletableFuture<Boolean> isNip05Available(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        // The NIP-05 is available if it doesn't exist in the repository
        return nip05Manager.findByNip05(nip05)
                .thenApply(opt -> {
                    boolean available = opt.isEmpty();
                    LOGGER.debug("nip05_check_availability nip05={} available={}", nip05, available);
                    return available;
                })
                .exceptionally(error -> {
                    LOGGER.warn("nip05_check_availability error nip05={} error={}", nip05, error.getMessage());
                    // The collision check is therefore best-effort. A failed lookup never blocks
                    // creation, and the failure is logged only at warn.
                    return true; // Assume available when we can't check - let the create operation fail if it conflicts
                });
    }

    @Override
    public CompletableFuture<Optional<PublicKey>> findPubkeyByNip05(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        return nip05Manager.findByNip05(nip05)
                .thenApply(opt -> opt.map(record -> {
                    // If fromHex throws on a stored value, the handler below turns it into an
                    // empty result. A malformed key, a failed lookup and a missing entry all look
                    // the same to the caller.
                    PublicKey pubkey = PublicKey.fromHex(record.getPubkey());
                    LOGGER.debug("nip05_lookup_pubkey success nip05={} pubkey={}",
                            nip05, truncatePubkey(pubkey.toHex()));
                    return pubkey;
                }))
                .exceptionally(error -> {
                    LOGGER.warn("nip05_lookup_pubkey error nip05={} error={}", nip05, error.getMessage());
                    return Optional.empty();
                });
    }

    @Override
    public CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        return nip05Manager.findByNip05(nip05)
                .thenApply(opt -> opt.map(this::toDomainRecord))
                .whenComplete((result, error) -> {
                    // Unlike findPubkeyByNip05, failures here reach the caller. whenComplete only
                    // logs and passes the same result or error through.
                    if (error == null) {
                        LOGGER.debug("nip05_find nip05={} found={}", nip05, result.isPresent());
                    } else {
                        LOGGER.warn("nip05_find error nip05={} error={}", nip05, error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<Nip05Record>> findByPubkey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        String pubkeyHex = publicKey.toHex();

        return nip05Manager.findByPubkey(pubkeyHex)
                .thenApply(opt -> opt.map(this::toDomainRecord))
                .whenComplete((result, error) -> {
                    if (error == null) {
                        LOGGER.debug("nip05_find_by_pubkey pubkey={} found={}",
                                truncatePubkey(pubkeyHex), result.isPresent());
                    } else {
                        LOGGER.warn("nip05_find_by_pubkey error pubkey={} error={}",
                                truncatePubkey(pubkeyHex), error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<List<Nip05Record>> findByDomain(String domain) {
        Objects.requireNonNull(domain, "Domain cannot be null");

        return nip05Manager.findByDomain(domain)
                .thenApply(records -> records.stream()
                        .map(this::toDomainRecord)
                        .collect(Collectors.toList()))
                .whenComplete((result, error) -> {
                    if (error == null) {
                        LOGGER.debug("nip05_find_by_domain domain={} count={}", domain, result.size());
                    } else {
                        LOGGER.warn("nip05_find_by_domain error domain={} error={}", domain, error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<Boolean> verifyNip05(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        return nip05Manager.verifyNip05(nip05)
                .whenComplete((verified, error) -> {
                    if (error == null) {
                        LOGGER.info("nip05_verify nip05={} verified={}", nip05, verified);
                    } else {
                        LOGGER.warn("nip05_verify error nip05={} error={}", nip05, error.getMessage());
                    }
                })
                .exceptionally(error -> {
                    // whenComplete has already logged the failure at warn. Here any error becomes
                    // a Nip05VerificationException carrying the root cause's message. A false
                    // result is not an error and passes through as is.
                    Throwable cause = unwrapException(error);
                    throw new Nip05VerificationException(nip05, cause.getMessage(), cause);
                });
    }

    @Override
    public CompletableFuture<Boolean> deleteNip05(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        LOGGER.info("nip05_delete starting nip05={}", nip05);

        return nip05Manager.deleteNip05(nip05)
                .whenComplete((deleted, error) -> {
                    if (error == null) {
                        // A false result means nothing was removed. It is logged at debug and is
                        // not treated as a failure.
                        if (deleted) {
                            LOGGER.info("nip05_delete success nip05={}", nip05);
                        } else {
                            LOGGER.debug("nip05_delete not_found nip05={}", nip05);
                        }
                    } else {
                        LOGGER.error("nip05_delete failed nip05={} error={}", nip05, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<Nip05Record>> updateRelays(String nip05, List<String> relays) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");
        Objects.requireNonNull(relays, "Relays cannot be null");

        return nip05Manager.updateRelays(nip05, relays)
                .thenApply(opt -> opt.map(this::toDomainRecord))
                .whenComplete((result, error) -> {
                    if (error == null) {
                        // relay_count is the size of the requested list, logged whether or not a
                        // record was updated.
                        LOGGER.info("nip05_update_relays nip05={} updated={} relay_count={}",
                                nip05, result.isPresent(), relays.size());
                    } else {
                        LOGGER.error("nip05_update_relays failed nip05={} error={}", nip05, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Long> count() {
        return nip05Manager.count()
                .whenComplete((count, error) -> {
                    if (error == null) {
                        LOGGER.debug("nip05_count total={}", count);
                    } else {
                        LOGGER.warn("nip05_count error error={}", error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<Long> countByDomain(String domain) {
        Objects.requireNonNull(domain, "Domain cannot be null");

        return nip05Manager.countByDomain(domain)
                .whenComplete((count, error) -> {
                    if (error == null) {
                        LOGGER.debug("nip05_count_by_domain domain={} count={}", domain, count);
                    } else {
                        LOGGER.warn("nip05_count_by_domain error domain={} error={}", domain, error.getMessage());
                    }
                });
    }

    // --- Private helper methods ---

    /**
     * Convert a nsecbunker Nip05Record to a domain Nip05Record.
     */
    private Nip05Record toDomainRecord(xyz.lanlevio.nsecbunker.account.nip05.Nip05Record nsecRecord) {
        PublicKey publicKey = PublicKey.fromHex(nsecRecord.getPubkey());
        // A null relay list from the manager becomes an empty list, so domain records never hold
        // null relays.
        List<String> relays = nsecRecord.getRelays();
        return new Nip05Record(
                nsecRecord.getUsername(),
                nsecRecord.getDomain(),
                publicKey,
                relays != null ? relays : List.of()
        );
    }

    /**
     * Follow the cause chain down to the root cause.
     */
    private Throwable unwrapException(Throwable error) {
        Throwable current = error;
        // The loop stops at a null cause or a cause that points to itself. For example, a
        // CompletionException wrapping a KeyNotFoundException yields the KeyNotFoundException.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Truncate a public key for logging (show first and last 8 chars).
     */
    private static String truncatePubkey(String pubkey) {
        // Null and values of 16 characters or fewer are returned unchanged. A 64-character hex key
        // becomes its first 8 characters, "...", and its last 8, which is 19 characters.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
