package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;

/**
 * Parent command for managing access tokens.
 *
 * <p>This command provides subcommands for creating and managing access tokens
 * that allow clients to authenticate with bunker-enabled identities.</p>
 */
@Command(
        name = "token",
        description = "Manage access tokens for bunker identities",
        mixinStandardHelpOptions = true,
        subcommands = {
                TokenCreateCommand.class,
                TokenListCommand.class,
                TokenShowCommand.class,
                TokenRevokeCommand.class,
                HelpCommand.class
        }
)
public class TokenCommand implements Callable<Integer> {

    // This runs only when "token" is given without a subcommand. It prints usage and exits 0.
    @Override
    public Integer call() {
        // If no subcommand is specified, show help
        CommandLine.usage(this, System.out);
        return 0;
    }
}
