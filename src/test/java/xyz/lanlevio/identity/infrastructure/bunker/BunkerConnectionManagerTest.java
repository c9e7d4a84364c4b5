package xyz.lanlevio.identity.infrastructure.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.domain.BunkerIdentity;

class BunkerConnectionManagerTest {

    @TempDir
    Path folder;

    @Test
    void unlockAcceptsOnlyTheStoredPassphraseAndHealthCountsKeys() {
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder)) {
            bunker.manager.createKey("alice", "correct horse").join();

            // Unlock succeeds only with the passphrase given to createKey.
            assertTrue(bunker.manager.unlockKey("alice", "correct horse").join());
            assertFalse(bunker.manager.unlockKey("alice", "wrong").join());
            assertEquals(1, bunker.manager.healthCheck().join().keyCount());
        }
    }

    @Test
    void keyLookupFailsWhenTheBunkerCannotBeReachedButIsEmptyForAnUnknownKey() {
        // The misconfigured manager shares the bunker key and relays but has an invalid client
        // key. Its lookup fails, while the working manager returns an empty result for an unknown
        // key.
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder);
             BunkerConnectionManager misconfigured = new BunkerConnectionManager(
                 bunker.manager.getBunkerPubkey(), "not a key", bunker.manager.getRelays())) {
            assertTrue(bunker.manager.getKey("nobody").join().isEmpty());
            assertThrows(CompletionException.class, () -> misconfigured.getKey("nobody").join());
        }
    }

    @Test
    void secondManagerOnSameFolderSeesTheKeys() {
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder);
             BunkerConnectionManager other = StandInBunkerFixture.newManager()) {
            BunkerIdentity created = bunker.manager.createKey("shared", "pw").join();

            BunkerIdentity seen = other.getKey("shared").join().orElseThrow();
            assertEquals(created.getPublicKey(), seen.getPublicKey());
        }
    }
}
