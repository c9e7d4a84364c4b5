/*
 * Stand-in for the nsecBunker client library (not served by any registry): the NIP-46 transport.
 * Instead of relays (whose URLs are only carried along) its request handler hands each request to
 * the in-process stand-in bunker, which answers for the key with this transport's bunker pubkey.
 */
package xyz.lanlevio.nsecbunker.client.transport;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import nostr.base.PrivateKey;
import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.standin.StandInBunker;

public class RelayNip46Transport implements AutoCloseable {

    private final Builder config;
    private volatile boolean connected;

    private RelayNip46Transport(Builder config) {
        this.config = config;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @throws BunkerConnectionException if the client key is not a valid private key
     */
    public void connect() {
        try {
            new PrivateKey(config.clientPrivateKey);
        } catch (RuntimeException e) {
            throw new BunkerConnectionException("Invalid client private key", e);
        }
        connected = true;
    }

    public int getConnectedRelayCount() {
        return connected ? config.relays.size() : 0;
    }

    /**
     * @return a function sending one NIP-46 request JSON and completing with the response JSON
     */
    public Function<String, CompletableFuture<String>> createRequestHandler() {
        return request -> {
            if (!connected) {
                return CompletableFuture.failedFuture(
                    new BunkerConnectionException("Transport is not connected", null));
            }
            return CompletableFuture
                .supplyAsync(() -> StandInBunker.handleRequest(config.bunkerPubkey, request))
                .orTimeout(config.timeout.toMillis(), TimeUnit.MILLISECONDS);
        };
    }

    @Override
    public void close() {
        connected = false;
    }

    public static class Builder {
        private List<String> relays = List.of();
        private String clientPrivateKey;
        private String bunkerPubkey;
        private Duration timeout = Duration.ofSeconds(60);
        private Duration connectTimeout;

        public Builder relays(List<String> relays) {
            this.relays = List.copyOf(relays);
            return this;
        }

        public Builder clientPrivateKey(String clientPrivateKey) {
            this.clientPrivateKey = clientPrivateKey;
            return this;
        }

        public Builder bunkerPubkey(String bunkerPubkey) {
            this.bunkerPubkey = bunkerPubkey;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public RelayNip46Transport build() {
            return new RelayNip46Transport(this);
        }
    }
}
