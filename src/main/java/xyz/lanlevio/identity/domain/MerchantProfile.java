package xyz.lanlevio.identity.domain;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Represents a merchant profile with business-specific metadata.
 *
 * <p>A MerchantProfile holds merchant-specific fields
 * such as business categories, store location, and payment methods.
 *
 * <p>Merchant profiles are stored as NIP-78 application-specific data
 * events (kind 30078) with the "d" tag set to "imani:merchant".
 *
 * <p>Usage example:
 * <pre>{@code
 * MerchantProfile merchant = MerchantProfile.builder()
 *     .active(true)
 *     .categories(List.of("restaurant", "cafe"))
 *     .storeDescription("Cozy coffee shop")
 *     .location("San Francisco, CA")
 *     .operatingHours("Mon-Fri: 7am-7pm")
 *     .paymentMethods(Set.of(PaymentMethod.LIGHTNING, PaymentMethod.ECASH))
 *     .build();
 * }</pre>
 *
 */
public record MerchantProfile(
        boolean active,
        List<String> categories,
        String storeDescription,
        String location,
        String operatingHours,
        Set<PaymentMethod> paymentMethods,
        Integer denominationCents,  // e.g., 100 for $1.00, 1000 for $10.00
        String voucherUnit,         // ISO 4217 currency code (e.g., "USD", "EUR")
        Integer voucherDecimals,     // Decimal places for the unit (2 for USD/EUR, 0 for HUF/JPY)
        Integer voucherValidityDays  // NULL = no expiration
) {

    /**
     * The NIP-78 d tag value for merchant profiles.
     */
    public static final String D_TAG = "imani:merchant";

    /**
     * The NIP-78 event kind for merchant profiles.
     */
    public static final int KIND = 30078;

    /**
     * Compact constructor with defensive copying for mutable collections.
     */
    public MerchantProfile {
        // List.copyOf detaches the record from the caller's list and makes it unmodifiable. It
        // throws NullPointerException if any category is null. A null list becomes an empty list,
        // so categories is never null after construction.
        categories = categories != null ? List.copyOf(categories) : List.of();
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, so empty or null input goes to Set.of() instead. A non-empty set is
        // copied into an EnumSet, which iterates in the enum's declaration order whatever the
        // input order, and is then wrapped read-only. A null element throws NullPointerException.
        paymentMethods = paymentMethods != null && !paymentMethods.isEmpty()
                ? Collections.unmodifiableSet(EnumSet.copyOf(paymentMethods))
                : Set.of();
    }

    /**
     * Creates an inactive merchant profile (not selling).
     *
     * @return an inactive merchant profile
     */
    public static MerchantProfile inactive() {
        // Every optional field is null and there are no categories or payment methods, so
        // hasVoucherConfig is false for this profile.
        return new MerchantProfile(false, List.of(), null, null, null, Set.of(), null, null, null, null);
    }

    /**
     * Creates an active merchant profile with the specified categories.
     *
     * @param categories the merchant categories
     * @return an active merchant profile
     */
    public static MerchantProfile active(List<String> categories) {
        // The constructor turns null categories into an empty list. No payment methods or voucher
        // config are set.
        return new MerchantProfile(true, categories, null, null, null, Set.of(), null, null, null, null);
    }

    /**
     * Creates a builder for constructing merchant profiles.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Checks if this profile represents a merchant.
     *
     * <p>A profile is always a merchant if it's an instance of MerchantProfile,
     * regardless of active status.
     *
     * @return always true for MerchantProfile instances
     */
    public boolean isMerchant() {
        // Being this type is what marks a merchant, so active is ignored here. Use isActive to
        // check whether it is selling.
        return true;
    }

    /**
     * Checks if the merchant is currently active (selling).
     *
     * @return true if the merchant is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Checks if this merchant sells the specified category (case-insensitive).
     *
     * @param category the category to check
     * @return true if the merchant has this category
     */
    public boolean hasCategory(String category) {
        if (category == null || category.isBlank()) {
            return false;
        }
        // The query and the stored categories are both trimmed and lowercased, so a stored " Cafe"
        // matches "cafe". Null or blank queries have already returned false.
        String normalizedCategory = category.trim().toLowerCase();
        return categories.stream()
                .map(c -> c.trim().toLowerCase())
                .anyMatch(c -> c.equals(normalizedCategory));
    }

    /**
     * Checks if this merchant has any categories.
     *
     * @return true if the merchant has category tags
     */
    public boolean hasCategories() {
        return !categories.isEmpty();
    }

    /**
     * Returns all merchant categories.
     *
     * @return the list of categories (may be empty)
     */
    public List<String> getCategories() {
        // The constructor has already made this list unmodifiable, so it is returned without
        // another copy.
        return categories;
    }

    /**
     * Checks if this merchant accepts the specified payment method.
     *
     * @param method the payment method to check
     * @return true if the method is accepted
     */
    public boolean acceptsPaymentMethod(PaymentMethod method) {
        // A null method is answered with false rather than being passed to contains.
        return method != null && paymentMethods.contains(method);
    }

    /**
     * Checks if this merchant accepts Lightning payments.
     *
     * @return true if Lightning is accepted
     */
    public boolean acceptsLightning() {
        return acceptsPaymentMethod(PaymentMethod.LIGHTNING);
    }

    /**
     * Checks if this merchant accepts ecash payments.
     *
     * @return true if ecash is accepted
     */
    public boolean acceptsEcash() {
        return acceptsPaymentMethod(PaymentMethod.ECASH);
    }

    /**
     * Checks if this merchant accepts credit card payments.
     *
     * @return true if credit card is accepted
     */
    public boolean acceptsCreditCard() {
        return acceptsPaymentMethod(PaymentMethod.CREDIT_CARD);
    }

    /**
     * Checks if this merchant accepts cash payments.
     *
     * @return true if cash is accepted
     */
    public boolean acceptsCash() {
        return acceptsPaymentMethod(PaymentMethod.CASH);
    }

    /**
     * Checks if this merchant accepts mobile money payments.
     *
     * @return true if mobile money is accepted
     */
    public boolean acceptsMobileMoney() {
        return acceptsPaymentMethod(PaymentMethod.MOBILE_MONEY);
    }

    /**
     * Checks if this merchant accepts bank transfer payments.
     *
     * @return true if bank transfer is accepted
     */
    public boolean acceptsBankTransfer() {
        return acceptsPaymentMethod(PaymentMethod.BANK_TRANSFER);
    }

    /**
     * Checks if this merchant accepts Bitcoin on-chain payments.
     *
     * @return true if Bitcoin on-chain is accepted
     */
    public boolean acceptsBitcoinOnchain() {
        return acceptsPaymentMethod(PaymentMethod.BITCOIN_ONCHAIN);
    }

    /**
     * Checks if this merchant accepts voucher payments.
     *
     * @return true if voucher is accepted
     */
    public boolean acceptsVoucher() {
        return acceptsPaymentMethod(PaymentMethod.VOUCHER);
    }

    /**
     * Checks if this merchant has any payment methods configured.
     *
     * @return true if the merchant has payment methods
     */
    public boolean hasPaymentMethods() {
        return !paymentMethods.isEmpty();
    }

    /**
     * Returns all accepted payment methods.
     *
     * @return the set of payment methods (may be empty)
     */
    public Set<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Returns the store description.
     *
     * @return an Optional containing the description, or empty if not set
     */
    public Optional<String> getStoreDescription() {
        return Optional.ofNullable(storeDescription);
    }

    /**
     * Returns the store location.
     *
     * @return an Optional containing the location, or empty if not set
     */
    public Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    /**
     * Returns the operating hours.
     *
     * @return an Optional containing the operating hours, or empty if not set
     */
    public Optional<String> getOperatingHours() {
        return Optional.ofNullable(operatingHours);
    }

    // ===== Voucher Configuration Helper Methods =====

    /**
     * Checks if the merchant has complete voucher configuration.
     *
     * <p>Voucher configuration requires denomination, voucher unit and decimals.
     *
     * @return true if voucher configuration is complete
     */
    public boolean hasVoucherConfig() {
        // voucherValidityDays is not part of the check, so a complete config may still have no
        // expiry.
        return denominationCents != null && voucherUnit != null
                && voucherDecimals != null;
    }

    /**
     * Calculates the total backing satoshis required for a given face value.
     *
     * <p>Every merchant-defined denomination (e.g., 100) represents
     * 1 satoshi of backing value.
     *
     * <p>Example: if denomination is 100 and face value is 500:
     * <pre>
     * 500 / 100 = 5 satoshis
     * </pre>
     *
     * @param faceValueCents the face value in minor units
     * @return the number of satoshis required for backing
     * @throws IllegalStateException if voucher configuration is not complete
     * @throws IllegalArgumentException if faceValueCents is not positive or not divisible by denomination
     */
    public long calculateBackingSats(long faceValueCents) {
        // The config check runs before the argument checks, so an unconfigured profile reports
        // IllegalStateException even for a zero or negative face value. It also ensures
        // denominationCents is non-null before it is unboxed below.
        if (!hasVoucherConfig()) {
            throw new IllegalStateException("Voucher denomination not configured for this merchant");
        }

        if (faceValueCents <= 0) {
            throw new IllegalArgumentException("Face value must be positive");
        }

        // Only whole multiples of the denomination are accepted. Example with denominationCents
        // 500: 1500 passes and yields 3 satoshis, while 1250 leaves a remainder of 250 and is
        // rejected.
        if (faceValueCents % denominationCents != 0) {
            throw new IllegalArgumentException(
                "Face value " + faceValueCents + " is not divisible by denomination " +
                denominationCents + ". Valid increments: " + denominationCents + " cents."
            );
        }

        // The remainder is already known to be zero, so this division is exact; for example, 500 /
        // 100 gives 5 satoshis.
        return faceValueCents / denominationCents;
    }

    /**
     * Returns the issuance ratio for informational purposes.
     *
     * <p>This represents the cents-to-sats conversion ratio. For example, a value of
     * 1000 means 1000 cents = 1 satoshi.
     *
     * @return the issuance ratio, or 0.0 if not configured
     */
    public double getIssuanceRatio() {
        // The ratio is simply the denomination as a double, so 1000 cents per satoshi gives
        // 1000.0. The value 0.0 marks an unset denomination, not a real ratio.
        return denominationCents != null ? denominationCents.doubleValue() : 0.0;
    }

    /**
     * Returns the minimum valid face value for this merchant.
     *
     * @return the minimum face value in cents, or 0 if not configured
     */
    public int getMinimumFaceValue() {
        // Returns 0 when no denomination is set. This looks only at denominationCents, so it can
        // be non-zero while hasVoucherConfig is false and isValidFaceValue rejects everything.
        return denominationCents != null ? denominationCents : 0;
    }

    /**
     * Checks if a given face value is valid for this merchant.
     *
     * <p>A face value is valid if it is positive and divisible by the denomination.
     *
     * @param faceValueCents the face value to check
     * @return true if the face value is valid
     */
    public boolean isValidFaceValue(long faceValueCents) {
        // Unlike calculateBackingSats, this never throws. An unconfigured profile or a
        // non-positive value simply yields false, so calling this first lets callers avoid the
        // exceptions.
        if (!hasVoucherConfig() || faceValueCents <= 0) {
            return false;
        }
        return faceValueCents % denominationCents == 0;
    }

    // ===== Convenience getter methods for voucher fields =====

    /**
     * Returns the denomination in cents.
     *
     * <p>This is the minimum unit for vouchers from this merchant.
     *
     * @return an Optional containing the denomination, or empty if not set
     */
    public Optional<Integer> getDenominationCents() {
        return Optional.ofNullable(denominationCents);
    }

    /**
     * Returns the voucher unit (ISO 4217 currency code).
     *
     * @return an Optional containing the voucher unit, or empty if not set
     */
    public Optional<String> getVoucherUnit() {
        return Optional.ofNullable(voucherUnit);
    }

    /**
     * Returns the number of decimal places for the voucher unit.
     *
     * @return an Optional containing the decimal count, or empty if not set
     */
    public Optional<Integer> getVoucherDecimals() {
        return Optional.ofNullable(voucherDecimals);
    }

    /**
     * Returns the voucher validity period in days.
     *
     * @return an Optional containing the validity days, or empty if no expiration
     */
    public Optional<Integer> getVoucherValidityDays() {
        return Optional.ofNullable(voucherValidityDays);
    }

    // ===== Instance modification methods (returning new instances) =====

    /**
     * Creates a copy with active flag updated.
     *
     * @param newActive the new active state
     * @return a new MerchantProfile with updated active flag
     */
    public MerchantProfile withActive(boolean newActive) {
        // Every with* method goes through the canonical constructor, so collections are normalized
        // and copied again and all other fields carry over unchanged.
        return new MerchantProfile(newActive, categories, storeDescription, location,
                operatingHours, paymentMethods, denominationCents, voucherUnit,
                voucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated categories.
     *
     * @param newCategories the new categories
     * @return a new MerchantProfile with updated categories
     */
    public MerchantProfile withCategories(List<String> newCategories) {
        // A null newCategories yields an empty list, as in the constructor.
        return new MerchantProfile(active, newCategories, storeDescription, location,
                operatingHours, paymentMethods, denominationCents, voucherUnit,
                voucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated store description.
     *
     * @param newDescription the new store description
     * @return a new MerchantProfile with updated description
     */
    public MerchantProfile withStoreDescription(String newDescription) {
        return new MerchantProfile(active, categories, newDescription, location,
                operatingHours, paymentMethods, denominationCents, voucherUnit,
                voucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated location.
     *
     * @param newLocation the new location
     * @return a new MerchantProfile with updated location
     */
    public MerchantProfile withLocation(String newLocation) {
        return new MerchantProfile(active, categories, storeDescription, newLocation,
                operatingHours, paymentMethods, denominationCents, voucherUnit,
                voucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated operating hours.
     *
     * @param newOperatingHours the new operating hours
     * @return a new MerchantProfile with updated operating hours
     */
    public MerchantProfile withOperatingHours(String newOperatingHours) {
        return new MerchantProfile(active, categories, storeDescription, location,
                newOperatingHours, paymentMethods, denominationCents, voucherUnit,
                voucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated payment methods.
     *
     * @param newPaymentMethods the new payment methods
     * @return a new MerchantProfile with updated payment methods
     */
    public MerchantProfile withPaymentMethods(Set<PaymentMethod> newPaymentMethods) {
        // Passing null or an empty set clears the accepted methods.
        return new MerchantProfile(active, categories, storeDescription, location,
                operatingHours, newPaymentMethods, denominationCents, voucherUnit,
                voucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated voucher configuration.
     *
     * @param newDenominationCents the new denomination in cents
     * @param newVoucherUnit the new voucher unit (ISO 4217 currency code)
     * @param newVoucherDecimals the new number of decimal places
     * @return a new MerchantProfile with updated voucher configuration
     */
    public MerchantProfile withVoucherConfig(Integer newDenominationCents,
                                              String newVoucherUnit,
                                              Integer newVoucherDecimals) {
        // All three voucher fields are replaced together and the validity days are kept. A null in
        // any of the three makes hasVoucherConfig false.
        return new MerchantProfile(active, categories, storeDescription, location,
                operatingHours, paymentMethods, newDenominationCents, newVoucherUnit,
                newVoucherDecimals, voucherValidityDays);
    }

    /**
     * Creates a copy with updated voucher validity days.
     *
     * @param newVoucherValidityDays the new voucher validity in days (or null for no expiration)
     * @return a new MerchantProfile with updated voucher validity
     */
    public MerchantProfile withVoucherValidityDays(Integer newVoucherValidityDays) {
        return new MerchantProfile(active, categories, storeDescription, location,
                operatingHours, paymentMethods, denominationCents, voucherUnit,
                voucherDecimals, newVoucherValidityDays);
    }

    /**
     * Builder class for constructing MerchantProfile instances.
     */
    public static class Builder {
        /**
         * These defaults match an inactive profile: not active, no categories, no payment methods,
         * and all optional fields null.
         */
        private boolean active = false;
        private List<String> categories = List.of();
        private String storeDescription;
        private String location;
        private String operatingHours;
        private Set<PaymentMethod> paymentMethods = Set.of();
        private Integer denominationCents;
        private String voucherUnit;
        private Integer voucherDecimals;
        private Integer voucherValidityDays;

        /**
         * Sets the active state.
         *
         * @param active the active state
         * @return this builder
         */
        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * Sets the categories.
         *
         * @param categories the categories
         * @return this builder
         */
        public Builder categories(List<String> categories) {
            // The list is stored as given. A null list is turned into an empty one only when
            // build() passes it through the constructor, which also copies it.
            this.categories = categories;
            return this;
        }

        /**
         * Sets the categories from varargs.
         *
         * @param categories the categories
         * @return this builder
         */
        public Builder categories(String... categories) {
            // List.of throws NullPointerException for a null element or a null array.
            this.categories = List.of(categories);
            return this;
        }

        /**
         * Sets the store description.
         *
         * @param storeDescription the store description
         * @return this builder
         */
        public Builder storeDescription(String storeDescription) {
            this.storeDescription = storeDescription;
            return this;
        }

        /**
         * Sets the location.
         *
         * @param location the location
         * @return this builder
         */
        public Builder location(String location) {
            this.location = location;
            return this;
        }

        /**
         * Sets the operating hours.
         *
         * @param operatingHours the operating hours
         * @return this builder
         */
        public Builder operatingHours(String operatingHours) {
            this.operatingHours = operatingHours;
            return this;
        }

        /**
         * Sets the payment methods.
         *
         * @param paymentMethods the payment methods
         * @return this builder
         */
        public Builder paymentMethods(Set<PaymentMethod> paymentMethods) {
            this.paymentMethods = paymentMethods;
            return this;
        }

        /**
         * Sets the payment methods from varargs.
         *
         * @param paymentMethods the payment methods
         * @return this builder
         */
        public Builder paymentMethods(PaymentMethod... paymentMethods) {
            // The length check is needed because EnumSet.copyOf rejects an empty collection.
            // List.of also throws NullPointerException for a null element.
            this.paymentMethods = paymentMethods.length > 0
                ? EnumSet.copyOf(List.of(paymentMethods))
                : Set.of();
            return this;
        }

        /**
         * Sets the denomination in cents.
         *
         * @param denominationCents the denomination (e.g., 100 for $1.00, 1000 for $10.00)
         * @return this builder
         */
        public Builder denominationCents(Integer denominationCents) {
            this.denominationCents = denominationCents;
            return this;
        }

        /**
         * Sets the voucher unit (ISO 4217 currency code).
         *
         * @param voucherUnit the ISO 4217 currency code (e.g., "USD", "EUR")
         * @return this builder
         */
        public Builder voucherUnit(String voucherUnit) {
            this.voucherUnit = voucherUnit;
            return this;
        }

        /**
         * Sets the number of decimal places for the voucher unit.
         *
         * @param voucherDecimals decimal places (2 for USD/EUR, 0 for HUF/JPY)
         * @return this builder
         */
        public Builder voucherDecimals(Integer voucherDecimals) {
            this.voucherDecimals = voucherDecimals;
            return this;
        }

        /**
         * Convenience method to set denomination, unit, and decimals together.
         *
         * @param denominationCents the denomination in cents
         * @param voucherUnit the ISO 4217 currency code (may be null)
         * @param voucherDecimals decimal places
         * @return this builder
         */
        public Builder voucherConfig(Integer denominationCents, String voucherUnit, Integer voucherDecimals) {
            // This overwrites values set earlier through the individual setters, and whichever
            // call comes last wins.
            this.denominationCents = denominationCents;
            this.voucherUnit = voucherUnit;
            this.voucherDecimals = voucherDecimals;
            return this;
        }

        /**
         * Sets the voucher validity period in days.
         *
         * @param voucherValidityDays the number of days until vouchers expire (or null for no expiration)
         * @return this builder
         */
        public Builder voucherValidityDays(Integer voucherValidityDays) {
            this.voucherValidityDays = voucherValidityDays;
            return this;
        }

        /**
         * Builds the MerchantProfile instance.
         *
         * @return a new MerchantProfile
         */
        public MerchantProfile build() {
            // The constructor copies the collections here, so changing or reusing the builder
            // afterwards does not affect the returned profile.
            return new MerchantProfile(active, categories, storeDescription, location,
                    operatingHours, paymentMethods, denominationCents, voucherUnit,
                    voucherDecimals, voucherValidityDays);
        }
    }
}
