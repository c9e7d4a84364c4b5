package xyz.lanlevio.identity.domain;

import java.util.Objects;

/**
 * A Nostr public key (32-byte x-only secp256k1 key) over nostr-java's key, shown as hex.
 *
 * <p>Two keys are equal when their hex forms are equal.</p>
 */
public final class PublicKey {

    private final nostr.base.PublicKey key;

    private PublicKey(nostr.base.PublicKey key) {
        this.key = Objects.requireNonNull(key, "Public key cannot be null");
    }

    /**
     * @param hex 64 hex characters
     * @return the key
     * @throws IllegalArgumentException if hex is not a 32-byte hex string
     */
    public static PublicKey fromHex(String hex) {
        return new PublicKey(new nostr.base.PublicKey(hex));
    }

    public static PublicKey fromNostrJava(nostr.base.PublicKey key) {
        return new PublicKey(key);
    }

    public nostr.base.PublicKey toNostrJava() {
        return key;
    }

    public String toHex() {
        return key.toHexString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PublicKey other && toHex().equals(other.toHex());
    }

    @Override
    public int hashCode() {
        return toHex().hashCode();
    }

    @Override
    public String toString() {
        return toHex();
    }
}
