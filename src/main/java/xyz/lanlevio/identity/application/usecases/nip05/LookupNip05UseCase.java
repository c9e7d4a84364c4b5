package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Use case for looking up NIP-05 identity mappings.
 *
 * <p>This use case retrieves NIP-05 records for public verification purposes.
 * Returns the npub (public key) and relays for the specified identifier.
 */
public class LookupNip05UseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(LookupNip05UseCase.class);

    private final Nip05Port nip05Port;

    /**
     * Request to look up a NIP-05 identity.
     *
     * @param nip05 The full NIP-05 identifier to look up (user@domain)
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
     * Response from looking up a NIP-05 identity.
     *
     * @param nip05       The NIP-05 identifier
     * @param npub        Bech32-encoded npub for verification
     * @param hexPubkey   Hex-encoded public key
     * @param relays      List of relay URLs
     */
    public record Response(String nip05, String npub, String hexPubkey, List<String> relays) {
        public Response {
            Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");
            Objects.requireNonNull(npub, "Npub cannot be null");
            Objects.requireNonNull(hexPubkey, "Hex pubkey cannot be null");
            // Null relays become an empty immutable list, so callers can iterate without a null
            // check.
            if (relays == null) {
                relays = List.of();
            }
        }
    }

    /**
     * Creates a new LookupNip05UseCase.
     *
     * @param nip05Port Port for looking up NIP-05 records
     */
    public LookupNip05UseCase(Nip05Port nip05Port) {
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
    }

    /**
     * Executes the NIP-05 identity lookup.
     *
     * @param request Lookup request
     * @return CompletableFuture with Optional containing the record if found
     */
    public CompletableFuture<Optional<Response>> execute(Request request) {
        Objects.requireNonNull(request, "Request cannot be null");

        LOGGER.debug("lookup_nip05 nip05={}", request.nip05());

        // An empty result covers both "not found" and a failed lookup, because port failures are
        // recovered below. The returned future therefore always completes normally.
        return nip05Port.findByNip05(request.nip05())
            .thenApply(optionalRecord -> optionalRecord.map(record -> {
                String hexPubkey = record.getPublicKey().toHex();
                // npub equals hexPubkey when Bech32 conversion fails, so callers cannot assume an
                // "npub" prefix.
                String npub = toNpub(record.getPublicKey());
                LOGGER.info("nip05_lookup_success nip05={} npub={}", record.toIdentifier(), truncate(npub));
                // The identifier in the response comes from the record's toIdentifier, not from
                // the request string.
                return new Response(
                    record.toIdentifier(),
                    npub,
                    hexPubkey,
                    record.getRelays()
                );
            }))
            .exceptionally(error -> {
                LOGGER.warn("nip05_lookup_failed nip05={} error={}", request.nip05(), error.getMessage());
                return Optional.empty();
            });
    }

    /**
     * Converts a publicKey to npub (Bech32-encoded public key).
     */
    private String toNpub(PublicKey publicKey) {
        // Falls back to the plain hex key so a conversion failure does not turn a found record
        // into an empty result.
        try {
            return Bech32.toBech32(Bech32Prefix.NPUB, publicKey.toHex());
        } catch (Exception e) {
            String hexPubkey = publicKey.toHex();
            LOGGER.warn("npub_conversion_failed hex={} error={}", truncate(hexPubkey), e.getMessage());
            return hexPubkey;
        }
    }

    /**
     * Keeps the first and last 8 characters of strings longer than 20. For example, a 63-character
     * npub becomes 19 characters. Shorter strings and null are returned unchanged.
     */
    private static String truncate(String s) {
        if (s != null && s.length() > 20) {
            return s.substring(0, 8) + "..." + s.substring(s.length() - 8);
        }
        return s;
    }
}
