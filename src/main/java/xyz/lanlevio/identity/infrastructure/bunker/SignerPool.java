package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.nsecbunker.client.signer.NsecBunkerSigner;
import xyz.lanlevio.nsecbunker.client.signer.SignerConfig;
import xyz.lanlevio.nsecbunker.client.transport.RelayNip46Transport;
import xyz.lanlevio.nsecbunker.protocol.nip46.Nip46Decoder;
import xyz.lanlevio.nsecbunker.protocol.nip46.Nip46Encoder;

/**
 * Connection pool for NsecBunker signers.
 *
 * <p>Manages a pool of reusable signer connections to avoid the overhead
 * of establishing new connections for each request. Features:
 * <ul>
 *   <li>Connection reuse for frequently used identities</li>
 *   <li>Automatic eviction of idle connections</li>
 *   <li>Connection health checking and reconnection</li>
 *   <li>Bounded pool size with LRU eviction</li>
 * </ul>
 *
 * <p>Thread-safe for concurrent access.
 */
public class SignerPool implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerPool.class);

    // Configuration
    private final String clientPrivateKey;
    /**
     * Checked only when a new signer is about to be created; cached and reconnected signers do not
     * trigger eviction.
     */
    private final int maxSize;
    private final Duration idleTimeout;
    private final Duration connectTimeout;
    private final Duration requestTimeout;

    // State
    private final Map<String, PooledSigner> signers;
    /**
     * Keyed by identity id, the same key as signers, so closeSigner can find the transport from
     * the pooled signer's identity.
     */
    private final Map<String, RelayNip46Transport> transports;
    /**
     * Signers being created or reconnected, by identity id, so that concurrent acquires of one
     * identity share one new signer and transport.
     */
    private final Map<String, CompletableFuture<NsecBunkerSigner>> creating;
    private final ScheduledExecutorService evictionExecutor;

    // Metrics
    private final AtomicLong acquireCount = new AtomicLong(0);
    private final AtomicLong createCount = new AtomicLong(0);
    private final AtomicLong evictionCount = new AtomicLong(0);
    private final AtomicLong reconnectCount = new AtomicLong(0);

    /**
     * Volatile so the eviction thread and acquiring threads see close() promptly.
     */
    private volatile boolean closed = false;

    private SignerPool(Builder builder) {
        this.clientPrivateKey = Objects.requireNonNull(builder.clientPrivateKey,
                "Client private key cannot be null");
        this.maxSize = builder.maxSize;
        this.idleTimeout = builder.idleTimeout;
        this.connectTimeout = builder.connectTimeout;
        this.requestTimeout = builder.requestTimeout;
        this.signers = new ConcurrentHashMap<>();
        this.transports = new ConcurrentHashMap<>();
        this.creating = new ConcurrentHashMap<>();

        // Start eviction executor
        this.evictionExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signer-pool-eviction");
            t.setDaemon(true);
            return t;
        });

        // Schedule periodic eviction (every half idle timeout, at least every 10 seconds)
        long evictionPeriodMs = Math.max(idleTimeout.toMillis() / 2, 10_000);
        evictionExecutor.scheduleAtFixedRate(
                this::evictIdleSigners,
                evictionPeriodMs,
                evictionPeriodMs,
                TimeUnit.MILLISECONDS
        );

        LOGGER.info("signer_pool_initialized max_size={} idle_timeout_ms={}", maxSize, idleTimeout.toMillis());
    }

    /**
     * Acquires a signer for the specified identity.
     *
     * <p>If a pooled signer exists and is still connected, it is reused.
     * Otherwise, a new signer is created.
     *
     * @param identity the bunker identity
     * @return a CompletableFuture containing the connected signer
     */
    public CompletableFuture<NsecBunkerSigner> acquire(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        if (closed) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Signer pool is closed"));
        }

        acquireCount.incrementAndGet();
        // The pool is keyed by identity id; keyName is used only in logs.
        String key = identity.getId();

        // Check for existing healthy signer
        PooledSigner pooledSigner = signers.get(key);
        if (pooledSigner != null) {
            if (pooledSigner.isConnected()) {
                // Reuse refreshes the idle clock, delaying eviction.
                pooledSigner.markUsed();
                LOGGER.debug("signer_acquired source=cache identity={}", identity.getKeyName());
                return CompletableFuture.completedFuture(pooledSigner.getSigner());
            } else {
                // Signer disconnected, attempt reconnect
                LOGGER.debug("signer_reconnecting identity={}", identity.getKeyName());
                return shareCreation(key, pooledSigner, () -> reconnectSigner(pooledSigner, identity));
            }
        }

        // Create new signer
        if (signers.size() >= maxSize) {
            evictOldest();
        }

        return shareCreation(key, null, () -> createSigner(identity)
                .thenApply(signer -> {
                    signers.put(key, new PooledSigner(signer, identity));
                    createCount.incrementAndGet();
                    LOGGER.info("signer_created identity={} pool_size={}", identity.getKeyName(), signers.size());
                    return signer;
                }));
    }

    /**
     * Releases a signer back to the pool.
     *
     * <p>Note: Currently this just updates the last-used timestamp.
     * Signers remain in the pool for reuse.
     *
     * @param identity the identity whose signer is being released
     */
    public void release(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        PooledSigner pooledSigner = signers.get(identity.getId());
        if (pooledSigner != null) {
            pooledSigner.markUsed();
            LOGGER.debug("signer_released identity={}", identity.getKeyName());
        }
    }

    /**
     * Removes a signer from the pool and closes it.
     *
     * @param identity the identity whose signer to remove
     */
    public void remove(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        PooledSigner pooledSigner = signers.remove(identity.getId());
        if (pooledSigner != null) {
            closeSigner(pooledSigner);
            LOGGER.info("signer_removed identity={} pool_size={}", identity.getKeyName(), signers.size());
        }
    }

    /**
     * Checks if a signer exists in the pool for the given identity.
     *
     * @param identity the identity to check
     * @return true if a signer exists (may or may not be connected)
     */
    public boolean contains(BunkerIdentity identity) {
        return signers.containsKey(identity.getId());
    }

    /**
     * Returns the current pool size.
     *
     * @return number of signers in the pool
     */
    public int size() {
        return signers.size();
    }

    /**
     * Returns pool statistics.
     *
     * @return a record with pool metrics
     */
    public PoolStats getStats() {
        int connectedCount = 0;
        for (PooledSigner pooled : signers.values()) {
            if (pooled.isConnected()) {
                connectedCount++;
            }
        }

        return new PoolStats(
                acquireCount.get(),
                createCount.get(),
                evictionCount.get(),
                reconnectCount.get(),
                signers.size(),
                connectedCount
        );
    }

    /**
     * Runs start unless a creation or reconnection for the key is already under way, whose signer
     * is then shared. A caller that finds another signer pooled than the one it saw (seen) takes
     * that signer instead.
     */
    private CompletableFuture<NsecBunkerSigner> shareCreation(String key, PooledSigner seen,
            Supplier<CompletableFuture<NsecBunkerSigner>> start) {
        CompletableFuture<NsecBunkerSigner> creation = creating.computeIfAbsent(key, k -> {
            PooledSigner current = signers.get(k);
            return current == null || current == seen
                    ? start.get() : CompletableFuture.completedFuture(current.getSigner());
        });
        // Once done, the signer is pooled (or the attempt failed), so the entry can go.
        creation.whenComplete((signer, error) -> creating.remove(key, creation));
        return creation;
    }

    private CompletableFuture<NsecBunkerSigner> createSigner(BunkerIdentity identity) {
        // supplyAsync with no executor runs on the common ForkJoinPool, whose thread blocks for
        // connect and for up to connectTimeout on signer.connect().
        return CompletableFuture.supplyAsync(() -> {
            // Create transport
            RelayNip46Transport transport = RelayNip46Transport.builder()
                    .relays(identity.getRelays())
                    .clientPrivateKey(clientPrivateKey)
                    .bunkerPubkey(identity.getPublicKey().toHex())
                    .timeout(requestTimeout)
                    .connectTimeout(connectTimeout)
                    .build();

            // The transport is built outside the try, so a builder failure has no transport to
            // close.
            try {
                // Connect
                transport.connect();
                LOGGER.debug("signer_transport_connected identity={} relays={}",
                        identity.getKeyName(), transport.getConnectedRelayCount());

                // Create signer
                SignerConfig config = SignerConfig.builder()
                        .bunkerPubkey(identity.getPublicKey().toHex())
                        .clientPrivateKey(clientPrivateKey)
                        .relays(identity.getRelays())
                        .connectTimeout(connectTimeout)
                        .requestTimeout(requestTimeout)
                        .build();

                NsecBunkerSigner signer = new NsecBunkerSigner(
                        config,
                        transport.createRequestHandler(),
                        new Nip46Encoder(),
                        new Nip46Decoder()
                );

                // Store transport for cleanup
                transports.put(identity.getId(), transport);

                // Connect signer
                signer.connect().get(connectTimeout.toMillis(), TimeUnit.MILLISECONDS);
                LOGGER.debug("signer_connected identity={}", identity.getKeyName());

                return signer;

            } catch (Exception e) {
                LOGGER.error("signer_connection_failed identity={} error={}",
                        identity.getKeyName(), e.getMessage());
                // Close errors are swallowed so that the original failure is the one rethrown,
                // wrapped with its cause.
                try {
                    transport.close();
                } catch (Exception ignored) {}
                throw new RuntimeException("Failed to create signer: " + e.getMessage(), e);
            }
        });
    }

    private CompletableFuture<NsecBunkerSigner> reconnectSigner(
            PooledSigner pooledSigner,
            BunkerIdentity identity
    ) {
        // Close old signer and transport
        closeSigner(pooledSigner);
        signers.remove(identity.getId());
        // Counted per attempt, whether or not the reconnect succeeds.
        reconnectCount.incrementAndGet();

        // Create fresh connection
        return createSigner(identity)
                .thenApply(signer -> {
                    signers.put(identity.getId(), new PooledSigner(signer, identity));
                    LOGGER.info("signer_reconnected identity={}", identity.getKeyName());
                    return signer;
                });
    }

    /**
     * Idleness is measured from lastUsed, which only acquire-from-cache and release update. A
     * signer held for longer than idleTimeout without either call is evicted even if still in use.
     */
    private void evictIdleSigners() {
        if (closed) {
            return;
        }

        // Example: with a 5 min timeout, any signer last used more than 5 min before this run is
        // evicted.
        Instant cutoff = Instant.now().minus(idleTimeout);
        int evictedCount = 0;

        // The ConcurrentHashMap iterator is weakly consistent, so concurrent puts and removes do
        // not throw, and it.remove() deletes the entry from the map.
        Iterator<Map.Entry<String, PooledSigner>> it = signers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PooledSigner> entry = it.next();
            PooledSigner pooled = entry.getValue();

            if (pooled.getLastUsed().isBefore(cutoff)) {
                closeSigner(pooled);
                it.remove();
                evictedCount++;
                evictionCount.incrementAndGet();
            }
        }

        if (evictedCount > 0) {
            LOGGER.info("signer_pool_eviction evicted={} remaining={}", evictedCount, signers.size());
        }
    }

    private void evictOldest() {
        // Find oldest signer by last used time
        String oldestKey = null;
        // Starting at Instant.MAX lets the first entry always qualify. An empty map leaves
        // oldestKey null and nothing is evicted.
        Instant oldestTime = Instant.MAX;

        // A linear scan over the pool. On equal timestamps the first entry met wins.
        for (Map.Entry<String, PooledSigner> entry : signers.entrySet()) {
            if (entry.getValue().getLastUsed().isBefore(oldestTime)) {
                oldestTime = entry.getValue().getLastUsed();
                oldestKey = entry.getKey();
            }
        }

        if (oldestKey != null) {
            PooledSigner pooled = signers.remove(oldestKey);
            // Null if another thread removed the entry after the scan; in that case nothing is
            // closed or counted.
            if (pooled != null) {
                closeSigner(pooled);
                evictionCount.incrementAndGet();
                LOGGER.debug("signer_evicted_oldest identity={}", pooled.getIdentity().getKeyName());
            }
        }
    }

    private void closeSigner(PooledSigner pooled) {
        String identityId = pooled.getIdentity().getId();

        // A failure closing the signer is only logged, so the transport is still closed
        // afterwards.
        try {
            pooled.getSigner().close();
        } catch (Exception e) {
            LOGGER.warn("signer_close_failed identity={} error={}",
                    pooled.getIdentity().getKeyName(), e.getMessage());
        }

        RelayNip46Transport transport = transports.remove(identityId);
        if (transport != null) {
            try {
                transport.close();
            } catch (Exception e) {
                LOGGER.warn("transport_close_failed identity={} error={}",
                        pooled.getIdentity().getKeyName(), e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        // A repeated close() is a no-op.
        if (closed) {
            return;
        }
        closed = true;

        LOGGER.info("signer_pool_closing size={}", signers.size());

        // Stop eviction executor
        evictionExecutor.shutdown();
        try {
            if (!evictionExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                evictionExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            evictionExecutor.shutdownNow();
            // Restores the interrupt flag for the caller after the forced shutdown.
            Thread.currentThread().interrupt();
        }

        // Close all signers
        for (PooledSigner pooled : signers.values()) {
            closeSigner(pooled);
        }
        signers.clear();
        transports.clear();

        LOGGER.info("signer_pool_closed");
    }

    /**
     * Wrapper for a pooled signer.
     */
    private static class PooledSigner {
        private final NsecBunkerSigner signer;
        private final BunkerIdentity identity;
        private final Instant createdAt;
        /**
         * Volatile because request threads write it and the eviction thread reads it.
         */
        private volatile Instant lastUsed;

        PooledSigner(NsecBunkerSigner signer, BunkerIdentity identity) {
            this.signer = signer;
            this.identity = identity;
            this.createdAt = Instant.now();
            this.lastUsed = createdAt;
        }

        NsecBunkerSigner getSigner() {
            return signer;
        }

        BunkerIdentity getIdentity() {
            return identity;
        }

        Instant getLastUsed() {
            return lastUsed;
        }

        void markUsed() {
            this.lastUsed = Instant.now();
        }

        /**
         * Connection state comes from the signer itself; the pool never probes the bunker.
         */
        boolean isConnected() {
            return signer.isConnected();
        }
    }

    /**
     * Pool statistics.
     *
     * @param acquireCount total acquire calls
     * @param createCount total signers created
     * @param evictionCount total evictions
     * @param reconnectCount total reconnections
     * @param poolSize current pool size
     * @param connectedCount current connected signers
     */
    public record PoolStats(
            long acquireCount,
            long createCount,
            long evictionCount,
            long reconnectCount,
            int poolSize,
            int connectedCount
    ) {
        @Override
        public String toString() {
            return String.format(
                    "PoolStats{acquires=%d, creates=%d, evictions=%d, reconnects=%d, size=%d, connected=%d}",
                    acquireCount, createCount, evictionCount, reconnectCount, poolSize, connectedCount
            );
        }
    }

    /**
     * Builder for SignerPool.
     */
    public static class Builder {
        private String clientPrivateKey;
        /**
         * Defaults: 10 signers, 5 min idle, 30 s connect, 60 s per request.
         */
        private int maxSize = 10;
        private Duration idleTimeout = Duration.ofMinutes(5);
        private Duration connectTimeout = Duration.ofSeconds(30);
        private Duration requestTimeout = Duration.ofSeconds(60);

        /**
         * Sets the client private key used for the transport and signer.
         *
         * @param clientPrivateKey the client private key
         * @return this builder for method chaining
         */
        public Builder clientPrivateKey(String clientPrivateKey) {
            this.clientPrivateKey = clientPrivateKey;
            return this;
        }

        /**
         * Sets the maximum number of signers to maintain in the pool.
         * When reached, the least recently used signer is evicted.
         *
         * @param maxSize the maximum pool size (must be positive)
         * @return this builder for method chaining
         */
        public Builder maxSize(int maxSize) {
            // At least 1; a new identity then evicts the least recently used one when the pool is
            // full.
            if (maxSize <= 0) {
                throw new IllegalArgumentException("Max size must be positive: " + maxSize);
            }
            this.maxSize = maxSize;
            return this;
        }

        /**
         * Sets the idle timeout duration.
         * Signers idle longer than this duration will be evicted.
         *
         * @param idleTimeout the duration to consider a signer idle
         * @return this builder for method chaining
         */
        public Builder idleTimeout(Duration idleTimeout) {
            this.idleTimeout = Objects.requireNonNull(idleTimeout, "Idle timeout cannot be null");
            return this;
        }

        /**
         * Sets the timeout for establishing relay connections.
         *
         * @param connectTimeout the connection timeout duration
         * @return this builder for method chaining
         */
        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = Objects.requireNonNull(connectTimeout, "Connect timeout cannot be null");
            return this;
        }

        /**
         * Sets the timeout for signing request responses.
         *
         * @param requestTimeout the request timeout duration
         * @return this builder for method chaining
         */
        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = Objects.requireNonNull(requestTimeout, "Request timeout cannot be null");
            return this;
        }

        /**
         * Builds a new SignerPool instance with the configured settings.
         *
         * @return a new SignerPool instance
         * @throws NullPointerException if required fields are not set
         */
        public SignerPool build() {
            // Throws NullPointerException when clientPrivateKey was never set. Durations are only
            // checked for null.
            return new SignerPool(this);
        }
    }
}
