/*
 * Builds a signing policy from command-line options and creates it through CreatePolicyUseCase.
 * The checks run in this order: policy name, use case presence, rule building, expiration parsing.
 * A summary is printed before the call. The use case's future is then joined and the returned
 * SigningPolicy's ID, name, description, rule count and active flag are printed. An
 * IllegalArgumentException prints its own message. Any other exception prints its cause's message
 * when there is one. Both return exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Command to create a new signing policy in the nsecBunker.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * # Create a policy that only allows publishing notes
 * identity bunker policy create "Notes Only" \
 *     --description "Allow only kind 1 text notes" \
 *     --allow-kind 1
 *
 * # Create a policy that denies selected NIP-46 methods
 * identity bunker policy create "User Only" \
 *     --deny-method get_public_key \
 *     --deny-method sign_event
 *
 * # Create a policy with expiration (30 days)
 * identity bunker policy create "Temporary" \
 *     --allow-kind 0 \
 *     --expires-in 30d
 * </pre>
 *
 * @see PolicyCommand
 * @see CreatePolicyUseCase
 */
@Command(
        name = "create",
        description = "Create a new signing policy",
        mixinStandardHelpOptions = true
)
public class PolicyCreateCommand implements Callable<Integer> {

    /**
     * An anchored run of digits followed by exactly one unit letter, ignoring case. "30D" and
     * "24h" match, while "1.5h", "30 d" and "30dd" do not. Group 1 is the number and group 2 is
     * the unit.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)([dhms])$", Pattern.CASE_INSENSITIVE);

    /**
     * Null under the no-arg constructor picocli uses, which call() reports as an unavailable
     * bunker connection.
     */
    private final CreatePolicyUseCase useCase;

    @Parameters(index = "0", description = "Policy name", arity = "1")
    private String policyName;

    @Option(names = {"-d", "--description"},
            description = "Policy description")
    private String description;

    /**
     * With arity 0..*, one flag can take several values, and repeated flags add to the list. For
     * example, "--allow-kind 0 1 --allow-kind 7" gives [0, 1, 7]. picocli rejects non-integer
     * values before call() runs.
     */
    @Option(names = "--allow-kind",
            description = "Allow signing events of this kind (can be repeated)",
            arity = "0..*")
    private List<Integer> allowKinds = new ArrayList<>();

    @Option(names = "--deny-kind",
            description = "Deny signing events of this kind (can be repeated)",
            arity = "0..*")
    private List<Integer> denyKinds = new ArrayList<>();

    /**
     * Method names are passed to PolicyRule as typed, with no validation in this command.
     */
    @Option(names = "--allow-method",
            description = "Allow this NIP-46 method (can be repeated)",
            arity = "0..*")
    private List<String> allowMethods = new ArrayList<>();

    @Option(names = "--deny-method",
            description = "Deny this NIP-46 method (can be repeated)",
            arity = "0..*")
    private List<String> denyMethods = new ArrayList<>();

    /**
     * Parsed by parseExpiration. Null or blank means the policy has no expiration.
     */
    @Option(names = "--expires-in",
            description = "Policy expiration (e.g., '30d' for 30 days, '24h' for 24 hours)")
    private String expiresIn;

