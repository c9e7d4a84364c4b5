package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Use case for creating a NIP-05 identity mapping.
 *
 * <p>This use case maps a key from the bunker's key store to a NIP-05
 * identifier and returns the created record with its npub for verification.
 *
 * <p>The NIP-05 identifier follows the format: username@domain
 * Example: _@example.com (root identity)
 */
public class CreateNip05UseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateNip05UseCase.class);

    private final Nip05Port nip05Port;

    /**
     * Request to create a NIP-05 identity.
     *
     * @param keyName  Name of the key from the bunker's key store
     * @param username Username part (e.g., "_" for root, "alice" for alice@)
     * @param domain   Domain part (e.g., "example.com")
     * @param relays   List of relay URLs for the NIP-05 record
     */
    public record Request(String keyName, String username, String domain, List<String> relays) {
        /**
         * Only nulls are rejected. Username and domain are not checked for "@" or emptiness. A
         * null relay list becomes an empty immutable list, so the port never receives null.
         */
        public Request {
            Objects.requireNonNull(keyName, "Key name cannot be null");
            Objects.requireNonNull(username, "Username cannot be null");
            Objects.requireNonNull(domain, "Domain cannot be null");
            if (relays == null) {
                relays = List.of();
            }
        }

        public Request(String keyName, String username, String domain) {
            this(keyName, username, domain, List.of());
        }
    }

    /**
     * Response from creating a NIP-05 identity.
     *
     * @param record    The created NIP-05 record
     * @param npub      Bech32-encoded npub for verification
     */
    public record Response(Nip05Record record, String npub) {
        public Response {
            Objects.requireNonNull(record, "Record cannot be null");
            Objects.requireNonNull(npub, "Npub cannot be null");
        }
    }

    /**
     * Creates a new CreateNip05UseCase.
     *
     * @param nip05Port Port for creating NIP-05 identities
     */
    public CreateNip05UseCase(Nip05Port nip05Port) {
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
    }

    /**
     * Executes the NIP-05 identity creation.
     *
     * @param request Creation request
     * @return CompletableFuture with created NIP-05 record and npub
     */
    public CompletableFuture<Response> execute(Request request) {
        Objects.requireNonNull(request, "Request cannot be null");

        String nip05Identifier = request.username() + "@" + request.domain();
        LOGGER.info("create_nip05_started key_name={} nip05={}", request.keyName(), nip05Identifier);

        return nip05Port.createNip05(
                request.keyName(),
                request.username(),
                request.domain(),
                request.relays()
        ).thenApply(record -> {
            // npub may hold the hex key instead of a Bech32 string when conversion fails; see
            // toNpub.
            String npub = toNpub(record.getPublicKey());
            LOGGER.info("create_nip05_complete nip05={} npub={}",
                    record.toIdentifier(), truncate(npub));
            return new Response(record, npub);
        }).exceptionally(error -> {
            // Unwrap the CompletionException to get the actual cause
            Throwable cause = unwrapException(error);
            LOGGER.error("create_nip05_failed nip05={} error={}",
                    nip05Identifier, cause.getMessage());

            // The two domain exceptions are rethrown unchanged so callers can match on their type,
            // and everything else is wrapped. Either way the returned future fails with a
            // CompletionException whose cause is the thrown exception.
            if (cause instanceof Nip05AlreadyExistsException) {
                throw (Nip05AlreadyExistsException) cause;
            }
            if (cause instanceof KeyNotFoundException) {
                throw (KeyNotFoundException) cause;
            }
            throw new RuntimeException("Failed to create NIP-05: " + cause.getMessage(), cause);
        });
    }

    /**
     * Converts a publicKey to npub (Bech32-encoded public key).
     */
    private String toNpub(PublicKey publicKey) {
        // Falls back to the plain hex key rather than failing a create the port has already
        // completed, so the Response's non-null npub check still holds.
        try {
            return Bech32.toBech32(Bech32Prefix.NPUB, publicKey.toHex());
        } catch (Exception e) {
            String hexPubkey = publicKey.toHex();
            LOGGER.warn("npub_conversion_failed hex={} error={}", truncate(hexPubkey), e.getMessage());
            return hexPubkey;
        }
    }

    /**
     * Shortens keys for logs by keeping the first and last 8 characters when the string is longer
     * than 20. For example, a 64-character hex key becomes 19 characters, "aaaaaaaa...bbbbbbbb".
     * Strings of 20 or fewer characters, and null, are returned unchanged.
     */
    private static String truncate(String s) {
        if (s != null && s.length() > 20) {
            return s.substring(0, 8) + "..." + s.substring(s.length() - 8);
        }
        return s;
    }

    /**
     * Unwraps CompletionException to get the actual cause.
     * Traverses the cause chain to find the root exception.
     */
    private Throwable unwrapException(Throwable throwable) {
        // Walks to the deepest cause, not just past one CompletionException, so the type checks in
        // execute see the innermost exception of the chain. The self-reference check keeps a cause
        // that points at itself from looping forever.
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
