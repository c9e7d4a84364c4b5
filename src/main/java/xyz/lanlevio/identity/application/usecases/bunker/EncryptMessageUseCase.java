package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for encrypting messages via the bunker.
 *
 * <p>Supports both NIP-04 and NIP-44 encryption.</p>
 *
 * <p>This use case is thread-safe and can handle concurrent requests.</p>
 */
public class EncryptMessageUseCase {
    /**
     * Dependencies are checked at construction, so a missing one fails during wiring rather than
     * on the first request.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptMessageUseCase.class);

    /**
     * Matches exactly 64 hex digits in either case, and only as the whole string. The accepted key
     * is lowercased later.
     */
    private static final Pattern HEX_PUBKEY_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final Pattern NPUB_PATTERN = Pattern.compile("^npub1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");

    private final SigningPort signingPort;
    private final BunkerIdentityRepository identityRepository;

    public EncryptMessageUseCase(SigningPort signingPort, BunkerIdentityRepository identityRepository) {
        this.signingPort = Objects.requireNonNull(signingPort, "Signing port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Encrypt a message using NIP-44.
     *
     * <p>Example:
     * <pre>{@code
     * String ciphertext = encryptMessageUseCase.encryptNip44(
     *     "alice",
     *     "<64-character hex public key>",
     *     "Secret message for Bob"
     * ).join();
     * }</pre>
     * </p>
     *
     * @param keyName        the key name of the sender's identity
     * @param recipientPubkey the recipient's public key (64-character hex format)
     * @param plaintext      the message to encrypt
     * @return a CompletableFuture resolving to the encrypted ciphertext
     */
    public CompletableFuture<String> encryptNip44(String keyName, String recipientPubkey, String plaintext) {
        return encrypt(keyName, recipientPubkey, plaintext, EncryptionType.NIP44);
    }

    /**
     * Encrypt a message using NIP-04.
     *
     * @param keyName        the key name of the sender's identity
     * @param recipientPubkey the recipient's public key (64-character hex format)
     * @param plaintext      the message to encrypt
     * @return a CompletableFuture resolving to the encrypted ciphertext
     */
    public CompletableFuture<String> encryptNip04(String keyName, String recipientPubkey, String plaintext) {
        return encrypt(keyName, recipientPubkey, plaintext, EncryptionType.NIP04);
    }

    /**
     * This is the shared path for both encryption types. It validates input, loads the identity by
     * key name, rejects a locked identity, then calls the signing port. Null arguments throw
     * NullPointerException at once; every other failure comes back as a failed future.
     */
    private CompletableFuture<String> encrypt(String keyName, String recipientPubkey,
                                               String plaintext, EncryptionType type) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(recipientPubkey, "Recipient public key cannot be null");
        Objects.requireNonNull(plaintext, "Plaintext cannot be null");

        // Normalize and validate public key
        String normalizedPubkey = normalizePublicKey(recipientPubkey);
        // A malformed key fails before any repository or bunker call.
        if (normalizedPubkey == null) {
            return CompletableFuture.failedFuture(
                    new IdentityException("Invalid recipient public key format. " +
                            "Expected 64-character hex or npub1... format. " +
                            "Suggestion: Verify the public key and try again."));
        }

        // A normalized key is always 64 characters, so this cut is in range and logs only the
        // first 16 hex digits.
        LOGGER.debug("encrypt_message_started key_name={} type={} recipient={}",
                keyName, type, normalizedPubkey.substring(0, 16));

        return identityRepository.findByKeyName(keyName)
                .thenCompose(optIdentity -> {
                    // This is thrown inside thenCompose, so the returned future fails with a
                    // CompletionException that wraps IdentityNotFoundException.
                    var identity = optIdentity.orElseThrow(() ->
                            new IdentityNotFoundException("Bunker identity with key name '" + keyName +
                                    "' not found. Suggestion: Check the key name or create/import the identity first."));

                    // A locked identity is rejected locally, without a bunker round trip.
                    if (identity.isLocked()) {
                        LOGGER.warn("encrypt_message_rejected key_name={} reason=identity_locked", keyName);
                        return CompletableFuture.failedFuture(new IdentityException(
                                "Identity '" + keyName + "' is locked. " +
                                        "Suggestion: Unlock the identity with the passphrase before encrypting."));
                    }

                    return performEncryption(identity, normalizedPubkey, plaintext, type);
                })
                .whenComplete((ciphertext, ex) -> {
                    // ex is usually a CompletionException here, so the logged message includes the
                    // wrapped exception's class name.
                    if (ex != null) {
                        LOGGER.error("encrypt_message_failed key_name={} type={} error={}",
                                keyName, type, ex.getMessage());
                    } else if (ciphertext != null) {
                        // performEncryption rejects null or empty ciphertext, so every successful
                        // result reaches this branch.
                        LOGGER.info("encrypt_message_complete key_name={} type={} ciphertext_length={}",
                                keyName, type, ciphertext.length());
                    }
                });
    }

    /**
     * Dispatches to the matching port call and guarantees a non-empty ciphertext. Every failure
     * leaves this method as an IdentityException.
     */
    private CompletableFuture<String> performEncryption(BunkerIdentity identity, String recipientPubkey,
                                                         String plaintext, EncryptionType type) {
        LOGGER.debug("bunker_encrypt identity={} type={}",
                identity.getKeyName(), type);

        // This switch expression has no default. Adding an EncryptionType constant breaks
        // compilation until a case is added here.
        return (switch (type) {
            case NIP04 -> signingPort.nip04Encrypt(identity, recipientPubkey, plaintext);
            case NIP44 -> signingPort.nip44Encrypt(identity, recipientPubkey, plaintext);
        })
                .thenApply(ciphertext -> {
                    // An empty string also counts as failure, so callers never receive a blank
                    // ciphertext.
                    if (ciphertext == null || ciphertext.isEmpty()) {
                        throw new IdentityException("Encryption returned empty result for identity '" +
                                identity.getKeyName() + "'. " +
                                "Suggestion: The bunker may not support " + type + " encryption or returned an error.");
                    }
                    return ciphertext;
                })
                .exceptionally(ex -> {
                    // Unwrap CompletionException to get actual exception
                    Throwable cause = (ex instanceof CompletionException) ? ex.getCause() : ex;

                    // An IdentityException raised upstream, such as the empty-result check above,
                    // is rethrown unchanged instead of being wrapped a second time.
                    if (cause instanceof IdentityException) {
                        throw (IdentityException) cause;
                    }

                    // Any other failure, for example one from the port, is wrapped with the
                    // original kept as cause.
                    throw new IdentityException("Failed to encrypt message with identity '" +
                            identity.getKeyName() + "': " + cause.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify the identity is unlocked.", cause);
                });
    }

    /**
     * Returns the key lowercased, so mixed-case input maps to one canonical form. Returns null for
     * anything that is not 64 hex digits, and the caller treats null as invalid.
     */
    private String normalizePublicKey(String pubkey) {
        if (HEX_PUBKEY_PATTERN.matcher(pubkey).matches()) {
            return pubkey.toLowerCase();
        }
        // npub keys are not decoded; only hex keys are accepted
        return null;
    }

    private enum EncryptionType {
        NIP04,
        NIP44
    }

    /**
     * Result of an encryption operation.
     *
     * @param success    true if encryption succeeded
     * @param ciphertext the encrypted message (if successful)
     * @param type       the encryption type used
     * @param error      error message (if failed)
     */
    public record EncryptionResult(
            boolean success,
            String ciphertext,
            String type,
            String error
    ) {
        /**
         * A success result never carries an error message.
         */
        public static EncryptionResult success(String ciphertext, String type) {
            return new EncryptionResult(true, ciphertext, type, null);
        }

        /**
         * A failure result carries neither ciphertext nor type.
         */
        public static EncryptionResult failure(String error) {
            return new EncryptionResult(false, null, null, error);
        }
    }
}
