package xyz.lanlevio.identity.application.usecases.policy;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for updating signing policies in NIP-46 bunkers.
 *
 * <p>This use case handles policy modification operations. It follows the Port & Adapter
 * pattern, delegating to a {@link PolicyPort} for bunker communication.
 *
 * <p><b>Update Operations:</b>
 * <p>Policies can be updated to:
 * <ul>
 *   <li>Change name or description</li>
 *   <li>Modify rules</li>
 *   <li>Change expiration</li>
 *   <li>Activate or deactivate the policy</li>
 * </ul>
 *
 * <p><b>Immutability:</b>
 * <p>Signing policies are immutable objects. This use case retrieves the existing policy,
 * applies updates, and calls the bunker to persist changes.
 *
 * <p><b>Example usage:</b>
 * <pre>
 * // Update policy name and expiration
 * UpdatePolicyUseCase useCase = new UpdatePolicyUseCase(nip46Service);
 * UpdatePolicyRequest request = new UpdatePolicyRequest(
 *     "policy-123",
 *     "Updated Name",
 *     null, // keep description
 *     null, // keep rules
 *     Instant.now().plusSeconds(7200), // extend expiration
 *     true  // keep active
 * );
 * CompletableFuture&lt;SigningPolicy&gt; future = useCase.execute(request);
 * SigningPolicy updated = future.get();
 *
 * // Deactivate a policy
 * UpdatePolicyRequest deactivate = UpdatePolicyRequest.updateActive("policy-123", false);
 * CompletableFuture&lt;SigningPolicy&gt; deactivateFuture = useCase.execute(deactivate);
 * </pre>
 *
 */
