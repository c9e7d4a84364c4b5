/*
 * Runs a NIP-05 name through its life: bind it to a bunker key, check availability, look it up,
 * delete it, and see it become free again. All use cases share the fixture's nip05 service, so a
 * change made by one is seen by the others.
 */
package xyz.lanlevio.identity.application.usecases.nip05;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.infrastructure.bunker.StandInBunkerFixture;

class Nip05UseCasesTest {

    @TempDir
    Path folder;

    @Test
    void nameIsBoundLookedUpAndFreedAgain() {
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder)) {
            BunkerIdentity alice = bunker.manager.createKey("alice", "pw").join();
            CheckNip05AvailabilityUseCase check = new CheckNip05AvailabilityUseCase(bunker.nip05);
            CreateNip05UseCase create = new CreateNip05UseCase(bunker.nip05);

            create.execute(new CreateNip05UseCase.Request("alice", "alice", "example.com",
                List.of("wss://r.example"))).join();

            // The bound name is taken, while another name on the same domain stays free.
            assertFalse(check.execute(new CheckNip05AvailabilityUseCase.Request("alice@example.com")).join().available());
            assertTrue(check.execute(new CheckNip05AvailabilityUseCase.Request("bob@example.com")).join().available());

            // The lookup returns the key's public key in hex and the relays given at creation.
            LookupNip05UseCase.Response found = new LookupNip05UseCase(bunker.nip05)
                .execute(new LookupNip05UseCase.Request("alice@example.com")).join().orElseThrow();
            assertEquals(alice.getPublicKey().toHex(), found.hexPubkey());
            assertEquals(List.of("wss://r.example"), found.relays());

            // After deletion the same name is reported as available again.
            assertTrue(new DeleteNip05UseCase(bunker.nip05)
                .execute(new DeleteNip05UseCase.Request("alice@example.com")).join().deleted());
            assertTrue(check.execute(new CheckNip05AvailabilityUseCase.Request("alice@example.com")).join().available());

            // The three-argument request gives no relays; naming a key the bunker does not hold
            // fails with KeyNotFoundException inside the future.
            CompletionException unknownKey = assertThrows(CompletionException.class, () -> create.execute(
                new CreateNip05UseCase.Request("nobody", "carol", "example.com")).join());
            assertInstanceOf(KeyNotFoundException.class, unknownKey.getCause());
        }
    }
}
