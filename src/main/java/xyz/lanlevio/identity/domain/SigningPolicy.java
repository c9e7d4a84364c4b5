package xyz.lanlevio.identity.domain;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents a signing policy that defines what operations are allowed or denied.
 * This is the core domain entity focusing on behavior, not persistence details.
 *
 * <p>This entity is immutable; modifications return new instances.</p>
 */
public class SigningPolicy {

    private final String id;
    private final String name;
    private final String description;
    private final List<PolicyRule> rules;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final boolean active;

    /**
     * Creates a new signing policy with the given name and description.
     *
     * @param name policy name
     * @param description policy description (optional)
     */
    public SigningPolicy(String name, String description) {
        // Starts active, with no rules or expiry, under a random UUID. With no rules, every check
        // denies.
        this(UUID.randomUUID().toString(), name, description, new ArrayList<>(), Instant.now(), null, true);
    }

    /**
     * Creates a policy with all fields.
     *
     * @param id policy ID
     * @param name policy name
     * @param description policy description
     * @param rules list of rules
     * @param createdAt creation timestamp
     * @param expiresAt expiration timestamp (nullable)
     * @param active active status
     */
    public SigningPolicy(
            String id,
            String name,
            String description,
            List<PolicyRule> rules,
            Instant createdAt,
            Instant expiresAt,
            boolean active) {
        this.id = Objects.requireNonNull(id, "Policy ID cannot be null");
        this.name = validateName(name);
        this.description = description;
        // Copied so later changes to the caller's list cannot alter this policy. getRules hands
        // out a read-only view of this copy.
        this.rules = new ArrayList<>(Objects.requireNonNull(rules, "Rules list cannot be null"));
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.expiresAt = expiresAt;
        this.active = active;
    }

    private static String validateName(String name) {
        Objects.requireNonNull(name, "Policy name cannot be null");
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Policy name cannot be empty");
        }
        // The limit applies after trimming, so surrounding whitespace does not count toward the
        // 100 characters.
        if (trimmed.length() > 100) {
            throw new IllegalArgumentException("Policy name cannot exceed 100 characters");
        }
        return trimmed;
    }

    /**
     * Adds a rule to this policy.
     *
     * @param rule rule to add
     * @return new policy instance with the rule added
     */
    public SigningPolicy addRule(PolicyRule rule) {
        Objects.requireNonNull(rule, "Rule cannot be null");
        List<PolicyRule> newRules = new ArrayList<>(this.rules);
        newRules.add(rule);
        return new SigningPolicy(id, name, description, newRules, createdAt, expiresAt, active);
    }

    /**
     * Sets the expiration timestamp.
     *
     * @param expiry expiration timestamp
     * @return new policy instance with expiration set
     */
    public SigningPolicy withExpiresAt(Instant expiry) {
        // Null clears the expiry.
        return new SigningPolicy(id, name, description, rules, createdAt, expiry, active);
    }

    /**
     * Sets the expiration to a duration from now.
     *
     * @param duration duration from now
     * @return new policy instance with expiration set
     */
    public SigningPolicy withExpiration(Duration duration) {
        // A negative duration gives a policy that is already expired.
        return withExpiresAt(Instant.now().plus(duration));
    }

    /**
     * Sets the active status.
     *
     * @param isActive active status
     * @return new policy instance with active status updated
     */
    public SigningPolicy withActive(boolean isActive) {
        return new SigningPolicy(id, name, description, rules, createdAt, expiresAt, isActive);
    }

    /**
     * Checks if this policy allows the given method.
     *
     * <p>Evaluation logic:
     * <ol>
     *   <li>Check if policy is active and not expired</li>
     *   <li>Find first matching rule</li>
     *   <li>If rule is DENY, return false</li>
     *   <li>If rule is ALLOW and usage limit not reached, return true</li>
     *   <li>If no matching rule, default to deny (fail-safe)</li>
     * </ol>
     *
     * @param method method name
     * @return true if method is allowed
     */
    public boolean isMethodAllowed(String method) {
        // An inactive or expired policy denies everything before any rule is looked at.
        if (!isValid()) {
            return false;
        }

        // Rules are checked in insertion order and the first match decides. An ALLOW whose limit
        // is reached denies instead of falling through, so a DENY added after a matching ALLOW has
        // no effect.
        for (PolicyRule rule : rules) {
            if (rule.appliesTo(method)) {
                // Usage is only read here; nothing in this class advances a rule's count.
                return rule.isAllow() && !rule.isUsageLimitReached();
            }
        }

        // Default to deny if no rule matches (fail-safe)
        return false;
    }

    /**
     * Checks if this policy allows the given event kind.
     *
     * <p>Evaluation logic follows same pattern as isMethodAllowed.</p>
     *
     * @param kind event kind
     * @return true if event kind is allowed
     */
    public boolean isEventKindAllowed(int kind) {
        if (!isValid()) {
            return false;
        }

        for (PolicyRule rule : rules) {
            // Only event-kind rules can match here; method rules never apply to a kind.
            if (rule.appliesTo(kind)) {
                return rule.isAllow() && !rule.isUsageLimitReached();
            }
        }

        // Default to deny if no rule matches (fail-safe)
        return false;
    }

    /**
     * Checks whether this policy is currently valid.
     * A policy is valid if it is active and not expired.
     *
     * @return true if policy is valid
     */
    public boolean isValid() {
        return active && !isExpired();
    }

    /**
     * Checks whether this policy has expired.
     *
     * @return true if expired
     */
    public boolean isExpired() {
        // isAfter is strict, so the policy is still valid at the exact expiry instant. A null
        // expiry never expires.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Returns the duration until expiration.
     *
     * @return optional duration until expiration (empty if no expiration, zero if already expired)
     */
    public Optional<Duration> getTimeUntilExpiration() {
        if (expiresAt == null) {
            return Optional.empty();
        }
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        return Optional.of(remaining.isNegative() ? Duration.ZERO : remaining);
    }

    /**
     * Returns the number of rules in this policy.
     *
     * @return rule count
     */
    public int getRuleCount() {
        return rules.size();
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public List<PolicyRule> getRules() {
        return Collections.unmodifiableList(rules);
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Optional<Instant> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SigningPolicy that = (SigningPolicy) o;
        // Identity is the id alone, so versions of one policy with different rules, status or
        // expiry are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "SigningPolicy{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", rules=" + rules.size() +
                ", active=" + active +
                ", expired=" + isExpired() +
                ", expiresAt=" + expiresAt +
                '}';
    }
}
