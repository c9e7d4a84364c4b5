package xyz.lanlevio.identity.application.usecases.token;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for creating access tokens for NIP-46 remote signing.
 *
 * <p>This use case handles the creation of access tokens that allow clients to perform
 * signing operations on specific keys. It follows the Port & Adapter pattern, delegating
 * to a {@link TokenPort} for bunker communication.
 *
 * <p><b>Custodial Bunker Architecture:</b>
 * <p>Access tokens are created on the <em>bunker</em>, not locally. This use case validates
 * parameters and delegates the actual token creation to the bunker via {@link TokenPort}.
 *
 * <p><b>Token Scope:</b>
 * <p>Tokens are scoped to specific keys (by key name) and optionally restricted to signing
 * policies.
 *
 * <p><b>Token Lifecycle:</b>
 * <ol>
 *   <li>Validate key exists in bunker</li>
 *   <li>Validate policy exists (if specified)</li>
 *   <li>Request bunker to generate token</li>
 *   <li>Return token object</li>
 * </ol>
 *
 * <p><b>Example usage:</b>
 * <pre>
 * // Create token with a one-hour lifetime
 * CreateAccessTokenUseCase useCase = new CreateAccessTokenUseCase(tokenPort, connectionPort, policyPort);
 * CreateTokenRequest request = new CreateTokenRequest(
 *     "mykey",
 *     "desktop-client",
 *     Duration.ofHours(1)
 * );
 * CompletableFuture&lt;AccessToken&gt; future = useCase.execute(request);
 * AccessToken token = future.get();
 *
 * // Create token without policy or lifetime
 * CreateTokenRequest unrestricted = new CreateTokenRequest(
 *     "mykey",
 *     "mobile-client"
 * );
 * </pre>
 *
 */
