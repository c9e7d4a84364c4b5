/*
 * Exercises the crypto adapter with real keys: deriving the public key, signing an event and
 * checking the signature independently with Schnorr, and a NIP-44 encrypt/decrypt round trip
 * between two parties, which a third key cannot decrypt.
 */
package xyz.lanlevio.identity.infrastructure.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import nostr.crypto.schnorr.Schnorr;
import nostr.util.NostrUtil;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter.KeyPair;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter.SignedEventData;

class NostrJavaCryptoAdapterTest {

    @Test
    void keyPairSigningAndNip44RoundTrip() throws Exception {
        KeyPair alice = NostrJavaCryptoAdapter.generateKeyPair();
        KeyPair bob = NostrJavaCryptoAdapter.generateKeyPair();
        // Deriving the public key from the private key gives back the public key of the generated
        // pair.
        assertEquals(alice.publicKey(), NostrJavaCryptoAdapter.derivePublicKey(alice.privateKey()));

        // A fixed created_at keeps the event's contents the same on every run; only the keys vary.
        NostrEvent event = NostrEvent.createUnsigned(1, "note", alice.publicKey().toHex(),
            List.of(Tag.of("p", bob.publicKey().toHex())), 1_700_000_000L);
        SignedEventData signed = NostrJavaCryptoAdapter.signEvent(alice.privateKey(), event);
        // The event id is 64 lowercase hex characters, the 32 bytes of a SHA-256 hash.
        assertTrue(signed.eventId().matches("[0-9a-f]{64}"));
        // The signature is checked outside the adapter, as Schnorr over the id bytes with alice's
        // public key.
        assertTrue(Schnorr.verify(NostrUtil.hexToBytes(signed.eventId()),
            NostrUtil.hexToBytes(alice.publicKey().toHex()), HexFormat.of().parseHex(signed.signature())));

        // Alice encrypts with her private key and Bob's public key; Bob decrypts with his private
        // key and Alice's public key.
        String ciphertext = NostrJavaCryptoAdapter.encrypt(alice.privateKey(), bob.publicKey(), "secret");
        assertEquals("secret", NostrJavaCryptoAdapter.decrypt(bob.privateKey(), alice.publicKey(), ciphertext));
        KeyPair eve = NostrJavaCryptoAdapter.generateKeyPair();
        // Eve's key pairs with Alice's to a different shared secret, so decrypting must throw.
        assertThrows(Exception.class,
            () -> NostrJavaCryptoAdapter.decrypt(eve.privateKey(), alice.publicKey(), ciphertext));
    }
}
