package xyz.lanlevio.identity.application.usecases.token;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for retrieving detailed token statistics and validation.
 *
 * <p>This use case provides comprehensive information about access token usage, including
 * usage counters, expiration status, and validation checks. It follows the Port & Adapter
 * pattern, delegating to a {@link TokenPort} for bunker communication.
 *
 * <p><b>Token Statistics:</b>
 * <p>This use case extracts and enriches token statistics from the bunker, providing
 * additional insights such as:
 * <ul>
 *   <li>Usage count and remaining uses</li>
 *   <li>Time until expiry</li>
 *   <li>Expiration status</li>
 *   <li>Last usage timestamp</li>
 *   <li>Validation status</li>
 * </ul>
 *
 * <p><b>Example usage:</b>
 * <pre>
 * // Get stats for a specific token
 * GetTokenStatsUseCase useCase = new GetTokenStatsUseCase(tokenPort);
 * CompletableFuture&lt;Optional&lt;DetailedTokenStats&gt;&gt; future = useCase.execute("token-123");
 * Optional&lt;DetailedTokenStats&gt; stats = future.get();
 *
 * if (stats.isPresent()) {
 *     DetailedTokenStats s = stats.get();
 *     System.out.println("Usage count: " + s.usageCount());
 *     System.out.println("Remaining uses: " + s.remainingUsage());
 *     System.out.println("Time until expiry: " + s.timeUntilExpiry());
 * }
 * </pre>
 *
 */
