/*
 * Signs Nostr events through the signing port on behalf of a stored bunker identity, found either
 * by key name or by ID. Both public methods follow the same chain: check arguments at once, fetch
 * the identity from the repository, reject a missing one with IdentityNotFoundException or a
 * locked one with IdentityException, hand it to signEvent, and log the outcome. The only state is
 * the two injected ports, set once in the constructor and never changed.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/**
 * Use case for signing Nostr events via the bunker.
 *
 * <p>This use case routes all signing operations through the bunker.</p>
 *
 * <p>This use case is thread-safe and can handle concurrent requests.</p>
 */
public class SignEventWithBunkerUseCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignEventWithBunkerUseCase.class);

    private final SigningPort signingPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Null ports fail here with NullPointerException, so no later method has to check them.
     */
    public SignEventWithBunkerUseCase(SigningPort signingPort, BunkerIdentityRepository identityRepository) {
        this.signingPort = Objects.requireNonNull(signingPort, "Signing port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Sign a Nostr event using a bunker identity.
     *
     * @param keyName the key name of the identity to sign with
     * @param event   the unsigned event to sign
     * @return a CompletableFuture resolving to the signed event result
     */
    public CompletableFuture<SigningPort.SignedEventResult> execute(String keyName, NostrEvent event) {
        // A null key name or event throws at once, before any future is created, instead of giving
        // a failed future.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        LOGGER.debug("sign_event_started key_name={} kind={}",
                keyName, event.kind());

        return identityRepository.findByKeyName(keyName)
                .thenCompose(optIdentity -> {
                    // Throwing inside thenCompose completes the returned future exceptionally, so
                    // a caller's join() sees a CompletionException whose cause is this
                    // IdentityNotFoundException.
                    var identity = optIdentity.orElseThrow(() ->
                            new IdentityNotFoundException("Bunker identity with key name '" + keyName +
                                    "' not found. Suggestion: Check the key name or create/import the identity first."));

                    // The locked check runs before the signing port is called, so a locked
                    // identity ends here with a failed future and no bunker request is made.
                    if (identity.isLocked()) {
                        LOGGER.warn("sign_event_rejected key_name={} reason=identity_locked", keyName);
                        return CompletableFuture.failedFuture(new IdentityException(
                                "Identity '" + keyName + "' is locked. " +
                                        "Suggestion: Unlock the identity with the passphrase before signing."));
                    }

                    return signEvent(identity, event);
                })
                .whenComplete((result, ex) -> {
                    // whenComplete only logs and passes the same result or failure on. The
                    // exception here is usually a CompletionException, whose message starts with
                    // the class name of the wrapped cause.
                    if (ex != null) {
                        LOGGER.error("sign_event_failed key_name={} kind={} error={}",
                                keyName, event.kind(), ex.getMessage());
                    } else {
                        // Only the first 16 characters of the event ID are logged; a 64-character
                        // hex ID logs its leading 16. A null ID logs the text null.
                        LOGGER.info("sign_event_complete key_name={} kind={} event_id={}",
                                keyName, event.kind(),
                                result.eventId() != null ? result.eventId().substring(0, 16) : "null");
                    }
                });
    }

    /**
     * Sign a Nostr event using an identity ID.
     *
     * @param identityId the identity ID to sign with
     * @param event      the unsigned event to sign
     * @return a CompletableFuture resolving to the signed event result
     */
    public CompletableFuture<SigningPort.SignedEventResult> executeById(String identityId, NostrEvent event) {
        Objects.requireNonNull(identityId, "Identity ID cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        LOGGER.debug("sign_event_started identity_id={} kind={}",
                identityId, event.kind());

        // Same steps as execute, but the lookup is by ID. The log lines carry the ID, while the
        // locked-identity message names the identity's key name.
        return identityRepository.findById(identityId)
                .thenCompose(optIdentity -> {
                    var identity = optIdentity.orElseThrow(() ->
                            new IdentityNotFoundException("Bunker identity with ID '" + identityId +
                                    "' not found. Suggestion: Check the identity ID or create/import the identity first."));

                    if (identity.isLocked()) {
                        LOGGER.warn("sign_event_rejected identity_id={} reason=identity_locked", identityId);
                        return CompletableFuture.failedFuture(new IdentityException(
                                "Identity '" + identity.getKeyName() + "' is locked. " +
                                        "Suggestion: Unlock the identity with the passphrase before signing."));
                    }

                    return signEvent(identity, event);
                })
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOGGER.error("sign_event_failed identity_id={} kind={} error={}",
                                identityId, event.kind(), ex.getMessage());
                    } else {
                        LOGGER.info("sign_event_complete identity_id={} kind={} event_id={}",
                                identityId, event.kind(),
                                result.eventId() != null ? result.eventId().substring(0, 16) : "null");
                    }
                });
    }

    /**
     * Every failure of the port's future is wrapped in a new IdentityException that keeps the
     * original as its cause, even when the original is already an IdentityException.
     */
    private CompletableFuture<SigningPort.SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event) {
        LOGGER.debug("bunker_sign_event identity={} kind={}",
                identity.getKeyName(), event.kind());

        return signingPort.signEvent(identity, event)
                .exceptionally(ex -> {
                    // Throwing inside exceptionally fails the derived future with this exception,
                    // wrapped in a CompletionException for callers that join.
                    throw new IdentityException("Failed to sign event with identity '" +
                            identity.getKeyName() + "': " + ex.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify the identity is unlocked.", ex);
                });
    }
}
