package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/**
 * Port interface for user profile management.
 *
 * <p>This port defines operations for managing Nostr user information
 * following NIP-01 (Kind 0 metadata).</p>
 *
 * @see xyz.lanlevio.identity.domain.ProfileMetadata
 */
public interface ProfilePort {

    /**
     * Retrieves a user's profile.
     *
     * @param pubkey the user's public key
     * @return a future that completes with an Optional containing the profile metadata
     */
    CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey);

    /**
     * Updates a user's profile.
     *
     * @param pubkey the user's public key
     * @param profile the profile metadata to save
     * @return a future that completes when the profile is updated
     */
    CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata profile);

    /**
     * Retrieves a merchant's specific profile and metadata.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes with an Optional containing the merchant profile
     */
    CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey);

    /**
     * Sets or updates a merchant's business-specific profile and metadata.
     *
     * @param pubkey the merchant's public key
     * @param profile the merchant profile to save
     * @return a future that completes when the merchant profile is updated
     */
    CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile profile);

    /**
     * Disables a merchant (marks as inactive).
     *
     * @param pubkey the merchant's public key
     * @return a future that completes when the merchant is disabled
     */
    CompletableFuture<Void> disableMerchant(String pubkey);

    /**
     * Deletes a merchant profile entirely.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes when the merchant is removed
     */
    CompletableFuture<Void> deleteMerchantProfile(String pubkey);

    /**
     * Checks if a public key is registered as a merchant.
     *
     * @param pubkey the user's public key
     * @return a future that completes with true if the user is a merchant
     */
    default CompletableFuture<Boolean> isMerchant(String pubkey) {
        // Any stored profile counts, active or disabled; isMerchantActive narrows this to active
        // merchants.
        return getMerchantProfile(pubkey)
            .thenApply(Optional::isPresent);
    }

    /**
     * Checks if a merchant is currently active.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes with true if the merchant is active
     */
    default CompletableFuture<Boolean> isMerchantActive(String pubkey) {
        // A missing profile yields false, the same as an inactive one, so false does not show that
        // the merchant exists.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(MerchantProfile::isActive).orElse(false));
    }

    /**
     * Gets the categories a merchant operates in.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes with a list of category identifiers
     */
    default CompletableFuture<List<String>> getMerchantCategories(String pubkey) {
        // Optional.map treats a null result as empty, so both a missing profile and null
        // categories yield an immutable empty list.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(MerchantProfile::getCategories)
                .orElse(List.of()));
    }

    /**
     * Gets the payment methods a merchant accepts.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes with a set of payment methods
     */
    default CompletableFuture<Set<PaymentMethod>> getMerchantPaymentMethods(String pubkey) {
        // As with categories, a missing profile or null payment methods both become an immutable
        // empty set.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(MerchantProfile::getPaymentMethods)
                .orElse(Set.of()));
    }

    /**
     * Checks if a merchant accepts a specific payment method.
     *
     * @param pubkey the merchant's public key
     * @param paymentMethod the payment method to check
     * @return a future that completes with true if the merchant accepts this payment method
     */
    default CompletableFuture<Boolean> merchantAcceptsPaymentMethod(String pubkey, PaymentMethod paymentMethod) {
        // Each call fetches the profile again, so checking several methods in a row repeats the
        // lookup. A missing profile yields false.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(profile -> profile.acceptsPaymentMethod(paymentMethod))
                .orElse(false));
    }

    /**
     * Checks if a merchant accepts Lightning payments.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes with true if the merchant accepts Lightning
     */
    default CompletableFuture<Boolean> merchantAcceptsLightning(String pubkey) {
        // Goes through merchantAcceptsPaymentMethod, so overriding that method also changes this
        // result.
        return merchantAcceptsPaymentMethod(pubkey, PaymentMethod.LIGHTNING);
    }

    /**
     * Checks if a merchant accepts Ecash payments.
     *
     * @param pubkey the merchant's public key
     * @return a future that completes with true if the merchant accepts Ecash
     */
    default CompletableFuture<Boolean> merchantAcceptsEcash(String pubkey) {
        // Shares the single lookup path with the Lightning check, differing only in the method
        // passed.
        return merchantAcceptsPaymentMethod(pubkey, PaymentMethod.ECASH);
    }

    /**
     * Retrieves a list of contacts (follows) for a user.
     *
     * @param pubkey the user's public key
     * @return a future that completes with a list of followed pubkeys
     */
    CompletableFuture<List<String>> getContacts(String pubkey);

    /**
     * Publishes a pre-signed event.
     *
     * @param event the signed NostrEvent to publish
     * @return a future that completes when published
     */
    CompletableFuture<Void> publishSignedEvent(NostrEvent event);
}
