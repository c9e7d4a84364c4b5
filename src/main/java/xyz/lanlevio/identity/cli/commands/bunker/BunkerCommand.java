/*
 * Parent picocli command grouping the bunker subcommands: status, unlock, policies and tokens.
 * Called without a subcommand, it prints its usage to standard output and returns 0.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;

/**
 * Parent command for the nsecBunker: connection status, unlocking keys, policies and tokens.
 */
@Command(
        name = "bunker",
        description = "Manage identities kept in an nsecBunker",
        mixinStandardHelpOptions = true,
        subcommands = {
                BunkerStatusCommand.class,
                BunkerUnlockCommand.class,
                PolicyCommand.class,
                TokenCommand.class,
                HelpCommand.class
        }
)
public class BunkerCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        CommandLine.usage(this, System.out);
        return 0;
    }
}
