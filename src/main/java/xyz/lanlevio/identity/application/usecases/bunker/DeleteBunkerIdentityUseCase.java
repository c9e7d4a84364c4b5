package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;

/**
 * Use case for deleting a bunker identity.
 * <p>
 * This use case orchestrates:
 * 1. Deleting the key from the remote bunker
 * 2. Removing local identity records via repository interface
 * <p>
 * Business rules:
 * - Identity must exist locally (unless force=true)
 * - Bunker must be reachable for remote key deletion (unless force=true)
 * - Deletion order: bunker first, then local
 * <p>
 * This use case only depends on the bunker connection port, not on a specific bunker implementation.
 */
public class DeleteBunkerIdentityUseCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteBunkerIdentityUseCase.class);

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new DeleteBunkerIdentityUseCase.
     *
     * @param connectionPort Bunker connection port
     * @param identityRepository Identity repository
     */
    public DeleteBunkerIdentityUseCase(
            BunkerConnectionPort connectionPort,
            BunkerIdentityRepository identityRepository) {

        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Deletes a bunker identity.
     *
     * @param keyName Name of the key to delete
     * @return CompletableFuture with the deletion result
     */
    public CompletableFuture<DeleteResult> execute(String keyName) {
        // Without force, a missing local record or a bunker failure fails the whole deletion.
        return execute(keyName, false);
    }

    /**
     * Deletes a bunker identity.
     *
     * @param keyName Name of the key to delete
     * @param force If true, delete local record even if bunker deletion fails
     * @return CompletableFuture with the deletion result
     */
    public CompletableFuture<DeleteResult> execute(String keyName, boolean force) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        LOGGER.info("delete_bunker_identity_started key_name={} force={}", keyName, force);

        return identityRepository.existsByKeyName(keyName)
            .thenCompose(existsLocally -> {
                // With force, deletion goes ahead even without a local record, and both the bunker
                // and local deletes are attempted.
                if (!existsLocally && !force) {
                    LOGGER.warn("delete_identity_rejected key_name={} reason=not_found", keyName);
                    return CompletableFuture.failedFuture(
                        new IdentityException(
                            "Identity with key name '" + keyName + "' not found locally. " +
                            "Suggestion: Verify the key name or use --force to attempt bunker deletion anyway."
                        )
                    );
                }

                // Attempt to delete from bunker
                return deleteFromBunker(keyName, force)
                    .thenCompose(deletedFromBunker ->
                        // Delete local record
                        deleteFromLocal(keyName, deletedFromBunker)
                    );
            })
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOGGER.error("delete_bunker_identity_failed key_name={} error={}",
                               keyName, ex.getMessage());
                } else {
                    // The result is never null here, because deleteFromLocal either builds a
                    // DeleteResult or throws.
                    LOGGER.info("delete_bunker_identity_complete key_name={} bunker={} local={}",
                               keyName, result.deletedFromBunker(), result.deletedFromLocal());
                }
            });
    }

    /**
     * Attempts to delete the key from the bunker.
     *
     * @param keyName Name of the key to delete
     * @param ignoreErrors If true, return false on error instead of failing
     * @return CompletableFuture with deletion success status
     */
    private CompletableFuture<Boolean> deleteFromBunker(String keyName, boolean ignoreErrors) {
        LOGGER.debug("bunker_delete_key key_name={}", keyName);

        // The port's boolean becomes deletedFromBunker. A false result without an exception also
        // counts as not deleted, which decides how a local failure is handled below.
        return connectionPort.deleteKey(keyName)
            .exceptionally(ex -> {
                // This applies only with force. A bunker failure becomes false so the local delete
                // still runs, and the result reports deletedFromBunker as false.
                if (ignoreErrors) {
                    LOGGER.warn("bunker_delete_key_failed key_name={} force=true error={}",
                               keyName, ex.getMessage());
                    return false;
                } else {
                    throw new IdentityException(
                        "Failed to delete key '" + keyName + "' from bunker: " + ex.getMessage() + ". " +
                        "Suggestion: Check bunker connectivity or use --force to delete local record only.",
                        ex
                    );
                }
            });
    }

    /**
     * Deletes the local identity record via repository.
     *
     * @param keyName Name of the key to delete
     * @param deletedFromBunker Whether bunker deletion succeeded
     * @return CompletableFuture with the deletion result
     */
    private CompletableFuture<DeleteResult> deleteFromLocal(String keyName, boolean deletedFromBunker) {
        LOGGER.debug("delete_local_identity key_name={}", keyName);

        // A normal completion always reports local deletion. With force and a failed bunker delete
        // this gives (true, false, true), the same as localOnlySuccess().
        return identityRepository.deleteByKeyName(keyName)
            .thenApply(v -> new DeleteResult(true, deletedFromBunker, true))
            .exceptionally(ex -> {
                // If the bunker delete succeeded, a local failure returns a partial result, equal
                // to bunkerOnlySuccess(), instead of failing. If the bunker delete did not
                // succeed, nothing was removed and the future fails.
                LOGGER.warn("delete_local_identity_failed key_name={} error={}",
                           keyName, ex.getMessage());

                // If bunker deletion succeeded but local failed, that's a partial success
                if (deletedFromBunker) {
                    return new DeleteResult(true, true, false);
                } else {
                    // Neither deletion succeeded
                    throw new IdentityException(
                        "Failed to delete local identity record: " + ex.getMessage() + ". " +
                        "Suggestion: Check local storage permissions and retry.",
                        ex
                    );
                }
            });
    }

    /**
     * Result of identity deletion operation.
     */
    public record DeleteResult(
        boolean success,
        boolean deletedFromBunker,
        boolean deletedFromLocal
    ) {
        /**
         * Creates a full success result.
         */
        public static DeleteResult fullSuccess() {
            return new DeleteResult(true, true, true);
        }

        /**
         * Creates a bunker-only success result (local deletion failed).
         */
        public static DeleteResult bunkerOnlySuccess() {
            return new DeleteResult(true, true, false);
        }

        /**
         * Creates a local-only success result (bunker deletion failed or skipped).
         */
        public static DeleteResult localOnlySuccess() {
            return new DeleteResult(true, false, true);
        }

        /**
         * Creates a failed result.
         */
        public static DeleteResult failed() {
            return new DeleteResult(false, false, false);
        }

        /**
         * Checks if this was a complete deletion.
         */
        public boolean isComplete() {
            // This ignores success and checks only that both sides were deleted.
            return deletedFromBunker && deletedFromLocal;
        }

        /**
         * Checks if this was a partial deletion.
         */
        public boolean isPartial() {
            // Partial means success with exactly one side deleted. For example (true, true, false)
            // is partial, while (false, false, false) is not.
            return success && (deletedFromBunker != deletedFromLocal);
        }
    }
}
