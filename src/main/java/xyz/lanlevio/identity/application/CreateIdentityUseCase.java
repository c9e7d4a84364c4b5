package xyz.lanlevio.identity.application;

import java.time.Instant;
import java.util.Objects;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.IdentityRepository;
import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.domain.PrivateKey;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Use case for creating a new identity.
 *
 * <p>Validates the identity doesn't already exist before creating and persisting it.
 */
public class CreateIdentityUseCase {

    private final IdentityRepository repository;

    /**
     * Creates a new CreateIdentityUseCase.
     *
     * @param repository the identity repository
     */
    public CreateIdentityUseCase(IdentityRepository repository) {
        // A null repository fails here, when the use case is built, not on the first execute call.
        this.repository = Objects.requireNonNull(repository, "IdentityRepository cannot be null");
    }

    /**
     * Creates a new identity with the given label and keys.
     *
     * @param label      the human-readable label
     * @param publicKey  the public key
     * @param privateKey the private key
     * @return the created identity
     * @throws IdentityException if an identity with the same public key already exists
     */
    public Identity execute(String label, PublicKey publicKey, PrivateKey privateKey) {
        // All three arguments are required. A null fails with NullPointerException before the
        // repository is queried.
        Objects.requireNonNull(label, "Label cannot be null");
        Objects.requireNonNull(publicKey, "Public key cannot be null");
        Objects.requireNonNull(privateKey, "Private key cannot be null");

        // Create the identity
        Identity identity = new Identity(label, publicKey, privateKey);

        // Check if identity with same public key already exists
        if (repository.findByPublicKey(publicKey).isPresent()) {
            throw new IdentityException("An identity with this public key already exists: "
                    + publicKey.toHex());
        }

        // Save the identity
        repository.save(identity);

        return identity;
    }

    /**
     * Creates a new identity with an explicit ID.
     *
     * @param id         the identity ID
     * @param label      the human-readable label
     * @param publicKey  the public key
     * @param privateKey the private key
     * @return the created identity
     * @throws IdentityException if an identity with the same ID or public key already exists
     */
    public Identity execute(String id, String label, PublicKey publicKey, PrivateKey privateKey) {
        Objects.requireNonNull(id, "ID cannot be null");
        Objects.requireNonNull(label, "Label cannot be null");
        Objects.requireNonNull(publicKey, "Public key cannot be null");
        Objects.requireNonNull(privateKey, "Private key cannot be null");

        // Check if identity with same ID already exists
        if (repository.exists(id)) {
            throw new IdentityException("An identity with this ID already exists: " + id);
        }

        // Check if identity with same public key already exists
        if (repository.findByPublicKey(publicKey).isPresent()) {
            throw new IdentityException("An identity with this public key already exists: "
                    + publicKey.toHex());
        }

        // Create the identity
        Identity identity = new Identity(id, label, publicKey, privateKey, Instant.now(), null);

        // Save the identity
        repository.save(identity);

        return identity;
    }
}
