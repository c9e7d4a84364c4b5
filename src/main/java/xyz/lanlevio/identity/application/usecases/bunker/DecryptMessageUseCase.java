package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for decrypting messages using a bunker identity.
 * <p>
 * This use case decrypts ciphertext using NIP-04 or NIP-44 for a bunker identity.
 * It supports both encryption algorithms and can try them in turn.
 */
public class DecryptMessageUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptMessageUseCase.class);
    private static final Pattern HEX_PUBKEY_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final Pattern NPUB_PATTERN = Pattern.compile("^npub1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");

    private final SigningPort signingPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new DecryptMessageUseCase.
     *
     * @param signingPort        The signing port for bunker operations
     * @param identityRepository The bunker identity repository
     */
    public DecryptMessageUseCase(SigningPort signingPort,
                                  BunkerIdentityRepository identityRepository) {
        this.signingPort = Objects.requireNonNull(signingPort, "Signing port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Decrypts a message using NIP-44.
     *
     * @param keyName         The key name of the bunker identity
     * @param senderPubkey    The sender's public key (64-character hex)
     * @param encryptedPayload The encrypted payload
     * @return A CompletableFuture containing the decrypted plaintext
     */
    public CompletableFuture<String> decryptNip44(String keyName,
                                                    String senderPubkey,
                                                    String encryptedPayload) {
        return decrypt(keyName, senderPubkey, encryptedPayload, DecryptionType.NIP44);
    }

    /**
     * Decrypts a message using NIP-04.
     *
     * @param keyName         The key name of the bunker identity
     * @param senderPubkey    The sender's public key (64-character hex)
     * @param encryptedPayload The encrypted payload
     * @return A CompletableFuture containing the decrypted plaintext
     */
    public CompletableFuture<String> decryptNip04(String keyName,
                                                    String senderPubkey,
                                                    String encryptedPayload) {
        return decrypt(keyName, senderPubkey, encryptedPayload, DecryptionType.NIP04);
    }

    /**
     * Decrypts a message trying both algorithms.
     * <p>
     * Tries NIP-44 first, falls back to NIP-04 if that fails.
     *
     * @param keyName         The key name of the bunker identity
     * @param senderPubkey    The sender's public key (64-character hex)
     * @param encryptedPayload The encrypted payload
     * @return A CompletableFuture containing the decrypted plaintext
     */
    public CompletableFuture<String> decryptAuto(String keyName,
                                                   String senderPubkey,
                                                   String encryptedPayload) {
        // Every NIP-44 failure becomes a null result and triggers the NIP-04 attempt. That
        // includes an unknown key name, a locked identity or a bad sender key. The caller
        // therefore sees the NIP-04 error, not the NIP-44 one. A null argument throws
        // synchronously from decryptNip44, before exceptionally is attached, so it escapes this
        // method directly.
        return decryptNip44(keyName, senderPubkey, encryptedPayload)
            .exceptionally(ex -> {
                // Only the key name is logged here; the NIP-44 cause is dropped.
                LOGGER.debug("nip44_decrypt_failed key_name={} falling_back_to_nip04", keyName);
                return null;
            })
            .thenCompose(result -> {
                // Null is the sentinel for a failed first attempt, so any null result from NIP-44
                // also leads to a NIP-04 retry.
                if (result != null) {
                    return CompletableFuture.completedFuture(result);
                }
                return decryptNip04(keyName, senderPubkey, encryptedPayload);
            });
    }

    /**
     * Internal decryption implementation.
     */
    private CompletableFuture<String> decrypt(String keyName,
                                               String senderPubkey,
                                               String encryptedPayload,
                                               DecryptionType type) {
        // These checks throw NullPointerException directly instead of returning a failed future.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(senderPubkey, "Sender public key cannot be null");
        Objects.requireNonNull(encryptedPayload, "Ciphertext cannot be null");

        // Normalize sender public key
        String normalizedPubkey = normalizePublicKey(senderPubkey);
        // Only 64-character hex is accepted, so npub keys end here as a failed future, even though
        // the error text mentions them.
        if (normalizedPubkey == null) {
            return CompletableFuture.failedFuture(
                new IdentityException(
                    "Invalid sender public key format. Expected 64-character hex or npub1... " +
                    "format. Suggestion: Verify the public key and try again."
                )
            );
        }

        // The normalized key is always 64 characters, so taking the first 16 cannot go out of
        // range. Only this prefix is logged.
        LOGGER.debug("decrypt_message_started key_name={} type={} sender={}",
            keyName, type, normalizedPubkey.substring(0, 16));

        // Find identity by key name
        return identityRepository.findByKeyName(keyName)
            .thenCompose(optIdentity -> {
                // Throwing inside thenCompose completes the returned future exceptionally instead
                // of escaping to the caller.
                BunkerIdentity identity = optIdentity.orElseThrow(() ->
                    new IdentityNotFoundException(
                        "Bunker identity with key name '" + keyName + "' not found. " +
                        "Suggestion: Check the key name or create/import the identity first."
                    )
                );

                // A locked identity is rejected before the signing port is called.
                if (identity.isLocked()) {
                    LOGGER.warn("decrypt_message_rejected key_name={} reason=identity_locked", keyName);
                    return CompletableFuture.failedFuture(
                        new IdentityException(
                            "Identity '" + keyName + "' is locked. " +
                            "Suggestion: Unlock the identity with the passphrase before decrypting."
                        )
                    );
                }

                return performDecryption(identity, normalizedPubkey, encryptedPayload, type);
            })
            .whenComplete((plaintext, ex) -> {
                // Here ex is usually a CompletionException wrapping the real cause, so the logged
                // message may carry the wrapper's text.
                if (ex != null) {
                    LOGGER.error("decrypt_message_failed key_name={} type={} error={}",
                        keyName, type, ex.getMessage());
                } else {
                    // Only the plaintext length is logged, never its content.
                    LOGGER.info("decrypt_message_complete key_name={} type={} plaintext_length={}",
                        keyName, type, plaintext.length());
                }
            });
    }

    /**
     * Performs the actual decryption operation.
     */
    private CompletableFuture<String> performDecryption(BunkerIdentity identity,
                                                          String senderPubkey,
                                                          String encryptedPayload,
                                                          DecryptionType type) {
        LOGGER.debug("bunker_decrypt identity={} type={}", identity.getKeyName(), type);

        // The switch expression must cover every DecryptionType. Adding a constant requires a
        // matching case here or compilation fails.
        CompletableFuture<String> decryptFuture = switch (type) {
            case NIP04 -> signingPort.nip04Decrypt(identity, senderPubkey, encryptedPayload);
            case NIP44 -> signingPort.nip44Decrypt(identity, senderPubkey, encryptedPayload);
        };

        return decryptFuture
            .exceptionally(ex -> {
                // Every port failure is re-thrown as an IdentityException that keeps the original
                // as its cause. Callers receive it wrapped in a CompletionException.
                throw new IdentityException(
                    "Failed to decrypt message with identity '" + identity.getKeyName() +
                    "': " + ex.getMessage() +
                    ". Suggestion: Verify the ciphertext format and that the correct identity is being used.",
                    ex
                );
            });
    }

    /**
     * Normalizes a hex public key to lowercase; returns null for any other format.
     */
    private String normalizePublicKey(String pubkey) {
        if (HEX_PUBKEY_PATTERN.matcher(pubkey).matches()) {
            // Lowercasing makes hex keys that differ only in case reach the signing port as the
            // same value.
            return pubkey.toLowerCase();
        }

        // npub format is not decoded and is rejected
        return null;
    }

    /**
     * Enum for decryption types.
     */
    private enum DecryptionType {
        NIP04,
        NIP44
    }

    /**
     * Result object for decryption operations.
     *
     * @param success   Whether the decryption was successful
     * @param plaintext The decrypted plaintext (if successful)
     * @param type      The encryption algorithm used
     * @param error     Error message (if failed)
     */
    public record DecryptionResult(
        boolean success,
        String plaintext,
        String type,
        String error
    ) {
        /**
         * Creates a success result.
         */
        public static DecryptionResult success(String plaintext, String type) {
            return new DecryptionResult(true, plaintext, type, null);
        }

        /**
         * Creates a failure result.
         */
        public static DecryptionResult failure(String error) {
            // A failure result always leaves plaintext and type null.
            return new DecryptionResult(false, null, null, error);
        }
    }
}
