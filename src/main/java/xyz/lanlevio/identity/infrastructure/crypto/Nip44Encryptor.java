package xyz.lanlevio.identity.infrastructure.crypto;

import java.security.SecureRandom;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.crypto.nip44.EncryptedPayloads;

/**
 * NIP-44 (version 2) encryption between one side's private key and the other side's public key.
 */
public final class Nip44Encryptor {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Nip44Encryptor() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Encrypts with a fresh random 32-byte nonce.
     *
     * @return the base64 NIP-44 payload
     */
    public static String encrypt(PrivateKey senderPrivateKey, PublicKey recipientPublicKey, String plaintext) throws Exception {
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        return EncryptedPayloads.encrypt(plaintext, conversationKey(senderPrivateKey, recipientPublicKey), nonce);
    }

    /**
     * Decrypts a payload written by {@link #encrypt}; fails when the MAC does not match the keys.
     */
    public static String decrypt(PrivateKey recipientPrivateKey, PublicKey senderPublicKey, String ciphertext) throws Exception {
        return EncryptedPayloads.decrypt(ciphertext, conversationKey(recipientPrivateKey, senderPublicKey));
    }

    private static byte[] conversationKey(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        // The x-only public key is passed in compressed form, with the even-y prefix "02".
        return EncryptedPayloads.getConversationKey(privateKey.toHexString(), "02" + publicKey.toHexString());
    }
}
