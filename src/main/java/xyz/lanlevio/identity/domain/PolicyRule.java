package xyz.lanlevio.identity.domain;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents a single rule in a signing policy.
 * This is a domain value object focusing on WHAT rules are, not HOW they're stored or applied.
 *
 * <p>This class is immutable and is created via static factory methods.</p>
 */
public final class PolicyRule {

    /**
     * Rule type: allow or deny.
     */
    public enum RuleType {
        /** Allow the operation. */
        ALLOW,
        /** Deny the operation. */
        DENY
    }

    /**
     * Exactly one of method and eventKind is non-null. The constructor rejects both and neither,
     * so every rule targets either a method or an event kind.
     */
    private final RuleType type;
    private final String method;
    private final Integer eventKind;
    private final Long maxUsage;
    private final long currentUsage;
    private final String description;

    /**
     * All factories and with-methods pass through here. Every instance therefore has one target, a
     * positive maxUsage when a limit is set, and a non-negative currentUsage.
     */
    private PolicyRule(
            RuleType type,
            String method,
            Integer eventKind,
            Long maxUsage,
            long currentUsage,
            String description) {
        this.type = Objects.requireNonNull(type, "Rule type cannot be null");
        this.method = method;
        this.eventKind = eventKind;
        this.maxUsage = maxUsage;
        this.currentUsage = currentUsage;
        this.description = description;

        // Validation
        if (method == null && eventKind == null) {
            throw new IllegalArgumentException("Rule must specify either method or eventKind");
        }
        if (method != null && eventKind != null) {
            throw new IllegalArgumentException("Rule cannot specify both method and eventKind");
        }
        if (maxUsage != null && maxUsage <= 0) {
            throw new IllegalArgumentException("maxUsage must be positive if specified");
        }
        if (currentUsage < 0) {
            throw new IllegalArgumentException("currentUsage cannot be negative");
        }
    }

    /**
     * Creates an allow rule for a specific method.
     *
     * @param method method name
     * @return new policy rule
     */
    public static PolicyRule allowMethod(String method) {
        // Usage starts at 0 with no limit and no description; the with-methods add them.
        return new PolicyRule(RuleType.ALLOW, validateMethod(method), null, null, 0, null);
    }

    /**
     * Creates a deny rule for a specific method.
     *
     * @param method method name
     * @return new policy rule
     */
    public static PolicyRule denyMethod(String method) {
        return new PolicyRule(RuleType.DENY, validateMethod(method), null, null, 0, null);
    }

    /**
     * Creates an allow rule for a specific event kind.
     *
     * @param kind event kind number
     * @return new policy rule
     */
    public static PolicyRule allowEventKind(int kind) {
        return new PolicyRule(RuleType.ALLOW, null, validateKind(kind), null, 0, null);
    }

    /**
     * Creates a deny rule for a specific event kind.
     *
     * @param kind event kind number
     * @return new policy rule
     */
    public static PolicyRule denyEventKind(int kind) {
        return new PolicyRule(RuleType.DENY, null, validateKind(kind), null, 0, null);
    }

