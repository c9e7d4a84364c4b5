/*
 * Removes a NIP-05 identifier through the delete use case after a format check. Unless --force is
 * given, it first asks for an interactive yes/no confirmation. The use case result tells whether
 * anything was removed. Both outcomes, and a declined confirmation, exit with 0, while a missing
 * use case, a bad format or a failure exits with 1.
 */
package xyz.lanlevio.identity.cli.commands.nip05;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.nip05.DeleteNip05UseCase;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Command to delete a NIP-05 identifier.
 *
 * <p>Examples:</p>
 * <pre>
 * identity nip05 delete alice@example.com
 * identity nip05 delete alice@example.com --force
 * </pre>
 */
@CommandLine.Command(
    name = "delete",
    description = "Delete a NIP-05 identifier",
    mixinStandardHelpOptions = true
)
public class Nip05DeleteCommand implements Callable<Integer> {

    /**
     * Null when Picocli uses the no-argument constructor; call() checks it first.
     */
    private final DeleteNip05UseCase useCase;

    @CommandLine.Parameters(
        index = "0",
        description = "NIP-05 identifier to delete (e.g., 'alice@example.com')"
    )
    private String nip05;

    /**
     * Defaults to false, so the confirmation prompt is shown unless the flag is passed.
     */
    @CommandLine.Option(
        names = {"-f", "--force"},
        description = "Skip confirmation prompt"
    )
    private boolean force;

    /**
     * Default constructor for Picocli; leaves the use case unset.
     */
    public Nip05DeleteCommand() {
        this.useCase = null;
    }

    /**
     * Creates a command with the given use case.
     *
     * @param useCase the use case to execute
     */
    public Nip05DeleteCommand(DeleteNip05UseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            if (useCase == null) {
                System.err.println("Error: NIP-05 service not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // Validate NIP-05 format
            if (!nip05.contains("@")) {
                // Only the presence of '@' is checked before the request is sent.
                System.err.println("Error: Invalid NIP-05 format. Expected 'username@domain'");
                return 1;
            }

            // Confirm deletion
            if (!force) {
                System.out.println("WARNING: This will delete the NIP-05 identifier '" + nip05 + "'");
                System.out.println("The identifier will become available for others to register.");
                System.out.println();

                // Passes false as the prompt helper's second argument; a declined answer ends the
                // command before any request is made.
                boolean confirmed = PasswordPrompt.promptForConfirmation("Are you sure you want to continue?", false);
                if (!confirmed) {
                    System.out.println("Deletion cancelled.");
                    // Cancelling is a normal outcome, so it returns 0 rather than the error code.
                    return 0;
                }
            }

            System.out.println("Deleting NIP-05 identifier " + nip05 + "...");

            var request = new DeleteNip05UseCase.Request(nip05);
            // join() blocks until the deletion finishes; failures arrive wrapped in a
            // CompletionException and are handled by the generic catch.
            var response = useCase.execute(request).join();

            System.out.println();
            if (response.deleted()) {
                System.out.println("✓ NIP-05 identifier deleted successfully");
                System.out.println("  The identifier '" + nip05 + "' is now available for registration.");
            } else {
                // A false result means no matching identifier existed, which is reported but still
                // exits 0.
                System.out.println("NIP-05 identifier not found: " + nip05);
                System.out.println("  No action was taken.");
            }
            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            // Uses the cause's message when there is one, which for a wrapped join() failure is
            // the use case's own message.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
