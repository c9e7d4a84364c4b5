package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Command to delete a signing policy from the nsecBunker.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * # Delete a policy (with confirmation)
 * identity bunker policy delete pol-abc123
 *
 * # Delete a policy (without confirmation)
 * identity bunker policy delete pol-abc123 --force
 * </pre>
 *
 * @see PolicyCommand
 * @see DeletePolicyUseCase
 */
@Command(
        name = "delete",
        description = "Delete a signing policy",
        mixinStandardHelpOptions = true
)
public class PolicyDeleteCommand implements Callable<Integer> {

    private final DeletePolicyUseCase useCase;

    @Parameters(index = "0", description = "Policy ID to delete", arity = "1")
    private String policyId;

    @Option(names = {"-f", "--force"},
            description = "Skip confirmation prompt")
    private boolean force;

    @Option(names = "--storage-dir", description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    /**
     * Default constructor for picocli.
     */
    public PolicyDeleteCommand() {
        // picocli uses this constructor, so the use case is null. call() then exits 1 before any
        // prompt.
        this.useCase = null;
    }

    /**
     * Creates a new PolicyDeleteCommand with the delete use case.
     *
     * @param useCase the delete policy use case
     */
    public PolicyDeleteCommand(DeletePolicyUseCase useCase) {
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

            // Show what we're about to delete
            System.out.println("Deleting policy from bunker...");
            System.out.println("  Policy ID: " + policyId);

            // Confirm unless forced
            if (!force) {
                System.out.println();
                System.out.println("WARNING: This action cannot be undone.");
                System.out.println("Any tokens using this policy will no longer have restrictions.");

                String response = PasswordPrompt.promptForText("Type 'DELETE' to confirm: ");
                // Only the exact, case-sensitive text DELETE confirms. Anything else, including a
                // null response, cancels and exits 0, because declining is not an error.
                if (!"DELETE".equals(response)) {
                    System.out.println("Cancelled.");
                    return 0;
                }
            }

            // Delete the policy
            DeletePolicyUseCase.DeletePolicyResult result = useCase.execute(policyId).join();

            if (!result.success()) {
                // A failure result without a message still gets one, naming the policy ID.
                String errorMsg = result.errorMessage() != null ? result.errorMessage() :
                        "Policy not found or could not be deleted: " + policyId;
                System.err.println("Error: " + errorMsg);
                return 1;
            }

            System.out.println();
            System.out.println("Policy deleted successfully.");
            // The deleted policy's name is printed only when the result carries it.
            if (result.policyName() != null) {
                System.out.println("  Deleted: " + result.policyName());
            }

            return 0;

        } catch (IllegalStateException e) {
            // IllegalStateException is reported with its own message. Other exceptions, such as
            // wrapped failures from join(), report their cause's message when there is one.
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
