package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for revoking access tokens.
 *
 * <p>This use case orchestrates token revocation, including validation
 * and status reporting.
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * RevokeAccessTokenUseCase useCase = new RevokeAccessTokenUseCase(tokenPort);
 *
 * useCase.execute("tok_abc123")
 *     .thenAccept(result -> {
 *         if (result.success()) {
 *             System.out.println("Token revoked: " + result.tokenId());
 *         } else {
 *             System.err.println("Revocation failed: " + result.errorMessage());
 *         }
 *     });
 * }</pre>
 *
 * <h2>Thread Safety</h2>
 * <p>This class is thread-safe and can be used concurrently.
 *
 * @see TokenPort
 */
public class RevokeAccessTokenUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(RevokeAccessTokenUseCase.class);

    private final TokenPort tokenPort;

    /**
     * Creates a new RevokeAccessTokenUseCase with the specified token port.
     *
     * @param tokenPort the token port for revocation operations
     * @throws NullPointerException if tokenPort is null
     */
    public RevokeAccessTokenUseCase(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Revokes an access token by its ID.
     *
     * @param tokenId the unique token ID to revoke
     * @return a CompletableFuture resolving to the revocation result
     * @throws NullPointerException if tokenId is null
     */
    public CompletableFuture<RevokeTokenResult> execute(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.info("revoke_token_started token_id={}", tokenId);

        // First check if token exists
        return tokenPort.getToken(tokenId)
                .thenCompose(optionalToken -> {
                    // A missing token completes normally with a notFound result, and revokeToken
                    // is not called.
                    if (optionalToken.isEmpty()) {
                        LOGGER.warn("revoke_token_rejected token_id={} reason=not_found", tokenId);
                        return CompletableFuture.completedFuture(
                                RevokeTokenResult.notFound(tokenId));
                    }

                    AccessToken token = optionalToken.get();
                    // Key and client names are read before revoking so the success and
                    // alreadyRevoked results can carry them; failure results leave them null.
                    String keyName = token.getKeyName();
                    String clientName = token.getClientName();

                    // An already revoked token counts as success with alreadyRevoked=true, and
                    // revokeToken is not called again.
                    if (token.isRevoked()) {
                        LOGGER.info("revoke_token_skipped token_id={} reason=already_revoked", tokenId);
                        return CompletableFuture.completedFuture(
                                RevokeTokenResult.alreadyRevoked(tokenId, keyName, clientName));
                    }

                    // Perform revocation
                    return tokenPort.revokeToken(tokenId)
                            .thenApply(revoked -> {
                                // The token can change between the lookup and this call; a false
                                // reply becomes a failure result, not an alreadyRevoked one.
                                if (revoked) {
                                    return RevokeTokenResult.success(tokenId, keyName, clientName);
                                } else {
                                    return RevokeTokenResult.failure(tokenId,
                                            "Token revocation returned false. Token may have already been revoked.");
                                }
                            });
                })
                .whenComplete((result, error) -> {
                    // This stage runs before the exceptionally stage below, so an error is logged
                    // once and then turned into a failure result, and the returned future
                    // completes normally even when a stage fails. The message passed on may be
                    // that of the CompletionException wrapper.
                    if (error != null) {
                        LOGGER.error("revoke_token_failed token_id={} error={}", tokenId, error.getMessage(), error);
                    } else if (result.success()) {
                        LOGGER.info("revoke_token_complete token_id={} key_name={} client_name={}",
                                tokenId, result.keyName(), result.clientName());
                    }
                })
                .exceptionally(error -> RevokeTokenResult.failure(tokenId, error.getMessage()));
    }

    /**
     * Revokes all tokens for a specific key.
     *
     * @param keyName the name of the key
     * @return a CompletableFuture resolving to the bulk revocation result
     * @throws NullPointerException if keyName is null
     */
    public CompletableFuture<BulkRevokeResult> revokeAllForKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("revoke_all_tokens_started key_name={}", keyName);

        return tokenPort.listTokens(keyName)
                .thenCompose(tokens -> {
                    // Only tokens not yet revoked are attempted; expired ones are still included.
                    List<AccessToken> activeTokens = tokens.stream()
                            .filter(t -> !t.isRevoked())
                            .toList();

                    // With nothing to revoke the result is attempted=0, revoked=0, which
                    // isFullSuccess reports as true.
                    if (activeTokens.isEmpty()) {
                        return CompletableFuture.completedFuture(
                                new BulkRevokeResult(keyName, 0, 0, null));
                    }

                    // All revocations start at once. Each failure is mapped to false, so one error
                    // does not fail allOf and is counted as not revoked.
                    List<CompletableFuture<Boolean>> futures = activeTokens.stream()
                            .map(t -> tokenPort.revokeToken(t.getId())
                                    .exceptionally(e -> false))
                            .toList();

                    return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                            .thenApply(v -> {
                                // join does not block here because allOf has completed. Example: 5
                                // attempted with 3 true replies gives revoked=3, a partial
                                // success.
                                long successCount = futures.stream()
                                        .map(CompletableFuture::join)
                                        .filter(Boolean::booleanValue)
                                        .count();

                                // The error field is always null on this path, so isFullSuccess
                                // depends only on the counts.
                                return new BulkRevokeResult(keyName, activeTokens.size(),
                                        (int) successCount, null);
                            });
                })
                .whenComplete((result, error) -> {
                    // Only a listTokens failure reaches this branch; unlike execute, it is not
                    // converted, so the returned future completes exceptionally.
                    if (error != null) {
                        LOGGER.error("revoke_all_tokens_failed key_name={} error={}",
                                keyName, error.getMessage(), error);
                    } else {
                        LOGGER.info("revoke_all_tokens_complete key_name={} attempted={} revoked={}",
                                keyName, result.attempted(), result.revoked());
                    }
                });
    }

    /**
     * Result of a single token revocation operation.
     */
    public record RevokeTokenResult(
            boolean success,
            String tokenId,
            String keyName,
            String clientName,
            String errorMessage,
            boolean alreadyRevoked
    ) {
        /**
         * Creates a successful revocation result.
         */
        public static RevokeTokenResult success(String tokenId, String keyName, String clientName) {
            return new RevokeTokenResult(true, tokenId, keyName, clientName, null, false);
        }

        /**
         * Creates a result for token not found.
         */
        public static RevokeTokenResult notFound(String tokenId) {
            return new RevokeTokenResult(false, tokenId, null, null,
                    "Token not found: " + tokenId, false);
        }

        /**
         * Creates a result for already revoked token.
         */
        public static RevokeTokenResult alreadyRevoked(String tokenId, String keyName, String clientName) {
            // Reports success=true with a message set, so a non-null errorMessage does not by
            // itself mean failure.
            return new RevokeTokenResult(true, tokenId, keyName, clientName,
                    "Token was already revoked", true);
        }

        /**
         * Creates a failure result.
         */
        public static RevokeTokenResult failure(String tokenId, String errorMessage) {
            return new RevokeTokenResult(false, tokenId, null, null, errorMessage, false);
        }

        /**
         * Returns true if the token was not found.
         */
        public boolean isNotFound() {
            // Decided from the message text: any failure whose message contains "not found",
            // including one built from an exception, counts.
            return !success && errorMessage != null && errorMessage.contains("not found");
        }
    }

    /**
     * Result of a bulk revocation operation.
     */
    public record BulkRevokeResult(
            String keyName,
            int attempted,
            int revoked,
            String error
    ) {
        /**
         * Returns true if all attempted revocations succeeded.
         */
        public boolean isFullSuccess() {
            // True when attempted is 0 as well.
            return error == null && attempted == revoked;
        }

        /**
         * Returns true if some but not all revocations succeeded.
         */
        public boolean isPartialSuccess() {
            // Example: attempted 5, revoked 0 is neither a full nor a partial success.
            return revoked > 0 && revoked < attempted;
        }
    }
}