public class UpdatePolicyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdatePolicyUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Constructs an UpdatePolicyUseCase with the given policy port.
     *
     * @param policyPort the policy port for bunker communication
     * @throws NullPointerException if policyPort is null
     */
    public UpdatePolicyUseCase(PolicyPort policyPort) {
        // Fails at construction so a missing port never surfaces mid-update.
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Updates a policy with the given request.
     *
     * @param request the policy update request
     * @return a future that completes with the updated policy
     * @throws NullPointerException if request is null
     */
    public CompletableFuture<SigningPolicy> execute(UpdatePolicyRequest request) {
        // A null request throws synchronously, before the bunker is contacted.
        Objects.requireNonNull(request, "Request cannot be null");

        LOGGER.info(
            "update_policy_started policy_id={}",
            request.policyId()
        );

        // Get the existing policy
        return policyPort.getPolicy(request.policyId())
            .thenCompose(optionalPolicy -> {
                // A missing policy becomes a failed future carrying an IdentityException, and
                // updatePolicy is never called.
                if (optionalPolicy.isEmpty()) {
                    LOGGER.warn("update_policy_rejected policy_id={} reason=not_found", request.policyId());

                    return CompletableFuture.failedFuture(
                        new IdentityException(
                            "Policy not found: " + request.policyId() +
                            ". Suggestion: Verify the policy ID is correct or list all policies."
                        )
                    );
                }

                // Safe to unwrap because the empty case returned above.
                SigningPolicy existingPolicy = optionalPolicy.get();

                // Create updated policy with merged values
                SigningPolicy updatedPolicy = applyUpdates(existingPolicy, request);

                // Call bunker to update
                return policyPort.updatePolicy(updatedPolicy);
            })
            .whenComplete((updated, error) -> {
                // This sees not-found, lookup and update failures alike and logs them without
                // changing them. Errors passed through thenCompose may arrive wrapped in a
                // CompletionException.
                if (error != null) {
                    LOGGER.error(
                        "update_policy_failed policy_id={} error={}",
                        request.policyId(),
                        error.getMessage(),
                        error
                    );
                } else {
                    // The ID and name come from what the bunker returned, not from the request.
                    LOGGER.info(
                        "update_policy_complete policy_id={} policy_name={}",
                        updated.getId(),
                        updated.getName()
                    );
                }
            });
    }

    /**
     * Applies update request to the existing policy.
     *
     * @param existing the existing policy
     * @param request the update request
     * @return the updated policy
     */
    private SigningPolicy applyUpdates(SigningPolicy existing, UpdatePolicyRequest request) {
        // Merge values: use new value if provided, otherwise keep existing
        String name = request.name() != null ? request.name() : existing.getName();
        // A null request field means keep, so this merge cannot clear an existing description or
        // expiration back to empty. An empty string, by contrast, does replace the description.
        String description = request.description() != null ?
            request.description() : existing.getDescription().orElse(null);
        // An empty, non-null list replaces the rules, which is the only way this merge removes all
        // rules.
        List<PolicyRule> rules = request.rules() != null ? request.rules() : existing.getRules();
        Instant expiresAt = request.expiresAt() != null ?
            request.expiresAt() : existing.getExpiresAt().orElse(null);
        // The Boolean is unboxed only after the null check, so a null active keeps the current
        // status.
        boolean active = request.active() != null ? request.active() : existing.isActive();

        // The ID and creation time always come from the existing policy; no request can change
        // them.
        return new SigningPolicy(
            existing.getId(),
            name,
            description,
            rules,
            existing.getCreatedAt(),
            expiresAt,
            active
        );
    }

    /**
     * Request to update a signing policy.
     *
     * <p>Fields set to null in this request will keep their existing values.
     *
     * @param policyId the ID of the policy to update (required)
     * @param name the new name (null to keep existing)
     * @param description the new description (null to keep existing)
     * @param rules the new rules (null to keep existing)
     * @param expiresAt the new expiration time (null to keep existing)
     * @param active the new active status (null to keep existing)
     */
    public record UpdatePolicyRequest(
        String policyId,
        String name,
        String description,
        List<PolicyRule> rules,
        Instant expiresAt,
        Boolean active
    ) {
        /**
         * Constructs an UpdatePolicyRequest with validation.
         *
         * @param policyId the policy ID
         * @param name the new name
         * @param description the new description
         * @param rules the new rules
         * @param expiresAt the new expiration
         * @param active the new active status
         * @throws NullPointerException if policyId is null
         * @throws IllegalArgumentException if policyId is blank
         */
        public UpdatePolicyRequest {
            // Only the policy ID is validated. Every other field may be null to mean keep.
            Objects.requireNonNull(policyId, "Policy ID cannot be null");

            // A whitespace-only ID is rejected as well as an empty one.
            if (policyId.trim().isEmpty()) {
                throw new IllegalArgumentException("Policy ID cannot be empty");
            }
        }

        /**
         * Creates an update request to change only the active status.
         *
         * @param policyId the policy ID
         * @param active the new active status
         * @return an update request
         */
        public static UpdatePolicyRequest updateActive(String policyId, boolean active) {
            // The primitive parameter is boxed, so this request always carries a non-null active
            // value.
            return new UpdatePolicyRequest(
                policyId,
                null, // keep existing name
                null, // keep existing description
                null, // keep existing rules
                null, // keep existing expiration
                active
            );
        }

        /**
         * Creates an update request to change only the name.
         *
         * @param policyId the policy ID
         * @param newName the new name
         * @return an update request
         */
        public static UpdatePolicyRequest updateName(String policyId, String newName) {
            // A null newName produces a request that changes nothing.
            return new UpdatePolicyRequest(
                policyId,
                newName,
                null, // keep existing description
                null, // keep existing rules
                null, // keep existing expiration
                null  // keep existing active status
            );
        }

        /**
         * Creates an update request to change only the rules.
         *
         * @param policyId the policy ID
         * @param rules the new rules
         * @return an update request
         */
        public static UpdatePolicyRequest updateRules(String policyId, List<PolicyRule> rules) {
            // A null list keeps the current rules, while an empty list clears them.
            return new UpdatePolicyRequest(
                policyId,
                null, // keep existing name
                null, // keep existing description
                rules,
                null, // keep existing expiration
                null  // keep existing active status
            );
        }

        /**
         * Creates an update request to change only the expiration.
         *
         * @param policyId the policy ID
         * @param expiresAt the new expiration time
         * @return an update request
         */
        public static UpdatePolicyRequest updateExpiration(String policyId, Instant expiresAt) {
            // A null expiresAt keeps the current expiration, so this cannot remove an expiration.
            return new UpdatePolicyRequest(
                policyId,
                null, // keep existing name
                null, // keep existing description
                null, // keep existing rules
                expiresAt,
                null  // keep existing active status
            );
        }
    }

    /**
     * Result of policy update operation.
     *
     * @param success whether the update succeeded
     * @param policy the updated policy
     * @param errorMessage error message if failed
     */
    public record UpdatePolicyResult(
        boolean success,
        SigningPolicy policy,
        String errorMessage
    ) {
        /**
         * Creates a successful update result.
         */
        public static UpdatePolicyResult success(SigningPolicy policy) {
            // A success result always holds a policy and a null error message.
            Objects.requireNonNull(policy, "Policy cannot be null for success result");
            return new UpdatePolicyResult(true, policy, null);
        }

        /**
         * Creates a failure update result.
         */
        public static UpdatePolicyResult failure(String errorMessage) {
            // A failure result always holds a message and a null policy.
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new UpdatePolicyResult(false, null, errorMessage);
        }
    }
}
