/*
 * Registers a NIP-05 identifier by passing the key name, username, domain and optional relay hints
 * to the create use case, then printing the stored record. join() blocks on the asynchronous
 * result. Identity failures are unwrapped from it, so a taken identifier and a missing bunker key
 * each get their own message and suggestion. Every failure path returns exit code 1 and success
 * returns 0.
 */
package xyz.lanlevio.identity.cli.commands.nip05;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;
import xyz.lanlevio.identity.application.usecases.nip05.CreateNip05UseCase;

/**
 * Command to create a NIP-05 identifier for a bunker key.
 *
 * <p>Examples:</p>
 * <pre>
 * identity nip05 create main-key alice example.com
 * identity nip05 create main-key bob nostr.example --relays wss://relay1.example,wss://relay2.example
 * </pre>
 */
@CommandLine.Command(
    name = "create",
    description = "Create a NIP-05 identifier for a bunker key",
    mixinStandardHelpOptions = true
)
public class Nip05CreateCommand implements Callable<Integer> {

    /**
     * Null when built through the no-argument constructor, which makes call() stop with the
     * configuration hint.
     */
    private final CreateNip05UseCase useCase;

    @CommandLine.Parameters(
        index = "0",
        description = "Key name in the bunker"
    )
    private String keyName;

    @CommandLine.Parameters(
        index = "1",
        description = "Username (e.g., 'alice')"
    )
    private String username;

    @CommandLine.Parameters(
        index = "2",
        description = "Domain (e.g., 'example.com')"
    )
    private String domain;

    /**
     * Picocli splits each value on commas, so -r a,b yields two entries; with no option the list
     * stays empty rather than null, which the isEmpty check below relies on.
     */
    @CommandLine.Option(
        names = {"-r", "--relays"},
        description = "Relay hints (comma-separated)",
        split = ","
    )
    private List<String> relays = new ArrayList<>();

    /**
     * Default constructor for Picocli; leaves the use case unset.
     */
    public Nip05CreateCommand() {
        this.useCase = null;
    }

    /**
     * Creates a command with the given use case.
     *
     * @param useCase the use case to execute
     */
    public Nip05CreateCommand(CreateNip05UseCase useCase) {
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

            // Built only for display and messages; the request carries username and domain as
            // separate values.
            String nip05Identifier = username + "@" + domain;

            System.out.println("Creating NIP-05 identifier...");
            System.out.println("  Key:      " + keyName);
            System.out.println("  NIP-05:   " + nip05Identifier);
            if (!relays.isEmpty()) {
                System.out.println("  Relays:   " + String.join(", ", relays));
            }

            // The relay list is passed as given, empty when no -r option was used.
            var request = new CreateNip05UseCase.Request(keyName, username, domain, relays);
            CreateNip05UseCase.Response response;
            try {
                response = useCase.execute(request).join();
            } catch (CompletionException e) {
                // join() wraps the use case's failure. The use case passes on the two known
                // failures unwrapped, so they are rethrown here for the catches below.
                throw e.getCause() instanceof IdentityException cause ? cause : e;
            }

            System.out.println();
            System.out.println("NIP-05 created successfully!");
            System.out.println("═".repeat(50));
            // The printed values come from the returned record rather than from the command's
            // inputs, so they show what was stored.
            System.out.println("  NIP-05:   " + response.record().toIdentifier());
            System.out.println("  npub:     " + response.npub());
            System.out.println("  hex:      " + response.record().getPublicKey().toHex());
            // The relays line is printed only when the record reports any.
            if (response.record().hasRelays()) {
                System.out.println("  relays:   " + String.join(", ", response.record().getRelays()));
            }
            System.out.println("═".repeat(50));
            return 0;

        } catch (Nip05AlreadyExistsException e) {
            // Reached when the use case's failure is this exception, either thrown directly or
            // unwrapped from join() above.
            System.err.println("Error: NIP-05 identifier '" + username + "@" + domain + "' is already taken");
            System.err.println("Suggestion: Choose a different username or domain");
            return 1;
        } catch (KeyNotFoundException e) {
            // Also reached either directly or through the unwrap above; the suggestion reuses the
            // key name the user typed.
            System.err.println("Error: Key '" + keyName + "' not found in bunker");
            System.err.println("Suggestion: Create the key first with 'identity bunker create " + keyName + "'");
            return 1;
        } catch (Exception e) {
            // Exceptions still wrapped in a CompletionException land here, and the message is
            // taken from the cause when there is one.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
