/*
 * Exercises creating, importing and deleting bunker-held keys through the use cases against a
 * fixture built in a temporary folder. Each use case takes both the fixture's key manager and its
 * identity repository, and the tests check the manager's listing alongside the use case results.
 * Every use case returns a future, so failures are read as the cause of the CompletionException
 * thrown by join.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.infrastructure.bunker.StandInBunkerFixture;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter.KeyPair;

class BunkerIdentityUseCasesTest {

    /**
     * JUnit gives each test a fresh folder, so keys made in one test never show up in another.
     */
    @TempDir
    Path folder;

    private StandInBunkerFixture bunker;

    /**
     * A new fixture per test, closed after it, keeps the manager and repository state separate
     * between tests.
     */
    @BeforeEach
    void setUp() {
        bunker = new StandInBunkerFixture(folder);
    }

    @AfterEach
    void tearDown() {
        bunker.close();
    }

    @Test
    void createsKeysAndRefusesATakenName() {
        CreateBunkerIdentityUseCase create = new CreateBunkerIdentityUseCase(bunker.manager, bunker.repository);
        BunkerIdentity alice = create.execute("alice", "pw").join();
        BunkerIdentity bob = create.execute("bob", "pw").join();

        // toMap throws on a repeated key name, so a listing that held a name twice would also fail
        // the test.
        Map<String, PublicKey> listed = bunker.manager.listKeys().join().stream()
            .collect(Collectors.toMap(BunkerIdentity::getKeyName, BunkerIdentity::getPublicKey));
        assertEquals(Map.of("alice", alice.getPublicKey(), "bob", bob.getPublicKey()), listed);

        // A name already taken is refused even with the same passphrase; join wraps the
        // IdentityException in a CompletionException.
        CompletionException refused = assertThrows(CompletionException.class,
            () -> create.execute("alice", "pw").join());
        assertInstanceOf(IdentityException.class, refused.getCause());
    }

    @Test
    void importStoresTheKeyDerivedFromTheGivenPrivateKeyWithOrWithoutPassphrase() {
        ImportIdentityToBunkerUseCase importer = new ImportIdentityToBunkerUseCase(bunker.manager, bunker.repository);
        KeyPair keys = NostrJavaCryptoAdapter.generateKeyPair();
        KeyPair unprotected = NostrJavaCryptoAdapter.generateKeyPair();

        // Import takes the private key as hex; the two-argument form below stores a key without a
        // passphrase.
        BunkerIdentity imported = importer.execute("imported", keys.privateKey().toNostrJava().toHexString(), "pw").join();
        BunkerIdentity withoutPassphrase =
            importer.execute("no-passphrase", unprotected.privateKey().toNostrJava().toHexString()).join();

        // The stored public key must be the one derived from the given private key, both in the
        // returned identity and as read back from the manager.
        assertEquals(keys.publicKey(), imported.getPublicKey());
        assertEquals(keys.publicKey(), bunker.manager.getKey("imported").join().orElseThrow().getPublicKey());
        assertEquals(unprotected.publicKey(), withoutPassphrase.getPublicKey());
    }

    @Test
    void deleteRemovesTheKeyFromTheBunker() {
        new CreateBunkerIdentityUseCase(bunker.manager, bunker.repository).execute("gone", "pw").join();

        DeleteBunkerIdentityUseCase.DeleteResult result =
            new DeleteBunkerIdentityUseCase(bunker.manager, bunker.repository).execute("gone").join();

        // After a complete delete the key is gone from the manager, from the repository and from
        // the full listing.
        assertTrue(result.isComplete());
        assertTrue(bunker.manager.getKey("gone").join().isEmpty());
        assertFalse(bunker.repository.existsByKeyName("gone").join());
        assertEquals(List.of(), bunker.manager.listKeys().join());
    }
}
