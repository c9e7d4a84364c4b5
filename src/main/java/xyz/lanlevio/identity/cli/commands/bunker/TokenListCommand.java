/*
 * Lists the access tokens of one key as a fixed-width table. The list can be narrowed to active or
 * revoked tokens, and verbose mode adds each token's policy, creation and last-use details. After
 * confirming a use case was supplied, call() picks a TokenFilter from the flags and waits on the
 * use case with join(). It prints one row per token while counting valid and revoked ones, then
 * ends with a total line. formatUsage and truncate shape individual cells, and failures print an
 * 'Error:' line on stderr and return 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase.TokenFilter;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Lists all access tokens for a key.
 *
 * <p>Usage:
 * <pre>
 * token list &lt;key-name&gt; [--active-only] [--revoked-only] [-v]
 * </pre>
 * </p>
 */
@Command(
        name = "list",
        description = "List access tokens for a key",
        mixinStandardHelpOptions = true
)
public class TokenListCommand implements Callable<Integer> {

    /**
     * Only the date is shown in the table, in UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

    /**
     * The use case for listing tokens; null when no bunker connection is available.
     */
    private final ListAccessTokensUseCase useCase;

    @Parameters(
            index = "0",
            description = "Name of the key to list tokens for",
            arity = "1"
    )
    private String keyName;

    @Option(
            names = "--active-only",
            description = "Only show active (non-revoked, non-expired) tokens"
    )
    private boolean activeOnly;

    @Option(
            names = "--revoked-only",
            description = "Only show revoked tokens"
    )
    private boolean revokedOnly;

    @Option(
            names = {"-v", "--verbose"},
            description = "Show detailed information"
    )
    private boolean verbose;

    @Option(
            names = "--storage-dir",
            description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Default constructor; leaves the use case unset.
     */
    public TokenListCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with the given use case.
     *
     * @param useCase the use case for listing tokens
     */
    public TokenListCommand(ListAccessTokensUseCase useCase) {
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

            System.out.println("Listing tokens for key: " + keyName);
            System.out.println("  Filter: " + getFilterDescription());

            // Determine filter
            TokenFilter filter = TokenFilter.all();
            // The filter starts as all tokens and --active-only is checked first, so giving both
            // flags lists only active tokens.
            if (activeOnly) {
                filter = TokenFilter.onlyActive();
            } else if (revokedOnly) {
                filter = TokenFilter.onlyRevoked();
            }

            // Execute use case
            List<AccessToken> tokens = useCase.execute(keyName, filter).join();

            // No tokens is a normal outcome: a notice and exit code 0, with no table.
            if (tokens.isEmpty()) {
                System.out.println("\nNo tokens found.");
                return 0;
            }

            System.out.println();
            System.out.println("─".repeat(80));
            String header = String.format("%-16s %-20s %-10s %-12s %-12s",
                    "ID", "CLIENT", "VALID", "USAGE", "EXPIRES");
            System.out.println(header);
            System.out.println("─".repeat(80));

            int activeCount = 0;
            int revokedCount = 0;
            for (AccessToken token : tokens) {
                boolean isValid = token.isValid();
                boolean isRevoked = token.isRevoked();
                // The two counters are independent, so a token that is neither valid nor revoked
                // adds to neither. With 5 tokens, 3 valid, 1 revoked and 1 expired, the total line
                // reads '5 tokens (3 active, 1 revoked)'.
                if (isValid) activeCount++;
                if (isRevoked) revokedCount++;

                // Revocation is tested before validity, so a revoked token always shows 'revoked'.
                // A token that is neither revoked nor valid shows 'expired'.
                String validStatus = isRevoked ? "revoked" : (isValid ? "yes" : "expired");

                String usageStr = formatUsage(token);
                // The table shows only the UTC date of the expiry, or 'never' when there is none.
                // The verbose lines below print full timestamps in their string form.
                String expiresStr = token.getExpiresAt()
                        .map(exp -> DATE_FORMAT.format(exp))
                        .orElse("never");

                System.out.printf("%-16s %-20s %-10s %-12s %-12s%n",
                        truncate(token.getId(), 16),
                        truncate(token.getClientName(), 20),
                        validStatus,
                        usageStr,
                        expiresStr);

                // Verbose lines sit indented under the row, and each token's block ends with a
                // blank line.
                if (verbose) {
                    if (token.getPolicyId().isPresent()) {
                        System.out.println("    Policy: " + token.getPolicyId().get());
                    }
                    if (token.getCreatedAt() != null) {
                        System.out.println("    Created: " + token.getCreatedAt());
                    }
                    if (token.getLastUsedAt().isPresent()) {
                        System.out.println("    Last used: " + token.getLastUsedAt().get());
                    }
                    System.out.println();
                }
            }

            System.out.println("─".repeat(80));
            System.out.println("Total: " + tokens.size() + " tokens (" +
                    activeCount + " active, " + revokedCount + " revoked)");

            return 0;
        } catch (Exception e) {
            // Prefers the cause's message, so a failure wrapped by join() shows the underlying
            // error.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    private String getFilterDescription() {
        // Checked in the same order as the filter, where --active-only takes precedence.
        if (activeOnly) return "active only";
        if (revokedOnly) return "revoked only";
        return "all tokens";
    }

    private String formatUsage(AccessToken token) {
        // Usage is shown as current/max, such as '4/10', or as the count over an infinity sign
        // when no cap is set, such as '4/∞'.
        long current = token.getUsageCount();
        return token.getMaxUsage()
                .map(max -> current + "/" + max)
                .orElse(current + "/\u221E");  // infinity symbol
    }

    /**
     * Cuts a value longer than maxLength to its first maxLength-3 characters plus '...'. A
     * 24-character ID in the 16-wide column becomes 13 characters and '...'. Null becomes an empty
     * cell.
     */
    private String truncate(String value, int maxLength) {
        if (value == null) return "";
        if (value.length() <= maxLength) return value;
        return value.substring(0, maxLength - 3) + "...";
    }
}
