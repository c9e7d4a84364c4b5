package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Port interface for signing policy management.
 *
 * <p>This port defines the contract for creating, retrieving, updating,
 * and deleting signing policies. Policies can be attached to specific keys.</p>
 *
 * @see SigningPort
 * @see xyz.lanlevio.identity.domain.SigningPolicy
 */
public interface PolicyPort {

    /**
     * Creates a new signing policy.
     *
     * @param policy the policy to create
     * @return a future that completes with the created policy
     */
    CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy);

    /**
     * Retrieves a policy by ID.
     *
     * @param policyId the policy ID
     * @return a future that completes with an Optional containing the policy
     */
    CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId);

    /**
     * Lists all policies.
     *
     * @return a future that completes with a list of policies
     */
    CompletableFuture<List<SigningPolicy>> listPolicies();

    /**
     * Updates an existing policy.
     *
     * @param policy the policy to update
     * @return a future that completes with the updated policy
     */
    CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy);

    /**
     * Deletes a policy.
     *
     * @param policyId the policy ID
     * @return a future that completes with true if deleted
     */
    CompletableFuture<Boolean> deletePolicy(String policyId);

    /**
     * Attaches a policy to a key.
     *
     * @param policyId the policy ID
     * @param keyName the key name
     * @return a future that completes when the policy is attached
     */
    CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName);

    /**
     * Detaches a policy from a key.
     *
     * @param policyId the policy ID
     * @param keyName the key name
     * @return a future that completes when the policy is detached
     */
    CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName);

    /**
     * Lists all policies attached to a key.
     *
     * @param keyName the key name
     * @return a future that completes with a list of policies
     */
    CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName);
}
