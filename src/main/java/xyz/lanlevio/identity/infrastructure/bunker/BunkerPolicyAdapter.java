package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.admin.policy.PolicyManager;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

/**
 * Adapter for managing signing policies via nsec-bunker.
 * <p>
 * This adapter implements the {@link PolicyPort} interface by delegating
 * to the nsec-bunker SDK's {@link PolicyManager}.
 * <p>
 * All methods are async and return CompletableFutures. Errors are logged
 * and propagated to callers; a lookup yields an empty result only for a policy
 * the bunker reports as not found.
 *
 * @see xyz.lanlevio.identity.api.ports.PolicyPort
 * @see xyz.lanlevio.nsecbunker.admin.policy.PolicyManager
 */
public class BunkerPolicyAdapter implements PolicyPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerPolicyAdapter.class);

    private final Supplier<NsecBunkerAdminClient> clientSupplier;

    /**
     * Creates a new BunkerPolicyAdapter with the specified client supplier.
     *
     * @param clientSupplier the supplier that provides NsecBunkerAdminClient instances
     */
    public BunkerPolicyAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        // Only the supplier is checked here; the client it returns is checked each time an
        // operation runs.
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "Client supplier cannot be null");
    }

    @Override
    public CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy) {
        // Null arguments throw NullPointerException directly rather than failing the returned
        // future.
        Objects.requireNonNull(policy, "Policy cannot be null");

        LOGGER.info("bunker_policy creating policy_name={}", policy.getName());

        // Convert domain model to bunker model
        BunkerPolicy bunkerPolicy = toBunkerPolicy(policy);

        // whenComplete only logs; the created policy or the original failure passes through
        // unchanged.
        return getPolicyManager().createPolicy(bunkerPolicy)
                .thenApply(this::toSigningPolicy)
                .whenComplete((created, error) -> {
                    if (error == null) {
                        LOGGER.info("bunker_policy created policy_id={} policy_name={}",
                                created.getId(), created.getName());
                    } else {
                        LOGGER.error("bunker_policy create_failed policy_name={} error={}",
                                policy.getName(), error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");

        LOGGER.debug("bunker_policy fetching policy_id={}", policyId);

        return getPolicyManager().getPolicy(policyId)
                .thenApply(bunkerPolicy -> Optional.of(toSigningPolicy(bunkerPolicy)))
                .exceptionally(error -> {
                    // Only a policy the bunker reports as not found becomes an empty Optional; a
                    // transport or conversion error reaches the caller.
                    if (!BunkerConnectionManager.isKeyNotFoundError(error)) {
                        throw error instanceof CompletionException ce ? ce : new CompletionException(error);
                    }
                    LOGGER.debug("bunker_policy not_found policy_id={}", policyId);
                    return Optional.empty();
                });
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPolicies() {
        LOGGER.debug("bunker_policies listing");

        return getPolicyManager().listPolicies()
                .thenApply(policies -> policies.stream()
                        .map(this::toSigningPolicy)
                        .collect(Collectors.toList()))
                .whenComplete((policies, error) -> {
                    if (error == null) {
                        // The count is of converted policies. One rule that fails to convert fails
                        // the whole listing.
                        LOGGER.debug("bunker_policies listed count={}", policies.size());
                    } else {
                        LOGGER.error("bunker_policies list_failed error={}", error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy) {
        Objects.requireNonNull(policy, "Policy cannot be null");
        // An ID is required because the update begins by deleting the policy stored under it.
        Objects.requireNonNull(policy.getId(), "Policy ID cannot be null for update");

        LOGGER.info("bunker_policy updating policy_id={} policy_name={}",
                policy.getId(), policy.getName());

        // Delete old policy and create new one; the old one, if the bunker has it, is kept to be
        // put back should the create fail
        return getPolicyManager().getPolicy(policy.getId())
                .handle((old, lookupError) -> old)
                .thenCompose(old -> getPolicyManager().deletePolicy(policy.getId())
                        .thenCompose(deleted -> {
                            // This runs only after the delete has completed normally; the boolean
                            // the delete returned is not consulted. The new policy is sent with the
                            // caller's ID. If this create fails, the deleted policy is created
                            // again and the create's failure reaches the caller.
                            BunkerPolicy bunkerPolicy = toBunkerPolicy(policy);
                            return getPolicyManager().createPolicy(bunkerPolicy)
                                    .exceptionallyCompose(error -> old == null ? CompletableFuture.failedFuture(error)
                                            : getPolicyManager().createPolicy(old).handle((restored, restoreError) -> error)
                                                    .thenCompose(CompletableFuture::<BunkerPolicy>failedFuture));
                        }))
                .thenApply(this::toSigningPolicy)
                .whenComplete((updated, error) -> {
                    if (error == null) {
                        LOGGER.info("bunker_policy updated policy_id={} policy_name={}",
                                updated.getId(), updated.getName());
                    } else {
                        LOGGER.error("bunker_policy update_failed policy_id={} error={}",
                                policy.getId(), error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");

        LOGGER.info("bunker_policy deleting policy_id={}", policyId);

        return getPolicyManager().deletePolicy(policyId)
                .whenComplete((success, error) -> {
                    // A false result with no error is returned to the caller but not logged.
                    if (error == null && success) {
                        LOGGER.info("bunker_policy deleted policy_id={}", policyId);
                    } else if (error != null) {
                        LOGGER.error("bunker_policy delete_failed policy_id={} error={}",
                                policyId, error.getMessage(), error);
                    }
                });
    }

    @Override
    public CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_policy attaching policy_id={} key_name={}", policyId, keyName);

        return getPolicyManager().attachPolicy(policyId, keyName);
    }

    @Override
    public CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_policy detaching policy_id={} key_name={}", policyId, keyName);

        return getPolicyManager().detachPolicy(policyId, keyName);
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.debug("bunker_policies listing_for_key key_name={}", keyName);

        return getPolicyManager().listPoliciesForKey(keyName)
                .thenApply(policies -> policies.stream()
                        .map(this::toSigningPolicy)
                        .collect(Collectors.toList()));
    }

    // ===== Helper Methods =====

    /**
     * Converts a SigningPolicy domain model to a BunkerPolicy SDK model.
     */
    private BunkerPolicy toBunkerPolicy(SigningPolicy policy) {
        // The optional description and expiry are passed to the builder as null when absent. Rules
        // are added one at a time in the domain list's order.
        BunkerPolicy.BunkerPolicyBuilder builder = BunkerPolicy.builder()
                .id(policy.getId())
                .name(policy.getName())
                .description(policy.getDescription().orElse(null))
                .createdAt(policy.getCreatedAt())
                .expiresAt(policy.getExpiresAt().orElse(null))
                .active(policy.isActive());

        // Convert policy rules
        for (PolicyRule domainRule : policy.getRules()) {
            builder.rule(toBunkerPolicyRule(domainRule));
        }

        return builder.build();
    }

    /**
     * Converts a domain PolicyRule to an SDK PolicyRule.
     */
    private xyz.lanlevio.nsecbunker.core.model.PolicyRule toBunkerPolicyRule(PolicyRule domainRule) {
        xyz.lanlevio.nsecbunker.core.model.PolicyRule.PolicyRuleBuilder builder =
                xyz.lanlevio.nsecbunker.core.model.PolicyRule.builder();

        // Set rule type based on allow/deny
        if (domainRule.isAllow()) {
            builder.type(xyz.lanlevio.nsecbunker.core.model.PolicyRule.RuleType.ALLOW);
        } else {
            builder.type(xyz.lanlevio.nsecbunker.core.model.PolicyRule.RuleType.DENY);
        }

        // Set method or event kind
        domainRule.getMethod().ifPresent(builder::method);
        domainRule.getEventKind().ifPresent(builder::eventKind);

        // Set usage limits
        domainRule.getMaxUsage().ifPresent(builder::maxUsage);
        // Current usage is always set, unlike the optional fields above, which are set only when
        // present.
        builder.currentUsage(domainRule.getCurrentUsage());

        // Set description
        domainRule.getDescription().ifPresent(builder::description);

        return builder.build();
    }

    /**
     * Converts an SDK BunkerPolicy to a SigningPolicy domain model.
     */
    private SigningPolicy toSigningPolicy(BunkerPolicy bunkerPolicy) {
        // Convert bunker rules to domain rules
        List<PolicyRule> rules = new ArrayList<>();

        // A policy without rules converts to an empty list, never null.
        if (bunkerPolicy.hasRules()) {
            for (xyz.lanlevio.nsecbunker.core.model.PolicyRule bunkerRule : bunkerPolicy.getRules()) {
                rules.add(toDomainPolicyRule(bunkerRule));
            }
        }

        // A missing creation time is filled with the current instant, so the same stored policy
        // read twice can show two different times.
        return new SigningPolicy(
                bunkerPolicy.getId(),
                bunkerPolicy.getName(),
                bunkerPolicy.getDescription(),
                rules,
                bunkerPolicy.getCreatedAt() != null ? bunkerPolicy.getCreatedAt() : Instant.now(),
                bunkerPolicy.getExpiresAt(),
                bunkerPolicy.isActive()
        );
    }

    /**
     * Converts an SDK PolicyRule to a domain PolicyRule.
     */
    private PolicyRule toDomainPolicyRule(xyz.lanlevio.nsecbunker.core.model.PolicyRule bunkerRule) {
        // A method takes precedence over an event kind when both are set. With neither, the result
        // is on method "*", allowing or denying as the bunker rule's type says.
        PolicyRule domainRule;

        // Convert based on what's specified (method or event kind)
        if (bunkerRule.getMethod() != null) {
            if (bunkerRule.isAllow()) {
                domainRule = PolicyRule.allowMethod(bunkerRule.getMethod());
            } else {
                domainRule = PolicyRule.denyMethod(bunkerRule.getMethod());
            }
        } else if (bunkerRule.getEventKind() != null) {
            if (bunkerRule.isAllow()) {
                domainRule = PolicyRule.allowEventKind(bunkerRule.getEventKind());
            } else {
                domainRule = PolicyRule.denyEventKind(bunkerRule.getEventKind());
            }
        } else {
            // Default to all methods if neither method nor event kind specified
            domainRule = bunkerRule.isAllow() ? PolicyRule.allowMethod("*") : PolicyRule.denyMethod("*");
        }

        // Add usage limit if present
        if (bunkerRule.hasUsageLimit()) {
            domainRule = domainRule.withMaxUsage(bunkerRule.getMaxUsage());
        }
        // The bunker's current usage count is carried over, as toBunkerPolicyRule sends it back
        domainRule = domainRule.withCurrentUsage(bunkerRule.getCurrentUsage());

        // Add description if present
        if (bunkerRule.getDescription() != null) {
            domainRule = domainRule.withDescription(bunkerRule.getDescription());
        }

        return domainRule;
    }

    /**
     * Gets the PolicyManager from the client provided by the supplier.
     *
     * @return the PolicyManager instance
     * @throws IllegalStateException if the admin client is not available
     */
    private PolicyManager getPolicyManager() {
        // The supplier is asked on every operation, so a replaced client is used from the next
        // call on. A null client throws IllegalStateException straight from the public method
        // instead of returning a failed future. Inside updatePolicy's create step it fails the
        // returned future instead.
        NsecBunkerAdminClient client = clientSupplier.get();
        if (client == null) {
            throw new IllegalStateException("Admin client not available");
        }
        return client.policyManager();
    }
}
