/*
 * Encrypts with one bunker key and decrypts with another, over both NIP-44 and NIP-04, and checks
 * that a malformed recipient key is refused. The fixture is closed by try-with-resources when the
 * test ends.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.infrastructure.bunker.StandInBunkerFixture;

class EncryptDecryptMessageUseCaseTest {

    @TempDir
    Path folder;

    @Test
    void roundTripsBetweenTwoBunkerKeysAndRefusesAMalformedKey() {
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder)) {
            CreateBunkerIdentityUseCase create = new CreateBunkerIdentityUseCase(bunker.manager, bunker.repository);
            String alice = create.execute("alice", "pw").join().getPublicKey().toHex();
            String bob = create.execute("bob", "pw").join().getPublicKey().toHex();
            EncryptMessageUseCase encrypt = new EncryptMessageUseCase(bunker.signing, bunker.repository);
            DecryptMessageUseCase decrypt = new DecryptMessageUseCase(bunker.signing, bunker.repository);

            // Alice encrypts to Bob's public key and Bob decrypts with Alice's public key; both
            // sides compute the same shared key, so the round trip restores the text.
            String nip44 = encrypt.encryptNip44("alice", bob, "over NIP-44").join();
            // The payload must differ from the plaintext, so the text was not passed through
            // unchanged.
            assertNotEquals("over NIP-44", nip44);
            assertEquals("over NIP-44", decrypt.decryptNip44("bob", alice, nip44).join());

            String nip04 = encrypt.encryptNip04("alice", bob, "over NIP-04").join();
            assertEquals("over NIP-04", decrypt.decryptNip04("bob", alice, nip04).join());

            // A recipient key that is not valid hex fails inside the future as IdentityException,
            // not as a raw parsing error.
            CompletionException malformed = assertThrows(CompletionException.class,
                () -> encrypt.encryptNip44("alice", "not-a-key", "x").join());
            assertInstanceOf(IdentityException.class, malformed.getCause());
        }
    }
}
