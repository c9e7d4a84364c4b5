/*
 * Entry point of the identity command line. main puts the storage directory under the user's home,
 * builds the picocli CommandLine with a factory that hands out ready-wired subcommands, and exits
 * with the status code the command returns.
 */
package xyz.lanlevio.identity.cli;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;

import xyz.lanlevio.identity.cli.commands.bunker.BunkerCommand;
import xyz.lanlevio.identity.cli.commands.nip05.Nip05Command;
import xyz.lanlevio.identity.cli.commands.profile.MerchantCommand;

/**
 * The {@code identity} command line: Nostr identities kept in an nsecBunker.
 */
@Command(
        name = "identity",
        description = "Manage Nostr identities kept in an nsecBunker",
        mixinStandardHelpOptions = true,
        subcommands = {
                BunkerCommand.class,
                Nip05Command.class,
                MerchantCommand.class,
                HelpCommand.class
        }
)
public class IdentityCommand implements Callable<Integer> {

    public static void main(String[] args) {
        // If HOME is unset, getenv returns null and Path.of throws NullPointerException before any
        // command runs.
        Path storageDir = Path.of(System.getenv("HOME"), ".cashu", "identities");
        System.exit(commandLine(storageDir).execute(args));
    }

    /**
     * The command line with every command built by {@link IdentityCommandFactory} for the storage
     * dir.
     */
    public static CommandLine commandLine(Path storageDir) {
        // picocli asks the factory for each command class it needs, so the subcommands get their
        // use cases instead of being built empty.
        return new CommandLine(new IdentityCommand(), new IdentityCommandFactory(storageDir));
    }

    @Override
    public Integer call() {
        // Runs only when no subcommand is given: it prints the usage and counts as a success.
        CommandLine.usage(this, System.out);
        return 0;
    }
}
