package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for listing and querying access tokens.
 *
 * <p>This use case provides read-only operations for token management:
 * <ul>
 *   <li>{@link #execute(String)} - List all tokens for a key</li>
 *   <li>{@link #execute(String, TokenFilter)} - List tokens with filtering</li>
 *   <li>{@link #getById(String)} - Get a specific token by ID</li>
 *   <li>{@link #validate(String)} - Check if a token string is valid</li>
 *   <li>{@link #getStatistics(String)} - Get token statistics for a key</li>
 * </ul>
 *
 * <h2>Thread Safety</h2>
 * <p>This class is thread-safe and can be used concurrently.
 *
 * @see AccessToken
 * @see TokenPort
 */
public class ListAccessTokensUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListAccessTokensUseCase.class);

    private final TokenPort tokenPort;

    /**
     * Creates a new ListAccessTokensUseCase with the specified token port.
     *
     * @param tokenPort the token port for token operations
     * @throws NullPointerException if tokenPort is null
     */
    public ListAccessTokensUseCase(TokenPort tokenPort) {
        // Checked at construction so a missing port fails here rather than on the first call.
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Lists all access tokens for a key.
     *
     * @param keyName the name of the key
     * @return a CompletableFuture resolving to list of tokens
     * @throws NullPointerException if keyName is null
     */
    public CompletableFuture<List<AccessToken>> execute(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.debug("list_tokens_started key_name={}", keyName);

        // whenComplete only logs; the returned future keeps the port's result or exception
        // unchanged.
        return tokenPort.listTokens(keyName)
                .whenComplete((tokens, error) -> {
                    if (error != null) {
                        LOGGER.error("list_tokens_failed key_name={} error={}", keyName, error.getMessage(), error);
                    } else {
                        LOGGER.debug("list_tokens_complete key_name={} count={}", keyName, tokens.size());
                    }
                });
    }

    /**
     * Lists access tokens with filtering.
     *
     * @param keyName the name of the key
     * @param filter  the filter criteria
     * @return a CompletableFuture resolving to filtered list of tokens
     * @throws NullPointerException if keyName or filter is null
     */
    public CompletableFuture<List<AccessToken>> execute(String keyName, TokenFilter filter) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(filter, "Filter cannot be null");

        LOGGER.debug("list_tokens_filtered key_name={} filter={}", keyName, filter);

        // Filtering runs before the logging stage, so the logged count is the count after
        // filtering.
        return tokenPort.listTokens(keyName)
                .thenApply(tokens -> applyFilter(tokens, filter))
                .whenComplete((tokens, error) -> {
                    if (error != null) {
                        LOGGER.error("list_tokens_filtered_failed key_name={} error={}", keyName, error.getMessage(), error);
                    } else {
                        LOGGER.debug("list_tokens_filtered_complete key_name={} count={}", keyName, tokens.size());
                    }
                });
    }

    /**
     * Gets an access token by its ID.
     *
     * @param tokenId the unique token ID
     * @return a CompletableFuture resolving to an Optional containing the token
     * @throws NullPointerException if tokenId is null
     */
    public CompletableFuture<Optional<AccessToken>> getById(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("get_token_by_id token_id={}", tokenId);

        return tokenPort.getToken(tokenId)
                .whenComplete((token, error) -> {
                    if (error != null) {
                        LOGGER.error("get_token_by_id_failed token_id={} error={}", tokenId, error.getMessage(), error);
                    } else {
                        // The port yields an Optional, so a missing token is a normal completion
                        // with found=false, not an error.
                        LOGGER.debug("get_token_by_id_complete token_id={} found={}", tokenId, token.isPresent());
                    }
                });
    }

    /**
     * Validates a token string through the token port.
     *
     * @param tokenString the token string
     * @return a CompletableFuture resolving to true if the token is valid
     * @throws NullPointerException if tokenString is null
     */
    public CompletableFuture<Boolean> validate(String tokenString) {
        Objects.requireNonNull(tokenString, "Token string cannot be null");

        // Only the length is logged, so the token value itself stays out of the logs.
        LOGGER.debug("validate_token token_length={}", tokenString.length());

        return tokenPort.validateToken(tokenString)
                .whenComplete((valid, error) -> {
                    if (error != null) {
                        LOGGER.error("validate_token_failed error={}", error.getMessage(), error);
                    } else {
                        LOGGER.debug("validate_token_complete valid={}", valid);
                    }
                });
    }

    /**
     * Gets token statistics for a key.
     *
     * @param keyName the name of the key
     * @return a CompletableFuture resolving to token statistics
     * @throws NullPointerException if keyName is null
     */
    public CompletableFuture<TokenStatistics> getStatistics(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.debug("get_token_statistics key_name={}", keyName);

        return tokenPort.listTokens(keyName)
                .thenApply(tokens -> {
                    // Each count is taken separately and one token can fall into several of them,
                    // so the counts need not add up to the total.
                    long total = tokens.size();
                    long valid = tokens.stream().filter(AccessToken::isValid).count();
                    long revoked = tokens.stream().filter(AccessToken::isRevoked).count();
                    long expired = tokens.stream().filter(AccessToken::isExpired).count();
                    long usageLimitReached = tokens.stream().filter(AccessToken::isUsageLimitReached).count();
                    long revokedAndExpired = tokens.stream().filter(t -> t.isRevoked() && t.isExpired()).count();

                    return new TokenStatistics(total, valid, revoked, expired, usageLimitReached, revokedAndExpired);
                })
                .whenComplete((stats, error) -> {
                    if (error != null) {
                        LOGGER.error("get_token_statistics_failed key_name={} error={}", keyName, error.getMessage(), error);
                    } else {
                        LOGGER.debug("get_token_statistics_complete key_name={} total={} valid={}",
                                keyName, stats.totalCount(), stats.validCount());
                    }
                });
    }

    /**
     * Finds tokens by client name pattern.
     *
     * @param keyName    the name of the key
     * @param clientPattern the client name pattern (supports partial match)
     * @return a CompletableFuture resolving to matching tokens
     * @throws NullPointerException if keyName or clientPattern is null
     */
    public CompletableFuture<List<AccessToken>> findByClientName(String keyName, String clientPattern) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(clientPattern, "Client pattern cannot be null");

        LOGGER.debug("find_tokens_by_client key_name={} pattern={}", keyName, clientPattern);

        // Lower-cased once, outside the lambda. Matching is a case-insensitive substring test
        // using the default locale, and an empty pattern matches every token.
        String lowerPattern = clientPattern.toLowerCase();

        return tokenPort.listTokens(keyName)
                .thenApply(tokens -> tokens.stream()
                        .filter(t -> t.getClientName().toLowerCase().contains(lowerPattern))
                        .collect(Collectors.toList()))
                .whenComplete((tokens, error) -> {
                    if (error != null) {
                        LOGGER.error("find_tokens_by_client_failed key_name={} pattern={} error={}",
                                keyName, clientPattern, error.getMessage(), error);
                    } else {
                        LOGGER.debug("find_tokens_by_client_complete key_name={} pattern={} count={}",
                                keyName, clientPattern, tokens.size());
                    }
                });
    }

    /**
     * Applies a filter to a list of tokens.
     */
    private List<AccessToken> applyFilter(List<AccessToken> tokens, TokenFilter filter) {
        // Starts from an always-true predicate so a filter with every flag off keeps every token;
        // each set flag narrows it further.
        Predicate<AccessToken> predicate = t -> true;

        if (filter.validOnly()) {
            predicate = predicate.and(AccessToken::isValid);
        }

        if (filter.excludeRevoked()) {
            predicate = predicate.and(t -> !t.isRevoked());
        }

        if (filter.excludeExpired()) {
            predicate = predicate.and(t -> !t.isExpired());
        }

        // Flags are combined with AND and are not checked for conflicts, so revokedOnly together
        // with excludeRevoked always yields an empty list.
        if (filter.revokedOnly()) {
            predicate = predicate.and(AccessToken::isRevoked);
        }

        if (filter.withPolicyOnly()) {
            predicate = predicate.and(AccessToken::hasPolicy);
        }

        // Builds a new list; the list from the port is left as it was.
        return tokens.stream().filter(predicate).collect(Collectors.toList());
    }

    // ========== Inner Classes ==========

    /**
     * Filter criteria for listing tokens.
     */
    public record TokenFilter(
            boolean validOnly,
            boolean excludeRevoked,
            boolean excludeExpired,
            boolean revokedOnly,
            boolean withPolicyOnly
    ) {
        /**
         * Creates a filter that returns all tokens.
         */
        public static TokenFilter all() {
            return new TokenFilter(false, false, false, false, false);
        }

        /**
         * Creates a filter that returns only valid tokens.
         */
        public static TokenFilter onlyValid() {
            // Relies only on isValid; the revoked and expired flags stay off here.
            return new TokenFilter(true, false, false, false, false);
        }

        /**
         * Creates a filter that excludes revoked and expired tokens.
         */
        public static TokenFilter onlyActive() {
            // This checks only the revoked and expired flags, not isValid, so a token that has
            // reached its usage limit but is neither revoked nor expired still passes.
            return new TokenFilter(false, true, true, false, false);
        }

        /**
         * Creates a filter that returns only revoked tokens.
         */
        public static TokenFilter onlyRevoked() {
            return new TokenFilter(false, false, false, true, false);
        }
    }

    /**
     * Token statistics for a key.
     */
    public record TokenStatistics(
            long totalCount,
            long validCount,
            long revokedCount,
            long expiredCount,
            long usageLimitReachedCount,
            long revokedAndExpiredCount
    ) {
        /**
         * Returns the number of active tokens (neither revoked nor expired).
         */
        public long activeCount() {
            // Example: total 10, revoked 2, expired 3 gives 5; if 1 of them is both revoked and
            // expired, it is subtracted once and the result is 6.
            return totalCount - revokedCount - expiredCount + revokedAndExpiredCount;
        }

        /**
         * Returns the percentage of valid tokens.
         */
        public double validPercentage() {
            // Example: 3 valid of 4 gives 75.0. With no tokens it returns 0 rather than the NaN
            // that 0.0 / 0 would give.
            return totalCount > 0 ? (double) validCount / totalCount * 100 : 0;
        }
    }
}
