package xyz.lanlevio.identity.domain;

import java.util.Objects;

/**
 * A Nostr private key (32-byte secp256k1 scalar) over nostr-java's key.
 *
 * <p>toString is left as Object's, so the key material never reaches a log line.</p>
 */
public final class PrivateKey {

    private final nostr.base.PrivateKey key;

    private PrivateKey(nostr.base.PrivateKey key) {
        this.key = Objects.requireNonNull(key, "Private key cannot be null");
    }

    public static PrivateKey fromNostrJava(nostr.base.PrivateKey key) {
        return new PrivateKey(key);
    }

    public nostr.base.PrivateKey toNostrJava() {
        return key;
    }
}
