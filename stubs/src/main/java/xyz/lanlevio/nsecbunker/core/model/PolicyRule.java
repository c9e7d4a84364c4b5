/*
 * Stand-in for the nsecBunker client library (not served by any registry): one rule of a signing
 * policy, allowing or denying a NIP-46 method or an event kind, with an optional usage limit.
 */
package xyz.lanlevio.nsecbunker.core.model;

public class PolicyRule {

    public enum RuleType {
        ALLOW,
        DENY
    }

    private RuleType type;
    private String method;
    private Integer eventKind;
    private Long maxUsage;
    private long currentUsage;
    private String description;

    private PolicyRule() {
    }

    public static PolicyRuleBuilder builder() {
        return new PolicyRuleBuilder();
    }

    public boolean isAllow() {
        return type == RuleType.ALLOW;
    }

    public String getMethod() {
        return method;
    }

    public Integer getEventKind() {
        return eventKind;
    }

    public boolean hasUsageLimit() {
        return maxUsage != null;
    }

    public Long getMaxUsage() {
        return maxUsage;
    }

    public long getCurrentUsage() {
        return currentUsage;
    }

    public String getDescription() {
        return description;
    }

    public static class PolicyRuleBuilder {
        private final PolicyRule rule = new PolicyRule();

        public PolicyRuleBuilder type(RuleType type) {
            rule.type = type;
            return this;
        }

        public PolicyRuleBuilder method(String method) {
            rule.method = method;
            return this;
        }

        public PolicyRuleBuilder eventKind(Integer eventKind) {
            rule.eventKind = eventKind;
            return this;
        }

        public PolicyRuleBuilder maxUsage(Long maxUsage) {
            rule.maxUsage = maxUsage;
            return this;
        }

        public PolicyRuleBuilder currentUsage(long currentUsage) {
            rule.currentUsage = currentUsage;
            return this;
        }

        public PolicyRuleBuilder description(String description) {
            rule.description = description;
            return this;
        }

        public PolicyRule build() {
            return rule;
        }
    }
}
