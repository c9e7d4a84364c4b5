package xyz.lanlevio.identity.infrastructure.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.identity.api.ports.IdentityRepository;
import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * In-memory implementation of IdentityRepository.
 *
 * Uses ConcurrentHashMap for thread-safe operations.
 */
public class InMemoryIdentityRepository implements IdentityRepository {

    private final Map<String, Identity> identitiesById = new ConcurrentHashMap<>();
    /**
     * Keys must come from toNostrJava().toString() everywhere, or lookups miss.
     */
    private final Map<String, String> publicKeyToId = new ConcurrentHashMap<>(); // pubkey hex -> ID

    @Override
    public Optional<Identity> findById(String id) {
        // ConcurrentHashMap rejects null keys, so a null id throws instead of returning empty.
        return Optional.ofNullable(identitiesById.get(id));
    }

    @Override
    public Optional<Identity> findByPublicKey(PublicKey pubKey) {
        String pubKeyHex = pubKey.toNostrJava().toString();
        String id = publicKeyToId.get(pubKeyHex);

        if (id == null) {
            return Optional.empty();
        }

        return findById(id);
    }

    @Override
    public List<Identity> findAll() {
        // Returns a copy, so callers may modify it freely.
        return new ArrayList<>(identitiesById.values());
    }

    @Override
    public void save(Identity identity) {
        // Overwrites any identity with the same id, dropping its old key's index entry. The steps
        // are separate, so a concurrent reader may briefly find it by id but not by key.
        Identity previous = identitiesById.put(identity.getId(), identity);
        if (previous != null) {
            publicKeyToId.remove(previous.getPublicKey().toNostrJava().toString(), identity.getId());
        }

        // Index by public key
        String pubKeyHex = identity.getPublicKey().toNostrJava().toString();
        publicKeyToId.put(pubKeyHex, identity.getId());
    }

    @Override
    public void delete(String id) {
        Identity identity = identitiesById.remove(id);

        // Unknown ids are ignored.
        if (identity != null) {
            // Remove from index
            String pubKeyHex = identity.getPublicKey().toNostrJava().toString();
            publicKeyToId.remove(pubKeyHex);
        }
    }

    @Override
    public boolean exists(String id) {
        return identitiesById.containsKey(id);
    }

    /**
     * Clears all data.
     */
    public void clear() {
        identitiesById.clear();
        publicKeyToId.clear();
    }

    /**
     * Returns count of stored identities.
     */
    public int size() {
        return identitiesById.size();
    }
}
