package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port interface for NIP-46 bunker connection management.
 *
 * <p>This port defines the contract for establishing and maintaining connections
 * to NIP-46 bunker (remote signer) servers.</p>
 *
 * @see BunkerIdentityRepository
 * @see SigningPort
 */
public interface BunkerConnectionPort {

    /**
     * Establishes a connection to the bunker server.
     *
     * @return a future completing when connected
     */
    CompletableFuture<Void> connect();

    /**
     * Disconnects from the bunker server.
     *
     * @return a future completing when disconnected
     */
    CompletableFuture<Void> disconnect();

    /**
     * Checks if the connection is established.
     *
     * @return true if connected
     */
    boolean isConnected();

    /**
     * Gets the connection state.
     *
     * @return the current connection state
     */
    ConnectionState getConnectionState();

    /**
     * Sends a ping to verify bunker connectivity.
     *
     * @return a future completing with the pong response
     */
    CompletableFuture<String> ping();

    /**
     * Performs a health check on the bunker connection.
     *
     * @return a future completing with the health status
     */
    CompletableFuture<HealthStatus> healthCheck();

    // === Key Management Operations (NIP-46) ===

    /**
     * Creates a new keypair on the bunker.
     *
     * @param keyName the name for the new key
     * @param passphrase passphrase to encrypt the private key
     * @return a future completing with the new BunkerIdentity
     */
    CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase);

    /**
     * Imports an existing private key to the bunker.
     *
     * @param keyName the name for the imported key
     * @param privateKeyHex the private key in hex format
     * @param passphrase passphrase to encrypt the private key
     * @return a future completing with the imported BunkerIdentity
     */
    CompletableFuture<BunkerIdentity> importKey(String keyName, String privateKeyHex, String passphrase);

    /**
     * Lists all keys on the bunker.
     *
     * @return a future completing with the list of BunkerIdentity objects
     */
    CompletableFuture<List<BunkerIdentity>> listKeys();

    /**
     * Gets a specific key by name.
     *
     * @param keyName the key name
     * @return a future completing with an Optional containing the identity
     */
    CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName);

    /**
     * Gets a key by its public key.
     *
     * @param publicKey the public key to search for
     * @return a future completing with an Optional containing the identity
     */
    CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey);

    /**
     * Unlocks a key with a passphrase.
     *
     * @param keyName the key name
     * @param passphrase the unlock passphrase
     * @return a future completing with success status
     */
    CompletableFuture<Boolean> unlockKey(String keyName, String passphrase);

    /**
     * Deletes a key from the bunker.
     *
     * @param keyName the key name to delete
     * @return a future completing with success status
     */
    CompletableFuture<Boolean> deleteKey(String keyName);

    /**
     * Gets the bunker's public key.
     *
     * @return the bunker's Nostr pubkey
     */
    String getBunkerPubkey();

    /**
     * Gets the relay URLs this connection uses.
     *
     * @return list of relay WebSocket URLs
     */
    List<String> getRelays();

    /**
     * Sets the connection timeout.
     *
     * @param timeout the timeout
     */
    void setConnectionTimeout(Duration timeout);

    /**
     * Sets the request timeout.
     *
     * @param timeout the timeout
     */
    void setRequestTimeout(Duration timeout);

    // === Inner Types ===

    /**
     * Connection state enumeration.
     */
    enum ConnectionState {
        /** Not connected to bunker */
        DISCONNECTED,

        /** Connection in progress */
        CONNECTING,

        /** Connected */
        CONNECTED,

        /** Disconnecting */
        DISCONNECTING,

        /** Connection failed */
        FAILED
    }

    /**
     * Health status of the bunker connection.
     *
     * @param healthy true if the connection is healthy
     * @param connected true if connected
     * @param latencyMs ping latency in milliseconds, -1 if unknown
     * @param keyCount number of keys on the bunker
     * @param lastPingTime timestamp of last successful ping
     * @param errorMessage error message if unhealthy
     */
    record HealthStatus(
        boolean healthy,
        boolean connected,
        long latencyMs,
        int keyCount,
        long lastPingTime,
        String errorMessage
    ) {
        /**
         * Sets lastPingTime to the wall clock when this object is built, not when the ping ran,
         * and leaves errorMessage null. For example, healthy(42, 3) gives latencyMs 42, keyCount 3
         * and a lastPingTime of now.
         */
        public static HealthStatus healthy(long latencyMs, int keyCount) {
            return new HealthStatus(true, true, latencyMs, keyCount, System.currentTimeMillis(), null);
        }

        /**
         * Always sets connected to false, so a link that is up but unhealthy cannot be expressed
         * through this factory. It uses -1 latency as "unknown" and 0 for keyCount and
         * lastPingTime.
         */
        public static HealthStatus unhealthy(String errorMessage) {
            return new HealthStatus(false, false, -1, 0, 0, errorMessage);
        }

        /**
         * The fields match unhealthy exactly except for the fixed message. Callers must compare
         * errorMessage to tell a missing connection from a failure.
         */
        public static HealthStatus disconnected() {
            return new HealthStatus(false, false, -1, 0, 0, "Not connected to bunker");
        }
    }
}
