package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.policy.AttachPolicyToKeyUseCase;

/**
 * Command to attach a signing policy to a bunker identity.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * # Attach a policy to a bunker identity
 * identity bunker policy attach pol-abc123 "my-signing-key"
 * </pre>
 *
 * <p>This command assigns a signing policy to a specific key in the nsecBunker,
 * which controls what operations can be performed with that key.
 *
 * @see PolicyCommand
 * @see xyz.lanlevio.identity.application.usecases.policy.AttachPolicyToKeyUseCase
 */
@Command(
        name = "attach",
        description = "Attach a signing policy to a bunker identity",
        mixinStandardHelpOptions = true
)
public class PolicyAttachCommand implements Callable<Integer> {

    private final AttachPolicyToKeyUseCase useCase;

    @Parameters(index = "0", description = "Policy ID to attach", arity = "1")
    private String policyId;

    @Parameters(index = "1", description = "Bunker key name to attach the policy to", arity = "1")
    private String keyName;

    @Option(names = "--storage-dir", description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    /**
     * Default constructor for picocli.
     */
    public PolicyAttachCommand() {
        // picocli builds the command through this constructor, which leaves the use case null.
        // call() then reports that no bunker connection is available.
        this.useCase = null;
    }

    /**
     * Creates a new PolicyAttachCommand with the attach use case.
     *
     * @param useCase the attach policy use case
     */
    public PolicyAttachCommand(AttachPolicyToKeyUseCase useCase) {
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

            System.out.println("Attaching policy to bunker key...");
            System.out.println("  Policy: " + policyId);
            System.out.println("  Key:    " + keyName);

            // join() blocks until the bunker answers.
            var result = useCase.execute(policyId, keyName).join();

            if (!result.success()) {
                System.err.println("Error: " + result.message());
                return 1;
            }

            System.out.println();
            System.out.println("Policy attached successfully.");
            // policyName may be null. In that case only the ID is shown.
            System.out.println("  Policy: " + policyId + (result.policyName() != null ? " (" + result.policyName() + ")" : ""));
            System.out.println("  Key:    " + keyName);
            System.out.println("  Note:   " + result.message());

            return 0;

        } catch (Exception e) {
            // join() reports an asynchronous failure wrapped in another exception, so the cause's
            // message is printed when there is one.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
