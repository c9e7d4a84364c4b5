package xyz.lanlevio.identity.infrastructure.crypto;

import java.util.List;
import java.util.stream.Collectors;

import nostr.base.Signature;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.PrivateKey;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.domain.Tag;

/**
 * Adapter for Nostr-java cryptographic operations.
 * Bridges the domain layer (pure domain types) with the infrastructure
 * (nostr-java library).
 */
public final class NostrJavaCryptoAdapter {

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private NostrJavaCryptoAdapter() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Generates a new random private key.
     *
     * @return newly generated private key (domain type)
     */
    public static PrivateKey generatePrivateKey() {
        nostr.base.PrivateKey nostrPrivateKey = KeyGenerator.generatePrivateKey();
        return PrivateKey.fromNostrJava(nostrPrivateKey);
    }

    /**
     * Derives the public key from a private key.
     *
     * @param privateKey domain private key
     * @return corresponding public key (domain type)
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey) {
        // Null arguments across this adapter raise IllegalArgumentException, not
        // NullPointerException.
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey cannot be null");
        }
        nostr.base.PrivateKey nostrPrivateKey = privateKey.toNostrJava();
        nostr.base.PublicKey nostrPublicKey = KeyGenerator.derivePublicKey(nostrPrivateKey);
        return PublicKey.fromNostrJava(nostrPublicKey);
    }

    /**
     * Generates a complete key pair (private + public).
     *
     * @return key pair
     */
    public static KeyPair generateKeyPair() {
        PrivateKey privateKey = generatePrivateKey();
        PublicKey publicKey = derivePublicKey(privateKey);
        return new KeyPair(privateKey, publicKey);
    }

