/*
 * Reads bunker.properties from the storage directory and prints a status report without contacting
 * the bunker. A missing file is not an error: it prints setup hints and exits with 0. Otherwise
 * the properties are loaded and summarised (truncated bunker key, relays, whether a client key is
 * present, file path), with every property dumped and masked under --verbose. The connection
 * section always reports configured but not connected. Any exception ends with exit code 1:
 * IOException with its message, anything else also with a stack trace.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Command to check nsecBunker connection status.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * # Check bunker status
 * identity bunker status
 *
 * # Check with verbose output
 * identity bunker status --verbose
 * </pre>
 *
 * <p>This command shows:
 * <ul>
 *   <li>Whether bunker is configured</li>
 *   <li>Connection status to bunker</li>
 *   <li>Bunker public key</li>
 *   <li>Relay URLs</li>
 * </ul>
 *
 * @see BunkerCommand
 */
@Command(
        name = "status",
        description = "Check nsecBunker connection status",
        mixinStandardHelpOptions = true
)
public class BunkerStatusCommand implements Callable<Integer> {

    /**
     * Resolved under storageDir. The unlock command reads the same file name.
     */
    private static final String CONFIG_FILE_NAME = "bunker.properties";

    @Option(names = {"-v", "--verbose"},
            description = "Show detailed status information")
    private boolean verbose;

    @Option(names = "--storage-dir", description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    @Override
    public Integer call() {
        try {
            // Paths.get does not check that the directory exists. A missing directory shows up
            // only as a missing config file below.
            Path configFile = Paths.get(storageDir).resolve(CONFIG_FILE_NAME);

            System.out.println("nsecBunker Status");
            System.out.println("=================\n");

            // Check if configured
            if (!Files.exists(configFile)) {
                // Exit code 0 here, because having no bunker configured is a valid status to
                // report.
                System.out.println("Status: NOT CONFIGURED");
                System.out.println("\nTo configure bunker connection, run:");
                System.out.println("  identity bunker configure --help");
                return 0;
            }

            // Read configuration
            Properties config = new Properties();
            // Properties.load parses key=value lines. try-with-resources closes the reader, and a
            // read or parse IOException goes to the first catch, which returns 1.
            try (BufferedReader reader = Files.newBufferedReader(configFile)) {
                config.load(reader);
            }

            String bunkerPubkey = config.getProperty("bunker.pubkey");
            String relays = config.getProperty("bunker.relays");
            // Only the key's presence is checked. Its value is printed only in verbose mode, where
            // it is masked.
            boolean hasClientKey = config.containsKey("bunker.client.key");

            // Display configuration
            System.out.println("Configuration");
            System.out.println("-------------");
            System.out.println("  Bunker:     " + truncatePubkey(bunkerPubkey));
            // String concatenation prints "null" when bunker.relays is absent.
            System.out.println("  Relays:     " + relays);
            System.out.println("  Client Key: " + (hasClientKey ? "configured" : "not configured"));
            System.out.println("  Config:     " + configFile);

            if (verbose) {
                System.out.println("\nFull Configuration:");
                // stringPropertyNames gives no defined order, so verbose lines may appear in any
                // order between runs.
                for (String key : config.stringPropertyNames()) {
                    String value = config.getProperty(key);
                    // Mask sensitive values
                    if (key.contains("key") || key.contains("secret")) {
                        value = maskSensitiveValue(value);
                    }
                    System.out.println("  " + key + " = " + value);
                }
            }

            // TODO: Check actual connection status
            // For now, show as configured but not connected
            System.out.println("\nConnection Status");
            System.out.println("-----------------");
            // Fixed text: no connection is attempted by this command.
            System.out.println("  Status: CONFIGURED (not connected)");
            System.out.println("\n  Note: Connection is established on-demand when");
            System.out.println("        performing bunker operations.");

            System.out.println("\nTo create a new identity in the bunker:");
            System.out.println("  identity bunker create \"my-key\"");
            System.out.println("\nTo list bunker identities:");
            System.out.println("  identity list --bunker");

            return 0;

        } catch (IOException e) {
            System.err.println("Error reading configuration: " + e.getMessage());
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
        // Null means bunker.pubkey is absent from the file.
        if (pubkey == null) {
            return "not set";
        }
        if (pubkey.length() <= 20) {
            return pubkey;
        }
        // A 64-character hex key becomes its first 8 characters, "...", and its last 8, giving 19
        // characters. Keys of 20 characters or fewer are shown whole.
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }

    /**
     * Mask sensitive values for display.
     */
    private String maskSensitiveValue(String value) {
        // Values of 8 or fewer characters are fully hidden. Longer ones keep 4 characters at each
        // end, so "abcdefghijkl" shows as "abcd...ijkl".
        if (value == null || value.length() <= 8) {
            return "****";
        }
        return value.substring(0, 4) + "..." + value.substring(value.length() - 4);
    }
}
