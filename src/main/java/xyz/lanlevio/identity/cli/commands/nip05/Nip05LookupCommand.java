/*
 * Resolves a NIP-05 identifier to its public key through the lookup use case. It prints the result
 * in one of three forms: the bare npub, a hand-built JSON object, or a framed text block.
 * --npub-only wins over --json when both are given, and it also silences the not-found message so
 * scripts see only stdout or the exit code. Not found and every error exit with 1; a found
 * identifier exits 0.
 */
package xyz.lanlevio.identity.cli.commands.nip05;

import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.nip05.LookupNip05UseCase;

/**
 * Command to look up an npub by NIP-05 identifier.
 *
 * <p>Examples:</p>
 * <pre>
 * identity nip05 lookup alice@example.com
 * identity nip05 lookup bob@nostr.example --json
 * </pre>
 */
@CommandLine.Command(
    name = "lookup",
    description = "Look up an npub by NIP-05 identifier",
    mixinStandardHelpOptions = true
)
public class Nip05LookupCommand implements Callable<Integer> {

    private final LookupNip05UseCase useCase;

    @CommandLine.Parameters(
        index = "0",
        description = "NIP-05 identifier to look up (e.g., 'alice@example.com')"
    )
    private String nip05;

    /**
     * Ignored when --npub-only is also set, since that branch is tested first.
     */
    @CommandLine.Option(
        names = "--json",
        description = "Output in JSON format"
    )
    private boolean json;

    /**
     * Besides limiting output to the npub, it keeps the not-found message off stderr; exit code 1
     * still signals the miss.
     */
    @CommandLine.Option(
        names = "--npub-only",
        description = "Output only the npub (useful for scripting)"
    )
    private boolean npubOnly;

    /**
     * Default constructor for Picocli; leaves the use case unset.
     */
    public Nip05LookupCommand() {
        this.useCase = null;
    }

    /**
     * Creates a command with the given use case.
     *
     * @param useCase the use case to execute
     */
    public Nip05LookupCommand(LookupNip05UseCase useCase) {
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
                System.err.println("Error: Invalid NIP-05 format. Expected 'username@domain'");
                return 1;
            }

            var request = new LookupNip05UseCase.Request(nip05);
            // An empty Optional means no record was found, which is distinct from a failure; a
            // failure is thrown by join() wrapped in a CompletionException.
            Optional<LookupNip05UseCase.Response> result = useCase.execute(request).join();

            if (result.isEmpty()) {
                if (!npubOnly) {
                    System.err.println("NIP-05 not found: " + nip05);
                }
                // Not found returns 1 in every output mode, unlike the check and delete commands,
                // which exit 0 for their negative outcomes.
                return 1;
            }

            var response = result.get();

            // Checked before json, so this flag decides the output when both are set.
            if (npubOnly) {
                System.out.println(response.npub());
            } else if (json) {
                printJson(response);
            } else {
                printFormatted(response);
            }
            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            // Takes the cause's message when present, so wrapped use case failures show their own
            // text.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    private void printFormatted(LookupNip05UseCase.Response response) {
        System.out.println();
        System.out.println("NIP-05 Lookup Result");
        System.out.println("═".repeat(50));
        System.out.println("  NIP-05:   " + response.nip05());
        System.out.println("  npub:     " + response.npub());
        System.out.println("  hex:      " + response.hexPubkey());
        // The relay section is left out entirely when the list is empty.
        if (!response.relays().isEmpty()) {
            System.out.println("  relays:");
            for (String relay : response.relays()) {
                System.out.println("    - " + relay);
            }
        }
        System.out.println("═".repeat(50));
    }

    /**
     * Builds a JSON object with nip05, npub, hex and relays keys, writing each value between
     * quotes exactly as the response gives it.
     */
    private void printJson(LookupNip05UseCase.Response response) {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"nip05\": \"").append(response.nip05()).append("\",\n");
        json.append("  \"npub\": \"").append(response.npub()).append("\",\n");
        json.append("  \"hex\": \"").append(response.hexPubkey()).append("\",\n");
        json.append("  \"relays\": [");
        // Empty relays give "relays": [] on one line; with relays r1 and r2, each goes on its own
        // line and the closing bracket is indented by two spaces.
        if (!response.relays().isEmpty()) {
            json.append("\n");
            for (int i = 0; i < response.relays().size(); i++) {
                json.append("    \"").append(response.relays().get(i)).append("\"");
                // The comma goes after every entry except the last, so with r1 and r2 only r1 gets
                // one and index size-1 gets none.
                if (i < response.relays().size() - 1) {
                    json.append(",");
                }
                json.append("\n");
            }
            json.append("  ");
        }
        json.append("]\n");
        json.append("}");
        System.out.println(json);
    }
}
