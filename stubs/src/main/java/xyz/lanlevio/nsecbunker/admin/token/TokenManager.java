/*
 * Stand-in for the nsecBunker client library (not served by any registry): the admin calls that
 * issue, list, revoke and validate access tokens for the bunker's keys, answered by the in-process
 * stand-in bunker (see StandInBunker).
 */
package xyz.lanlevio.nsecbunker.admin.token;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.core.model.AccessToken;
import xyz.lanlevio.nsecbunker.standin.StandInBunker;
import xyz.lanlevio.nsecbunker.standin.StandInBunker.StoredKey;

public class TokenManager {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<String> relays;

    /**
     * @param relays the admin client's relays; a token names the first
     */
    public TokenManager(List<String> relays) {
        this.relays = relays;
    }

    /**
     * Issues a token with a random 32-byte secret for an existing key, under an existing policy if
     * one is named, expiring after the lifetime if one is given, and valid for at most maxUsage
     * uses if that is given.
     */
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId,
                                                      Duration lifetime, Long maxUsage) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> {
            StoredKey key = StandInBunker.requireKey(state, keyName);
            String policyName = null;
            if (policyId != null) {
                if (!state.policies.containsKey(policyId)) {
                    throw new AdminException("Policy not found: " + policyId);
                }
                policyName = state.policies.get(policyId).getName();
            }
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            Instant now = Instant.now();
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), HexFormat.of().formatHex(secret),
                keyName, StandInBunker.npub(StandInBunker.publicKeyHex(key)), clientName, policyId, policyName,
                relays.isEmpty() ? null : relays.get(0), now, lifetime != null ? now.plus(lifetime) : null,
                null, 0, maxUsage, false);
            state.tokens.put(token.getId(), token);
            return token;
        }));
    }

    /**
     * Fails with {@link AdminException} for an unknown id.
     */
    public CompletableFuture<AccessToken> getToken(String tokenId) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> {
            AccessToken token = state.tokens.get(tokenId);
            if (token == null) {
                throw new AdminException("Token not found: " + tokenId);
            }
            return token;
        }));
    }

    public CompletableFuture<List<AccessToken>> listTokens(String keyName) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> state.tokens.values().stream()
            .filter(token -> token.getKeyName().equals(keyName))
            .toList()));
    }

    /**
     * True when the token was active and is now revoked; false when unknown or already revoked.
     */
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> {
            AccessToken token = state.tokens.get(tokenId);
            if (token == null || token.isRevoked()) {
                return false;
            }
            state.tokens.put(tokenId, copy(token, token.getLastUsedAt(), token.getUsageCount(), true));
            return true;
        }));
    }

    /**
     * True when the secret belongs to a token that is neither revoked, expired nor used up (its
     * usage count has reached its max usage); that counts as a use of the token.
     */
    public CompletableFuture<Boolean> validateToken(String secret) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> {
            Instant now = Instant.now();
            AccessToken token = state.tokens.values().stream()
                .filter(t -> t.getToken().equals(secret) && !t.isRevoked())
                .filter(t -> t.getExpiresAt() == null || t.getExpiresAt().isAfter(now))
                .filter(t -> t.getMaxUsage() == null || t.getUsageCount() < t.getMaxUsage())
                .findFirst().orElse(null);
            if (token == null) {
                return false;
            }
            state.tokens.put(token.getId(), copy(token, now, token.getUsageCount() + 1, false));
            return true;
        }));
    }

    private static AccessToken copy(AccessToken token, Instant lastUsedAt, long usageCount, boolean revoked) {
        return new AccessToken(token.getId(), token.getToken(), token.getKeyName(), token.getKeyNpub(),
            token.getClientName(), token.getPolicyId(), token.getPolicyName(), token.getRelay(),
            token.getCreatedAt(), token.getExpiresAt(), lastUsedAt, usageCount, token.getMaxUsage(), revoked);
    }
}
