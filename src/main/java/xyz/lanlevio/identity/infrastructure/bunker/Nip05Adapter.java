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
 * NIP-05 implementation using nsecbunker-java's Nip05Manager.
 *
 * <p>This adapter provides the {@link Nip05Port} interface implementation for
 * all NIP-05 operations including creation, lookup, and verification.</p>
 */
public class Nip05Adapter implements Nip05Port {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip05Adapter.class);

    private final Nip05Manager nip05Manager;
    private final BunkerConnectionPort bunkerConnectionPort;

    /**
     * Creates an Nip05Adapter with the specified dependencies.
     *
     * @param nip05Manager the nsecbunker-java NIP-05 manager
     * @param bunkerConnectionPort the bunker connection port for key lookup
     */
    public Nip05Adapter(Nip05Manager nip05Manager, BunkerConnectionPort bunkerConnectionPort) {
        this.nip05Manager = Objects.requireNonNull(nip05Manager, "Nip05Manager cannot be null");
        this.bunkerConnectionPort = Objects.requireNonNull(bunkerConnectionPort, "BunkerConnectionPort cannot be null");
    }

    @Override
    public CompletableFuture<Nip05Record> createNip05(String keyName, String username, String domain) {
        // Delegates with an empty relay list, so the record carries no relays.
        return createNip05(keyName, username, domain, List.of());
    }

    @Override
    public CompletableFuture<Nip05Record> createNip05(String keyName, String username, String domain, List<String> relays) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(username, "Username cannot be null");
        Objects.requireNonNull(domain, "Domain cannot be null");

        String nip05Identifier = username + "@" + domain;
        LOGGER.info("nip05_create starting key_name={} nip05={}", keyName, nip05Identifier);

        // First check if NIP-05 is available
        return isNip05Available(nip05Identifier)
                .thenCompose(available -> {
                    if (!available) {
                        LOGGER.warn("nip05_create failed_already_exists nip05={}", nip05Identifier);
                        // Throwing inside thenCompose fails the chain with this exception wrapped
                        // in CompletionException, which is why the handler below unwraps it.
                        throw new Nip05AlreadyExistsException(nip05Identifier);
                    }
                    // Get the key's public key
                    return bunkerConnectionPort.getKey(keyName);
                })
                .thenCompose(keyOpt -> {
                    if (keyOpt.isEmpty()) {
                        LOGGER.warn("nip05_create failed_key_not_found key_name={}", keyName);
                        // Reached only when the identifier was free, so a missing key is reported
                        // after the availability check has run.
                        throw new KeyNotFoundException(keyName);
                    }

                    // The public key is hex-encoded for setupNip05 and reused unchanged in the
                    // returned record.
                    PublicKey publicKey = keyOpt.get().getPublicKey();

                    // Create the NIP-05 record via nsecbunker-java
                    return nip05Manager.setupNip05(username, domain, publicKey.toHex(), relays)
                            .thenApply(nsecRecord -> {
                                // Convert to domain record
                                Nip05Record domainRecord = new Nip05Record(
                                        username,
                                        domain,
                                        publicKey,
                                        relays != null ? relays : List.of()
                                );
                                LOGGER.info("nip05_create success nip05={} pubkey={}", nip05Identifier, truncatePubkey(publicKey.toHex()));
                                // The returned record is built from the caller's username, domain
                                // and relays (null relays become an empty list) plus the resolved
                                // key, not from the fields of the record the manager returned.
                                return domainRecord;
                            });
                })
                .exceptionally(error -> {
                    // Takes the deepest cause, so a domain exception thrown in an earlier stage is
                    // recognised beneath its CompletionException wrapper.
                    Throwable cause = unwrapException(error);
                    if (cause instanceof Nip05AlreadyExistsException || cause instanceof KeyNotFoundException) {
                        // Rethrown without extra wrapping, so callers find
                        // Nip05AlreadyExistsException or KeyNotFoundException as the cause of the
                        // failed future.
                        throw (RuntimeException) cause;
                    }
                    LOGGER.error("nip05_create failed nip05={} error={}", nip05Identifier, cause.getMessage(), cause);
                    // Any other cause, such as a manager failure, is logged and wrapped with a
                    // "Failed to create NIP-05" message prefix.
                    throw new RuntimeException("Failed to create NIP-05: " + cause.getMessage(), cause);
                });
    }

    @Override
    public CompletableFuture<Boolean> isNip05Available(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        return nip05Manager.findByNip05(nip05)
                .thenApply(opt -> {
                    // An identifier counts as available only when the manager finds no record for
                    // it.
                    boolean available = opt.isEmpty();
                    LOGGER.debug("nip05_check_availability nip05={} available={}", nip05, available);
                    return available;
                })
                .whenComplete((available, error) -> {
                    // The error is logged but not absorbed; the returned future still fails, so
                    // createNip05 cannot treat an unreachable manager as available.
                    if (error != null) {
                        // If we can't check, the failure is passed on to the caller
                        LOGGER.warn("nip05_check_availability error nip05={} error={}", nip05, error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<PublicKey>> findPubkeyByNip05(String nip05) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        // Unlike findByNip05, any failure here, including a stored key that PublicKey.fromHex
        // rejects, ends as Optional.empty(), so callers cannot tell a lookup error from an unknown
        // identifier.
        return nip05Manager.findByNip05(nip05)
                .thenApply(opt -> opt.map(record -> {
                    PublicKey pubkey = PublicKey.fromHex(record.getPubkey());
                    LOGGER.debug("nip05_lookup_pubkey success nip05={} pubkey={}", nip05, truncatePubkey(pubkey.toHex()));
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

        // Manager and conversion errors pass through to the caller; only the log line is added.
        return nip05Manager.findByNip05(nip05)
                .thenApply(opt -> opt.map(this::toDomainRecord))
                .whenComplete((result, error) -> {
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

        // Computed once so the lookup and both log lines use the same hex string.
        String pubkeyHex = publicKey.toHex();
        return nip05Manager.findByPubkey(pubkeyHex)
                .thenApply(opt -> opt.map(this::toDomainRecord))
                .whenComplete((result, error) -> {
                    if (error == null) {
                        LOGGER.debug("nip05_find_by_pubkey pubkey={} found={}", truncatePubkey(pubkeyHex), result.isPresent());
                    } else {
                        LOGGER.warn("nip05_find_by_pubkey error pubkey={} error={}", truncatePubkey(pubkeyHex), error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<List<Nip05Record>> findByDomain(String domain) {
        Objects.requireNonNull(domain, "Domain cannot be null");

        // Each record is converted on its own; one record whose key fails to parse fails the whole
        // list.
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

        // The whenComplete logs the raw outcome before the exceptionally stage rewrites any
        // failure.
        return nip05Manager.verifyNip05(nip05)
                .whenComplete((verified, error) -> {
                    if (error == null) {
                        LOGGER.info("nip05_verify nip05={} verified={}", nip05, verified);
                    } else {
                        LOGGER.warn("nip05_verify error nip05={} error={}", nip05, error.getMessage());
                    }
                })
                .exceptionally(error -> {
                    Throwable cause = unwrapException(error);
                    // Every failure, whatever its root cause, reaches the caller as
                    // Nip05VerificationException carrying that cause and its message.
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
                        // A false result means nothing was deleted; it is logged at debug as not
                        // found and still returned as false, not as an error.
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
        // Relays must be non-null here, unlike createNip05, which maps null relays to an empty
        // list.
        Objects.requireNonNull(relays, "Relays cannot be null");

        return nip05Manager.updateRelays(nip05, relays)
                .thenApply(opt -> opt.map(this::toDomainRecord))
                .whenComplete((result, error) -> {
                    if (error == null) {
                        // updated=false means the manager returned an empty Optional for this
                        // identifier.
                        LOGGER.info("nip05_update_relays nip05={} updated={} relay_count={}",
                                nip05, result.isPresent(), relays.size());
                    } else {
                        LOGGER.error("nip05_update_relays failed nip05={} error={}", nip05, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Long> count() {
        // The manager's total passes through unchanged; errors are only logged at warn.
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

    /**
     * Converts an nsecbunker-java Nip05Record to the domain Nip05Record.
     *
     * @param nsecRecord the nsecbunker-java record
     * @return the domain record
     */
    private Nip05Record toDomainRecord(xyz.lanlevio.nsecbunker.account.nip05.Nip05Record nsecRecord) {
        // A stored key that fails to parse throws here, failing whichever lookup called this
        // conversion.
        PublicKey publicKey = PublicKey.fromHex(nsecRecord.getPubkey());
        // Null relays become an empty list, so records returned by this adapter never hold null
        // relays.
        List<String> relays = nsecRecord.getRelays();
        return new Nip05Record(
                nsecRecord.getUsername(),
                nsecRecord.getDomain(),
                publicKey,
                relays != null ? relays : List.of()
        );
    }

    /**
     * Unwraps CompletableFuture exceptions to get the root cause.
     *
     * @param error the potentially wrapped exception
     * @return the root cause exception
     */
    private Throwable unwrapException(Throwable error) {
        Throwable cause = error;
        // Follows getCause until there is none or a cause points to itself; for
        // CompletionException wrapping RuntimeException wrapping IOException, it returns the
        // IOException.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Truncates a public key for logging.
     *
     * @param pubkey the public key string
     * @return truncated key (first 8 + "..." + last 8 chars)
     */
    private static String truncatePubkey(String pubkey) {
        // Null or keys of up to 16 characters are returned unchanged; a 64-character hex key
        // becomes 19 characters, the first 8, "..." and the last 8.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
