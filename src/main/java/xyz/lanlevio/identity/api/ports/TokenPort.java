/*
 * Declares asynchronous operations on access tokens tied to an identity: creating, looking up,
 * listing, revoking and validating them, and reading usage statistics, with each method returning
 * a CompletableFuture.
 */
package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.AccessToken;

public interface TokenPort {

    /**
     * maxUsage is a boxed Long, so a caller may pass null here, unlike validity.
     */
    CompletableFuture<AccessToken> createToken(String identityId, String name, String description, Duration validity,
            Long maxUsage);

    CompletableFuture<Optional<AccessToken>> getToken(String tokenId);

    CompletableFuture<List<AccessToken>> listTokens(String identityId);

    CompletableFuture<Boolean> revokeToken(String tokenId);

    /**
     * Takes a parameter named token rather than tokenId, unlike getToken, revokeToken and
     * getTokenStats.
     */
    CompletableFuture<Boolean> validateToken(String token);

    CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId);

    /**
     * remainingUsage and timeUntilExpiry are boxed and may be null, unlike usageCount and
     * lastUsedAt.
     */
    record TokenStats(long usageCount, long lastUsedAt, Long remainingUsage, Long timeUntilExpiry) {
    }
}
