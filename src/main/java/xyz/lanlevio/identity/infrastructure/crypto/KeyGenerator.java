package xyz.lanlevio.identity.infrastructure.crypto;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.crypto.schnorr.Schnorr;

/**
 * Generator for Nostr keys (private and public).
 * Uses Schnorr key derivation via nostr-java.
 */
public class KeyGenerator {

    /**
     * Generate a new random private key.
     *
     * @return a new private key
     */
    public static PrivateKey generatePrivateKey() {
        return PrivateKey.generateRandomPrivKey();
    }

    /**
     * Derive the public key from a private key.
     *
     * @param privateKey the private key
     * @return the corresponding public key
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey) {
        // Computes the public key from the raw private key bytes with Schnorr, the key form Nostr
        // events carry.
        byte[] pubKeyBytes = Schnorr.genPubKey(privateKey.getRawData());
        return new PublicKey(pubKeyBytes);
    }

    /**
     * Generate a complete key pair (private + public).
     *
     * @return a new key pair
     */
    public static KeyPair generateKeyPair() {
        // The public key is derived from the freshly generated private key, so the pair always
        // matches.
        PrivateKey privateKey = generatePrivateKey();
        PublicKey publicKey = derivePublicKey(privateKey);
        return new KeyPair(privateKey, publicKey);
    }

    /**
     * Key pair containing private and public keys.
     */
    public record KeyPair(PrivateKey privateKey, PublicKey publicKey) {
    }
}
