/*
 * Creates an access token for a named key through the bunker and prints its details, including a
 * connection string when the result carries one. call() first parses --expires-in into a Duration
 * with parseExpiration and echoes the request settings. It then builds a CreateTokenRequest from
 * the key name, client name, optional policy ID, lifetime and usage cap, and waits on the use case
 * with join(). Bad expiration input is raised as IllegalArgumentException and printed as is, while
 * other failures print their cause's message when one exists. Every failure path returns 1, and
 * success returns 0.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase.CreateTokenRequest;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Creates a new access token for a key.
 *
 * <p>Usage:
 * <pre>
 * token create &lt;key-name&gt; --client &lt;name&gt; [--policy &lt;policy-id&gt;] [--expires-in &lt;duration&gt;] [--max-usage &lt;n&gt;]
 * </pre>
 * </p>
 */
@Command(
        name = "create",
        description = "Create a new access token",
        mixinStandardHelpOptions = true
)
public class TokenCreateCommand implements Callable<Integer> {

    /**
     * The use case for creating tokens; null when no bunker connection is available.
     */
    private final CreateAccessTokenUseCase useCase;

    @Parameters(
            index = "0",
            description = "Name of the key to create a token for",
            arity = "1"
    )
    private String keyName;

    @Option(
            names = {"-c", "--client"},
            description = "Client name/description",
            required = true
    )
    private String clientName;

    @Option(
            names = {"-p", "--policy"},
            description = "Policy ID to attach to this token"
    )
    private String policyId;

    @Option(
            names = "--expires-in",
            description = "Token expiration (e.g., '30d' for 30 days, '24h' for 24 hours)"
    )
    private String expiresIn;

    @Option(
            names = "--max-usage",
            description = "Maximum number of times this token can be used"
    )
    private Long maxUsage;

    @Option(
            names = "--storage-dir",
            description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Matches a run of digits followed by one unit letter, in either case. Input such as '1.5h',
     * '2w' or '1h30m' fails to match.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)([dhms])$", Pattern.CASE_INSENSITIVE);

    /**
     * Default constructor; leaves the use case unset.
     */
    public TokenCreateCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with the given use case.
     *
     * @param useCase the use case for creating tokens
     */
    public TokenCreateCommand(CreateAccessTokenUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            // Without a use case the command returns 1 before parsing the expiration or printing
            // anything on stdout.
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // Parse expiration duration
            Duration lifetime = parseExpiration(expiresIn);

            System.out.println("Creating access token...");
            System.out.println("  Key:       " + keyName);
            System.out.println("  Client:    " + clientName);
            // Optional settings are echoed only when given; a null policy ID, lifetime or max
            // usage goes into the request as null.
            if (policyId != null) {
                System.out.println("  Policy:    " + policyId);
            }
            if (lifetime != null) {
                System.out.println("  Expires:   " + formatDuration(lifetime));
            }
            if (maxUsage != null) {
                System.out.println("  Max usage: " + maxUsage);
            }

            // Build request
            CreateTokenRequest request = new CreateTokenRequest(
                    keyName,
                    clientName,
                    policyId,
                    lifetime,
                    maxUsage
            );

            // Execute use case
            AccessToken token = useCase.execute(request).join();

            System.out.println();
            System.out.println("═".repeat(60));
            System.out.println("Token created successfully!");
            System.out.println("═".repeat(60));
            System.out.println();
            System.out.println("Token ID:     " + token.getId());
            System.out.println("Client:       " + token.getClientName());
            System.out.println("Key:          " + token.getKeyName());
            if (token.getPolicyId().isPresent()) {
                System.out.println("Policy:       " + token.getPolicyId().get());
            }
            if (token.getExpiresAt().isPresent()) {
                System.out.println("Expires:      " + token.getExpiresAt().get());
            }
            // The save notice is printed only when a connection string is returned; without one
            // this whole block is skipped.
            if (token.getConnectionString().isPresent()) {
                System.out.println();
                System.out.println("Connection string (bunker URL):");
                System.out.println("  " + token.getConnectionString().get());
                System.out.println();
                System.out.println("IMPORTANT: Save this connection string!");
                System.out.println("It cannot be retrieved later.");
            }
            System.out.println("═".repeat(60));

            return 0;
        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    /**
     * Parses an expiration string like "30d", "24h", "60s" into a Duration.
     *
     * @param expirationStr the expiration string to parse
     * @return the parsed duration, or null if input is null/blank
     */
    private Duration parseExpiration(String expirationStr) {
        if (expirationStr == null || expirationStr.isBlank()) {
            return null;
        }

        // Input is trimmed before matching, so ' 24h ' is accepted. The pattern ignores case and
        // the unit is lowercased, so '24H' also means 24 hours.
        Matcher matcher = DURATION_PATTERN.matcher(expirationStr.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "Invalid expiration format: " + expirationStr +
                    ". Use format like '30d' (days), '24h' (hours), '30m' (minutes), or '60s' (seconds)");
        }

        long value = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2).toLowerCase();

        // After the pattern match only d, h, m and s can reach this switch; 'm' means minutes.
        return switch (unit) {
            case "d" -> Duration.ofDays(value);
            case "h" -> Duration.ofHours(value);
            case "m" -> Duration.ofMinutes(value);
            case "s" -> Duration.ofSeconds(value);
            default -> throw new IllegalArgumentException("Invalid duration unit: " + unit);
        };
    }

    /**
     * Reports only the largest whole unit and drops the rest: 36 hours gives '1 day(s)' and 90
     * minutes gives '1 hour(s)'. A zero duration such as '0d' fails every test and prints '0
     * second(s)'.
     */
    private String formatDuration(Duration duration) {
        if (duration.toDays() > 0) {
            return duration.toDays() + " day(s)";
        } else if (duration.toHours() > 0) {
            return duration.toHours() + " hour(s)";
        } else if (duration.toMinutes() > 0) {
            return duration.toMinutes() + " minute(s)";
        } else {
            return duration.toSeconds() + " second(s)";
        }
    }
}
