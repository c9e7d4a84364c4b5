/*
 * Stand-in for the nsecBunker client library (not served by any registry): a signing policy as the
 * bunker stores it.
 */
package xyz.lanlevio.nsecbunker.core.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class BunkerPolicy {

    private String id;
    private String name;
    private String description;
    private Instant createdAt;
    private Instant expiresAt;
    private boolean active;
    private List<PolicyRule> rules = new ArrayList<>();

    private BunkerPolicy() {
    }

    public static BunkerPolicyBuilder builder() {
        return new BunkerPolicyBuilder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasRules() {
        return !rules.isEmpty();
    }

    public List<PolicyRule> getRules() {
        return List.copyOf(rules);
    }

    public static class BunkerPolicyBuilder {
        private final BunkerPolicy policy = new BunkerPolicy();

        public BunkerPolicyBuilder id(String id) {
            policy.id = id;
            return this;
        }

        public BunkerPolicyBuilder name(String name) {
            policy.name = name;
            return this;
        }

        public BunkerPolicyBuilder description(String description) {
            policy.description = description;
            return this;
        }

        public BunkerPolicyBuilder createdAt(Instant createdAt) {
            policy.createdAt = createdAt;
            return this;
        }

        public BunkerPolicyBuilder expiresAt(Instant expiresAt) {
            policy.expiresAt = expiresAt;
            return this;
        }

        public BunkerPolicyBuilder active(boolean active) {
            policy.active = active;
            return this;
        }

        public BunkerPolicyBuilder rule(PolicyRule rule) {
            policy.rules.add(rule);
            return this;
        }

        public BunkerPolicy build() {
            return policy;
        }
    }
}
