/*
 * Signs an event with a key held by the bunker and checks the signature against the event id and
 * the key's public key. It also checks that two calls made together share one pooled object, and
 * that an unknown key name is refused.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nostr.crypto.schnorr.Schnorr;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.SigningPort.SignedEventResult;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;
import xyz.lanlevio.identity.infrastructure.bunker.StandInBunkerFixture;

class SignEventWithBunkerUseCaseTest {

    @TempDir
    Path folder;

    @Test
    void signatureVerifiesWithTheKeysPublicKey() {
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder)) {
            BunkerIdentity signer = new CreateBunkerIdentityUseCase(bunker.manager, bunker.repository)
                .execute("signer", "pw").join();
            SignEventWithBunkerUseCase useCase = new SignEventWithBunkerUseCase(bunker.signing, bunker.repository);
            // The content holds double quotes, so the signed text goes through JSON escaping.
            NostrEvent event = NostrEvent.createUnsigned(1, "hello \"bunker\"",
                signer.getPublicKey().toHex(), List.of(Tag.of("t", "test")));

            // The first future is not joined before the second call starts, so both requests can
            // be in flight together.
            CompletableFuture<SignedEventResult> together = useCase.execute("signer", event);
            SignedEventResult result = useCase.execute("signer", event).join();
            // Both calls give the same event id for the same event, and the pool statistics show a
            // single object created for the two of them.
            assertEquals(result.eventId(), together.join().eventId());
            assertEquals(1, bunker.signing.getPoolStats().createCount());

            HexFormat hex = HexFormat.of();
            // The id, the x-only public key and the signature are all hex, parsed to bytes for
            // Schnorr verification.
            assertTrue(Schnorr.verify(hex.parseHex(result.eventId()),
                hex.parseHex(signer.getPublicKey().toHex()), hex.parseHex(result.signature())));

            // An unknown key name fails inside the future with IdentityNotFoundException as the
            // cause.
            CompletionException unknown = assertThrows(CompletionException.class,
                () -> useCase.execute("nobody", event).join());
            assertInstanceOf(IdentityNotFoundException.class, unknown.getCause());
        }
    }
}
