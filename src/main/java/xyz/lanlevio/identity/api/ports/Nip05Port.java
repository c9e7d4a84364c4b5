package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port interface for NIP-05 identifier management.
 *
 * <p>This port defines the contract for creating, updating, and managing
 * NIP-05 identifiers, which map human-readable identifiers to Nostr
 * public keys.</p>
 *
 * <p><b>NIP-05 Format:</b> Identifiers follow the format {@code name@domain.com},
 * where the domain hosts a {@code /.well-known/nostr.json} file mapping the name
 * to a public key.</p>
 *
 * @see xyz.lanlevio.identity.domain.Nip05Record
 * @see xyz.lanlevio.identity.domain.PublicKey
 */
public interface Nip05Port {

    /**
     * Creates a new NIP-05 identifier.
     *
     * @param localPart the local part of the identifier
     * @param domain the domain name
     * @param pubkey the public key
     * @return a future that completes with the created Nip05Record
     */
    CompletableFuture<Nip05Record> createNip05(String localPart, String domain, String pubkey);

    /**
     * Creates a new NIP-05 identifier with relay hints.
     *
     * @param localPart the local part of the identifier
     * @param domain the domain name
     * @param pubkey the public key
     * @param relays relay WebSocket URLs where the user can be contacted
     * @return a future that completes with the created Nip05Record
     */
    CompletableFuture<Nip05Record> createNip05(String localPart, String domain, String pubkey, List<String> relays);

    /**
     * Checks if an identifier is available for registration.
     *
     * @param nip05 the full NIP-05 identifier (local@domain)
     * @return a future that completes with true if available
     */
    CompletableFuture<Boolean> isNip05Available(String nip05);

    /**
     * Resolves a NIP-05 identifier to its public key.
     *
     * @param nip05 the full NIP-05 identifier
     * @return a future that completes with an Optional containing the public key
     */
    CompletableFuture<Optional<PublicKey>> findPubkeyByNip05(String nip05);

    /**
     * Finds NIP-05 record by identifier.
     *
     * @param nip05 the full NIP-05 identifier
     * @return a future that completes with an Optional containing the record
     */
    CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05);

    /**
     * Finds the NIP-05 record for a public key.
     *
     * @param pubkey the public key
     * @return a future that completes with an Optional containing the record
     */
    CompletableFuture<Optional<Nip05Record>> findByPubkey(PublicKey pubkey);

    /**
     * Finds all NIP-05 records for a domain.
     *
     * @param domain the domain name
     * @return a future that completes with a list of records
     */
    CompletableFuture<List<Nip05Record>> findByDomain(String domain);

    /**
     * Verifies a NIP-05 identifier.
     *
     * @param nip05 the full NIP-05 identifier
     * @return a future that completes with true if verification succeeds
     */
    CompletableFuture<Boolean> verifyNip05(String nip05);

    /**
     * Deletes a NIP-05 identifier.
     *
     * @param nip05 the full NIP-05 identifier
     * @return a future that completes with true if deleted
     */
    CompletableFuture<Boolean> deleteNip05(String nip05);

    /**
     * Updates relay hints for a NIP-05 identifier.
     *
     * @param nip05 the full NIP-05 identifier
     * @param relays the new relay WebSocket URLs
     * @return a future that completes with the updated record
     */
    CompletableFuture<Optional<Nip05Record>> updateRelays(String nip05, List<String> relays);

    /**
     * Counts total NIP-05 identifiers.
     *
     * @return a future that completes with the count
     */
    CompletableFuture<Long> count();

    /**
     * Counts NIP-05 identifiers for a domain.
     *
     * @param domain the domain name
     * @return a future that completes with the count
     */
    CompletableFuture<Long> countByDomain(String domain);
}
