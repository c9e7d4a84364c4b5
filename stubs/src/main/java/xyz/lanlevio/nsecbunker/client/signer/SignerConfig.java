/*
 * Stand-in for the nsecBunker client library (not served by any registry): a signer's settings.
 */
package xyz.lanlevio.nsecbunker.client.signer;

import java.time.Duration;
import java.util.List;

public class SignerConfig {

    private final String bunkerPubkey;
    private final String clientPrivateKey;
    private final List<String> relays;
    private final Duration connectTimeout;
    private final Duration requestTimeout;

    private SignerConfig(Builder builder) {
        this.bunkerPubkey = builder.bunkerPubkey;
        this.clientPrivateKey = builder.clientPrivateKey;
        this.relays = builder.relays;
        this.connectTimeout = builder.connectTimeout;
        this.requestTimeout = builder.requestTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBunkerPubkey() {
        return bunkerPubkey;
    }

    public static class Builder {
        private String bunkerPubkey;
        private String clientPrivateKey;
        private List<String> relays = List.of();
        private Duration connectTimeout;
        private Duration requestTimeout;

        public Builder bunkerPubkey(String bunkerPubkey) {
            this.bunkerPubkey = bunkerPubkey;
            return this;
        }

        public Builder clientPrivateKey(String clientPrivateKey) {
            this.clientPrivateKey = clientPrivateKey;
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

        public SignerConfig build() {
            return new SignerConfig(this);
        }
    }
}
