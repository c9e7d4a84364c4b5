package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.admin.token.TokenManager;

/**
 * Bunker-based implementation of {@link TokenPort}.
 *
 * <p>This adapter wraps the nsecbunker-java TokenManager API to provide
 * token management.</p>
 *
 * <h3>Error Handling</h3>
 * <p>Null arguments throw {@link NullPointerException}; a missing admin client
 * throws {@link IllegalStateException}. Operation failures are propagated
 * through the returned CompletableFuture.</p>
 */
public class BunkerTokenAdapter implements TokenPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerTokenAdapter.class);

    private final Supplier<NsecBunkerAdminClient> clientSupplier;
    private final Supplier<String> bunkerNpubSupplier;

    /**
     * Creates a BunkerTokenAdapter with a client supplier and no bunker npub.
     *
     * @param clientSupplier supplier for the admin client
     */
    public BunkerTokenAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this(clientSupplier, () -> null);
    }

    /**
     * Creates a BunkerTokenAdapter with a client supplier and bunker npub supplier.
     *
     * @param clientSupplier supplier for the admin client
     * @param bunkerNpubSupplier supplier for the bunker's npub
     */
    public BunkerTokenAdapter(Supplier<NsecBunkerAdminClient> clientSupplier,
            Supplier<String> bunkerNpubSupplier) {
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "Client supplier cannot be null");
        this.bunkerNpubSupplier = bunkerNpubSupplier != null ? bunkerNpubSupplier : () -> null;
    }

    @Override
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName,
            String policyId, Duration lifetime, Long maxUsage) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(clientName, "Client name cannot be null");

        LOGGER.info("bunker_token creating key_name={} client_name={} has_policy={} has_lifetime={}",
                keyName, clientName, policyId != null, lifetime != null);

        // getTokenManager runs on the calling thread, so an absent admin client surfaces as an
        // IllegalStateException thrown by this method, not as a failed future.
        return getTokenManager().createToken(keyName, clientName, policyId, lifetime, maxUsage)
                .thenApply(this::toDomainToken)
                .whenComplete((token, error) -> {
                    if (error == null) {
                        LOGGER.info("bunker_token created token_id={} key_name={} client_name={}",
                                token.getId(), keyName, clientName);
                    } else {
                        LOGGER.error("bunker_token create_failed key_name={} client_name={} error={}",
                                keyName, clientName, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<AccessToken>> getToken(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("bunker_token fetching token_id={}", tokenId);

        // Only a token the bunker reports as not found becomes Optional.empty(); a manager or
        // conversion error reaches the caller, so callers can tell "absent" from "failed".
        return getTokenManager().getToken(tokenId)
                .thenApply(bunkerToken -> Optional.of(toDomainToken(bunkerToken)))
                .exceptionally(error -> {
                    if (!BunkerConnectionManager.isKeyNotFoundError(error)) {
                        // The lambda can only throw unchecked exceptions, so any other Throwable
                        // is wrapped; an existing CompletionException is rethrown as-is to avoid
                        // double wrapping.
                        throw error instanceof CompletionException ce ? ce : new CompletionException(error);
                    }
                    LOGGER.debug("bunker_token not_found token_id={}", tokenId);
                    return Optional.empty();
                });
    }

    @Override
    public CompletableFuture<List<AccessToken>> listTokens(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.debug("bunker_tokens listing key_name={}", keyName);

        return getTokenManager().listTokens(keyName)
                .thenApply(tokens -> tokens.stream()
                        .map(this::toDomainToken)
                        .collect(Collectors.toList()))
                .whenComplete((tokens, error) -> {
                    if (error == null) {
                        LOGGER.debug("bunker_tokens listed key_name={} count={}", keyName, tokens.size());
                    } else {
                        LOGGER.error("bunker_tokens list_failed key_name={} error={}",
                                keyName, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.info("bunker_token revoking token_id={}", tokenId);

        // The manager's Boolean passes through unchanged.
        return getTokenManager().revokeToken(tokenId)
                .whenComplete((success, error) -> {
                    // A false result with no error is logged by neither branch.
                    if (error == null && success) {
                        LOGGER.info("bunker_token revoked token_id={}", tokenId);
                    } else if (error != null) {
                        LOGGER.error("bunker_token revoke_failed token_id={} error={}",
                                tokenId, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Boolean> validateToken(String tokenString) {
        Objects.requireNonNull(tokenString, "Token string cannot be null");

        // Only the token's length is logged, never the token string itself.
        LOGGER.debug("bunker_token validating token_string_length={}", tokenString.length());

        return getTokenManager().validateToken(tokenString)
                .whenComplete((valid, error) -> {
                    if (error == null) {
                        LOGGER.debug("bunker_token validated valid={}", valid);
                    } else {
                        // Logged at warn without the throwable, so no stack trace; the failure
                        // still propagates to the caller.
                        LOGGER.warn("bunker_token validate_failed error={}", error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("bunker_token_stats fetching token_id={}", tokenId);

        // Get the token and extract stats from it
        return getTokenManager().getToken(tokenId)
                .thenApply(bunkerToken -> {
                    // A null token means no stats, the same result as a token not found.
                    if (bunkerToken == null) {
                        return Optional.<TokenStats>empty();
                    }
                    // Calculate time until expiry
                    Long timeUntilExpiry = null;
                    if (bunkerToken.getExpiresAt() != null) {
                        // A token expiring 2 minutes from now gives 120000 ms; one that expired 90
                        // seconds ago gives -90000 ms, which the next line clamps to 0.
                        Duration remaining = Duration.between(Instant.now(), bunkerToken.getExpiresAt());
                        timeUntilExpiry = Math.max(0L, remaining.toMillis());
                    }

                    // Calculate remaining uses
                    Long remainingUsage = null;
                    if (bunkerToken.getMaxUsage() != null) {
                        // For maxUsage 10 and usageCount 12 the difference is -2, clamped to 0; a
                        // null maxUsage leaves remainingUsage null, meaning unlimited uses are not
                        // counted.
                        remainingUsage = Math.max(0L,
                                bunkerToken.getMaxUsage() - bunkerToken.getUsageCount());
                    }

                    // A token that has never been used reports 0 as its last-used epoch millis.
                    long lastUsedAt = bunkerToken.getLastUsedAt() != null ?
                            bunkerToken.getLastUsedAt().toEpochMilli() : 0L;

                    return Optional.of(new TokenStats(
                            bunkerToken.getUsageCount(),
                            lastUsedAt,
                            remainingUsage,
                            timeUntilExpiry
                    ));
                })
                .exceptionally(error -> {
                    // A token not found is reported as Optional.empty(); any other failure reaches
                    // the caller.
                    if (!BunkerConnectionManager.isKeyNotFoundError(error)) {
                        throw error instanceof CompletionException ce ? ce : new CompletionException(error);
                    }
                    LOGGER.debug("bunker_token_stats not_found token_id={}", tokenId);
                    return Optional.empty();
                });
    }

    /**
     * Converts from nsecbunker-java's AccessToken to our domain AccessToken.
     */
    private AccessToken toDomainToken(xyz.lanlevio.nsecbunker.core.model.AccessToken bunkerToken) {
        // The bunker npub is read from the supplier on every conversion, so a change in the
        // supplier shows in later results; a missing creation time is filled with the current
        // instant.
        return new AccessToken(
                bunkerToken.getId(),
                bunkerToken.getToken(),
                bunkerToken.getKeyName(),
                bunkerToken.getKeyNpub(),
                bunkerNpubSupplier.get(), // Bunker npub from supplier
                bunkerToken.getClientName(),
                bunkerToken.getPolicyId(),
                bunkerToken.getPolicyName(),
                bunkerToken.getRelay(),
                bunkerToken.getCreatedAt() != null ? bunkerToken.getCreatedAt() : Instant.now(),
                bunkerToken.getExpiresAt(),
                bunkerToken.getLastUsedAt(),
                bunkerToken.getUsageCount(),
                bunkerToken.getMaxUsage(),
                bunkerToken.isRevoked()
        );
    }

    /**
     * Asks the supplier on every operation, so a client that becomes available or is replaced
     * later is picked up without rebuilding the adapter.
     */
    private TokenManager getTokenManager() {
        NsecBunkerAdminClient client = clientSupplier.get();
        if (client == null) {
            throw new IllegalStateException("Admin client not available");
        }
        return client.tokenManager();
    }
}
