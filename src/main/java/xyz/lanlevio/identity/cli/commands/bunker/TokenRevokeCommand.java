/*
 * Picocli subcommand that revokes either one access token by ID or, with --all and --key, every
 * token of one key, through the injected revoke use case. call() checks the option combination and
 * picks a path. Each path prints what it will do and asks for a typed confirmation unless --force
 * is set. It then blocks on the use case's result with join() and maps that result to exit code 0
 * or 1. Built with the no-arg constructor, the command has no use case and only prints setup
 * guidance.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Revokes an access token.
 */
@CommandLine.Command(name = "revoke", description = "Revoke an access token", mixinStandardHelpOptions = true)
public class TokenRevokeCommand implements Callable<Integer> {

    /**
     * Null only when built through the no-arg constructor; call() checks this before any other
     * validation, so a stub command never reaches the revoke paths.
     */
    private final RevokeAccessTokenUseCase useCase;

    /**
     * Optional (arity 0..1) because the --all path identifies tokens by key name instead; call()
     * enforces that it is present whenever --all is absent.
     */
    @CommandLine.Parameters(index = "0", description = "Token ID to revoke", arity = "0..1")
    private String tokenId;

    @CommandLine.Option(names = {"-k", "--key"}, description = "Key name (for revoking all tokens)")
    private String keyName;

    @CommandLine.Option(names = "--all", description = "Revoke all tokens for the specified key")
    private boolean revokeAll;

    @CommandLine.Option(names = {"-f", "--force"}, description = "Skip confirmation prompt")
    private boolean force;

    @CommandLine.Option(names = "--storage-dir", description = "Identity storage directory",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    /**
     * No-arg constructor required by Picocli factory.
     * Creates a stub command that shows helpful error messages.
     */
    public TokenRevokeCommand() {
        this.useCase = null;
    }

    /**
     * Creates a TokenRevokeCommand with an injected use case.
     *
     * @param useCase the revoke use case
     */
    public TokenRevokeCommand(RevokeAccessTokenUseCase useCase) {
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

            // Option checks run in this order, so a missing key with --all is reported before a
            // missing token ID; if both a token ID and --all are given, --all wins and the ID is
            // ignored.
            if (revokeAll && keyName == null) {
                System.err.println("Error: --key is required when using --all");
                return 1;
            }

            if (!revokeAll && tokenId == null) {
                System.err.println("Error: Token ID is required (or use --all --key)");
                return 1;
            }

            if (revokeAll) {
                return revokeAllTokens();
            }

            return revokeSingleToken();

        } catch (IllegalStateException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            // Prefers the cause's message, so an exception that only wraps another failure, as
            // join() does with its CompletionException, reports the underlying error instead of
            // the wrapper's text.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    private Integer revokeSingleToken() throws Exception {
        System.out.println("Revoking token...");
        System.out.println("  Token ID: " + tokenId);

        if (!force) {
            System.out.println();
            System.out.println("WARNING: This action cannot be undone.");
            System.out.println("The token will no longer be able to request signatures.");

            // The reply must equal the phrase exactly, case included; anything else, including a
            // null reply, counts as a refusal.
            String response = PasswordPrompt.promptForText(
                    "Type 'REVOKE' to confirm: ");
            if (!"REVOKE".equals(response)) {
                System.out.println("Cancelled.");
                // Cancelling is not an error, so the command exits with 0 and nothing is revoked.
                return 0;
            }
        }

        // join() blocks until the use case completes; a failed future surfaces as an exception
        // handled in call().
        RevokeAccessTokenUseCase.RevokeTokenResult result = useCase.execute(tokenId).join();

        if (result.success()) {
            System.out.println();
            // A token that was already revoked still counts as success and exits with 0, only with
            // a different message.
            if (result.alreadyRevoked()) {
                System.out.println("Token was already revoked.");
            } else {
                System.out.println("Token revoked successfully.");
            }
            if (result.keyName() != null) {
                System.out.println("  Key: " + result.keyName());
            }
            if (result.clientName() != null) {
                System.out.println("  Client: " + result.clientName());
            }
            return 0;
        }

        // Falls back to a generic message naming the token ID when the use case gives no reason.
        String errorMsg = result.errorMessage() != null
                ? result.errorMessage()
                : "Token not found or could not be revoked: " + tokenId;
        System.err.println("Error: " + errorMsg);
        return 1;
    }

    private Integer revokeAllTokens() throws Exception {
        System.out.println("Revoking all tokens for key...");
        System.out.println("  Key: " + keyName);

        if (!force) {
            System.out.println();
            System.out.println("WARNING: This will revoke ALL tokens for this key!");
            System.out.println("All clients using these tokens will lose access.");

            String response = PasswordPrompt.promptForText(
                    "Type 'REVOKE ALL' to confirm: ");
            if (!"REVOKE ALL".equals(response)) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        // Unlike the single-token path, the bulk result reports counts instead of a success flag,
        // so the exit code is derived from those counts below.
        RevokeAccessTokenUseCase.BulkRevokeResult result = useCase.revokeAllForKey(keyName).join();

        System.out.println();
        // Three outcomes: some revoked exits 0 even if others failed (for example 2 of 3 prints
        // "Revoked 2 of 3" plus a warning); nothing attempted also exits 0; attempts made but none
        // revoked exits 1.
        if (result.revoked() > 0) {
            System.out.println("Revoked " + result.revoked() + " of " + result.attempted() +
                    " token(s) for key '" + keyName + "'");
            if (result.isPartialSuccess()) {
                System.out.println("Warning: Some tokens could not be revoked.");
            }
        } else if (result.attempted() == 0) {
            System.out.println("No active tokens found for key '" + keyName + "'");
        } else {
            // Reached only when at least one token was attempted and none was revoked.
            System.err.println("Error: Failed to revoke tokens for key '" + keyName + "'");
            if (result.error() != null) {
                System.err.println("  " + result.error());
            }
            return 1;
        }

        return 0;
    }

}
