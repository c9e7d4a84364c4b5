/*
 * Stand-in for the nsecBunker client library (not served by any registry): the admin client. Its
 * requests go to the in-process stand-in bunker (see StandInBunker); the bunker public key and the
 * relays are only carried along.
 */
package xyz.lanlevio.nsecbunker.admin;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import nostr.base.PrivateKey;
import xyz.lanlevio.nsecbunker.admin.key.KeyManager;
import xyz.lanlevio.nsecbunker.admin.policy.PolicyManager;
import xyz.lanlevio.nsecbunker.admin.token.TokenManager;
import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.exception.BunkerException;

public class NsecBunkerAdminClient implements AutoCloseable {

    private final Builder config;
    private final KeyManager keyManager = new KeyManager();
    private final PolicyManager policyManager = new PolicyManager();
    private final TokenManager tokenManager;
    private volatile boolean connected;

    private NsecBunkerAdminClient(Builder config) {
        this.config = config;
        this.tokenManager = new TokenManager(config.relays);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @throws BunkerConnectionException if the admin key is not a valid private key
     */
    public void connect() throws BunkerConnectionException {
        try {
            new PrivateKey(config.adminPrivateKey);
        } catch (RuntimeException e) {
            throw new BunkerConnectionException("Invalid admin private key", e);
        }
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    @Override
    public void close() {
        disconnect();
    }

    public CompletableFuture<String> ping() {
        return connected
            ? CompletableFuture.completedFuture("pong")
            : CompletableFuture.failedFuture(new BunkerException("Not connected"));
    }

    public KeyManager keyManager() {
        return keyManager;
    }

    public PolicyManager policyManager() {
        return policyManager;
    }

    public TokenManager tokenManager() {
        return tokenManager;
    }

    public static class Builder {
        private String bunkerPubkey;
        private String adminPrivateKey;
        private List<String> relays = List.of();
        private Duration connectTimeout;
        private Duration requestTimeout;
        private boolean autoReconnect;
        private boolean useEphemeralKey;

        public Builder bunkerPubkey(String bunkerPubkey) {
            this.bunkerPubkey = bunkerPubkey;
            return this;
        }

        public Builder adminPrivateKey(String adminPrivateKey) {
            this.adminPrivateKey = adminPrivateKey;
            return this;
        }

        public Builder relays(List<String> relays) {
            this.relays = List.copyOf(relays);
            return this;
        }

        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        public Builder useEphemeralKey(boolean useEphemeralKey) {
            this.useEphemeralKey = useEphemeralKey;
            return this;
        }

        public NsecBunkerAdminClient build() {
            return new NsecBunkerAdminClient(this);
        }
    }
}
