/*
 * Unlocks a bunker key with a passphrase entered at the terminal. It first requires
 * bunker.properties under the storage directory and an injected BunkerConnectionPort, in that
 * order. The target is chosen as --id, then the positional name, then an interactive prompt. An ID
 * is turned into a key name through BunkerIdentityRepository before calling unlockKey. Each
 * asynchronous call is joined, so the command blocks until the bunker answers. Exit code 0 means
 * the bunker accepted the passphrase. Every failure path prints to stderr and returns 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.domain.BunkerIdentity;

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
 * <p>The passphrase is prompted for and sent to the bunker, which unlocks the key
 * only if it is the passphrase the key was stored with.
 *
 * @see BunkerCommand
 */
@Command(
        name = "unlock",
        description = "Unlock a locked identity in nsecBunker",
        mixinStandardHelpOptions = true
)
public class BunkerUnlockCommand implements Callable<Integer> {

    /**
     * Same file name as the status command, resolved under storageDir.
     */
    private static final String CONFIG_FILE_NAME = "bunker.properties";

    /**
     * arity 0..1 makes the name optional, so --id or the interactive prompt can supply the target
     * instead.
     */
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

    /**
     * Both ports are null when picocli builds the command through the no-arg constructor.
     */
    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * With null ports, call() stops at the connection check with exit code 1, after confirming
     * that the config file exists.
     */
    public BunkerUnlockCommand() {
        this(null, null);
    }

    /**
     * identityRepository is dereferenced only on the --id path, and connectionPort is checked
     * before any use.
     */
    public BunkerUnlockCommand(BunkerConnectionPort connectionPort, BunkerIdentityRepository identityRepository) {
        this.connectionPort = connectionPort;
        this.identityRepository = identityRepository;
    }

    @Override
    public Integer call() {
        try {
            Path configFile = Paths.get(storageDir).resolve(CONFIG_FILE_NAME);

            // The config check runs before the port check, so an unconfigured setup gets the
            // configure hint first.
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

            if (connectionPort == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // Determine identity to unlock
            String targetIdentity;
            // If both --id and a name are given, the ID wins. Whitespace-only values count as
            // absent.
            if (identityId != null && !identityId.trim().isEmpty()) {
                targetIdentity = "ID: " + identityId;
            } else if (keyName != null && !keyName.trim().isEmpty()) {
                targetIdentity = "Name: " + keyName;
            } else {
                // Prompt for identity name
                keyName = PasswordPrompt.promptForText("Enter identity name to unlock: ");
                // The prompted name is stored back into keyName, because the unlock call later
                // reads keyName.
                if (keyName == null || keyName.trim().isEmpty()) {
                    System.err.println("Error: Identity name or ID is required");
                    return 1;
                }
                targetIdentity = "Name: " + keyName;
            }

            // Prompt for passphrase (secure)
            System.out.println("Enter the passphrase to unlock the identity:");
            char[] passphraseChars = PasswordPrompt.promptForPassword("Passphrase: ");
            // The String copy is taken before the array is zeroed, and it is this copy that is
            // sent to the bunker.
            String passphrase = new String(passphraseChars);

            // Clear the char array immediately
            Arrays.fill(passphraseChars, '\0');

            // isEmpty rather than isBlank, so a passphrase made only of spaces is accepted and
            // sent.
            if (passphrase.isEmpty()) {
                System.err.println("Error: Passphrase is required");
                return 1;
            }

            System.out.println("\nUnlocking identity in bunker...");
            System.out.println("  Identity: " + targetIdentity);
            // Only bunker.pubkey is read from the loaded config, and only for display.
            System.out.println("  Bunker:   " + truncatePubkey(config.getProperty("bunker.pubkey")));

            // Starts as the positional or prompted name. It is replaced when --id was given, in
            // which case keyName may still be null.
            String name = keyName;
            if (identityId != null && !identityId.trim().isEmpty()) {
                // join blocks on the lookup. An empty Optional throws IllegalStateException,
                // handled below with its message. A failed future surfaces as a
                // CompletionException.
                name = identityRepository.findById(identityId).join()
                        .map(BunkerIdentity::getKeyName)
                        .orElseThrow(() -> new IllegalStateException("Identity not found: " + identityId));
            }
            // A false result means the bunker refused the passphrase. A failed future goes to the
            // CompletionException handler instead.
            if (!connectionPort.unlockKey(name, passphrase).join()) {
                System.err.println("Error: Wrong passphrase; the identity was not unlocked");
                return 1;
            }
            System.out.println("\nIdentity unlocked.");
            return 0;

        } catch (CompletionException e) {
            // join wraps the underlying failure, so the cause's message is the meaningful one.
            System.err.println("Error: " + e.getCause().getMessage());
            return 1;
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            // Reached when an identity looked up by --id is not found.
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
        // Same rule as in the status command: null becomes "not set", up to 20 characters are
        // shown whole, and longer keys keep 8 characters at each end.
        if (pubkey == null) {
            return "not set";
        }
        if (pubkey.length() <= 20) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
