/*
 * Checks that creating an identity stores it under both its public key and its id with the given
 * label. It also checks that a second create with the same public key fails with
 * IdentityException.
 */
package xyz.lanlevio.identity.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter.KeyPair;
import xyz.lanlevio.identity.infrastructure.persistence.InMemoryIdentityRepository;
import xyz.lanlevio.identity.domain.Identity;

class CreateIdentityUseCaseTest {

    @Test
    void storesIdentityAndRefusesSamePublicKey() {
        InMemoryIdentityRepository repository = new InMemoryIdentityRepository();
        CreateIdentityUseCase useCase = new CreateIdentityUseCase(repository);
        KeyPair keys = NostrJavaCryptoAdapter.generateKeyPair();

        Identity created = useCase.execute("work", keys.publicKey(), keys.privateKey());

        assertEquals(created, repository.findByPublicKey(keys.publicKey()).orElseThrow());
        assertEquals("work", repository.findById(created.getId()).orElseThrow().getLabel());
        // The same keys under a different label are still refused, so uniqueness goes by public
        // key, not by label.
        assertThrows(IdentityException.class,
            () -> useCase.execute("again", keys.publicKey(), keys.privateKey()));
        // The refused call must not have added a second identity.
        assertEquals(1, repository.size());
    }
}
