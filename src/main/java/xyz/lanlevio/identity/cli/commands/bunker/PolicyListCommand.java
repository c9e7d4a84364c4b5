/*
 * Prints the bunker's signing policies as a fixed-width table. The list can be narrowed to active
 * or valid policies, and verbose mode adds each policy's description, rules and expiry. A command
 * built without a use case stops at once with exit code 1. Otherwise the flags pick a
 * PolicyFilter, the use case is run and awaited with join(), and each returned policy becomes one
 * row, followed by a total line. Any exception becomes an 'Error:' line on stderr and exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase.PolicyFilter;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Lists all signing policies from the bunker.
 */
@Command(
        name = "list",
        description = "List all signing policies",
        mixinStandardHelpOptions = true
)
public class PolicyListCommand implements Callable<Integer> {

    /**
     * The use case for listing policies; null when no bunker connection is available.
     */
    private final ListPoliciesUseCase useCase;

    @Option(
            names = "--active-only",
            description = "Only show active policies"
    )
    private boolean activeOnly;

    @Option(
            names = "--valid-only",
            description = "Only show valid policies (active and not expired)"
    )
    private boolean validOnly;

    @Option(
            names = {"-v", "--verbose"},
            description = "Show detailed information including rules"
    )
    private boolean verbose;

    @Option(
            names = "--storage-dir",
            description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Default constructor; leaves the use case unset.
     */
    public PolicyListCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with the given use case.
     *
     * @param useCase the use case for listing policies
     */
    public PolicyListCommand(ListPoliciesUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            // The no-argument constructor leaves useCase null, so a command built that way reaches
            // this branch. It writes only to stderr and returns 1 before any output on stdout.
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            System.out.println("Listing policies from bunker...");
            System.out.println("  Filter: " + getFilterDescription());

            // Determine filter
            PolicyFilter filter;
            // --valid-only is checked first, so giving both flags selects the valid filter.
            // getFilterDescription tests the flags in the same order, so the printed filter line
            // matches the filter actually applied.
            if (validOnly) {
                filter = PolicyFilter.onlyValid();
            } else if (activeOnly) {
                filter = PolicyFilter.onlyActive();
            } else {
                filter = PolicyFilter.all();
            }

            // Execute use case
            List<SigningPolicy> policies = useCase.execute(filter).join();

            // An empty result is not an error: the command prints a notice and exits 0 with no
            // table or total line.
            if (policies.isEmpty()) {
                System.out.println("\nNo policies found.");
                return 0;
            }

            System.out.println();
            System.out.println("─".repeat(70));
            String header = String.format("%-20s %-30s %-10s %-10s", "ID", "NAME", "ACTIVE", "RULES");
            System.out.println(header);
            System.out.println("─".repeat(70));

            // Counted in the same pass that prints the rows, so the total line needs no second
            // walk over the list.
            int activeCount = 0;
            for (SigningPolicy policy : policies) {
                boolean isActive = policy.isActive();
                if (isActive) activeCount++;

                System.out.printf("%-20s %-30s %-10s %-10s%n",
                        truncate(policy.getId(), 20),
                        truncate(policy.getName(), 30),
                        isActive ? "yes" : "no",
                        policy.getRuleCount());

                // Verbose details go under their own row, each block closed by a blank line; rules
                // are printed in their string form.
                if (verbose) {
                    if (policy.getDescription().isPresent()) {
                        System.out.println("    Description: " + policy.getDescription().get());
                    }
                    if (policy.getRuleCount() > 0) {
                        System.out.println("    Rules:");
                        policy.getRules().forEach(rule ->
                                System.out.println("      - " + rule));
                    }
                    if (policy.getExpiresAt().isPresent()) {
                        System.out.println("    Expires: " + policy.getExpiresAt().get());
                    }
                    System.out.println();
                }
            }

            System.out.println("─".repeat(70));
            System.out.println("Total: " + policies.size() + " policies (" + activeCount + " active)");

            return 0;
        } catch (Exception e) {
            // When the exception has a cause, the cause's message is shown, so a failure wrapped
            // by join() reports the underlying error rather than the wrapper.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    private String getFilterDescription() {
        if (validOnly) return "valid only";
        if (activeOnly) return "active only";
        return "all policies";
    }

    /**
     * Keeps a cell within maxLength characters. A 25-character ID with maxLength 20 becomes its
     * first 17 characters plus '...', 20 in all. Null gives an empty cell, and shorter values pass
     * unchanged.
     */
    private String truncate(String value, int maxLength) {
        if (value == null) return "";
        if (value.length() <= maxLength) return value;
        return value.substring(0, maxLength - 3) + "...";
    }
}
