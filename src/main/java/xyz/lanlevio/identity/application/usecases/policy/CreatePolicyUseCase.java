package xyz.lanlevio.identity.application.usecases.policy;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for creating a new signing policy.
 *
 * <p>This use case orchestrates policy creation and persistence.
 */
public class CreatePolicyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreatePolicyUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Creates a new CreatePolicyUseCase with the specified port.
     *
     * @param policyPort Port for policy storage
     */
    public CreatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Creates a new signing policy with the given name, description, and rules.
     *
     * <p>This will add each rule to the policy according to the builder pattern.
     *
     * @param request The policy creation request containing name, description, and rules
     * @return CompletableFuture that completes with the created SigningPolicy
     * @throws NullPointerException if request is null
     */
    public CompletableFuture<SigningPolicy> execute(CreatePolicyRequest request) {
        Objects.requireNonNull(request, "Request cannot be null");

        // The rule count is logged as 0 when rules is null. Building the policy runs synchronously
        // before the port call, so any exception it throws leaves execute directly instead of
        // failing the returned future.
        LOGGER.info(
            "create_policy_started policy_name={} rules_count={} has_expiration={}",
            request.name(),
            request.rules() != null ? request.rules().size() : 0,
            request.expiration() != null
        );

        // Build the policy using the builder pattern
        SigningPolicy policy = buildPolicy(request);

        // Save to storage
        return policyPort.createPolicy(policy)
            .whenComplete((created, error) -> {
                // This only logs. A failed save still fails the returned future with the same
                // error.
                if (error != null) {
                    LOGGER.error(
                        "create_policy_failed policy_name={} error={}",
                        request.name(),
                        error.getMessage(),
                        error
                    );
                } else {
                    LOGGER.info(
                        "create_policy_complete policy_id={} policy_name={} rules_count={}",
                        created.getId(),
                        created.getName(),
                        created.getRuleCount()
                    );
                }
            });
    }

    /**
     * Builds a SigningPolicy from the request using the builder pattern.
     *
     * @param request The creation request
     * @return A new SigningPolicy instance
     */
    private SigningPolicy buildPolicy(CreatePolicyRequest request) {
        // The description may be null and is passed through as is.
        SigningPolicy policy = new SigningPolicy(request.name(), request.description());

        // Add all rules
        if (request.rules() != null) {
            for (PolicyRule rule : request.rules()) {
                // Each addRule result is assigned back, so a rule is kept only if the returned
                // instance replaces the variable. Rules are applied in list order, all before the
                // expiration.
                policy = policy.addRule(rule);
            }
        }

        // Set expiration if provided
        if (request.expiration() != null) {
            policy = policy.withExpiration(request.expiration());
        }

        return policy;
    }

    /**
     * Request object for creating a signing policy.
     *
     * @param name Policy name (required, cannot be empty)
     * @param description Policy description (can be null)
     * @param rules List of rules for this policy (can be null or empty)
     * @param expiration Optional expiration duration (can be null)
     */
    public record CreatePolicyRequest(
        String name,
        String description,
        List<PolicyRule> rules,
        Duration expiration
    ) {
        /**
         * Creates a new CreatePolicyRequest.
         *
         * @param name Policy name (required, cannot be empty)
         */
        public CreatePolicyRequest(String name) {
            // The convenience constructors delegate to the canonical one, so the name checks
            // always run.
            this(name, null, null, null);
        }

        /**
         * Creates a new CreatePolicyRequest with rules but no description or expiration.
         *
         * @param name Policy name (required, cannot be empty)
         * @param rules List of rules for this policy
         */
        public CreatePolicyRequest(String name, List<PolicyRule> rules) {
            this(name, null, rules, null);
        }

        /**
         * Creates a new CreatePolicyRequest with validation.
         *
         * @param name Policy name
         * @param description Policy description
         * @param rules List of rules
         * @param expiration Expiration duration
         */
        public CreatePolicyRequest {
            // The name must contain a non-whitespace character but is stored untrimmed, e.g. "
            // Daily  " keeps its spaces.
            Objects.requireNonNull(name, "Policy name cannot be null");
            if (name.trim().isEmpty()) {
                throw new IllegalArgumentException("Policy name cannot be empty");
            }
        }
    }

    /**
     * Result of a policy creation operation.
     *
     * @param success Whether the operation succeeded
     * @param policy The created policy (null if failed)
     * @param errorMessage Error message if failed (null if success)
     */
    public record CreatePolicyResult(
        boolean success,
        SigningPolicy policy,
        String errorMessage
    ) {
        /**
         * Creates a successful result.
         *
         * @param policy The created policy
         * @return Success result
         */
        public static CreatePolicyResult success(SigningPolicy policy) {
            // Through these factories, exactly one of policy and errorMessage is non-null, and
            // success is true only when the policy is present.
            Objects.requireNonNull(policy, "Policy cannot be null for success result");
            return new CreatePolicyResult(true, policy, null);
        }

        /**
         * Creates a failure result.
         *
         * @param errorMessage Error message
         * @return Failure result
         */
        public static CreatePolicyResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new CreatePolicyResult(false, null, errorMessage);
        }
    }
}