    private static String validateMethod(String method) {
        Objects.requireNonNull(method, "Method cannot be null");
        // Trimmed and lowercased before storage, so " Sign " and "sign" give equal rules.
        String trimmed = method.trim().toLowerCase();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Method cannot be empty");
        }
        return trimmed;
    }

    private static Integer validateKind(int kind) {
        // Zero is accepted; only negative kinds are rejected.
        if (kind < 0) {
            throw new IllegalArgumentException("Event kind cannot be negative");
        }
        return kind;
    }

    /**
     * Returns a new rule with the specified usage limit.
     *
     * @param limit maximum usage count
     * @return new rule with limit
     */
    public PolicyRule withMaxUsage(long limit) {
        // The constructor rejects a limit of zero or less. currentUsage is kept, so the new limit
        // may already be reached.
        return new PolicyRule(type, method, eventKind, limit, currentUsage, description);
    }

    /**
     * Returns a new rule with the specified usage count, such as one read back from storage.
     *
     * @param usage current usage count
     * @return new rule with that usage
     */
    public PolicyRule withCurrentUsage(long usage) {
        return new PolicyRule(type, method, eventKind, maxUsage, usage, description);
    }

    /**
     * Returns a new rule with the specified description.
     *
     * @param desc description
     * @return new rule with description
     */
    public PolicyRule withDescription(String desc) {
        return new PolicyRule(type, method, eventKind, maxUsage, currentUsage, desc);
    }

    /**
     * Returns a new rule with incremented usage count.
     *
     * @return new rule with incremented usage
     * @throws IllegalStateException if usage limit is reached
     */
    public PolicyRule incrementUsage() {
        // Checked before building the copy. With maxUsage 2 the counts go 0, 1, 2, and the third
        // call throws.
        if (isUsageLimitReached()) {
            throw new IllegalStateException("Usage limit reached");
        }
        return new PolicyRule(type, method, eventKind, maxUsage, currentUsage + 1, description);
    }

    /**
     * Checks whether this rule applies to the given method.
     *
     * @param methodName method name
     * @return true if rule applies
     */
    public boolean appliesTo(String methodName) {
        // validateMethod stores method names lowercased. The case-insensitive compare also matches
        // mixed-case input, and a null argument never matches.
        return method != null && method.equalsIgnoreCase(methodName);
    }

    /**
     * Checks whether this rule applies to the given event kind.
     *
     * @param kind event kind
     * @return true if rule applies
     */
    public boolean appliesTo(int kind) {
        // The null check must come first: comparing a null Integer with an int unboxes it and
        // would throw NullPointerException.
        return eventKind != null && eventKind == kind;
    }

    /**
     * Returns whether this is an allow rule.
     *
     * @return true if allow rule
     */
    public boolean isAllow() {
        return type == RuleType.ALLOW;
    }

    /**
     * Returns whether this is a deny rule.
     *
     * @return true if deny rule
     */
    public boolean isDeny() {
        return type == RuleType.DENY;
    }

    /**
     * Checks whether this rule has a usage limit.
     *
     * @return true if usage limited
     */
    public boolean hasUsageLimit() {
        return maxUsage != null;
    }

    /**
     * Checks whether the usage limit has been reached.
     *
     * @return true if limit reached
     */
    public boolean isUsageLimitReached() {
        // A limit counts as reached once usage equals it. For example, maxUsage 3 with
        // currentUsage 3 is reached. With no limit this is never true.
        return maxUsage != null && currentUsage >= maxUsage;
    }

    /**
     * Returns the remaining usage count, if limited.
     *
     * @return optional remaining usage
     */
    public Optional<Long> getRemainingUsage() {
        if (maxUsage == null) {
            return Optional.empty();
        }
        // Clamped at zero because withMaxUsage can set a limit below the usage already counted.
        // For example, limit 2 with currentUsage 5 gives 0 rather than -3.
        return Optional.of(Math.max(0, maxUsage - currentUsage));
    }

    /**
     * Checks whether this is a method-based rule.
     *
     * @return true if method-based
     */
    public boolean isMethodRule() {
        return method != null;
    }

    /**
     * Checks whether this is an event-kind-based rule.
     *
     * @return true if event-kind-based
     */
    public boolean isEventKindRule() {
        return eventKind != null;
    }

    // Getters
    public RuleType getType() {
        return type;
    }

    public Optional<String> getMethod() {
        return Optional.ofNullable(method);
    }

    public Optional<Integer> getEventKind() {
        return Optional.ofNullable(eventKind);
    }

    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    public long getCurrentUsage() {
        return currentUsage;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolicyRule that = (PolicyRule) o;
        // currentUsage takes part in equality, so the same rule at different usage counts is not
        // equal.
        return currentUsage == that.currentUsage &&
               type == that.type &&
               Objects.equals(method, that.method) &&
               Objects.equals(eventKind, that.eventKind) &&
               Objects.equals(maxUsage, that.maxUsage) &&
               Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, method, eventKind, maxUsage, currentUsage, description);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type.name()).append("(");

        if (method != null) {
            sb.append("method=").append(method);
        } else {
            // With no method the constructor guarantees an event kind, so this branch never prints
            // null.
            sb.append("kind=").append(eventKind);
        }

        if (maxUsage != null) {
            sb.append(", usage=").append(currentUsage).append("/").append(maxUsage);
        }

        if (description != null) {
            sb.append(", desc='").append(description).append("'");
        }

        sb.append(")");
        return sb.toString();
    }
}
