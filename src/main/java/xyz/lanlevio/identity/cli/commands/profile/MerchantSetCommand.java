/*
 * Picocli subcommand that writes a merchant profile for a 64-hex-character public key through the
 * profile port. It first fetches the stored profile and merges it with the options given: each
 * field left unset keeps its stored value, or the value of MerchantProfile.inactive() when nothing
 * is stored. The active flag is the exception and always comes from the flags. After the profile
 * is built and saved, it echoes the options that were given, plus the merged voucher
 * configuration. Bad keys and port failures print to standard error and return exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;

/**
 * Sets/updates a merchant profile for a public key.
 */
@CommandLine.Command(name = "set", description = "Set/update merchant profile for a public key", mixinStandardHelpOptions = true)
public class MerchantSetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", description = "Public key (hex format, 64 characters)")
    private String pubkey;

    /**
     * Defaults to true and fallbackValue makes a bare --active mean true, so a profile is set
     * active unless --inactive is given or --active=false is passed.
     */
    @CommandLine.Option(names = "--active", description = "Set merchant as active", defaultValue = "true", fallbackValue = "true")
    private boolean active;

    /**
     * Overrides --active: giving both flags yields an inactive profile.
     */
    @CommandLine.Option(names = "--inactive", description = "Set merchant as inactive")
    private boolean inactive;

    /**
     * Picocli splits each value on commas, so "--categories food,drinks" yields two entries; null
     * means the option was not given and stored categories are kept.
     */
    @CommandLine.Option(names = "--categories", description = "Business categories (comma-separated)", split = ",")
    private List<String> categories;

    @CommandLine.Option(names = "--description", description = "Store description")
    private String storeDescription;

    @CommandLine.Option(names = "--location", description = "Physical location or service area")
    private String location;

    @CommandLine.Option(names = "--hours", description = "Operating hours (e.g., 'Mon-Fri 9:00-17:00')")
    private String operatingHours;

    /**
     * Codes are converted by parsePaymentMethods; unknown codes are warned about and dropped
     * rather than failing the command.
     */
    @CommandLine.Option(names = "--payment-methods", description = "Accepted payment methods (comma-separated codes: lightning,ecash,credit_card,cash,mobile_money,bank_transfer,bitcoin_onchain,voucher)", split = ",")
    private List<String> paymentMethods;

    /**
     * Integer rather than int so null can mean "not given", which lets the stored value be kept;
     * the two following voucher options use the same rule.
     */
    @CommandLine.Option(names = "--denomination", description = "Voucher denomination in minor units per sat (e.g., 5 = €0.05/sat)")
    private Integer denominationCents;

    @CommandLine.Option(names = "--voucher-unit", description = "Voucher currency code (e.g., EUR, USD)")
    private String voucherUnit;

    @CommandLine.Option(names = "--voucher-decimals", description = "Voucher currency decimal places (e.g., 2 for EUR)")
    private Integer voucherDecimals;

    /**
     * Null only with the no-arg constructor, which call() reports before touching any option.
     */
    private final ProfilePort profilePort;

    public MerchantSetCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    /**
     * No-arg constructor required by Picocli factory.
     * Creates a stub command that shows helpful error messages.
     */
    public MerchantSetCommand() {
        this.profilePort = null;
    }

    @Override
    public Integer call() {
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 1;
        }

        try {
            validatePubkey(pubkey);

            System.out.println("Setting merchant profile for " + truncatePubkey(pubkey) + "...");

            // Not merged with the stored profile: running the command without either flag marks
            // the merchant active again.
            boolean isActive = !inactive && active;
            // Empty when the option was absent or every code was unknown; either way the stored
            // methods are kept below.
            Set<PaymentMethod> methods = parsePaymentMethods(paymentMethods);

            // Get existing profile to preserve fields not specified
            Optional<MerchantProfile> existing = profilePort.getMerchantProfile(pubkey).join();
            // With no stored profile, fields not given fall back to whatever
            // MerchantProfile.inactive() holds.
            MerchantProfile existingProfile = existing.orElse(MerchantProfile.inactive());

            // Preserve voucher config from existing profile if not explicitly provided
            Integer effectiveDenomination = denominationCents != null
                    ? denominationCents
                    : existingProfile.getDenominationCents().orElse(null);
            String effectiveVoucherUnit = voucherUnit != null
                    ? voucherUnit
                    : existingProfile.getVoucherUnit().orElse(null);
            Integer effectiveVoucherDecimals = voucherDecimals != null
                    ? voucherDecimals
                    : existingProfile.getVoucherDecimals().orElse(null);

            // Every field uses the option when given and the stored value otherwise; an explicitly
            // empty categories list still replaces the stored one because only null falls back.
            MerchantProfile profile = MerchantProfile.builder()
                    .active(isActive)
                    .categories(categories != null ? categories : existingProfile.categories())
                    .storeDescription(storeDescription != null ? storeDescription : existingProfile.getStoreDescription().orElse(null))
                    .location(location != null ? location : existingProfile.getLocation().orElse(null))
                    .operatingHours(operatingHours != null ? operatingHours : existingProfile.getOperatingHours().orElse(null))
                    .paymentMethods(!methods.isEmpty() ? methods : existingProfile.paymentMethods())
                    .denominationCents(effectiveDenomination)
                    .voucherUnit(effectiveVoucherUnit)
                    .voucherDecimals(effectiveVoucherDecimals)
                    .build();

            // join() blocks until the write completes, so the success line prints only after the
            // port has finished without throwing.
            profilePort.setMerchantProfile(pubkey, profile).join();

            System.out.println("✓ Merchant profile updated successfully");
            System.out.println();
            // The summary lists only values given on this run, not the merged profile, except for
            // the voucher block, which uses the built profile.
            System.out.println("  Active:           " + (isActive ? "✓ Yes" : "✗ No"));
            if (categories != null && !categories.isEmpty()) {
                System.out.println("  Categories:       " + String.join(", ", categories));
            }
            if (storeDescription != null) {
                System.out.println("  Description:      " + storeDescription);
            }
            if (location != null) {
                System.out.println("  Location:         " + location);
            }
            if (operatingHours != null) {
                System.out.println("  Operating Hours:  " + operatingHours);
            }
            // Methods are printed in the EnumSet's enum order, not the order they were typed.
            if (!methods.isEmpty()) {
                String methodsStr = methods.stream()
                        .map(PaymentMethod::getDisplayName)
                        .collect(Collectors.joining(", "));
                System.out.println("  Payment Methods:  " + methodsStr);
            }

            // Show voucher configuration if present
            if (profile.hasVoucherConfig()) {
                // Uses the merged profile, so a complete configuration assembled partly from
                // stored values is shown here.
                System.out.println();
                System.out.println("  Voucher Configuration:");
                System.out.println("    Denomination:   " + profile.denominationCents() + " cents/sat");
                System.out.println("    Currency:       " + profile.voucherUnit());
                System.out.println("    Decimals:       " + profile.voucherDecimals());
                System.out.println("    Ratio:          " + profile.getIssuanceRatio() + ":1");
            } else if (denominationCents != null || voucherUnit != null || voucherDecimals != null) {
                // Reached when some voucher option was given but the merged profile still lacks a
                // full configuration, for example a denomination with no unit stored or given.
                System.out.println();
                System.out.println("  Voucher Configuration: incomplete (requires denomination, unit, and decimals)");
            }

            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error setting merchant profile: " + e.getMessage());
            return 1;
        }
    }

    private Set<PaymentMethod> parsePaymentMethods(List<String> codes) {
        // Absent or empty input returns an empty set, which call() treats as "keep stored
        // methods".
        if (codes == null || codes.isEmpty()) {
            return Set.of();
        }
        // EnumSet drops duplicate codes and keeps the enum's declaration order.
        Set<PaymentMethod> result = EnumSet.noneOf(PaymentMethod.class);
        for (String code : codes) {
            // Codes are trimmed and lowercased first, so " Lightning" and "LIGHTNING" both
            // resolve; the warning echoes the code as typed.
            PaymentMethod.fromCode(code.trim().toLowerCase()).ifPresentOrElse(
                    result::add,
                    () -> System.err.println("Warning: Unknown payment method code: " + code)
            );
        }
        return result;
    }

    private void validatePubkey(String pubkey) {
        // Same rule as the get command: exactly 64 hex digits in either case, null rejected.
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        // First 8 and last 8 characters around "...", 19 characters for a valid 64-character key.
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