    @Option(names = "--storage-dir", description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    /**
     * Default constructor for picocli.
     */
    public PolicyCreateCommand() {
        // Leaves the use case null, so call() exits early with the connection error.
        this.useCase = null;
    }

    /**
     * Creates a new PolicyCreateCommand with the create use case.
     *
     * @param useCase the create policy use case
     */
    public PolicyCreateCommand(CreatePolicyUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            // arity 1 makes picocli require the argument, but a whitespace-only name like "  "
            // still gets through parsing and is rejected here.
            if (policyName == null || policyName.trim().isEmpty()) {
                System.err.println("Error: Policy name is required");
                return 1;
            }

            // Checked after the name, so a blank name is reported even when no bunker is
            // available.
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // Build rules from options
            List<PolicyRule> rules = buildRules();

            // Parse expiration
            Duration expiration = parseExpiration(expiresIn);

            // Show what we're creating
            System.out.println("Creating policy in bunker...");
            System.out.println("  Name:        " + policyName);
            if (description != null) {
                System.out.println("  Description: " + description);
            }
            // The rule count line is skipped when no rule options were given. The request then
            // carries an empty list.
            if (!rules.isEmpty()) {
                System.out.println("  Rules:       " + rules.size());
            }
            if (expiration != null) {
                System.out.println("  Expires in:  " + formatDuration(expiration));
            }

            // Create the policy
            CreatePolicyUseCase.CreatePolicyRequest request =
                    new CreatePolicyUseCase.CreatePolicyRequest(policyName, description, rules, expiration);

            // join blocks until the bunker responds. A failed future arrives as a
            // CompletionException, whose cause's message the generic handler prints.
            SigningPolicy createdPolicy = useCase.execute(request).join();

            System.out.println();
            System.out.println("Policy created successfully!");
            System.out.println("═".repeat(50));
            System.out.println("  ID:          " + createdPolicy.getId());
            System.out.println("  Name:        " + createdPolicy.getName());
            // The description is optional on the returned policy, so the line appears only when
            // present.
            createdPolicy.getDescription().ifPresent(d -> System.out.println("  Description: " + d));
            System.out.println("  Rules:       " + createdPolicy.getRuleCount());
            System.out.println("  Active:      " + (createdPolicy.isActive() ? "yes" : "no"));
            System.out.println("═".repeat(50));

            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            // For wrapped failures such as CompletionException from join, the cause's message is
            // shown. Otherwise the exception's own message is used.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    /**
     * Build the list of policy rules from command options.
     */
    private List<PolicyRule> buildRules() {
        // Rules are grouped by option type, not by command-line order. "--deny-method x
        // --allow-kind 1" yields [allow kind 1, deny method x].
        List<PolicyRule> rules = new ArrayList<>();

        for (Integer kind : allowKinds) {
            rules.add(PolicyRule.allowEventKind(kind));
        }

        for (Integer kind : denyKinds) {
            rules.add(PolicyRule.denyEventKind(kind));
        }

        for (String method : allowMethods) {
            rules.add(PolicyRule.allowMethod(method));
        }

        for (String method : denyMethods) {
            rules.add(PolicyRule.denyMethod(method));
        }

        return rules;
    }

    /**
     * Parse expiration duration from string.
     *
     * @param expirationStr the expiration string (e.g., "30d", "24h")
     * @return the duration, or null if not specified
     * @throws IllegalArgumentException if the format is invalid
     */
    private Duration parseExpiration(String expirationStr) {
        // Null means no expiration was requested. The caller then skips the summary line and
        // passes null in the request.
        if (expirationStr == null || expirationStr.isBlank()) {
            return null;
        }

        // Trimming lets " 24h " match the anchored pattern.
        Matcher matcher = DURATION_PATTERN.matcher(expirationStr.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid expiration format: " + expirationStr +
                    ". Use format like '30d' (days), '24h' (hours), '30m' (minutes), or '60s' (seconds)");
        }

        // The pattern guarantees digits, but a number beyond long range makes parseLong throw
        // NumberFormatException, which call() reports as an IllegalArgumentException.
        long value = Long.parseLong(matcher.group(1));
        // Lowercased because the pattern is case-insensitive, so "24H" becomes "h" and reaches the
        // same case.
        String unit = matcher.group(2).toLowerCase();

        return switch (unit) {
            case "d" -> Duration.ofDays(value);
            case "h" -> Duration.ofHours(value);
            case "m" -> Duration.ofMinutes(value);
            case "s" -> Duration.ofSeconds(value);
            // Matched input can only carry d, h, m or s, so this branch is not reached from a
            // successful match.
            default -> throw new IllegalArgumentException("Invalid duration unit: " + unit);
        };
    }

    /**
     * Format a duration for display.
     */
    private String formatDuration(Duration duration) {
        // Shows the largest whole unit, truncating the rest. 36h shows as "1 day(s)", 90m as "1
        // hour(s)", and "0d" as "0 second(s)".
        if (duration.toDays() > 0) {
            return duration.toDays() + " day(s)";
        } else if (duration.toHours() > 0) {
            return duration.toHours() + " hour(s)";
        } else if (duration.toMinutes() > 0) {
            return duration.toMinutes() + " minute(s)";
        } else {
            return duration.toSeconds() + " second(s)";
        }
    }
}
