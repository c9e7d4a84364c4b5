/*
 * Checks whether a NIP-05 identifier is free by passing it to the availability use case and
 * blocking on the result. It then prints either a taken notice or the exact create command that
 * would claim the name. A missing use case or an identifier without '@' stops early with exit code
 * 1. A completed check exits 0 whether the name is free or taken.
 */
package xyz.lanlevio.identity.cli.commands.nip05;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.nip05.CheckNip05AvailabilityUseCase;

/**
 * Command to check NIP-05 availability.
 *
 * <p>Examples:</p>
 * <pre>
 * identity nip05 check alice@example.com
 * identity nip05 check bob@nostr.example
 * </pre>
 */
@CommandLine.Command(
    name = "check",
    description = "Check if a NIP-05 identifier is available",
    mixinStandardHelpOptions = true
)
public class Nip05CheckCommand implements Callable<Integer> {

    /**
     * Null when Picocli builds the command through the no-argument constructor; call() tests this
     * before anything else.
     */
    private final CheckNip05AvailabilityUseCase useCase;

    @CommandLine.Parameters(
        index = "0",
        description = "NIP-05 identifier to check (e.g., 'alice@example.com')"
    )
    private String nip05;

    /**
     * Default constructor for Picocli; leaves the use case unset.
     */
    public Nip05CheckCommand() {
        this.useCase = null;
    }

    /**
     * Creates a command with the given use case.
     *
     * @param useCase the use case to execute
     */
    public Nip05CheckCommand(CheckNip05AvailabilityUseCase useCase) {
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
                // Only the presence of '@' is checked here; any further parsing is left to the use
                // case.
                System.err.println("Error: Invalid NIP-05 format. Expected 'username@domain'");
                return 1;
            }

            System.out.println("Checking availability of " + nip05 + "...");

            var request = new CheckNip05AvailabilityUseCase.Request(nip05);
            // join() blocks until the use case completes; a failure arrives wrapped in a
            // CompletionException and lands in the generic catch below.
            var response = useCase.execute(request).join();

            System.out.println();
            if (response.available()) {
                System.out.println("✓ " + nip05 + " is AVAILABLE");
                System.out.println();
                System.out.println("You can register this identifier with:");
                System.out.println("  identity nip05 create <key-name> " + nip05.split("@")[0] + " " + nip05.split("@")[1]);
            } else {
                System.out.println("✗ " + nip05 + " is TAKEN");
                System.out.println();
                System.out.println("Try a different username or domain.");
            }
            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            // Prefers the cause's message, so a use case failure unwrapped from join() shows its
            // own text rather than the wrapper's.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
