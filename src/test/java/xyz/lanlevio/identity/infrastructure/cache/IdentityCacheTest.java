/*
 * Checks that the identity cache finds an entry by id, by key name and by public key, and that
 * remove clears all three lookups. A copy of the identity with locked set to true is put under the
 * same id, and afterwards each lookup must still equal the original identity.
 */
package xyz.lanlevio.identity.infrastructure.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter;

class IdentityCacheTest {

    @Test
    void findsByIdNameAndPublicKeyUntilRemoved() {
        IdentityCache cache = new IdentityCache.Builder().build();
        BunkerIdentity identity = new BunkerIdentity("alice",
            NostrJavaCryptoAdapter.generateKeyPair().publicKey(), List.of("wss://relay.example"), false, null);

        cache.put(identity);
        cache.put(identity.withLocked(true));
        // Waits up to five seconds for common-pool tasks to settle, so any asynchronous cache work
        // finishes before the asserts.
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);

        assertEquals(identity, cache.getById(identity.getId()).orElseThrow());
        assertEquals(identity, cache.getByKeyName("alice").orElseThrow());
        assertEquals(identity, cache.getByPublicKey(identity.getPublicKey()).orElseThrow());
        // Removing by id returns true, and afterwards the key name and public key lookups come
        // back empty as well.
        assertTrue(cache.remove(identity.getId()));
        assertTrue(cache.getById(identity.getId()).isEmpty());
        assertTrue(cache.getByKeyName("alice").isEmpty());
        assertTrue(cache.getByPublicKey(identity.getPublicKey()).isEmpty());
    }
}
