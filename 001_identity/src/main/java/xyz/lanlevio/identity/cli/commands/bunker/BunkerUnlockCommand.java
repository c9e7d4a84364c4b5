package xyz.lanlevio.identity.cli.commands.bunker;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Command to unlock a locked identity in nsecBunker.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * # Unlock identity by name
 * identity bunker unlock "my-signing-key"
 *
 * # Unlock by ID
 * identity bunker unlock --id b7e2a3f1-...
 * </pre>
 *
 * <p>The passphrase is prompted for; the actual unlock request to the bunker
 * is not yet wired up, so the command currently only reports what it would do.
 *
 * @see BunkerCommand
 */
@Command(
        name = "unlock",
        description = "Unlock a locked identity in nsecBunker",
        mixinStandardHelpOptions = true
)
public class BunkerUnlockCommand implements Callable<Integer> {

    private static final String CONFIG_FILE_NAME = "bunker.properties";

    @Parameters(index = "0",
            description = "Name of the identity to unlock",
            arity = "0..1")
    private String keyName;

    @Option(names = "--id",
            description = "Identity ID (alternative to name)")
    private String identityId;

    @Option(names = "--storage-dir", description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    @Override
    public Integer call() {
        try {
            // The config path is resolved as in the status command: bunker.properties under
            // --storage-dir.
            Path configFile = Paths.get(storageDir).resolve(CONFIG_FILE_NAME);

            // Unlike the status command, a missing config file is an error here and exits 1.
            if (!Files.exists(configFile)) {
                System.err.println("Error: Bunker not configured");
                System.err.println("Run 'identity bunker configure' first");
                return 1;
            }

            // Read configuration
            Properties config = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(configFile)) {
                config.load(reader);
            }

            // Determine identity to unlock
            String targetIdentity;
            // --id wins over the positional name when both are given. Whitespace-only values count
            // as absent.
            if (identityId != null && !identityId.trim().isEmpty()) {
                targetIdentity = "ID: " + identityId;
            } else if (keyName != null && !keyName.trim().isEmpty()) {
                targetIdentity = "Name: " + keyName;
            } else {
                // Prompt for identity name
                keyName = PasswordPrompt.promptForText("Enter identity name to unlock: ");
                if (keyName == null || keyName.trim().isEmpty()) {
                    System.err.println("Error: Identity name or ID is required");
                    return 1;
                }
                targetIdentity = "Name: " + keyName;
            }

            // Prompt for passphrase (secure)
            System.out.println("Enter the passphrase to unlock the identity:");
            char[] passphraseChars = PasswordPrompt.promptForPassword("Passphrase: ");
            String passphrase = new String(passphraseChars);

            // Clear the char array immediately
            Arrays.fill(passphraseChars, '\0');

            // The emptiness check runs on the String copy after the char array has been cleared,
            // so this early return leaves no passphrase in the array.
            if (passphrase.isEmpty()) {
                System.err.println("Error: Passphrase is required");
                return 1;
            }

            // TODO: Connect to bunker and send unlock command
            // This requires wiring up the BunkerConnectionAdapter
            // For now, show what the command would look like

            System.out.println("\nUnlocking identity in bunker...");
            System.out.println("  Identity: " + targetIdentity);
            // A missing bunker.pubkey prints as "not set".
            System.out.println("  Bunker:   " + truncatePubkey(config.getProperty("bunker.pubkey")));
            System.out.println("\n[Note: Full bunker integration pending]");
            System.out.println("This command will:");
            System.out.println("  1. Connect to the bunker via relays");
            System.out.println("  2. Send unlock request with passphrase");
            System.out.println("  3. Report success or failure");
            System.out.println("\nTo implement this, the CLI needs to be wired to:");
            System.out.println("  - BunkerConnectionAdapter (infrastructure layer)");
            System.out.println("  - BunkerConnectionPort.unlockKey() method");

            return 0;

        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Truncate a public key for display.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null) {
            return "not set";
        }
        // The status command uses the same rule: 20 characters or fewer print whole, and longer
        // keys show their first and last 8.
        if (pubkey.length() <= 20) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
