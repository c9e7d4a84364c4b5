package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.Nip05Port;

/**
 * Use case for deleting a NIP-05 identity mapping.
 *
 * <p>This use case removes a NIP-05 record from the NIP-05 adapter.
 */
public class DeleteNip05UseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteNip05UseCase.class);

    private final Nip05Port nip05Port;

    /**
     * Request to delete a NIP-05 identity.
     *
     * @param nip05 The full NIP-05 identifier to delete (user@domain)
     */
    public record Request(String nip05) {
        /**
         * Only the presence of "@" is checked; the identifier is otherwise passed to the port as
         * given.
         */
        public Request {
            Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");
            if (!nip05.contains("@")) {
                throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
            }
        }
    }

    /**
     * Response from deleting a NIP-05 identity.
     *
     * @param nip05           The NIP-05 identifier that was deleted
     * @param deleted         true if the record was deleted, false if not found
     */
    public record Response(String nip05, boolean deleted) {
        public Response {
            Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");
        }
    }

    /**
     * Creates a new DeleteNip05UseCase.
     *
     * @param nip05Port Port for deleting NIP-05 records
     */
    public DeleteNip05UseCase(Nip05Port nip05Port) {
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
    }

    /**
     * Executes the NIP-05 identity deletion.
     *
     * @param request Deletion request
     * @return CompletableFuture with deletion response
     */
    public CompletableFuture<Response> execute(Request request) {
        Objects.requireNonNull(request, "Request cannot be null");

        LOGGER.info("delete_nip05_started nip05={}", request.nip05());

        // A missing record is a normal outcome with deleted=false. Only a failed port future turns
        // into an exception.
        return nip05Port.deleteNip05(request.nip05())
            .thenApply(deleted -> {
                if (deleted) {
                    LOGGER.info("delete_nip05_success nip05={}", request.nip05());
                } else {
                    LOGGER.info("delete_nip05_not_found nip05={}", request.nip05());
                }
                return new Response(request.nip05(), deleted);
            })
            .exceptionally(error -> {
                LOGGER.error("delete_nip05_failed nip05={} error={}", request.nip05(), error.getMessage());
                // Throwing here makes the returned future fail with a CompletionException wrapping
                // this RuntimeException, whose cause is the original error.
                throw new RuntimeException("Failed to delete NIP-05: " + error.getMessage(), error);
            });
    }
}
