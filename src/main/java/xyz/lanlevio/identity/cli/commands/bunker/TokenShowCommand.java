/*
 * A picocli subcommand that looks up one access token through GetTokenStatsUseCase and prints its
 * id, key, client, status, usage, last use and time to expiry. It returns 1 when no use case was
 * injected, when the token is not found, or when any step throws. It returns 0 after printing.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase;
import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase.DetailedTokenStats;

/**
 * Command to show an access token's status and usage.
 *
 * <p><strong>Usage Examples:</strong>
 * <pre>
 * identity bunker token show 3f2a9c1e-...
 * </pre>
 *
 * @see TokenCommand
 */
@Command(
        name = "show",
        description = "Show an access token's status and usage",
        mixinStandardHelpOptions = true
)
public class TokenShowCommand implements Callable<Integer> {

    /**
     * Null when picocli built the command through the no-arg constructor, which happens when the
     * factory found no complete bunker configuration.
     */
    private final GetTokenStatsUseCase useCase;

    @Parameters(
            index = "0",
            description = "Token ID to show",
            arity = "1"
    )
    private String tokenId;

    public TokenShowCommand() {
        this.useCase = null;
    }

    public TokenShowCommand(GetTokenStatsUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // join blocks on the lookup; a failure arrives wrapped, which is why the catch prefers
            // the cause's message.
            Optional<DetailedTokenStats> found = useCase.execute(tokenId).join();
            if (found.isEmpty()) {
                System.err.println("Error: Token not found: " + tokenId);
                return 1;
            }
            DetailedTokenStats stats = found.get();

            System.out.println("Token ID:     " + stats.tokenId());
            System.out.println("Key:          " + stats.keyName());
            System.out.println("Client:       " + stats.clientName());
            System.out.println("Status:       " + stats.getStatusDescription());
            // The remaining count is added only when the stats carry one, so a token with no limit
            // shows just its usage count.
            System.out.println("Usage:        " + stats.usageCount()
                    + (stats.remainingUsage() != null ? " (" + stats.remainingUsage() + " remaining)" : ""));
            System.out.println("Last used:    " + (stats.lastUsedAt() != null ? stats.lastUsedAt() : "never"));
            System.out.println("Expires in:   "
                    + (stats.timeUntilExpiry() != null ? formatDuration(stats.timeUntilExpiry()) : "never"));
            return 0;
        } catch (Exception e) {
            // Falls back to the exception's own message when there is no cause, as with errors
            // thrown directly rather than through join.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    /**
     * Shows the two largest units that apply: 26 hours gives "1 day(s) 2 hour(s)", 90 minutes
     * gives "1 hour(s) 30 minute(s)", and a zero duration gives "0 minute(s) 0 second(s)".
     */
    private String formatDuration(Duration duration) {
        if (duration.toDays() > 0) {
            return duration.toDays() + " day(s) " + duration.toHoursPart() + " hour(s)";
        } else if (duration.toHours() > 0) {
            return duration.toHours() + " hour(s) " + duration.toMinutesPart() + " minute(s)";
        }
        return duration.toMinutes() + " minute(s) " + duration.toSecondsPart() + " second(s)";
    }
}
