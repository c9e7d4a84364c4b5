package xyz.lanlevio.identity.application;

import java.util.Objects;

import nostr.base.ISignable;
import nostr.base.Signature;

import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.IdentityRepository;
import xyz.lanlevio.identity.domain.Identity;

/**
 * Use case for signing Nostr events.
 *
 * This use case coordinates the signing of a Nostr event by:
 * - Loading the identity from the repository
 * - Delegating signing to the domain model
 * - Persisting any state changes
 *
 * The use case is independent of technology stack (no JavaFX, no specific UI).
 * It depends only on the IdentityRepository port interface.
 */
public class SignEventUseCase {

    private final IdentityRepository repository;

    /**
     * Create a new SignEventUseCase.
     *
     * @param repository The identity repository
     * @throws NullPointerException if repository is null
     */
    public SignEventUseCase(IdentityRepository repository) {
        // The null check runs at construction, so a missing repository fails here rather than on
        // the first execute call.
        this.repository = Objects.requireNonNull(repository, "IdentityRepository cannot be null");
    }

    /**
     * Execute the use case.
     *
     * @param identityId The ID of the identity to use for signing
     * @param event      The event to sign
     * @return The signature
     * @throws IdentityNotFoundException if identity not found
     */
    public Signature execute(String identityId, ISignable event) {
        // Both arguments are checked before any repository lookup, so a null argument never
        // reaches findById.
        Objects.requireNonNull(identityId, "Identity ID cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        // Load identity
        Identity identity = repository.findById(identityId)
            .orElseThrow(() -> new IdentityNotFoundException(identityId));

        // Sign the event (delegates to domain logic)
        Signature signature = identity.sign(event);

        // Persist any state changes
        repository.save(identity);

        // The signature is returned only after save succeeds. If save throws, the caller gets no
        // signature even though identity.sign has already run.
        return signature;
    }
}