    /**
     * Converts domain PrivateKey to nostr-java PrivateKey.
     *
     * @param privateKey domain private key
     * @return nostr-java private key
     */
    public static nostr.base.PrivateKey toNostrJavaPrivateKey(PrivateKey privateKey) {
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey cannot be null");
        }
        return privateKey.toNostrJava();
    }

    /**
     * Converts domain PublicKey to nostr-java PublicKey.
     *
     * @param publicKey domain public key
     * @return nostr-java public key
     */
    public static nostr.base.PublicKey toNostrJavaPublicKey(PublicKey publicKey) {
        if (publicKey == null) {
            throw new IllegalArgumentException("publicKey cannot be null");
        }
        return publicKey.toNostrJava();
    }

    /**
     * Converts nostr-java PrivateKey to domain PrivateKey.
     *
     * @param nostrPrivateKey nostr-java private key
     * @return domain private key
     */
    public static PrivateKey toDomainPrivateKey(nostr.base.PrivateKey nostrPrivateKey) {
        if (nostrPrivateKey == null) {
            throw new IllegalArgumentException("nostrPrivateKey cannot be null");
        }
        return PrivateKey.fromNostrJava(nostrPrivateKey);
    }

    /**
     * Converts nostr-java PublicKey to domain PublicKey.
     *
     * @param nostrPublicKey nostr-java public key
     * @return domain public key
     */
    public static PublicKey toDomainPublicKey(nostr.base.PublicKey nostrPublicKey) {
        if (nostrPublicKey == null) {
            throw new IllegalArgumentException("nostrPublicKey cannot be null");
        }
        return PublicKey.fromNostrJava(nostrPublicKey);
    }

    /**
     * Signs a Nostr event.
     *
     * @param privateKey signing private key (domain type)
     * @param event event to sign
     * @return signed event data with id and signature
     */
    public static SignedEventData signEvent(PrivateKey privateKey, NostrEvent event) {
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey cannot be null");
        }
        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }
        // A signed event is rejected rather than signed again.
        if (event.isSigned()) {
            throw new IllegalArgumentException("Event is already signed");
        }

        // Create GenericEvent from the domain event; its public key is hex-encoded
        nostr.base.PrivateKey nostrPrivateKey = privateKey.toNostrJava();
        // The public key comes from the event's hex pubkey, not from privateKey, and the computed
        // event id covers this key.
        nostr.base.PublicKey nostrPublicKey = new nostr.base.PublicKey(hexToBytes(event.pubkey()));
        List<BaseTag> nostrTags = event.tags().stream()
            .map(Tag::values)
            .map(values -> {
                // The first value is the tag code and the rest are its parameters, e.g. ["p",
                // "ab", "wss"] gives code "p" with ["ab", "wss"]. A one-value tag gets an empty
                // parameter array.
                if (values.length == 1) {
                    return BaseTag.create(values[0], new String[0]);
                }
                String code = values[0];
                String[] rest = new String[values.length - 1];
                System.arraycopy(values, 1, rest, 0, rest.length);
                return BaseTag.create(code, rest);
            })
            .collect(Collectors.toList());

        GenericEvent genericEvent = new GenericEvent(
            nostrPublicKey,
            event.kind(),
            nostrTags,
            event.content()
        );

        // Set timestamp (if provided)
        if (event.createdAt() != null) {
            genericEvent.setCreatedAt(event.createdAt());
        } else {
            // Nostr timestamps are Unix seconds, so milliseconds are truncated, e.g. 12345 ms
            // becomes 12.
            genericEvent.setCreatedAt(System.currentTimeMillis() / 1000);
        }

        // Update event to compute ID
        genericEvent.update();

        // Sign the event
        Identity identity = Identity.create(nostrPrivateKey);
        // The id from update() depends on createdAt and tags, so the timestamp must be set before
        // update(), and signing must come after it.
        Signature signature = identity.sign(genericEvent);

        // Only the id and signature are returned; the domain event passed in is not modified.
        return new SignedEventData(
            genericEvent.getId(),
            signature.toString()
        );
    }

    /**
     * Encrypts plaintext using NIP-44 encryption.
     *
     * @param senderPrivateKey sender's private key
     * @param recipientPublicKey recipient's public key
     * @param plaintext plaintext to encrypt
     * @return ciphertext
     * @throws Exception if encryption fails
     */
    public static String encrypt(PrivateKey senderPrivateKey, PublicKey recipientPublicKey, String plaintext) throws Exception {
        if (senderPrivateKey == null) {
            throw new IllegalArgumentException("senderPrivateKey cannot be null");
        }
        if (recipientPublicKey == null) {
            throw new IllegalArgumentException("recipientPublicKey cannot be null");
        }
        // Only null is rejected; empty plaintext is passed on to the encryptor.
        if (plaintext == null) {
            throw new IllegalArgumentException("plaintext cannot be null");
        }

        // Delegate to Nip44Encryptor, converting domain types to nostr-java types
        nostr.base.PrivateKey nostrPrivateKey = senderPrivateKey.toNostrJava();
        nostr.base.PublicKey nostrPublicKey = recipientPublicKey.toNostrJava();

        // NIP-44 derives a shared key from one side's private key and the other's public key, so
        // decrypt takes the mirrored pair.
        return Nip44Encryptor.encrypt(nostrPrivateKey, nostrPublicKey, plaintext);
    }

    /**
     * Decrypts ciphertext using NIP-44 decryption.
     *
     * @param recipientPrivateKey recipient's private key
     * @param senderPublicKey sender's public key
     * @param ciphertext ciphertext
     * @return plaintext string
     * @throws Exception if decryption fails
     */
    public static String decrypt(PrivateKey recipientPrivateKey, PublicKey senderPublicKey, String ciphertext) throws Exception {
        if (recipientPrivateKey == null) {
            throw new IllegalArgumentException("recipientPrivateKey cannot be null");
        }
        if (senderPublicKey == null) {
            throw new IllegalArgumentException("senderPublicKey cannot be null");
        }
        // Unlike plaintext, an empty ciphertext is rejected before decryption.
        if (ciphertext == null || ciphertext.isEmpty()) {
            throw new IllegalArgumentException("ciphertext cannot be null or empty");
        }

        // Delegate to Nip44Encryptor, converting domain types to nostr-java types
        nostr.base.PrivateKey nostrPrivateKey = recipientPrivateKey.toNostrJava();
        nostr.base.PublicKey nostrPublicKey = senderPublicKey.toNostrJava();

        return Nip44Encryptor.decrypt(nostrPrivateKey, nostrPublicKey, ciphertext);
    }

    /**
     * Key pair container.
     */
    public record KeyPair(PrivateKey privateKey, PublicKey publicKey) {
        /**
         * Compact constructor, so every KeyPair holds both keys non-null.
         */
        public KeyPair {
            if (privateKey == null) {
                throw new IllegalArgumentException("privateKey cannot be null");
            }
            if (publicKey == null) {
                throw new IllegalArgumentException("publicKey cannot be null");
            }
        }
    }

    /**
     * Signed event data.
     */
    public record SignedEventData(String eventId, String signature) {
        public SignedEventData {
            // Empty strings are rejected as well as null, so a SignedEventData always has an id
            // and a signature.
            if (eventId == null || eventId.isEmpty()) {
                throw new IllegalArgumentException("eventId cannot be null or empty");
            }
            if (signature == null || signature.isEmpty()) {
                throw new IllegalArgumentException("signature cannot be null or empty");
            }
        }
    }

    /**
     * Helper: converts hex string to byte array.
     */
    private static byte[] hexToBytes(String hex) {
        // Expects an even-length hex string; each two digits become one byte, e.g. "0aff" gives
        // {0x0a, (byte) 0xff}.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
