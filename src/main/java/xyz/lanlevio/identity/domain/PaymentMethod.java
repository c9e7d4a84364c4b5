package xyz.lanlevio.identity.domain;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enum representing the payment methods a merchant can accept.
 *
 * <p>This enum is used to identify how merchants can receive payment from customers.
 *
 * <p>Merchants advertise their accepted payment methods in their merchant profile,
 * allowing customers to filter vendors based on their preferred payment options.
 *
 * <p>Usage example:
 * <pre>{@code
 * Set<PaymentMethod> merchantAccepts = Set.of(
 *     PaymentMethod.LIGHTNING,
 *     PaymentMethod.ECASH
 * );
 * }</pre>
 *
 */
public enum PaymentMethod {

    /**
     * Bitcoin Lightning Network payments.
     */
    LIGHTNING("lightning", "Lightning Network"),

    /**
     * Ecash tokens.
     */
    ECASH("ecash", "Ecash"),

    /**
     * Credit card payments.
     */
    CREDIT_CARD("credit_card", "Credit Card"),

    /**
     * Cash payments.
     */
    CASH("cash", "Cash"),

    /**
     * Mobile money providers (M-Pesa, Airtel Money, etc.).
     */
    MOBILE_MONEY("mobile_money", "Mobile Money"),

    /**
     * Bank transfers.
     */
    BANK_TRANSFER("bank_transfer", "Bank Transfer"),

    /**
     * Bitcoin on-chain transactions.
     */
    BITCOIN_ONCHAIN("bitcoin_onchain", "Bitcoin (On-chain)"),

    /**
     * Merchant vouchers.
     */
    VOUCHER("voucher", "Voucher");

    private final String code;
    private final String displayName;

    PaymentMethod(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /**
     * Returns the machine-readable code for this payment method.
     *
     * @return the payment method code (e.g., "lightning", "ecash")
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the human-readable display name for this payment method.
     *
     * @return the display name (e.g., "Lightning Network", "Ecash")
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Attempts to resolve a PaymentMethod from its string code.
     *
     * @param code the payment method code (case-insensitive)
     * @return an Optional containing the PaymentMethod if found, empty otherwise
     */
    public static Optional<PaymentMethod> fromCode(String code) {
        // Null and blank inputs give an empty result rather than an exception.
        if (code == null || code.isBlank()) {
            return Optional.empty();
        }

        // Matching is case-insensitive only because every declared code is lowercase. A constant
        // whose code contained uppercase letters could never be found.
        String normalizedCode = code.trim().toLowerCase();
        // findFirst returns the first match in declaration order.
        return Arrays.stream(values())
                .filter(pm -> pm.code.equals(normalizedCode))
                .findFirst();
    }

    /**
     * Resolves a PaymentMethod from its code, throwing an exception if not found.
     *
     * @param code the payment method code (case-insensitive)
     * @return the corresponding PaymentMethod
     * @throws IllegalArgumentException if the code does not match any payment method
     */
    public static PaymentMethod requireFromCode(String code) {
        // The message lists every code in declaration order, and a null code appears as "null".
        return fromCode(code)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown payment method code: " + code +
                        ". Valid codes are: " + Arrays.toString(
                                Arrays.stream(values())
                                        .map(PaymentMethod::getCode)
                                        .toArray())
                ));
    }

    /**
     * Checks if a given code represents a valid payment method.
     *
     * @param code the payment method code to validate
     * @return true if the code is valid, false otherwise
     */
    public static boolean isValidCode(String code) {
        // Returns true only for codes that fromCode resolves, so null and blank give false.
        return fromCode(code).isPresent();
    }
}
