/*
 * Fetches one signing policy from the bunker by the ID given as the single positional argument,
 * and prints it as a framed, labelled report or as hand-built JSON. call() checks that a use case
 * was supplied, looks the policy up with getById and waits on it with join(). It then hands the
 * policy to displayFormatted or displayJson according to --json. The formatted path prints each
 * rule through displayRule, which uses getKindDescription for event-kind rules; the JSON path
 * passes text through escapeJson. A missing policy or any exception ends with an 'Error:' line on
 * stderr and exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Shows details of a signing policy.
 */
@Command(
        name = "show",
        description = "Show details of a signing policy",
        mixinStandardHelpOptions = true
)
public class PolicyShowCommand implements Callable<Integer> {

    /**
     * Instants are shown in UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /**
     * The use case for getting policy details; null when no bunker connection is available.
     */
    private final ListPoliciesUseCase useCase;

    @Parameters(
            index = "0",
            description = "Policy ID",
            arity = "1"
    )
    private String policyId;

    @Option(
            names = "--json",
            description = "Output in JSON format"
    )
    private boolean jsonOutput;

    @Option(
            names = "--storage-dir",
            description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Default constructor; leaves the use case unset.
     */
    public PolicyShowCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with the given use case.
     *
     * @param useCase the use case for getting policy details
     */
    public PolicyShowCommand(ListPoliciesUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // The progress line would go before the JSON, so only the formatted output has it.
            if (!jsonOutput) {
                System.out.println("Fetching policy details from bunker...");
            }

            // Execute use case
            Optional<SigningPolicy> optionalPolicy = useCase.getById(policyId).join();

            // A missing policy is reported on stderr even with --json. Since the progress line is
            // also skipped in that mode, standard output then stays empty.
            if (optionalPolicy.isEmpty()) {
                System.err.println("Error: Policy not found: " + policyId);
                return 1;
            }

            SigningPolicy policy = optionalPolicy.get();

            if (jsonOutput) {
                displayJson(policy);
            } else {
                displayFormatted(policy);
            }

            return 0;
        } catch (Exception e) {
            // Prefers the cause's message, so a failure wrapped by join() shows the underlying
            // error.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    private void displayFormatted(SigningPolicy policy) {
        System.out.println();
        System.out.println("═".repeat(60));
        // The name appears twice: once in the banner and once as a labelled field beside the ID.
        System.out.println("Policy: " + policy.getName());
        System.out.println("═".repeat(60));
        System.out.println("ID:          " + policy.getId());
        System.out.println("Name:        " + policy.getName());

        if (policy.getDescription().isPresent()) {
            System.out.println("Description: " + policy.getDescription().get());
        }
        System.out.println();

        System.out.println("Status:      " + (policy.isActive() ? "Active" : "Inactive"));
        System.out.println("Valid:       " + (policy.isValid() ? "yes" : "no"));
        System.out.println("Expired:     " + (policy.isExpired() ? "yes" : "no"));

        // Creation time may be null and expiry is optional; either line is simply left out when
        // absent.
        if (policy.getCreatedAt() != null) {
            System.out.println("Created:     " + DATE_FORMAT.format(policy.getCreatedAt()));
        }
        if (policy.getExpiresAt().isPresent()) {
            System.out.println("Expires:     " + DATE_FORMAT.format(policy.getExpiresAt().get()));
        }
        System.out.println();

        System.out.println("Rules (" + policy.getRuleCount() + "):");
        // With zero rules the section still prints its count header, followed by a fixed notice in
        // place of the list.
        if (policy.getRuleCount() == 0) {
            System.out.println("  (No rules - allows all operations)");
        } else {
            for (PolicyRule rule : policy.getRules()) {
                displayRule(rule);
            }
        }

        System.out.println("═".repeat(60));
    }

    private void displayRule(PolicyRule rule) {
        StringBuilder sb = new StringBuilder("  ");
        // The deny tag carries an extra space so both tags are eight characters wide and the text
        // after them lines up.
        sb.append(rule.isAllow() ? "[ALLOW] " : "[DENY]  ");

        // Method rules are tested first, and a rule that is neither kind gets only its tag, usage
        // and description. A method rule without a method shows 'unknown'. A kind rule without a
        // kind shows -1, which getKindDescription labels 'custom'.
        if (rule.isMethodRule()) {
            sb.append("method: ").append(rule.getMethod().orElse("unknown"));
        } else if (rule.isEventKindRule()) {
            sb.append("kind: ").append(rule.getEventKind().orElse(-1));
            sb.append(" (").append(getKindDescription(rule.getEventKind().orElse(-1))).append(")");
        }

        // Usage is shown as current/max, for example '[usage: 3/10]'. If the rule reports a limit
        // but no max value, the max prints as 0.
        if (rule.hasUsageLimit()) {
            sb.append(" [usage: ").append(rule.getCurrentUsage())
              .append("/").append(rule.getMaxUsage().orElse(0L)).append("]");
        }

        rule.getDescription().ifPresent(desc -> sb.append(" - ").append(desc));

        System.out.println(sb);
    }

    private String getKindDescription(int kind) {
        // Maps each listed kind number to a label. Any other number, including the -1 placeholder
        // from displayRule, yields 'custom'.
        return switch (kind) {
            case 0 -> "metadata";
            case 1 -> "short text note";
            case 2 -> "recommend relay";
            case 3 -> "contacts";
            case 4 -> "encrypted direct message";
            case 5 -> "event deletion";
            case 6 -> "repost";
            case 7 -> "reaction";
            case 8 -> "badge award";
            case 40 -> "channel creation";
            case 41 -> "channel metadata";
            case 42 -> "channel message";
            case 43 -> "channel hide message";
            case 44 -> "channel mute user";
            case 1984 -> "reporting";
            case 9734 -> "zap request";
            case 9735 -> "zap";
            case 10000 -> "mute list";
            case 10001 -> "pin list";
            case 10002 -> "relay list metadata";
            case 30000 -> "categorized people list";
            case 30001 -> "categorized bookmark list";
            case 30023 -> "long-form content";
            default -> "custom";
        };
    }

    /**
     * This JSON is built by hand. Every field line before "rules" ends with a comma, which stays
     * valid because rule_count and rules are always printed after it. The name, description and
     * rule methods pass through escapeJson.
     */
    private void displayJson(SigningPolicy policy) {
        // Simple JSON output without external library
        System.out.println("{");
        System.out.println("  \"id\": \"" + policy.getId() + "\",");
        System.out.println("  \"name\": \"" + escapeJson(policy.getName()) + "\",");
        policy.getDescription().ifPresent(desc ->
                System.out.println("  \"description\": \"" + escapeJson(desc) + "\","));
        System.out.println("  \"active\": " + policy.isActive() + ",");
        System.out.println("  \"valid\": " + policy.isValid() + ",");
        System.out.println("  \"expired\": " + policy.isExpired() + ",");

        if (policy.getCreatedAt() != null) {
            System.out.println("  \"created_at\": \"" + policy.getCreatedAt() + "\",");
        }
        if (policy.getExpiresAt().isPresent()) {
            System.out.println("  \"expires_at\": \"" + policy.getExpiresAt().get() + "\",");
        }

        System.out.println("  \"rule_count\": " + policy.getRuleCount() + ",");
        System.out.println("  \"rules\": [");

        // Copied into an array so the loop has an index to spot the last rule, the only one not
        // followed by a comma. With three rules, commas follow the first two. An empty rule list
        // prints an empty array.
        PolicyRule[] rules = policy.getRules().toArray(new PolicyRule[0]);
        for (int i = 0; i < rules.length; i++) {
            PolicyRule rule = rules[i];
            System.out.print("    {");
            // Each rule object holds its type, then its method or kind, then usage counts when it
            // has a limit.
            System.out.print("\"type\": \"" + (rule.isAllow() ? "allow" : "deny") + "\"");

            if (rule.isMethodRule()) {
                System.out.print(", \"method\": \"" + escapeJson(rule.getMethod().orElse("")) + "\"");
            } else if (rule.isEventKindRule()) {
                System.out.print(", \"kind\": " + rule.getEventKind().orElse(-1));
            }

            if (rule.hasUsageLimit()) {
                System.out.print(", \"max_usage\": " + rule.getMaxUsage().orElse(0L));
                System.out.print(", \"current_usage\": " + rule.getCurrentUsage());
            }
            System.out.print("}");
            if (i < rules.length - 1) {
                System.out.println(",");
            } else {
                System.out.println();
            }
        }

        System.out.println("  ]");
        System.out.println("}");
    }

    private String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes are replaced first; if quotes or control characters were escaped earlier,
        // their new backslashes would then be doubled too. A null value becomes an empty string.
        return value.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
}
