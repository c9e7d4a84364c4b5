/*
 * Routes signing, NIP-04 and NIP-44 encryption and decryption, public-key lookup and ping through
 * a SignerPool, one pooled signer per identity. Each operation checks its arguments, acquires the
 * identity's signer, makes one remote call, releases the identity in a whenComplete stage on both
 * success and failure, and then turns any failure into an IdentityException. For event signing,
 * the JSON the signer returns is parsed with Jackson to pull out the event id and signature. The
 * adapter either builds its pool from a client private key and timeouts, or takes one already
 * built, and closes that pool in close().
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.nsecbunker.client.signer.NsecBunkerSigner;

/**
 * Adapter for signing operations via nsec-bunker pooled signer connections.
 * <p>
 * This adapter implements the {@link SigningPort} by delegating to a
 * {@link SignerPool} to manage reusable {@link NsecBunkerSigner} connections,
 * acquired per identity.
 * <p>
 * All methods are async and return CompletableFutures. Errors are logged and wrapped
 * with meaningful error messages.
 *
 * @see NsecBunkerSigner
 * @see SignerPool
 */
public class BunkerSigningAdapter implements SigningPort, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerSigningAdapter.class);

    /** Default connection timeout (30 seconds) */
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(30);

    /** Default request timeout (60 seconds) */
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(60);

    /** Default idle timeout for pooled connections (5 minutes) */
    private static final Duration DEFAULT_IDLE_TIMEOUT = Duration.ofMinutes(5);

    /** Default maximum pool size */
    private static final int DEFAULT_POOL_SIZE = 10;

    private final SignerPool signerPool;

    /**
     * Creates a new BunkerSigningAdapter with a pooled signer.
     *
     * @param clientPrivateKey the client's private key
     */
    public BunkerSigningAdapter(String clientPrivateKey) {
        // Delegates with the 30-second connect and 60-second request defaults.
        this(clientPrivateKey, DEFAULT_CONNECT_TIMEOUT, DEFAULT_REQUEST_TIMEOUT);
    }

    /**
     * Creates a new BunkerSigningAdapter with custom timeouts.
     *
     * @param clientPrivateKey the client's private key
     * @param connectTimeout   connection timeout for underlying signer
     * @param requestTimeout   request timeout for underlying signer
     */
    public BunkerSigningAdapter(String clientPrivateKey, Duration connectTimeout, Duration requestTimeout) {
        // All three arguments are checked before anything is built, so a null fails here rather
        // than inside the pool builder.
        Objects.requireNonNull(clientPrivateKey, "Client private key cannot be null");
        Objects.requireNonNull(connectTimeout, "Connect timeout cannot be null");
        Objects.requireNonNull(requestTimeout, "Request timeout cannot be null");

        // Only the timeouts are configurable through this path; the pool is always capped at 10
        // signers, with a 5-minute idle timeout.
        this.signerPool = new SignerPool.Builder()
                .clientPrivateKey(clientPrivateKey)
                .maxSize(DEFAULT_POOL_SIZE)
                .idleTimeout(DEFAULT_IDLE_TIMEOUT)
                .connectTimeout(connectTimeout)
                .requestTimeout(requestTimeout)
                .build();
    }

    /**
     * Creates a new BunkerSigningAdapter with a pre-configured pool.
     *
     * @param signerPool pre-configured signer pool
     */
    public BunkerSigningAdapter(SignerPool signerPool) {
        // The caller's pool is used as is, and close() closes it, so the adapter takes over its
        // shutdown.
        this.signerPool = Objects.requireNonNull(signerPool, "Signer pool cannot be null");
    }

    /**
     * The stage order matters: release runs before parsing, so the signer is handed back as soon
     * as the remote call settles. The final exceptionally sees failures from acquire, from the
     * remote sign and from the parse stage.
     */
    @Override
    public CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        LOGGER.debug("signing_event_started identity={} kind={}",
                identity.getKeyName(), event.kind());

        // The release stage is attached to the whole acquire-and-sign chain, so it runs whichever
        // of those stages ended the chain, and it passes the result or error through unchanged.
        return signerPool.acquire(identity)
                .thenCompose(signer -> {
                    // Convert Nostr event to JSON
                    String eventJson = event.toJson();

                    LOGGER.debug("signing_event event_json_length={}", eventJson.length());

                    // Sign via the remote signer
                    return signer.signEvent(eventJson);
                })
                // Release the signer back to the pool, on success and on failure
                .whenComplete((signedEventJson, ex) -> signerPool.release(identity))
                .thenApply(signedEventJson -> {
                    // Parse the signed event and create result
                    SignedEventResult result = parseSignedEventJson(signedEventJson, identity.getKeyName(), event.kind());

                    // eventId may be null here when the signer's response lacked an "id" field or
                    // could not be parsed at all.
                    LOGGER.info("signing_event_complete identity={} kind={} event_id={}",
                            identity.getKeyName(), event.kind(), result.eventId());

                    return result;
                })
                .exceptionally(ex -> {
                    // Unlike the other operations, this one passes the throwable as the final
                    // argument, so the stack trace is logged as well.
                    LOGGER.error("signing_event_failed identity={} error={}",
                            identity.getKeyName(), ex.getMessage(), ex);
                    // Throwing inside exceptionally makes the returned future fail with a
                    // CompletionException that wraps the IdentityException, and wrapException
                    // first strips one CompletionException layer from ex.
                    throw wrapException("Failed to sign event", ex);
                });
    }

    public CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(recipientPubkey, "Recipient pubkey cannot be null");
        Objects.requireNonNull(plaintext, "Plaintext cannot be null");

        // Only the first 16 characters of the pubkey are logged; Math.min keeps a shorter key, for
        // example one of 10 characters, from making substring throw.
        LOGGER.debug("nip04_encrypt_started identity={} recipient={}",
                identity.getKeyName(), recipientPubkey.substring(0, Math.min(16, recipientPubkey.length())));

        // Same acquire, call, release, wrap pattern as signEvent, but logging and release share
        // one whenComplete, and the error log omits the stack trace.
        return signerPool.acquire(identity)
                .thenCompose(signer -> signer.nip04Encrypt(recipientPubkey, plaintext))
                .whenComplete((result, ex) -> {
                    signerPool.release(identity);
                    if (ex != null) {
                        LOGGER.error("nip04_encrypt_failed identity={} error={}",
                                identity.getKeyName(), ex.getMessage());
                    } else {
                        LOGGER.debug("nip04_encrypt_complete identity={}", identity.getKeyName());
                    }
                })
                .exceptionally(ex -> {
                    // A failure from the remote call arrives wrapped, so the message reads like
                    // "Failed to encrypt with NIP-04: " followed by the underlying cause's
                    // message.
                    throw wrapException("Failed to encrypt with NIP-04", ex);
                });
    }

    public CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(senderPubkey, "Sender pubkey cannot be null");
        Objects.requireNonNull(ciphertext, "Ciphertext cannot be null");

        // The sender key is truncated to 16 characters, as for the recipient in encryption.
        LOGGER.debug("nip04_decrypt_started identity={} sender={}",
                identity.getKeyName(), senderPubkey.substring(0, Math.min(16, senderPubkey.length())));

        // Mirrors nip04Encrypt, with the sender key and ciphertext passed through in that order.
        return signerPool.acquire(identity)
                .thenCompose(signer -> signer.nip04Decrypt(senderPubkey, ciphertext))
                .whenComplete((result, ex) -> {
                    signerPool.release(identity);
                    if (ex != null) {
                        LOGGER.error("nip04_decrypt_failed identity={} error={}",
                                identity.getKeyName(), ex.getMessage());
                    } else {
                        LOGGER.debug("nip04_decrypt_complete identity={}", identity.getKeyName());
                    }
                })
                .exceptionally(ex -> {
                    throw wrapException("Failed to decrypt with NIP-04", ex);
                });
    }

    public CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(recipientPubkey, "Recipient pubkey cannot be null");
        Objects.requireNonNull(plaintext, "Plaintext cannot be null");

        LOGGER.debug("nip44_encrypt_started identity={} recipient={}",
                identity.getKeyName(), recipientPubkey.substring(0, Math.min(16, recipientPubkey.length())));

        // Same flow as the NIP-04 methods; only the signer call and the messages differ.
        return signerPool.acquire(identity)
                .thenCompose(signer -> signer.nip44Encrypt(recipientPubkey, plaintext))
                .whenComplete((result, ex) -> {
                    signerPool.release(identity);
                    if (ex != null) {
                        LOGGER.error("nip44_encrypt_failed identity={} error={}",
                                identity.getKeyName(), ex.getMessage());
                    } else {
                        LOGGER.debug("nip44_encrypt_complete identity={}", identity.getKeyName());
                    }
                })
                .exceptionally(ex -> {
                    throw wrapException("Failed to encrypt with NIP-44", ex);
                });
    }

    public CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(senderPubkey, "Sender pubkey cannot be null");
        Objects.requireNonNull(ciphertext, "Ciphertext cannot be null");

        LOGGER.debug("nip44_decrypt_started identity={} sender={}",
                identity.getKeyName(), senderPubkey.substring(0, Math.min(16, senderPubkey.length())));

        // Same flow as nip44Encrypt, applied to decryption.
        return signerPool.acquire(identity)
                .thenCompose(signer -> signer.nip44Decrypt(senderPubkey, ciphertext))
                .whenComplete((result, ex) -> {
                    signerPool.release(identity);
                    if (ex != null) {
                        LOGGER.error("nip44_decrypt_failed identity={} error={}",
                                identity.getKeyName(), ex.getMessage());
                    } else {
                        LOGGER.debug("nip44_decrypt_complete identity={}", identity.getKeyName());
                    }
                })
                .exceptionally(ex -> {
                    throw wrapException("Failed to decrypt with NIP-44", ex);
                });
    }

    public CompletableFuture<String> getPublicKey(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        LOGGER.debug("get_public_key_started identity={}", identity.getKeyName());

        // The signer call needs no arguments beyond the signer, hence the method reference.
        return signerPool.acquire(identity)
                .thenCompose(NsecBunkerSigner::getPublicKey)
                .whenComplete((result, ex) -> {
                    signerPool.release(identity);
                    if (ex != null) {
                        LOGGER.error("get_public_key_failed identity={} error={}",
                                identity.getKeyName(), ex.getMessage());
                    } else {
                        // The success log shows at most the first 16 characters of the returned
                        // key.
                        LOGGER.debug("get_public_key_complete identity={} pubkey={}",
                                identity.getKeyName(), result.substring(0, Math.min(16, result.length())));
                    }
                })
                .exceptionally(ex -> {
                    throw wrapException("Failed to get public key", ex);
                });
    }

    public CompletableFuture<String> ping(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        LOGGER.debug("ping_started identity={}", identity.getKeyName());

        // A failed ping is logged at warn rather than error, but the caller still receives a
        // failed future wrapped as IdentityException.
        return signerPool.acquire(identity)
                .thenCompose(NsecBunkerSigner::ping)
                .whenComplete((result, ex) -> {
                    signerPool.release(identity);
                    if (ex != null) {
                        LOGGER.warn("ping_failed identity={} error={}",
                                identity.getKeyName(), ex.getMessage());
                    } else {
                        LOGGER.debug("ping_complete identity={} response={}",
                                identity.getKeyName(), result);
                    }
                })
                .exceptionally(ex -> {
                    throw wrapException("Ping failed", ex);
                });
    }

    /**
     * Removes a signer from the pool for the specified identity.
     *
     * @param identity the identity whose signer should be removed
     */
    public void removeSigner(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        // This goes straight to the pool and does not wait for any in-flight operation on the
        // identity.
        signerPool.remove(identity);
    }

    /**
     * Returns the number of pooled signers.
     *
     * @return the pool size
     */
    public int getPoolSize() {
        // Reports the pool's count of signers, not the number of identities ever served.
        return signerPool.size();
    }

    /**
     * Checks if a signer is currently pooled for the specified identity.
     *
     * @param identity the identity to check
     * @return true if a signer exists in the pool
     */
    public boolean hasPooledSigner(BunkerIdentity identity) {
        return signerPool.contains(identity);
    }

    /**
     * Returns statistics about the underlying signer pool.
     *
     * @return pool statistics
     */
    public SignerPool.PoolStats getPoolStats() {
        return signerPool.getStats();
    }

    /**
     * Parses the signed event JSON response and extracts the event ID and signature.
     */
    private SignedEventResult parseSignedEventJson(String signedEventJson, String keyName, int kind) {
        try {
            // A new ObjectMapper is created for each parse; nothing is shared between calls.
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(signedEventJson);

            // A missing field yields null rather than an exception, and asText renders a non-text
            // node, such as a number, as its text form.
            String eventId = node.has("id") ? node.get("id").asText() : null;
            String signature = node.has("sig") ? node.get("sig").asText() : null;

            // An incomplete response is only warned about, logging at most 100 characters of it,
            // and a result with null fields is still returned; the sign call does not fail.
            if (eventId == null || signature == null) {
                LOGGER.warn("signed_event_parse_incomplete id={} sig={} response={}",
                        eventId != null, signature != null,
                        signedEventJson.substring(0, Math.min(100, signedEventJson.length())));
            }

            return new SignedEventResult(eventId, signature);

        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace, and the parse error
            // is not passed on to the caller.
            LOGGER.error("signed_event_parse_failed identity={} kind={} error={}",
                    keyName, kind, e.getMessage());

            // Fallback: the full JSON response is in the signature field as a last resort
            return new SignedEventResult(null, signedEventJson);
        }
    }

    private RuntimeException wrapException(String message, Throwable cause) {
        // Only one CompletionException layer is removed; for example,
        // CompletionException(IOException("timeout")) produces the message "Failed to sign event:
        // timeout", with the IOException as cause.
        if (cause instanceof CompletionException) {
            cause = cause.getCause();
        }
        return new IdentityException(message + ": " + cause.getMessage(), cause);
    }

    @Override
    public void close() {
        // Closing the adapter closes the pool, whether it was built here or supplied to the
        // constructor.
        LOGGER.info("bunker_signing_adapter_closing");
        signerPool.close();
        LOGGER.info("bunker_signing_adapter_closed");
    }
}