public class CreateAccessTokenUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAccessTokenUseCase.class);

    private final TokenPort tokenPort;
    private final BunkerConnectionPort connectionPort;
    private final PolicyPort policyPort;
    private final String defaultPolicyId;

    /**
     * Constructs a CreateAccessTokenUseCase with the given ports (no default policy).
     *
     * @param tokenPort the token port for bunker communication
     * @param connectionPort the connection port for key validation
     * @param policyPort the policy port for policy validation (may be null)
     * @throws NullPointerException if tokenPort or connectionPort is null
     */
    public CreateAccessTokenUseCase(
        TokenPort tokenPort,
        BunkerConnectionPort connectionPort,
        PolicyPort policyPort
    ) {
        // No default policy is set, so execute sends only the caller's policy ID, if any.
        this(tokenPort, connectionPort, policyPort, null);
    }

    /**
     * Constructs a CreateAccessTokenUseCase with the given ports and default policy.
     *
     * @param tokenPort the token port for bunker communication
     * @param connectionPort the connection port for key validation
     * @param policyPort the policy port for policy validation (may be null)
     * @param defaultPolicyId the default policy ID to apply when none is specified (null for no default)
     * @throws NullPointerException if tokenPort or connectionPort is null
     */
    public CreateAccessTokenUseCase(
        TokenPort tokenPort,
        BunkerConnectionPort connectionPort,
        PolicyPort policyPort,
        String defaultPolicyId
    ) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        // With no policy port, validatePolicy passes every policy ID through unchecked.
        this.policyPort = policyPort; // Can be null if policy validation not needed
        this.defaultPolicyId = defaultPolicyId; // Can be null for no default policy
    }

    /**
     * Creates a new access token for the given request.
     *
     * <p>If no policy ID is specified in the request, the default policy (if configured)
     * will be applied automatically.
     *
     * @param request the token creation request
     * @return a future that completes with the created access token
     * @throws NullPointerException if request is null
     */
    public CompletableFuture<AccessToken> execute(CreateTokenRequest request) {
        Objects.requireNonNull(request, "Request cannot be null");

        // Apply default policy if no policy is specified
        CreateTokenRequest effectiveRequest;
        // The default applies only when the caller gave no policy, so an explicit policy ID always
        // wins. Rebuilding through the canonical constructor reruns its name checks.
        if (request.policyId() == null && defaultPolicyId != null) {
            LOGGER.debug("create_token applying_default_policy policy_id={}", defaultPolicyId);
            effectiveRequest = new CreateTokenRequest(
                request.keyName(),
                request.clientName(),
                defaultPolicyId,
                request.lifetime(),
                request.maxUsage()
            );
        } else {
            effectiveRequest = request;
        }

        // Logs the effective request, so an applied default policy is visible here.
        LOGGER.info(
            "create_token_started key_name={} client_name={} policy_id={} has_lifetime={}",
            effectiveRequest.keyName(),
            effectiveRequest.clientName(),
            effectiveRequest.policyId(),
            effectiveRequest.lifetime() != null
        );

        // Validate key exists, then optionally validate policy, then create token
        return connectionPort.getKey(effectiveRequest.keyName())
            .thenCompose(optionalKey -> {
                // A missing key ends the chain with a failed future; neither the policy check nor
                // token creation runs.
                if (optionalKey.isEmpty()) {
                    LOGGER.warn("create_token_rejected key_name={} reason=key_not_found", effectiveRequest.keyName());

                    return CompletableFuture.failedFuture(
                        new IdentityException(
                            "Key not found: " + effectiveRequest.keyName() +
                            ". Suggestion: Create the key first or verify the key name is correct."
                        )
                    );
                }

                // Validate policy if specified (skip if it's the default policy we're applying)
                return validatePolicy(effectiveRequest);
            })
            .thenCompose(req -> createTokenInBunker(req))
            .whenComplete((token, error) -> {
                if (error != null) {
                    // The names are read from the original request. They match the effective
                    // request because only the policy ID can differ.
                    LOGGER.error(
                        "create_token_failed key_name={} client_name={} error={}",
                        request.keyName(),
                        request.clientName(),
                        error.getMessage(),
                        error
                    );
                } else {
                    LOGGER.info(
                        "create_token_complete token_id={} key_name={} client_name={}",
                        token.getId(),
                        token.getKeyName(),
                        token.getClientName()
                    );
                }
            });
    }

    /**
     * Validates that the policy exists and is valid if a policy is specified.
     * Skips validation if the policy is the default policy.
     *
     * @param request the token request with policy ID
     * @return a future that completes with the request if valid
     */
    private CompletableFuture<CreateTokenRequest> validatePolicy(CreateTokenRequest request) {
        // A request without a policy, or a use case without a policy port, skips the lookup
        // entirely.
        if (request.policyId() == null || policyPort == null) {
            return CompletableFuture.completedFuture(request);
        }

        // Skip validation if this is the default policy (assume it's valid)
        if (defaultPolicyId != null && defaultPolicyId.equals(request.policyId())) {
            // Any request whose policy equals the default skips the lookup, including one where
            // the caller passed that ID explicitly.
            LOGGER.debug("validate_policy skipping_default_policy policy_id={}", request.policyId());
            return CompletableFuture.completedFuture(request);
        }

        // An explicit, non-default policy must exist and be valid before a token is requested.
        return policyPort.getPolicy(request.policyId())
            .thenApply(optionalPolicy -> {
                if (optionalPolicy.isEmpty()) {
                    LOGGER.warn(
                        "create_token_rejected policy_id={} reason=policy_not_found",
                        request.policyId()
                    );

                    // Throwing inside thenApply fails the returned future, so createTokenInBunker
                    // is never reached.
                    throw new IdentityException(
                        "Policy not found: " + request.policyId() +
                        ". Suggestion: Verify the policy ID or create the policy first."
                    );
                }

                // A policy that exists but is not valid is rejected the same way as a missing one.
                if (!optionalPolicy.get().isValid()) {
                    LOGGER.warn(
                        "create_token_rejected policy_id={} reason=policy_invalid",
                        request.policyId()
                    );

                    throw new IdentityException(
                        "Policy is not valid: " + request.policyId() +
                        ". Suggestion: The policy may be expired or inactive. Check policy status."
                    );
                }

                return request;
            });
    }

    /**
     * Requests the bunker to create a token with the validated parameters.
     *
     * @param request the validated token request
     * @return a future that completes with the created token
     */
    private CompletableFuture<AccessToken> createTokenInBunker(CreateTokenRequest request) {
        // This runs only after the key and policy checks succeed, so exceptionally here catches
        // only token port failures. Rethrowing makes the future fail with the wrapped
        // IdentityException, with the port error kept as its cause.
        return tokenPort.createToken(
            request.keyName(),
            request.clientName(),
            request.policyId(),
            request.lifetime(),
            request.maxUsage()
        )
        .exceptionally(error -> {
            // Wrap port errors in domain-specific exceptions
            throw new IdentityException(
                "Failed to create token for '" + request.keyName() + "': " + error.getMessage() +
                ". Suggestion: Check bunker connectivity and verify you have permission to create tokens.",
                error
            );
        });
    }

    /**
     * Request to create an access token.
     *
     * @param keyName the name of the key for which to create the token (required)
     * @param clientName the name of the client that will use the token (required)
     * @param policyId the ID of the signing policy to apply (null for no restrictions)
     * @param lifetime the desired token lifetime (null for bunker default)
     * @param maxUsage the number of times the token may be used (null for no limit)
     */
    public record CreateTokenRequest(
        String keyName,
        String clientName,
        String policyId,
        Duration lifetime,
        Long maxUsage
    ) {
        /**
         * Constructs a CreateTokenRequest with validation.
         *
         * @param keyName the key name
         * @param clientName the client name
         * @param policyId the policy ID
         * @param lifetime the desired token lifetime
         * @param maxUsage the usage limit
         * @throws NullPointerException if keyName or clientName is null
         * @throws IllegalArgumentException if keyName or clientName is blank, or maxUsage is not
         *         positive
         */
        public CreateTokenRequest {
            // The policy ID, lifetime and maxUsage may be null, and lifetime is not range-checked
            // here. A maxUsage must be positive, as the token it would give requires.
            Objects.requireNonNull(keyName, "Key name cannot be null");
            Objects.requireNonNull(clientName, "Client name cannot be null");

            // A whitespace-only name fails just like an empty one.
            if (keyName.trim().isEmpty()) {
                throw new IllegalArgumentException("Key name cannot be empty");
            }

            if (clientName.trim().isEmpty()) {
                throw new IllegalArgumentException("Client name cannot be empty");
            }

            if (maxUsage != null && maxUsage <= 0) {
                throw new IllegalArgumentException("Max usage must be positive");
            }
        }

        /**
         * Constructs a CreateTokenRequest with validation (no policy, with lifetime).
         *
         * @param keyName the key name
         * @param clientName the client name
         * @param lifetime the desired token lifetime
         * @throws NullPointerException if keyName or clientName is null
         * @throws IllegalArgumentException if keyName or clientName is blank
         */
        public CreateTokenRequest(String keyName, String clientName, Duration lifetime) {
            // Delegates to the canonical constructor, so the same name validation applies.
            this(keyName, clientName, null, lifetime, null);
        }

        /**
         * Constructs a CreateTokenRequest without policy or lifetime.
         *
         * @param keyName the key name
         * @param clientName the client name
         */
        public CreateTokenRequest(String keyName, String clientName) {
            // Both policy and lifetime are left null for the bunker to decide.
            this(keyName, clientName, null, null, null);
        }
    }

    /**
     * Result of token creation.
     *
     * @param success whether the token was created successfully
     * @param token the created access token
     * @param connectionString the connection string for client use (if successful)
     * @param errorMessage error message if failed
     */
    public record CreateTokenResult(
        boolean success,
        AccessToken token,
        String connectionString,
        String errorMessage
    ) {
        /**
         * Creates a successful token creation result.
         */
        public static CreateTokenResult success(AccessToken token) {
            // A successful result may still carry a null connection string when the token has
            // none.
            Objects.requireNonNull(token, "Token cannot be null for success result");
            return new CreateTokenResult(
                true,
                token,
                token.getConnectionString().orElse(null),
                null
            );
        }

        /**
         * Creates a failure token creation result.
         */
        public static CreateTokenResult failure(String errorMessage) {
            // A failure result always has a message and no token or connection string.
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new CreateTokenResult(false, null, null, errorMessage);
        }
    }
}
