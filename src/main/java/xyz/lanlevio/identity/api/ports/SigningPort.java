package xyz.lanlevio.identity.api.ports;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/**
 * Port interface for bunker event signing operations.
 *
 * <p>This port defines the contract for signing Nostr events using a bunker
 * (NIP-46 remote signer). It supports event signing and content
 * encryption/decryption.</p>
 *
 * <p><b>NIP-46 Operations:</b></p>
 * <ul>
 *   <li><b>sign_event:</b> Signs a Nostr event with the specified key</li>
 *   <li><b>nip04_encrypt:</b> Encrypts content using NIP-04</li>
 *   <li><b>nip04_decrypt:</b> Decrypts NIP-04 encrypted content</li>
 *   <li><b>nip44_encrypt:</b> Encrypts content using NIP-44</li>
 *   <li><b>nip44_decrypt:</b> Decrypts NIP-44 encrypted content</li>
 *   <li><b>ping:</b> Health check</li>
 *   <li><b>get_public_key:</b> Retrieves public key for a named key</li>
 * </ul>
 *
 * @see BunkerConnectionPort
 * @see BunkerIdentity
 * @see NostrEvent
 */
public interface SigningPort {

    /**
     * Signs a Nostr event using a bunker identity.
     *
     * @param identity the bunker identity to sign with
     * @param event the event to sign
     * @return a future completing with the event id and signature
     */
    CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event);

    /**
     * Encrypts content using NIP-04.
     *
     * @param identity the bunker identity to encrypt as
     * @param recipientPubkey the public key of the recipient
     * @param content the plaintext content to encrypt
     * @return a future completing with the encrypted content
     */
    CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String content);

    /**
     * Decrypts NIP-04 encrypted content.
     *
     * @param identity the bunker identity to decrypt as
     * @param senderPubkey the public key of the sender
     * @param encryptedContent the NIP-04 encrypted content
     * @return a future completing with the plaintext content
     */
    CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String encryptedContent);

    /**
     * Encrypts content using NIP-44.
     *
     * @param identity the bunker identity to encrypt as
     * @param recipientPubkey the public key of the recipient
     * @param content the plaintext content to encrypt
     * @return a future completing with the encrypted content
     */
    CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String content);

    /**
     * Decrypts NIP-44 encrypted content.
     *
     * @param identity the bunker identity to decrypt as
     * @param senderPubkey the public key of the sender
     * @param encryptedContent the NIP-44 encrypted content
     * @return a future completing with the plaintext content
     */
    CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String encryptedContent);

    /**
     * Gets the public key for a bunker identity.
     *
     * @param identity the bunker identity
     * @return a future completing with the current public key
     */
    CompletableFuture<String> getPublicKey(BunkerIdentity identity);

    /**
     * Pings the bunker to verify connectivity.
     *
     * @param identity the bunker identity
     * @return a future completing with the ping response
     */
    CompletableFuture<String> ping(BunkerIdentity identity);

    /**
     * Result of a successful event signing operation.
     *
     * @param eventId the computed event ID
     * @param signature the event signature
     */
    record SignedEventResult(String eventId, String signature) {
    }
}
