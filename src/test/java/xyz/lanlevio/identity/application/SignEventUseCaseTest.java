/*
 * Signs an event through the use case with a stored identity and checks the Schnorr signature
 * against the event id and the x-only public key. It also checks that an unknown identity id is
 * refused.
 */
package xyz.lanlevio.identity.application;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import nostr.base.Signature;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.util.NostrUtil;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter.KeyPair;
import xyz.lanlevio.identity.infrastructure.persistence.InMemoryIdentityRepository;

class SignEventUseCaseTest {

    @Test
    void signatureVerifiesAgainstEventIdAndUnknownIdentityIsRefused() {
        InMemoryIdentityRepository repository = new InMemoryIdentityRepository();
        KeyPair keys = NostrJavaCryptoAdapter.generateKeyPair();
        Identity identity = new CreateIdentityUseCase(repository).execute("me", keys.publicKey(), keys.privateKey());
        SignEventUseCase useCase = new SignEventUseCase(repository);
        GenericEvent event = new GenericEvent(keys.publicKey().toNostrJava(), 1,
            List.of(BaseTag.create("t", "test")), "hello");
        // update() is called before signing; the check at the end verifies against event.getId()
        // as it stands after this call.
        event.update();

        Signature signature = useCase.execute(identity.getId(), event);

        // Verification takes the raw bytes of the id, the 32-byte public key parsed from its hex
        // form, and the signature.
        assertTrue(Schnorr.verify(NostrUtil.hexToBytes(event.getId()),
            NostrUtil.hexToBytes(keys.publicKey().toHex()), signature.getRawData()));
        // execute returns the signature directly rather than a future, so the unknown id fails by
        // throwing right away.
        assertThrows(IdentityNotFoundException.class, () -> useCase.execute("no-such-id", event));
    }
}
