package xyz.lanlevio.identity.cli.commands.nip05;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Parent command for NIP-05 identity verification management.
 *
 * <p>This command provides subcommands for:</p>
 * <ul>
 *   <li><code>nip05 create</code> - Create a NIP-05 identifier for a bunker key</li>
 *   <li><code>nip05 check</code> - Check if a NIP-05 identifier is available</li>
 *   <li><code>nip05 lookup</code> - Look up an npub by NIP-05 identifier</li>
 *   <li><code>nip05 delete</code> - Delete a NIP-05 identifier</li>
 * </ul>
 */
@CommandLine.Command(
    name = "nip05",
    description = "Manage NIP-05 identity verification",
    mixinStandardHelpOptions = true,
    subcommands = {
        Nip05CreateCommand.class,
        Nip05CheckCommand.class,
        Nip05LookupCommand.class,
        Nip05DeleteCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class Nip05Command implements Callable<Integer> {

    // Picocli runs this only for a bare "nip05". A named subcommand runs its own call() instead.
    @Override
    public Integer call() {
        // If no subcommand is specified, print usage
        CommandLine.usage(this, System.out);
        // Showing usage is not treated as an error, so the exit code is 0.
        return 0;
    }
}
