/*
 * Stand-in for the nsecBunker client library (not served by any registry): an access token the
 * bunker issued for one of its keys.
 */
package xyz.lanlevio.nsecbunker.core.model;

import java.time.Instant;

public class AccessToken {

    private String id;
    private String token;
    private String keyName;
    private String keyNpub;
    private String clientName;
    private String policyId;
    private String policyName;
    private String relay;
    private Instant createdAt;
    private Instant expiresAt;
    private Instant lastUsedAt;
    private long usageCount;
    private Long maxUsage;
    private boolean revoked;

    private AccessToken() {
    }

    public AccessToken(String id, String token, String keyName, String keyNpub, String clientName,
                       String policyId, String policyName, String relay, Instant createdAt,
                       Instant expiresAt, Instant lastUsedAt, long usageCount, Long maxUsage,
                       boolean revoked) {
        this.id = id;
        this.token = token;
        this.keyName = keyName;
        this.keyNpub = keyNpub;
        this.clientName = clientName;
        this.policyId = policyId;
        this.policyName = policyName;
        this.relay = relay;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lastUsedAt = lastUsedAt;
        this.usageCount = usageCount;
        this.maxUsage = maxUsage;
        this.revoked = revoked;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyNpub() {
        return keyNpub;
    }

    public String getClientName() {
        return clientName;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getRelay() {
        return relay;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public Instant getLastUsedAt() {
        return lastUsedAt;
    }

    public long getUsageCount() {
        return usageCount;
    }

    public Long getMaxUsage() {
        return maxUsage;
    }

    public boolean isRevoked() {
        return revoked;
    }
}
