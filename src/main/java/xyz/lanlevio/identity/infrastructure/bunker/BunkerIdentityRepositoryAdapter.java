package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.infrastructure.cache.IdentityCache;

/**
 * Implementation of {@link BunkerIdentityRepository} that retrieves identities
 * from an nsecBunker with local caching for performance.
 *
 * <p>This adapter wraps a {@link BunkerConnectionPort} and maintains a local
 * cache of identities to reduce round-trips to the bunker. The cache is
 * populated on lookups that reach the bunker and can be synced with the bunker
 * using {@link #syncWithBunker()}.</p>
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * BunkerConnectionPort connectionPort = new BunkerConnectionManager(...);
 *
 * BunkerIdentityRepositoryAdapter repository =
 *     new BunkerIdentityRepositoryAdapter(connectionPort);
 *
 * // Find by key name (checks cache first, then bunker)
 * Optional<BunkerIdentity> identity = repository.findByKeyName("alice-key").join();
 *
 * // Find all identities from bunker
 * List<BunkerIdentity> all = repository.findAll().join();
 *
 * // Sync cache with bunker
 * int count = repository.syncWithBunker().join();
 * }</pre>
 */
public class BunkerIdentityRepositoryAdapter implements BunkerIdentityRepository, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerIdentityRepositoryAdapter.class);

    /**
     * These defaults apply only to the single-argument constructor.
     */
    private static final int DEFAULT_CACHE_SIZE = 100;
    private static final Duration DEFAULT_CACHE_TTL = Duration.ofMinutes(5);

    private final BunkerConnectionPort connectionPort;
    private final IdentityCache cache;

    /**
     * Creates a new BunkerIdentityRepositoryAdapter with default cache settings.
     *
     * @param connectionPort the connection port to the bunker
     */
    public BunkerIdentityRepositoryAdapter(BunkerConnectionPort connectionPort) {
        this(connectionPort, DEFAULT_CACHE_SIZE, DEFAULT_CACHE_TTL);
    }

    /**
     * Creates a new BunkerIdentityRepositoryAdapter with custom cache settings.
     *
     * @param connectionPort the connection port to the bunker
     * @param cacheSize      maximum number of identities to cache
     * @param cacheTtl       time-to-live for cached identities
     */
    public BunkerIdentityRepositoryAdapter(
            BunkerConnectionPort connectionPort,
            int cacheSize,
            Duration cacheTtl) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        // This cache is built and owned here; close() shuts it down.
        this.cache = new IdentityCache.Builder()
                .maxSize(cacheSize)
                .ttl(cacheTtl)
                .build();
    }

    /**
     * Creates a new BunkerIdentityRepositoryAdapter with a custom identity cache.
     *
     * @param connectionPort the connection port to the bunker
     * @param cache          the identity cache to use
     */
    public BunkerIdentityRepositoryAdapter(
            BunkerConnectionPort connectionPort,
            IdentityCache cache) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        // An injected cache is also closed by close(), so the caller should not go on using it
        // afterwards.
        this.cache = Objects.requireNonNull(cache, "Cache cannot be null");
    }

    public CompletableFuture<Optional<BunkerIdentity>> findById(String id) {
        Objects.requireNonNull(id, "Identity ID cannot be null");

        // First check cache (by ID, which is npub)
        var cached = cache.getById(id);
        if (cached.isPresent()) {
            LOGGER.debug("bunker_identity_found source=cache id={}", id);
            return CompletableFuture.completedFuture(cached);
        }

        // ID in BunkerIdentityRepository is npub, but bunker API uses keyName
        // For findById, we sync the whole cache and look it up again
        LOGGER.debug("bunker_identity_not_in_cache id={} action=sync_and_retry", id);
        // A miss by id triggers a full sync, which clears the cache first. A failed sync fails the
        // result rather than reading as empty.
        return syncWithBunker().thenApply(count -> cache.getById(id));
    }

    public CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        // Check cache first
        var cached = cache.getByKeyName(keyName);
        if (cached.isPresent()) {
            LOGGER.debug("bunker_identity_found source=cache key_name={}", keyName);
            return CompletableFuture.completedFuture(cached);
        }

        // Query bunker
        LOGGER.debug("bunker_identity_lookup key_name={} source=bunker", keyName);
        // Only found identities are cached. A missing key name reaches the bunker on every lookup.
        return connectionPort.getKey(keyName)
                .thenApply(optIdentity -> {
                    optIdentity.ifPresent(cache::put);
                    return optIdentity;
                });
    }

    public CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        // Check cache first
        var cached = cache.getByPublicKey(publicKey);
        if (cached.isPresent()) {
            // Only the first 16 hex characters are logged; toHex must return at least 16
            // characters or substring throws.
            LOGGER.debug("bunker_identity_found source=cache public_key={}", publicKey.toHex().substring(0, 16));
            return CompletableFuture.completedFuture(cached);
        }

        // Query bunker
        LOGGER.debug("bunker_identity_lookup public_key={} source=bunker", publicKey.toHex().substring(0, 16));
        return connectionPort.findKeyByPublicKey(publicKey)
                .thenApply(optIdentity -> {
                    optIdentity.ifPresent(cache::put);
                    return optIdentity;
                });
    }

    public CompletableFuture<List<BunkerIdentity>> findAll() {
        LOGGER.debug("bunker_identity_list_all source=bunker");
        return connectionPort.listKeys()
                .thenApply(identities -> {
                    // Populate cache with all identities
                    identities.forEach(cache::put);
                    LOGGER.info("bunker_identity_list_complete count={}", identities.size());
                    return identities;
                });
    }

    public CompletableFuture<Void> save(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        // For bunker integration, keys are managed in the bunker itself
        // This method only updates the cache
        cache.put(identity);
        LOGGER.debug("bunker_identity_saved id={} key_name={}", identity.getId(), identity.getKeyName());
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> delete(String id) {
        Objects.requireNonNull(id, "Identity ID cannot be null");

        // Remove from cache (deletion in bunker is done via connection port's deleteKey)
        boolean removed = cache.remove(id);
        if (removed) {
            LOGGER.info("bunker_identity_deleted id={}", id);
        } else {
            LOGGER.debug("bunker_identity_delete_skipped id={} reason=not_found", id);
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> deleteByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        // Remove from cache
        boolean removed = cache.removeByKeyName(keyName);
        if (removed) {
            LOGGER.info("bunker_identity_deleted key_name={}", keyName);
        } else {
            LOGGER.debug("bunker_identity_delete_skipped key_name={} reason=not_found", keyName);
        }
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Boolean> exists(String id) {
        Objects.requireNonNull(id, "Identity ID cannot be null");

        // Check cache first
        if (cache.containsId(id)) {
            return CompletableFuture.completedFuture(true);
        }

        // Need to sync and check (ID is npub in this interface)
        return syncWithBunker()
                .thenApply(count -> cache.containsId(id));
    }

    public CompletableFuture<Boolean> existsByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        // Check cache first
        if (cache.containsKeyName(keyName)) {
            return CompletableFuture.completedFuture(true);
        }

        // Check bunker
        return connectionPort.getKey(keyName)
                .thenApply(optIdentity -> {
                    optIdentity.ifPresent(cache::put);
                    return optIdentity.isPresent();
                });
    }

    public CompletableFuture<Long> count() {
        // Each count lists every key from the bunker and refreshes the cache as a side effect.
        return findAll().thenApply(list -> (long) list.size());
    }

    /**
     * Synchronizes the local cache with the bunker.
     *
     * @return number of identities synced
     */
    public CompletableFuture<Integer> syncWithBunker() {
        LOGGER.debug("bunker_identity_sync_started");
        return connectionPort.listKeys()
                .thenApply(identities -> {
                    // The cache is cleared before refilling, so keys gone from the bunker drop
                    // out. On a failed listing this step is skipped and the cache is left as it
                    // was.
                    cache.clear();
                    identities.forEach(cache::put);
                    LOGGER.info("bunker_identity_sync_complete count={}", identities.size());
                    return identities.size();
                })
                .whenComplete((count, ex) -> {
                    // A failure is logged and passed on, never read as an empty bunker.
                    if (ex != null) {
                        LOGGER.error("bunker_identity_sync_failed error={}", ex.getMessage(), ex);
                    }
                });
    }

    /**
     * Clears the local identity cache.
     */
    public void clearCache() {
        cache.clear();
        LOGGER.debug("bunker_identity_cache_cleared");
    }

    /**
     * Gets the current cache size.
     *
     * @return number of cached identities
     */
    public int getCacheSize() {
        return cache.size();
    }

    /**
     * Checks if an identity is in the local cache.
     *
     * @param id identity ID (npub)
     * @return true if cached
     */
    public boolean isCached(String id) {
        return cache.containsId(id);
    }

    /**
     * Gets the identity cache statistics.
     *
     * @return cache statistics
     */
    public IdentityCache.CacheStats getCacheStats() {
        return cache.getStats();
    }

    /**
     * Gets the underlying identity cache.
     *
     * @return the identity cache
     */
    public IdentityCache getCache() {
        return cache;
    }

    @Override
    public void close() {
        cache.close();
        LOGGER.info("bunker_identity_repository_adapter_closed");
    }
}
