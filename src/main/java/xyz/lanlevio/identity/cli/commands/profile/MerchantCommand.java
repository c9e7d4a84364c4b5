/*
 * Parent picocli command grouping the merchant profile get and set subcommands. Called without a
 * subcommand, it prints its usage to standard output and returns 0.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Parent command for merchant profiles.
 */
@CommandLine.Command(
    name = "merchant",
    description = "Manage merchant profiles",
    mixinStandardHelpOptions = true,
    subcommands = {
        MerchantGetCommand.class,
        MerchantSetCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class MerchantCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        CommandLine.usage(this, System.out);
        return 0;
    }
}
