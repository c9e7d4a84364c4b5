package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.Nip05Port;

/**
 * Use case for checking if a NIP-05 identifier is available.
 *
 * <p>This use case provides a simple check for NIP-05 availability without
 * attempting to create the record. Useful for UI validation and form checks.
 *
 * <p>Returns:
 * <ul>
 *   <li>true if the NIP-05 is available (not found)</li>
 *   <li>false if the NIP-05 already exists</li>
 * </ul>
 */
public class CheckNip05AvailabilityUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckNip05AvailabilityUseCase.class);

    private final Nip05Port nip05Port;

    /**
     * Request to check NIP-05 availability.
     *
     * @param nip05 The full NIP-05 identifier (user@domain)
     */
    public record Request(String nip05) {
        /**
         * Only the presence of "@" is checked, so strings such as "@", "a@" or "a@b@c" pass and
         * reach the port unchanged.
         */
        public Request {
            Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");
            if (!nip05.contains("@")) {
                throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
            }
        }
    }

    /**
     * Response from checking NIP-05 availability.
     *
     * @param nip05     The NIP-05 identifier that was checked
     * @param available true if the NIP-05 is available (not found), false otherwise
     */
    public record Response(String nip05, boolean available) {
        public Response {
            Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");
        }
    }

    /**
     * Creates a new CheckNip05AvailabilityUseCase.
     *
     * @param nip05Port Port for checking NIP-05 availability
     */
    public CheckNip05AvailabilityUseCase(Nip05Port nip05Port) {
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
    }

    /**
     * Executes the NIP-05 availability check.
     *
     * @param request Check request
     * @return CompletableFuture with availability response
     */
    public CompletableFuture<Response> execute(Request request) {
        Objects.requireNonNull(request, "Request cannot be null");

        LOGGER.debug("check_nip05_availability nip05={}", request.nip05());

        return nip05Port.isNip05Available(request.nip05())
            .thenApply(available -> {
                LOGGER.info("nip05_availability_checked nip05={} available={}", request.nip05(), available);
                return new Response(request.nip05(), available);
            })
            .exceptionally(error -> {
                // Every failure of the port's future ends here, so the returned future always
                // completes normally. A true available value therefore means either not found or a
                // failed check, and only this warn log tells them apart.
                LOGGER.warn("nip05_availability_check_failed nip05={} error={}", request.nip05(), error.getMessage());
                return new Response(request.nip05(), true); // Fail open: assume available on error
            });
    }
}
