package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.admin.token.TokenManager;

/**
 * Adapter for managing access tokens in nsecbunkerd.
 *
 * <p>Wraps the TokenManager from nsecbunker library and converts
 * between nsecbunker-specific AccessToken types and our domain model.
 *
 * <p>Thread-safe and follows hexagonal architecture patterns.
 */
public class BunkerTokenAdapter implements TokenPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerTokenAdapter.class);

    /**
     * Called on every operation rather than once, so a client that becomes available after
     * construction is picked up.
     */
    private final Supplier<NsecBunkerAdminClient> clientSupplier;

    /**
     * Creates a new BunkerTokenAdapter.
     *
     * @param clientSupplier supplier for the admin client (allows lazy initialization)
     */
    public BunkerTokenAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "Client supplier cannot be null");
    }

    @Override
    public CompletableFuture<AccessToken> createToken(
            String keyName,
            String clientName,
            String policyId,
            Duration lifetime
    ) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(clientName, "Client name cannot be null");

        // Only the presence of policy and lifetime is logged; either may be null and is passed to
        // the token manager unchanged.
        LOGGER.info("bunker_token creating key_name={} client_name={} has_policy={} has_lifetime={}",
                keyName, clientName, policyId != null, lifetime != null);

        return getTokenManager().createToken(keyName, clientName, policyId, lifetime)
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

        return getTokenManager().getToken(tokenId)
                .thenApply(bunkerToken -> Optional.of(toDomainToken(bunkerToken)))
                .exceptionally(error -> {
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

        return getTokenManager().revokeToken(tokenId)
                .whenComplete((success, error) -> {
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

        // Only the length is logged, so the token value never reaches the logs.
        LOGGER.debug("bunker_token validating token_string_length={}", tokenString.length());

        return getTokenManager().validateToken(tokenString)
                .whenComplete((valid, error) -> {
                    if (error == null) {
                        LOGGER.debug("bunker_token validated valid={}", valid);
                    } else {
                        // Logged at warn with the message only; the failure still propagates to
                        // the caller.
                        LOGGER.warn("bunker_token validate_failed error={}", error.getMessage());
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("bunker_token_stats fetching token_id={}", tokenId);

        return getTokenManager().getToken(tokenId)
                .thenApply(bunkerToken -> {
                    if (bunkerToken == null) {
                        return Optional.empty();
                    }

                    // Calculate time until expiry
                    Long timeUntilExpiry = null;
                    if (bunkerToken.getExpiresAt() != null) {
                        // Example: expiry 90 s ahead gives 90000 ms, while an expiry already past
                        // gives a negative value that is clamped to 0. Null means the token has no
                        // expiry.
                        Duration remaining = Duration.between(java.time.Instant.now(), bunkerToken.getExpiresAt());
                        timeUntilExpiry = Math.max(0L, remaining.toMillis());
                    }

                    // Calculate remaining usage
                    Long remainingUsage = null;
                    if (bunkerToken.getMaxUsage() != null) {
                        // Example: maxUsage 100 and usageCount 40 give 60, and usage beyond the
                        // limit clamps to 0. Null means unlimited.
                        remainingUsage = Math.max(0L,
                                bunkerToken.getMaxUsage().longValue() - bunkerToken.getUsageCount());
                    }

                    // Convert last used timestamp
                    long lastUsedAt = bunkerToken.getLastUsedAt() != null
                            ? bunkerToken.getLastUsedAt().toEpochMilli()
                            : 0;

                    return Optional.of(new TokenStats(
                            bunkerToken.getUsageCount(),
                            lastUsedAt,
                            remainingUsage,
                            timeUntilExpiry
                    ));
                })
                .exceptionally(error -> {
                    LOGGER.debug("bunker_token_stats not_found token_id={}", tokenId);
                    return Optional.empty();
                });
    }

    /**
     * Converts a nsecbunker AccessToken to our domain AccessToken.
     */
    private AccessToken toDomainToken(xyz.lanlevio.nsecbunker.core.model.AccessToken bunkerToken) {
        return new AccessToken(
                bunkerToken.getId(),
                bunkerToken.getToken(),
                bunkerToken.getKeyName(),
                bunkerToken.getKeyNpub(),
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
     * A null client throws IllegalStateException synchronously from the public method, before any
     * future exists, so exceptionally() handlers do not catch it.
     */
    private TokenManager getTokenManager() {
        NsecBunkerAdminClient client = clientSupplier.get();
        if (client == null) {
            throw new IllegalStateException("Admin client not available");
        }
        return client.tokenManager();
    }
}
