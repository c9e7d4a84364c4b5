package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import nostr.crypto.bech32.Bech32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;

/**
 * Implementation of {@link BunkerConnectionPort} that manages the lifecycle of
 * a connection to an nsecBunker (NIP-46 remote signer).
 *
 * <p>This class wraps {@link NsecBunkerAdminClient} from nostr-java-bunker and
 * provides connection management, health monitoring, and key operations.</p>
 *
 * <p>Thread-safe: uses {@link AtomicReference} for connection state management.</p>
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * BunkerConnectionManager manager = new BunkerConnectionManager(
 *     "bunker-pubkey-hex",
 *     "admin-private-key-hex",
 *     List.of("wss://relay1.example.com", "wss://relay2.example.com")
 * );
 *
 * manager.connect().join();
 *
 * // List all keys
 * List<BunkerIdentity> keys = manager.listKeys().join();
 *
 * // Create a new key
 * BunkerIdentity key = manager.createKey("my-key", "passphrase123").join();
 *
 * manager.disconnect().join();
 * }</pre>
 */
public class BunkerConnectionManager implements BunkerConnectionPort, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerConnectionManager.class);

    // Configuration
    private final String bunkerPubkey;
    /**
     * Held for the manager's lifetime and passed to every client built by connect.
     */
    private final String adminPrivateKey;
    private final List<String> relays;

    // Connection state
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.DISCONNECTED);
    private final AtomicReference<NsecBunkerAdminClient> clientRef = new AtomicReference<>();

    // Timeouts
    private Duration connectTimeout = Duration.ofSeconds(30);
    /**
     * Both timeouts are read only when connect builds a client, so a change applies from the next
     * connect.
     */
    private Duration requestTimeout = Duration.ofSeconds(60);

    // Health check state
    private volatile long lastPingTime = 0;

    /**
     * Creates a new BunkerConnectionManager.
     *
     * @param bunkerPubkey     the bunker's hex public key
     * @param adminPrivateKey  the admin private key (hex) for encrypted communication
     * @param relays           list of relay WebSocket URLs
     */
    public BunkerConnectionManager(String bunkerPubkey, String adminPrivateKey, List<String> relays) {
        this.bunkerPubkey = Objects.requireNonNull(bunkerPubkey, "Bunker pubkey cannot be null");
        this.adminPrivateKey = Objects.requireNonNull(adminPrivateKey, "Admin private key cannot be null");
        // The copy is immutable, so later changes to the caller's list are not seen. getRelays and
        // every BunkerIdentity share this copy.
        this.relays = List.copyOf(Objects.requireNonNull(relays, "Relays cannot be null"));

        if (relays.isEmpty()) {
            throw new IllegalArgumentException("At least one relay URL is required");
        }
    }

    public CompletableFuture<Void> connect() {
        return CompletableFuture.runAsync(() -> {
            // Only CONNECTED short-circuits. FAILED, DISCONNECTED or CONNECTING state builds a new
            // client.
            if (state.get() == ConnectionState.CONNECTED) {
                LOGGER.debug("bunker_connection already_connected bunker_pubkey={}",
                        truncatePubkey(bunkerPubkey));
                return;
            }

            state.set(ConnectionState.CONNECTING);
            LOGGER.info("bunker_connection connecting bunker_pubkey={} relays={}",
                    truncatePubkey(bunkerPubkey), relays.size());

            NsecBunkerAdminClient client = null;
            try {
                client = NsecBunkerAdminClient.builder()
                        .bunkerPubkey(bunkerPubkey)
                        .adminPrivateKey(adminPrivateKey)
                        .relays(relays)
                        .connectTimeout(connectTimeout)
                        .requestTimeout(requestTimeout)
                        .autoReconnect(true)
                        .useEphemeralKey(false)
                        .build();

                client.connect();

                // The client is stored before the state becomes CONNECTED, so isConnected never
                // reports true while the reference is still empty. A connect running alongside may
                // have stored its client first; that one is kept and this one closed.
                if (!clientRef.compareAndSet(null, client)) {
                    client.close();
                }
                state.set(ConnectionState.CONNECTED);
                lastPingTime = System.currentTimeMillis();

                LOGGER.info("bunker_connection connected bunker_pubkey={}",
                        truncatePubkey(bunkerPubkey));

            } catch (BunkerConnectionException e) {
                // Only BunkerConnectionException is caught. The client that failed to connect is
                // closed. The wrapped RuntimeException makes the returned future complete
                // exceptionally, and the FAILED state lets a later connect retry.
                if (client != null) {
                    client.close();
                }
                state.set(ConnectionState.FAILED);
                LOGGER.error("bunker_connection failed bunker_pubkey={} error={}",
                        truncatePubkey(bunkerPubkey), e.getMessage(), e);
                throw new RuntimeException("Failed to connect to bunker: " + e.getMessage(), e);
            }
        });
    }

    public CompletableFuture<Void> disconnect() {
        return CompletableFuture.runAsync(() -> {
            NsecBunkerAdminClient client = clientRef.get();
            if (client == null) {
                // With no client, any state, including FAILED, is reset to DISCONNECTED.
                state.set(ConnectionState.DISCONNECTED);
                return;
            }

            state.set(ConnectionState.DISCONNECTING);
            LOGGER.info("bunker_connection disconnecting bunker_pubkey={}",
                    truncatePubkey(bunkerPubkey));

            try {
                client.disconnect();
                client.close();
            } catch (Exception e) {
                LOGGER.warn("bunker_connection disconnect_error bunker_pubkey={} error={}",
                        truncatePubkey(bunkerPubkey), e.getMessage());
            } finally {
                // Runs even if disconnect or close throws, so the manager can always connect again
                // afterwards.
                clientRef.set(null);
                state.set(ConnectionState.DISCONNECTED);
                LOGGER.info("bunker_connection disconnected bunker_pubkey={}",
                        truncatePubkey(bunkerPubkey));
            }
        });
    }

    public boolean isConnected() {
        // State and client live in separate atomics, so both are checked.
        return state.get() == ConnectionState.CONNECTED && clientRef.get() != null;
    }

    public ConnectionState getConnectionState() {
        return state.get();
    }

    public CompletableFuture<String> ping() {
        return ensureConnected()
                .thenCompose(client -> client.ping())
                .whenComplete((pong, error) -> {
                    if (error == null) {
                        lastPingTime = System.currentTimeMillis();
                        LOGGER.debug("bunker_ping success bunker_pubkey={}", truncatePubkey(bunkerPubkey));
                    } else {
                        LOGGER.warn("bunker_ping failed bunker_pubkey={} error={}",
                                truncatePubkey(bunkerPubkey), error.getMessage());
                    }
                });
    }

    public CompletableFuture<HealthStatus> healthCheck() {
        // Unlike the key operations, this does not auto-connect. A disconnected manager reports
        // disconnected rather than connecting.
        if (!isConnected()) {
            return CompletableFuture.completedFuture(HealthStatus.disconnected());
        }

        long startTime = System.currentTimeMillis();

        return ping()
                .thenCompose(pong -> listKeys())
                .thenApply(keys -> {
                    // The latency covers the ping plus a full key listing. For example, a 40 ms
                    // ping and a 110 ms listing give 150.
                    long latency = System.currentTimeMillis() - startTime;
                    return HealthStatus.healthy(latency, keys.size());
                })
                .exceptionally(error -> {
                    LOGGER.warn("bunker_health_check failed bunker_pubkey={} error={}",
                            truncatePubkey(bunkerPubkey), error.getMessage());
                    return HealthStatus.unhealthy(error.getMessage());
                });
    }

    public CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_key creating key_name={}", keyName);

        return ensureConnected()
                .thenCompose(client -> client.keyManager().createKey(keyName, passphrase))
                .thenApply(this::toBunkerIdentity)
                .whenComplete((identity, error) -> {
                    if (error == null) {
                        LOGGER.info("bunker_key created key_name={} npub={}",
                                keyName, truncatePubkey(identity.getPublicKey().toHex()));
                    } else {
                        LOGGER.error("bunker_key create_failed key_name={} error={}",
                                keyName, error.getMessage(), error);
                    }
                });
    }

    public CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(nsec, "Nsec cannot be null");

        LOGGER.info("bunker_key importing key_name={}", keyName);

        // An import uses the three-argument createKey with the nsec. The nsec is never logged.
        return ensureConnected()
                .thenCompose(client -> client.keyManager().createKey(keyName, nsec, passphrase))
                .thenApply(this::toBunkerIdentity)
                .whenComplete((identity, error) -> {
                    if (error == null) {
                        LOGGER.info("bunker_key imported key_name={} npub={}",
                                keyName, truncatePubkey(identity.getPublicKey().toHex()));
                    } else {
                        LOGGER.error("bunker_key import_failed key_name={} error={}",
                                keyName, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> listKeys() {
        // Listing goes through ensureConnected, so it connects on demand.
        return ensureConnected()
                .thenCompose(client -> client.keyManager().listKeys())
                .thenApply(keys -> {
                    // Filter out "skeleton" keys that have no valid pubkey
                    List<BunkerKey> validKeys = keys.stream()
                            .filter(this::hasValidPublicKey)
                            .toList();

                    // For example, 5 keys returned with 3 valid gives a skipped count of 2.
                    int skippedCount = keys.size() - validKeys.size();
                    if (skippedCount > 0) {
                        LOGGER.debug("bunker_keys filtered_skeleton_keys skipped_count={}", skippedCount);
                    }

                    // Filtering comes first because toBunkerIdentity throws for a key with no
                    // public key. An npub that passes the prefix check but fails to decode still
                    // makes the whole listing fail.
                    return validKeys.stream()
                            .map(this::toBunkerIdentity)
                            .collect(Collectors.toList());
                })
                .whenComplete((keys, error) -> {
                    if (error == null) {
                        LOGGER.debug("bunker_keys listed count={}", keys.size());
                    } else {
                        LOGGER.error("bunker_keys list_failed error={}", error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        return ensureConnected()
                .thenCompose(client -> client.keyManager().getKeyDetails(keyName))
                .thenApply(key -> Optional.of(toBunkerIdentity(key)))
                .exceptionally(error -> {
                    // Check if this is a key not found error by examining the exception
                    if (isKeyNotFoundError(error)) {
                        LOGGER.debug("bunker_key not_found key_name={}", keyName);
                        return Optional.empty();
                    }
                    throw new RuntimeException(error);
                });
    }

    /**
     * Checks if the error indicates a key (or another bunker record) was not found.
     * Walks the exception chain looking for a "not found" message; connection and other request
     * failures do not count.
     */
    static boolean isKeyNotFoundError(Throwable error) {
        Throwable current = error;
        while (current != null) {
            // Check message for common patterns
            String message = current.getMessage();
            // The message match ignores case, so "Key Not Found" also matches.
            if (message != null && message.toLowerCase().contains("not found")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        String pubkeyHex = publicKey.toHex();

        // Every call lists all keys. The hex comparison ignores case, and the first match wins.
        return listKeys()
                .thenApply(keys -> keys.stream()
                        .filter(key -> key.getPublicKey().toHex().equalsIgnoreCase(pubkeyHex))
                        .findFirst());
    }

    public CompletableFuture<Boolean> unlockKey(String keyName, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(passphrase, "Passphrase cannot be null");

        LOGGER.info("bunker_key unlocking key_name={}", keyName);

        return ensureConnected()
                .thenCompose(client -> client.keyManager().unlockKey(keyName, passphrase))
                .whenComplete((success, error) -> {
                    // A false result is returned without a log line; only thrown errors are
                    // logged.
                    if (error == null && success) {
                        LOGGER.info("bunker_key unlocked key_name={}", keyName);
                    } else if (error != null) {
                        LOGGER.error("bunker_key unlock_failed key_name={} error={}",
                                keyName, error.getMessage(), error);
                    }
                });
    }

    public CompletableFuture<Boolean> deleteKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_key deleting key_name={}", keyName);

        return ensureConnected()
                .thenCompose(client -> client.keyManager().deleteKey(keyName))
                .whenComplete((success, error) -> {
                    if (error == null && success) {
                        LOGGER.info("bunker_key deleted key_name={}", keyName);
                    } else if (error != null) {
                        LOGGER.error("bunker_key delete_failed key_name={} error={}",
                                keyName, error.getMessage(), error);
                    }
                });
    }

    public String getBunkerPubkey() {
        return bunkerPubkey;
    }

    public List<String> getRelays() {
        return relays;
    }

    /**
     * Sets the connection timeout.
     *
     * @param timeout connection timeout duration
     */
    public void setConnectionTimeout(Duration timeout) {
        this.connectTimeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
    }

    /**
     * Sets the request timeout.
     *
     * @param timeout request timeout duration
     */
    public void setRequestTimeout(Duration timeout) {
        this.requestTimeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
    }

    @Override
    public void close() {
        // Blocks until disconnect has finished.
        disconnect().join();
    }

    /**
     * Gets the underlying NsecBunkerAdminClient.
     * <p>
     * This should only be used when direct access to the admin client is needed
     * for operations not exposed by {@link BunkerConnectionPort}.
     * </p>
     *
     * @return the admin client, or empty if not connected
     */
    public Optional<NsecBunkerAdminClient> getAdminClient() {
        if (!isConnected()) {
            return Optional.empty();
        }
        return Optional.ofNullable(clientRef.get());
    }

    // ==================== Helper Methods ====================

    private CompletableFuture<NsecBunkerAdminClient> ensureConnected() {
        NsecBunkerAdminClient client = clientRef.get();
        // Any state other than a connected one, including FAILED, triggers a connect attempt here.
        if (client != null && isConnected()) {
            return CompletableFuture.completedFuture(client);
        }

        // Auto-connect if needed
        return connect().thenApply(v -> {
            NsecBunkerAdminClient newClient = clientRef.get();
            // A disconnect running between connect and this read can leave the reference empty.
            if (newClient == null) {
                throw new IllegalStateException("Client not available after connect");
            }
            return newClient;
        });
    }

    private BunkerIdentity toBunkerIdentity(BunkerKey key) {
        // Use pubkeyHex if available, otherwise decode npub
        PublicKey publicKey = resolvePublicKey(key);

        // Each identity carries this manager's full relay list.
        return new BunkerIdentity(
                key.getName(),
                publicKey,
                relays,
                key.isLocked(),
                key.getDescription()
        );
    }

    /**
     * Checks if a bunker key has a valid public key (either pubkeyHex or npub).
     *
     * @param key the bunker key to check
     * @return true if the key has a valid public key
     */
    private boolean hasValidPublicKey(BunkerKey key) {
        if (key.getPubkeyHex() != null && !key.getPubkeyHex().isEmpty()) {
            return true;
        }
        String npub = key.getNpub();
        // Only the prefix is checked here; decoding happens in resolvePublicKey.
        return npub != null && npub.startsWith("npub");
    }

    /**
     * Resolves the public key from a BunkerKey.
     * Prefers pubkeyHex if available, otherwise decodes npub using Bech32.
     *
     * @param key the bunker key
     * @return the resolved PublicKey
     * @throws IllegalStateException if neither pubkeyHex nor npub is available
     */
    private PublicKey resolvePublicKey(BunkerKey key) {
        // Prefer pubkeyHex if available
        if (key.getPubkeyHex() != null && !key.getPubkeyHex().isEmpty()) {
            // When both forms are present, the hex value is preferred over the npub.
            return PublicKey.fromHex(key.getPubkeyHex());
        }

        // Fall back to npub decoding (Bech32)
        String npub = key.getNpub();
        if (npub != null && npub.startsWith("npub")) {
            try {
                String hex = Bech32.fromBech32(npub);
                return PublicKey.fromHex(hex);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to decode npub: " + npub, e);
            }
        }

        throw new IllegalStateException("BunkerKey has no valid public key: name=" + key.getName());
    }

    private static String truncatePubkey(String pubkey) {
        // A 64-character hex key becomes the first 8 and last 8 characters joined by "...", 19
        // characters in all. Values of 16 or fewer characters and null are returned unchanged.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }
}
