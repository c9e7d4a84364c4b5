package xyz.lanlevio.identity.infrastructure.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Caffeine cache keyed by id, plus two secondary indexes (key name to id, public key hex to id).
 * The indexes are pruned by the removal listener, or lazily when a lookup finds its id gone.
 */
public class IdentityCache implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityCache.class);

    private final Cache<String, BunkerIdentity> entriesById;
    private final Map<String, String> keyNameToId = new ConcurrentHashMap<>();
    private final Map<String, String> publicKeyToId = new ConcurrentHashMap<>();
    private final int maxSize;
    private final Duration ttl;

    private IdentityCache(int maxSize, Duration ttl) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive: " + maxSize);
        }
        Objects.requireNonNull(ttl, "TTL cannot be null");
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("TTL must be positive: " + ttl);
        }
        this.maxSize = maxSize;
        this.ttl = ttl;
        this.entriesById = Caffeine.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(ttl)
                .recordStats()
                .<String, BunkerIdentity>removalListener((id, identity, cause) -> {
                    // Two-argument remove deletes a mapping only if it still points to this id, so
                    // an index entry held by another id is left in place. A replaced entry's index
                    // entries are left to put, which has already indexed its successor.
                    if (cause != RemovalCause.REPLACED) {
                        keyNameToId.remove(identity.getKeyName(), id);
                        publicKeyToId.remove(identity.getPublicKey().toHex(), id);
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("identity_cache_removed id={} key_name={} cause={}", id, identity.getKeyName(), cause);
                    }
                })
                .build();
        LOGGER.info("identity_cache_initialized max_size={} ttl_ms={}", maxSize, ttl.toMillis());
    }

    public void put(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        String id = identity.getId();
        // A key name or public key already indexed to another id is overwritten here, so index
        // lookups return the latest put; the older identity stays reachable by id. The entries of
        // an identity this one replaces under the same id are dropped first.
        BunkerIdentity previous = entriesById.asMap().put(id, identity);
        if (previous != null) {
            keyNameToId.remove(previous.getKeyName(), id);
            publicKeyToId.remove(previous.getPublicKey().toHex(), id);
        }
        keyNameToId.put(identity.getKeyName(), id);
        publicKeyToId.put(identity.getPublicKey().toHex(), id);
        LOGGER.debug("identity_cache_put id={} key_name={}", id, identity.getKeyName());
    }

    public Optional<BunkerIdentity> getById(String id) {
        Objects.requireNonNull(id, "ID cannot be null");
        return Optional.ofNullable(entriesById.getIfPresent(id));
    }

    public Optional<BunkerIdentity> getByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        String id = keyNameToId.get(keyName);
        if (id == null) {
            return Optional.empty();
        }
        // An id can outlive its cache entry in the index until the listener runs; a miss here
        // drops that stale mapping, only if it still holds this id.
        Optional<BunkerIdentity> result = getById(id);
        if (result.isEmpty()) {
            keyNameToId.remove(keyName, id);
        }
        return result;
    }

    public Optional<BunkerIdentity> getByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");
        String hex = publicKey.toHex();
        String id = publicKeyToId.get(hex);
        if (id == null) {
            return Optional.empty();
        }
        Optional<BunkerIdentity> result = getById(id);
        if (result.isEmpty()) {
            publicKeyToId.remove(hex, id);
        }
        return result;
    }

    public List<BunkerIdentity> getAll() {
        // Snapshot copy, so later puts or removals do not change the returned list.
        return new ArrayList<>(entriesById.asMap().values());
    }

    public boolean remove(String id) {
        Objects.requireNonNull(id, "ID cannot be null");
        // Removing through the map view fires the removal listener, which also clears both index
        // entries.
        BunkerIdentity removed = entriesById.asMap().remove(id);
        return removed != null;
    }

    public boolean removeByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        // A stale mapping whose id is no longer cached just yields false here.
        String id = keyNameToId.get(keyName);
        if (id != null) {
            return remove(id);
        }
        return false;
    }

    public boolean containsId(String id) {
        // Goes through the cache lookup, so each call counts as a hit or miss in the stats.
        return getById(id).isPresent();
    }

    public boolean containsKeyName(String keyName) {
        return getByKeyName(keyName).isPresent();
    }

    public void clear() {
        entriesById.invalidateAll();
        keyNameToId.clear();
        publicKeyToId.clear();
        LOGGER.info("identity_cache_cleared");
    }

    public int size() {
        // Approximate: it can include entries whose expiry or eviction is still pending.
        return (int) entriesById.estimatedSize();
    }

    public void cleanUp() {
        // Runs pending expirations and evictions now, and with them the removal listener.
        entriesById.cleanUp();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public Duration getTtl() {
        return ttl;
    }

    /**
     * Gets cache statistics.
     *
     * <p>Provides snapshot of cache performance metrics:</p>
     * <ul>
     *   <li>Hit count - successful lookups</li>
     *   <li>Miss count - failed lookups</li>
     *   <li>Eviction count - evicted entries</li>
     *   <li>Expiration count - reported as the eviction count</li>
     *   <li>Current size - number of entries</li>
     * </ul>
     *
     * @return cache statistics
     */
    public CacheStats getStats() {
        com.github.benmanes.caffeine.cache.stats.CacheStats caffeineStats = entriesById.stats();
        return new CacheStats(
                caffeineStats.hitCount(),
                caffeineStats.missCount(),
                caffeineStats.evictionCount(),
                caffeineStats.evictionCount(),
                (int) entriesById.estimatedSize()
        );
    }

    public com.github.benmanes.caffeine.cache.stats.CacheStats caffeineStats() {
        return entriesById.stats();
    }

    @Override
    public void close() {
        clear();
        // clear() does not reset stats, so the logged counts cover the cache's whole lifetime.
        LOGGER.info("identity_cache_closed stats={}", entriesById.stats());
    }

    public static class Builder {
        /**
         * Defaults are 100 entries and 5 minutes; both are validated only when build() calls the
         * constructor.
         */
        private int maxSize = 100;
        private Duration ttl = Duration.ofMinutes(5);

        public Builder maxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        public IdentityCache build() {
            return new IdentityCache(maxSize, ttl);
        }
    }

    /**
     * Cache statistics.
     *
     * @param hits number of cache hits
     * @param misses number of cache misses
     * @param evictions number of evictions
     * @param expirations number of expirations
     * @param currentSize current cache size
     */
    public record CacheStats(
        long hits,
        long misses,
        long evictions,
        long expirations,
        int currentSize
    ) {
        /**
         * Calculates hit ratio.
         *
         * @return hit ratio (0.0 to 1.0)
         */
        public double hitRatio() {
            // E.g. 3 hits and 1 miss give 0.75; with no lookups the ratio is 0.0 rather than a
            // division by zero.
            long total = hits + misses;
            return total > 0 ? (double) hits / total : 0.0;
        }

        @Override
        public String toString() {
            return String.format(
                "CacheStats{hits=%d, misses=%d, hitRatio=%.2f, evictions=%d, expirations=%d, size=%d}",
                hits, misses, hitRatio(), evictions, expirations, currentSize
            );
        }
    }
}
