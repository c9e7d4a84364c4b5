package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;

/**
 * Policy management command group for bunker identities.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * # Create a policy to allow only kind 0 and 1 events
 * identity bunker policy create "Metadata Only" \
 *     --allow-kind 0 \
 *     --allow-kind 1 \
 *     --deny-method get_public_key
 *
 * # List all policies
 * identity bunker policy list
 *
 * # Show policy details
 * identity bunker policy show &lt;policy-id&gt;
 *
 * # Attach a policy to a bunker identity
 * identity bunker policy attach &lt;policy-id&gt; &lt;key-name&gt;
 *
 * # Delete a policy
 * identity bunker policy delete &lt;policy-id&gt;
 * </pre>
 *
 * @see BunkerCommand
 */
@Command(
        name = "policy",
        description = "Manage signing policies for bunker identities",
        mixinStandardHelpOptions = true,
        subcommands = {
                PolicyCreateCommand.class,
                PolicyListCommand.class,
                PolicyShowCommand.class,
                PolicyAttachCommand.class,
                PolicyDeleteCommand.class,
                HelpCommand.class
        }
)
public class PolicyCommand implements Callable<Integer> {

    // This runs only when "policy" is given without a subcommand. Printing usage and returning 0
    // treats the bare group as a help request, not an error.
    @Override
    public Integer call() {
        // Show help when no subcommand is specified
        CommandLine.usage(this, System.out);
        return 0;
    }
}
