/*
 * Picocli subcommand that looks up the merchant profile for a 64-hex-character public key through
 * the profile port and prints it as aligned text or as hand-built JSON. call() validates the key,
 * blocks on the port's lookup with join(), and hands a found profile to one of two printers chosen
 * by --json. Optional profile fields are printed only when present, in both formats. Invalid keys
 * and lookup failures go to standard error with exit code 1, and a missing profile is reported
 * with exit code 0.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;

/**
 * Retrieves a merchant profile by public key.
 */
@CommandLine.Command(name = "get", description = "Get merchant profile for a public key", mixinStandardHelpOptions = true)
public class MerchantGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", description = "Public key (hex format, 64 characters)")
    private String pubkey;

    @CommandLine.Option(names = "--json", description = "Output as JSON")
    private boolean json;

    /**
     * Null only with the no-arg constructor, which call() turns into an error message and exit
     * code 1 before parsing anything.
     */
    private final ProfilePort profilePort;

    public MerchantGetCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    /**
     * No-arg constructor required by Picocli factory.
     * Creates a stub command that shows helpful error messages.
     */
    public MerchantGetCommand() {
        this.profilePort = null;
    }

    @Override
    public Integer call() {
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 1;
        }

        try {
            // Throws IllegalArgumentException for a bad key, which the first catch below prints
            // without the "fetching" prefix.
            validatePubkey(pubkey);

            // The progress line would go before the JSON, so only the formatted output has it.
            if (!json) {
                System.out.println("Fetching merchant profile for " + truncatePubkey(pubkey) + "...");
            }

            // join() blocks on the asynchronous lookup; failures it raises land in the general
            // catch.
            Optional<MerchantProfile> profileOpt = profilePort.getMerchantProfile(pubkey).join();

            if (profileOpt.isEmpty()) {
                // An absent profile is a normal result, so this exits 0; the message is plain text
                // even when --json is set.
                System.out.println("No merchant profile found for this public key.");
                return 0;
            }

            MerchantProfile profile = profileOpt.get();

            if (json) {
                printJson(profile);
            } else {
                printFormatted(profile);
            }

            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error fetching merchant profile: " + e.getMessage());
            return 1;
        }
    }

    private void printFormatted(MerchantProfile profile) {
        System.out.println("\nMerchant Profile:");
        // Prints a 50-character separator rule under the heading.
        System.out.println("\u2501".repeat(50));
        System.out.println("  Active:           " + (profile.isActive() ? "✓ Yes" : "✗ No"));
        // Categories and payment methods always get a line, showing "(none)" when empty; the three
        // descriptive fields are skipped entirely when absent.
        System.out.println("  Categories:       " + (profile.hasCategories()
                ? String.join(", ", profile.categories())
                : "(none)"));
        profile.getStoreDescription().ifPresent(v -> System.out.println("  Description:      " + v));
        profile.getLocation().ifPresent(v -> System.out.println("  Location:         " + v));
        profile.getOperatingHours().ifPresent(v -> System.out.println("  Operating Hours:  " + v));

        if (profile.hasPaymentMethods()) {
            // reduce joins display names with ", "; the orElse fallback only applies if the stream
            // is empty.
            String methods = profile.paymentMethods().stream()
                    .map(PaymentMethod::getDisplayName)
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("(none)");
            System.out.println("  Payment Methods:  " + methods);
        } else {
            System.out.println("  Payment Methods:  (none)");
        }

        // The voucher block is printed only when the profile reports a complete voucher
        // configuration.
        if (profile.hasVoucherConfig()) {
            System.out.println();
            System.out.println("  Voucher Configuration:");
            System.out.println("    Denomination:   " + profile.denominationCents() + " cents/sat");
            System.out.println("    Currency:       " + profile.voucherUnit());
            System.out.println("    Decimals:       " + profile.voucherDecimals());
            System.out.println("    Ratio:          " + profile.getIssuanceRatio() + ":1");
            // The minimum face value comes from the profile itself; this command does no
            // arithmetic on the voucher values.
            System.out.println("    Min Face Value: " + profile.getMinimumFaceValue() + " cents");
        }
        System.out.println();
    }

    private void printJson(MerchantProfile profile) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        // Each optional string field ends with ",\n" because the always-present paymentMethods
        // array follows it, so the object stays valid whichever optional fields are missing.
        sb.append("  \"active\": ").append(profile.isActive()).append(",\n");
        sb.append("  \"categories\": [");
        if (profile.hasCategories()) {
            sb.append(profile.categories().stream()
                    .map(c -> "\"" + escapeJson(c) + "\"")
                    .reduce((a, b) -> a + ", " + b)
                    .orElse(""));
        }
        sb.append("],\n");
        profile.getStoreDescription()
                .ifPresent(v -> sb.append("  \"storeDescription\": \"").append(escapeJson(v)).append("\",\n"));
        profile.getLocation().ifPresent(v -> sb.append("  \"location\": \"").append(escapeJson(v)).append("\",\n"));
        profile.getOperatingHours()
                .ifPresent(v -> sb.append("  \"operatingHours\": \"").append(escapeJson(v)).append("\",\n"));

        // Payment methods
        sb.append("  \"paymentMethods\": [");
        if (profile.hasPaymentMethods()) {
            // Payment methods are written as their codes, not the display names used by the text
            // output.
            sb.append(profile.paymentMethods().stream()
                    .map(pm -> "\"" + pm.getCode() + "\"")
                    .reduce((a, b) -> a + ", " + b)
                    .orElse(""));
        }
        // After this closing bracket every voucher field prepends its own ",\n", so absent voucher
        // fields leave no dangling comma.
        sb.append("]");

        // Optional voucher configuration fields
        profile.getDenominationCents().ifPresent(value ->
                sb.append(",\n  \"denominationCents\": ").append(value));
        profile.getVoucherUnit().ifPresent(value ->
                sb.append(",\n  \"voucherUnit\": \"").append(escapeJson(value)).append("\""));
        profile.getVoucherDecimals().ifPresent(value ->
                sb.append(",\n  \"voucherDecimals\": ").append(value));

        // Output example with no optional fields: {"active": true, "categories": [],
        // "paymentMethods": []} spread over lines.
        sb.append("\n}");
        System.out.println(sb);
    }

    private String escapeJson(String value) {
        // Backslashes are escaped first; doing it later would double the backslashes added for
        // quotes and control characters.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private void validatePubkey(String pubkey) {
        // Requires exactly 64 characters, all hex digits in either case; null is rejected here
        // rather than failing later.
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        // Keeps the first and last 8 characters, so a 64-character key prints as 19 characters;
        // keys of 16 or fewer characters are returned unchanged.
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
