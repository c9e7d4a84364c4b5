package xyz.lanlevio.identity.application.usecases.policy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for listing signing policies stored in NIP-46 bunkers.
 *
 * <p>This use case handles policy discovery and retrieval operations. It follows the
 * Port & Adapter pattern, delegating to a {@link PolicyPort} for bunker communication.
 *
 * <p><b>NIP-46 Policies:</b>
 * <p>Policies are stored in the bunker and not locally. This use case retrieves and
 * filters policies based on various criteria:
 * <ul>
 *   <li>List all policies</li>
 *   <li>Filter by active status</li>
 *   <li>Filter by validity (not expired, active)</li>
 *   <li>Filter by key name (policies applicable to a specific key)</li>
 * </ul>
 *
 * <p><b>Example usage:</b>
 * <pre>
 * // List all policies
 * ListPoliciesUseCase useCase = new ListPoliciesUseCase(nip46Service);
 * CompletableFuture&lt;List&lt;SigningPolicy&gt;&gt; future = useCase.execute();
 * List&lt;SigningPolicy&gt; policies = future.get();
 *
 * // List only active policies
 * CompletableFuture&lt;List&lt;SigningPolicy&gt;&gt; activeFuture = useCase.execute(
 *     new ListPoliciesUseCase.PolicyFilter(true, false, false, null)
 * );
 * </pre>
 *
 */
