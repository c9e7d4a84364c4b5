/*
 * Stand-in for nostr-java's id module (not served by any registry): a private key that signs with
 * BIP-340 Schnorr over the SHA-256 of what a signable supplies. Only what this project calls.
 */
package nostr.id;

import java.nio.ByteBuffer;

import nostr.base.ISignable;
import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.crypto.schnorr.Schnorr;
import nostr.util.NostrUtil;

public class Identity {

    private final PrivateKey privateKey;

    private Identity(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public static Identity create(PrivateKey privateKey) {
        return new Identity(privateKey);
    }

    /**
     * Signs the SHA-256 of the signable's bytes (for an event, its id), hands the signature to the
     * signable and returns it.
     */
    public Signature sign(ISignable signable) {
        try {
            ByteBuffer buffer = signable.getByteArraySupplier().get();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            byte[] hash = NostrUtil.sha256(data);
            byte[] raw = Schnorr.sign(hash, privateKey.getRawData(), NostrUtil.createRandomByteArray(32));
            Signature signature = new Signature();
            signature.setRawData(raw);
            signature.setPubKey(new PublicKey(Schnorr.genPubKey(privateKey.getRawData())));
            signable.getSignatureConsumer().accept(signature);
            return signature;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