public class GetTokenStatsUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetTokenStatsUseCase.class);

    private final TokenPort tokenPort;

    /**
     * Constructs a GetTokenStatsUseCase with the given token port.
     *
     * @param tokenPort the token port for bunker communication
     * @throws NullPointerException if tokenPort is null
     */
    public GetTokenStatsUseCase(TokenPort tokenPort) {
        // Fails at construction rather than on the first lookup.
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Retrieves detailed statistics for a specific token.
     *
     * @param tokenId the ID of the token
     * @return a future that completes with the token statistics if found, or empty if not found
     * @throws NullPointerException if tokenId is null
     */
    public CompletableFuture<Optional<DetailedTokenStats>> execute(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("get_token_stats_started token_id={}", tokenId);

        // Get both TokenStats and AccessToken to compute full details
        return tokenPort.getTokenStats(tokenId)
            .thenCombine(
                tokenPort.getToken(tokenId),
                (statsOpt, tokenOpt) -> {
                    // getToken is started as the argument to thenCombine, so both lookups run
                    // concurrently. A failure of either fails the combined future. If either
                    // lookup finds nothing, the result is empty rather than a failure.
                    if (statsOpt.isEmpty() || tokenOpt.isEmpty()) {
                        return Optional.<DetailedTokenStats>empty();
                    }

                    TokenPort.TokenStats stats = statsOpt.get();
                    AccessToken token = tokenOpt.get();

                    // A lastUsedAt of 0 or less is read as never used and becomes null; other
                    // values are epoch milliseconds. timeUntilExpiry is also in milliseconds, so
                    // 90000 becomes PT1M30S, and null means no expiry.
                    return Optional.of(new DetailedTokenStats(
                        tokenId,
                        token.getKeyName(),
                        token.getClientName(),
                        stats.usageCount(),
                        stats.lastUsedAt() > 0 ? Instant.ofEpochMilli(stats.lastUsedAt()) : null,
                        stats.remainingUsage(),
                        stats.timeUntilExpiry() != null ? Duration.ofMillis(stats.timeUntilExpiry()) : null,
                        token.isValid(),
                        token.isRevoked(),
                        token.isExpired(),
                        token.isUsageLimitReached()
                    ));
                }
            )
            .whenComplete((stats, error) -> {
                if (error != null) {
                    LOGGER.error("get_token_stats_failed token_id={} error={}", tokenId, error.getMessage(), error);
                } else {
                    LOGGER.debug("get_token_stats_complete token_id={} found={}", tokenId, stats.isPresent());
                }
            });
    }

    /**
     * Summarizes the validity of a token (revoked, expired, at usage limit, valid or not found).
     *
     * @param tokenId the ID of the token
     * @return a future that completes with the validation summary
     * @throws NullPointerException if tokenId is null
     */
    public CompletableFuture<TokenValiditySummary> getValiditySummary(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("get_validity_summary_started token_id={}", tokenId);

        return tokenPort.getToken(tokenId)
            .thenApply(tokenOpt -> {
                if (tokenOpt.isEmpty()) {
                    return TokenValiditySummary.notFound(tokenId);
                }

                AccessToken token = tokenOpt.get();

                // The order of checks sets precedence: a token that is both revoked and expired
                // reports REVOKED, and an expired token at its usage limit reports EXPIRED.
                if (token.isRevoked()) {
                    return TokenValiditySummary.revoked(tokenId);
                }

                if (token.isExpired()) {
                    return TokenValiditySummary.expired(tokenId);
                }

                if (token.isUsageLimitReached()) {
                    return TokenValiditySummary.usageLimitReached(tokenId);
                }

                // Only here are time and remaining uses filled in. Either may be null when the
                // token has no expiry or no usage limit.
                if (token.isValid()) {
                    return TokenValiditySummary.valid(
                        tokenId,
                        token.getTimeUntilExpiration().orElse(null),
                        token.getRemainingUsage().orElse(null)
                    );
                }

                // Reached when no specific flag explains why isValid is false.
                return TokenValiditySummary.invalid(tokenId, "Unknown invalid state");
            })
            .whenComplete((summary, error) -> {
                if (error != null) {
                    LOGGER.error("get_validity_summary_failed token_id={} error={}", tokenId, error.getMessage(), error);
                } else {
                    LOGGER.debug("get_validity_summary_complete token_id={} status={}", tokenId, summary.status());
                }
            });
    }

    /**
     * Checks if a token is expiring soon (within the specified threshold).
     *
     * @param tokenId the ID of the token
     * @param warningThreshold the time threshold for warning (e.g., 1 hour)
     * @return a future that completes with true if expiring soon, false otherwise
     * @throws NullPointerException if tokenId or warningThreshold is null
     */
    public CompletableFuture<Boolean> isExpiringSoon(String tokenId, Duration warningThreshold) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");
        Objects.requireNonNull(warningThreshold, "Warning threshold cannot be null");

        // A token that cannot be found reports false, the same as one with no expiry, and is not
        // an error.
        return tokenPort.getTokenStats(tokenId)
            .thenApply(statsOpt -> {
                if (statsOpt.isEmpty()) {
                    return false;
                }

                TokenPort.TokenStats stats = statsOpt.get();
                if (stats.timeUntilExpiry() == null) {
                    return false; // No expiration set
                }

                // The comparison is inclusive. With a threshold of 1 hour, 3,600,000 ms remaining
                // returns true and 3,600,001 returns false.
                return stats.timeUntilExpiry() <= warningThreshold.toMillis();
            });
    }

    /**
     * Checks if a token is running low on remaining uses.
     *
     * @param tokenId the ID of the token
     * @param usageWarningThreshold the number of remaining uses to warn at
     * @return a future that completes with true if running low, false otherwise
     * @throws NullPointerException if tokenId is null
     * @throws IllegalArgumentException if usageWarningThreshold is negative
     */
    public CompletableFuture<Boolean> isUsageRunningLow(String tokenId, long usageWarningThreshold) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");
        // Checked synchronously, before the port is called. A threshold of 0 warns only when the
        // remaining value is 0 or less.
        if (usageWarningThreshold < 0) {
            throw new IllegalArgumentException("Usage warning threshold cannot be negative");
        }

        // A missing token reports false rather than failing.
        return tokenPort.getTokenStats(tokenId)
            .thenApply(statsOpt -> {
                if (statsOpt.isEmpty()) {
                    return false;
                }

                TokenPort.TokenStats stats = statsOpt.get();
                if (stats.remainingUsage() == null) {
                    return false; // Unlimited usage
                }

                // Inclusive: with a threshold of 5, exactly 5 remaining uses returns true.
                return stats.remainingUsage() <= usageWarningThreshold;
            });
    }

    /**
     * Detailed statistics for a token including all metadata.
     *
     * @param tokenId the token ID
     * @param keyName the key name
     * @param clientName the client name
     * @param usageCount the current usage count
     * @param lastUsedAt the last usage timestamp
     * @param remainingUsage the remaining number of uses (null if unlimited)
     * @param timeUntilExpiry the time until expiration (null if no expiration)
     * @param isValid whether the token is currently valid
     * @param isRevoked whether the token has been revoked
     * @param isExpired whether the token has expired
     * @param isUsageLimitReached whether the usage limit has been reached
     */
    public record DetailedTokenStats(
        String tokenId,
        String keyName,
        String clientName,
        long usageCount,
        Instant lastUsedAt,
        Long remainingUsage,
        Duration timeUntilExpiry,
        boolean isValid,
        boolean isRevoked,
        boolean isExpired,
        boolean isUsageLimitReached
    ) {
        /**
         * Returns a human-readable status description.
         */
        public String getStatusDescription() {
            // Follows the same precedence as getValiditySummary, so both describe a token
            // consistently.
            if (isRevoked) return "Revoked";
            if (isExpired) return "Expired";
            if (isUsageLimitReached) return "Usage limit reached";
            if (isValid) return "Valid";
            return "Invalid";
        }

        /**
         * Returns whether the token needs attention.
         *
         * @param expiryWarning time threshold for expiry warning
         * @param usageWarning usage threshold for low usage warning
         * @return true if the token needs attention
         */
        public boolean needsAttention(Duration expiryWarning, long usageWarning) {
            // expiryWarning must be non-null whenever timeUntilExpiry is set, because compareTo
            // throws on null. The check is inclusive.
            if (timeUntilExpiry != null && timeUntilExpiry.compareTo(expiryWarning) <= 0) {
                return true;
            }
            // Inclusive: remainingUsage equal to usageWarning counts as needing attention. Null
            // means unlimited and never triggers.
            if (remainingUsage != null && remainingUsage <= usageWarning) {
                return true;
            }
            return false;
        }
    }

    /**
     * Summary of token validity status.
     *
     * @param tokenId the token ID
     * @param status the token status
     * @param statusMessage a human-readable status message
     * @param timeUntilExpiry the time until expiration (null if no expiration)
     * @param remainingUsage the remaining number of uses (null if unlimited)
     */
    public record TokenValiditySummary(
        String tokenId,
        TokenStatus status,
        String statusMessage,
        Duration timeUntilExpiry,
        Long remainingUsage
    ) {
        /**
         * Token status enum.
         */
        public enum TokenStatus {
            VALID,
            REVOKED,
            EXPIRED,
            USAGE_LIMIT_REACHED,
            INVALID,
            NOT_FOUND
        }

        /**
         * Creates a valid token summary.
         */
        public static TokenValiditySummary valid(String tokenId, Duration timeUntilExpiry, Long remainingUsage) {
            return new TokenValiditySummary(
                tokenId,
                TokenStatus.VALID,
                "Token is valid",
                timeUntilExpiry,
                remainingUsage
            );
        }

        /**
         * Creates a revoked token summary.
         */
        public static TokenValiditySummary revoked(String tokenId) {
            return new TokenValiditySummary(
                tokenId,
                TokenStatus.REVOKED,
                "Token has been revoked",
                null,
                null
            );
        }

        /**
         * Creates an expired token summary.
         */
        public static TokenValiditySummary expired(String tokenId) {
            // An expired token reports zero time left rather than null, which elsewhere means no
            // expiration.
            return new TokenValiditySummary(
                tokenId,
                TokenStatus.EXPIRED,
                "Token has expired",
                Duration.ZERO,
                null
            );
        }

        /**
         * Creates a usage limit reached summary.
         */
        public static TokenValiditySummary usageLimitReached(String tokenId) {
            // Reports 0 remaining uses rather than null, which elsewhere means unlimited.
            return new TokenValiditySummary(
                tokenId,
                TokenStatus.USAGE_LIMIT_REACHED,
                "Token usage limit has been reached",
                null,
                0L
            );
        }

        /**
         * Creates an invalid token summary.
         */
        public static TokenValiditySummary invalid(String tokenId, String reason) {
            return new TokenValiditySummary(
                tokenId,
                TokenStatus.INVALID,
                reason,
                null,
                null
            );
        }

        /**
         * Creates a not found summary.
         */
        public static TokenValiditySummary notFound(String tokenId) {
            return new TokenValiditySummary(
                tokenId,
                TokenStatus.NOT_FOUND,
                "Token not found",
                null,
                null
            );
        }

        /**
         * Returns whether the token is valid and can be used.
         */
        public boolean isValid() {
            // Only VALID counts; NOT_FOUND and INVALID both report false here.
            return status == TokenStatus.VALID;
        }
    }
}