public class ListPoliciesUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListPoliciesUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Constructs a ListPoliciesUseCase with the given policy port.
     *
     * @param policyPort the policy port for bunker communication
     * @throws NullPointerException if policyPort is null
     */
    public ListPoliciesUseCase(PolicyPort policyPort) {
        // Failing here surfaces a missing port at construction time instead of on the first
        // asynchronous call.
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Lists all policies from the bunker.
     *
     * @return a future that completes with the list of all policies
     */
    public CompletableFuture<List<SigningPolicy>> execute() {
        LOGGER.debug("list_policies_started");

        // whenComplete only observes the result. The returned future still completes with the
        // port's list or its failure, so logging never swallows an error.
        return policyPort.listPolicies()
            .whenComplete((policies, error) -> {
                if (error != null) {
                    LOGGER.error("list_policies_failed error={}", error.getMessage(), error);
                } else {
                    // On success the port's list is expected to be non-null, because size() is
                    // read unconditionally here.
                    LOGGER.debug("list_policies_complete count={}", policies.size());
                }
            });
    }

    /**
     * Lists policies matching the given filter criteria.
     *
     * @param filter the policy filter
     * @return a future that completes with the filtered list of policies
     * @throws NullPointerException if filter is null
     */
    public CompletableFuture<List<SigningPolicy>> execute(PolicyFilter filter) {
        // A null filter throws synchronously, before any port call, rather than producing a failed
        // future.
        Objects.requireNonNull(filter, "Filter cannot be null");

        LOGGER.debug(
            "list_policies_filtered active_only={} valid_only={} key_name={}",
            filter.activeOnly(),
            filter.validOnly(),
            filter.keyName()
        );

        // Get all policies or policies for a specific key
        CompletableFuture<List<SigningPolicy>> baseFuture;
        // A key name narrows the query at the port. The active, valid and expired flags are then
        // still applied locally by applyFilters, so a key filter combines with them.
        if (filter.keyName() != null) {
            baseFuture = policyPort.listPoliciesForKey(filter.keyName());
        } else {
            baseFuture = policyPort.listPolicies();
        }

        // Apply filters
        return baseFuture.thenApply(policies -> applyFilters(policies, filter))
            .whenComplete((policies, error) -> {
                if (error != null) {
                    LOGGER.error("list_policies_filtered_failed error={}", error.getMessage(), error);
                } else {
                    LOGGER.debug("list_policies_filtered_complete count={}", policies.size());
                }
            });
    }

    /**
     * Gets a specific policy by ID.
     *
     * @param policyId the policy ID
     * @return a future that completes with the policy if found, or empty if not found
     * @throws NullPointerException if policyId is null
     */
    public CompletableFuture<Optional<SigningPolicy>> getById(String policyId) {
        // A null ID throws synchronously, so the port is never asked for it.
        Objects.requireNonNull(policyId, "Policy ID cannot be null");

        LOGGER.debug("get_policy_by_id policy_id={}", policyId);

        return policyPort.getPolicy(policyId)
            .whenComplete((policy, error) -> {
                if (error != null) {
                    LOGGER.error("get_policy_by_id_failed policy_id={} error={}", policyId, error.getMessage(), error);
                } else {
                    // Not found is an empty Optional on the success path, not a failure, so only
                    // port errors reach the error branch.
                    LOGGER.debug("get_policy_by_id_complete policy_id={} found={}", policyId, policy.isPresent());
                }
            });
    }

    /**
     * Finds policies by name (case-insensitive substring match).
     *
     * @param namePattern the name pattern to search for
     * @return a future that completes with matching policies
     * @throws NullPointerException if namePattern is null
     */
    public CompletableFuture<List<SigningPolicy>> findByName(String namePattern) {
        Objects.requireNonNull(namePattern, "Name pattern cannot be null");

        LOGGER.debug("find_policies_by_name pattern={}", namePattern);

        // The pattern and each name are lowered the same way, giving a case-insensitive match:
        // "sign" matches "Default Signing". An empty pattern matches every policy.
        String lowerPattern = namePattern.toLowerCase();

        // Matching happens locally over the full list, so every policy is fetched even when few
        // match.
        return policyPort.listPolicies()
            .thenApply(policies -> policies.stream()
                .filter(p -> p.getName().toLowerCase().contains(lowerPattern))
                .collect(Collectors.toList()))
            .whenComplete((policies, error) -> {
                if (error != null) {
                    LOGGER.error("find_policies_by_name_failed pattern={} error={}", namePattern, error.getMessage(), error);
                } else {
                    LOGGER.debug("find_policies_by_name_complete pattern={} count={}", namePattern, policies.size());
                }
            });
    }

    /**
     * Gets statistics about all policies in the bunker.
     *
     * @return a future that completes with policy statistics
     */
    public CompletableFuture<PolicyStatistics> getStatistics() {
        LOGGER.debug("get_policy_statistics_started");

        return policyPort.listPolicies()
            .thenApply(policies -> {
                // Each count walks the list independently and the categories overlap. With 10
                // policies, 7 active and 2 expired, total is 10 and not the sum of the other
                // counts.
                long total = policies.size();
                long active = policies.stream().filter(SigningPolicy::isActive).count();
                long expired = policies.stream().filter(SigningPolicy::isExpired).count();
                long valid = policies.stream().filter(SigningPolicy::isValid).count();

                return new PolicyStatistics(total, active, expired, valid);
            })
            .whenComplete((stats, error) -> {
                if (error != null) {
                    LOGGER.error("get_policy_statistics_failed error={}", error.getMessage(), error);
                } else {
                    LOGGER.debug(
                        "get_policy_statistics_complete total={} active={} expired={} valid={}",
                        stats.totalCount(),
                        stats.activeCount(),
                        stats.expiredCount(),
                        stats.validCount()
                    );
                }
            });
    }

    /**
     * Applies filter criteria to a list of policies.
     *
     * @param policies the policies to filter
     * @param filter the filter criteria
     * @return the filtered list
     */
    private List<SigningPolicy> applyFilters(List<SigningPolicy> policies, PolicyFilter filter) {
        // Starting from an always-true predicate means a filter with every flag false keeps every
        // policy. Each set flag is ANDed on, so adding flags can only narrow the result.
        Predicate<SigningPolicy> predicate = p -> true;

        if (filter.activeOnly()) {
            predicate = predicate.and(SigningPolicy::isActive);
        }

        if (filter.validOnly()) {
            predicate = predicate.and(SigningPolicy::isValid);
        }

        if (filter.excludeExpired()) {
            predicate = predicate.and(p -> !p.isExpired());
        }

        // The result is a new list and the port's list is left untouched. An empty input yields an
        // empty list.
        return policies.stream()
            .filter(predicate)
            .collect(Collectors.toList());
    }

    /**
     * Filter criteria for policy listing.
     *
     * @param activeOnly only include active policies
     * @param validOnly only include valid policies (active and not expired)
     * @param excludeExpired exclude expired policies
     * @param keyName filter policies by key name (null for all keys)
     */
    public record PolicyFilter(
        boolean activeOnly,
        boolean validOnly,
        boolean excludeExpired,
        String keyName
    ) {
        /**
         * Creates a filter for all policies (no filtering).
         */
        public static PolicyFilter all() {
            // With a null key name this takes the listPolicies path, and no local predicate
            // rejects anything.
            return new PolicyFilter(false, false, false, null);
        }

        /**
         * Creates a filter for active policies only.
         */
        public static PolicyFilter onlyActive() {
            return new PolicyFilter(true, false, false, null);
        }

        /**
         * Creates a filter for valid policies only (active and not expired).
         */
        public static PolicyFilter onlyValid() {
            return new PolicyFilter(false, true, false, null);
        }

        /**
         * Creates a filter for policies applicable to a specific key.
         *
         * @param keyName the key name
         * @return a filter for the key
         */
        public static PolicyFilter forKey(String keyName) {
            // Passing null here gives the same filter as all().
            return new PolicyFilter(false, false, false, keyName);
        }
    }

    /**
     * Statistics about policies in the bunker.
     *
     * @param totalCount total number of policies
     * @param activeCount number of active policies
     * @param expiredCount number of expired policies
     * @param validCount number of valid policies (active and not expired)
     */
    public record PolicyStatistics(
        long totalCount,
        long activeCount,
        long expiredCount,
        long validCount
    ) {
        /**
         * Returns the number of inactive policies.
         */
        public long inactiveCount() {
            // Every policy not counted as active is treated as inactive. With 10 total and 7
            // active, this returns 3.
            return totalCount - activeCount;
        }

        /**
         * Returns the percentage of valid policies.
         */
        public double validPercentage() {
            // Guards the empty case; without it 0.0 / 0.0 would yield NaN.
            if (totalCount == 0) {
                return 0.0;
            }
            // The cast forces floating-point division. With 3 valid of 8 total this gives 37.5,
            // where long division would give 0.
            return (validCount / (double) totalCount) * 100.0;
        }
    }
}
