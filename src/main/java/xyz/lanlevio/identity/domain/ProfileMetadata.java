package xyz.lanlevio.identity.domain;

import java.util.Optional;

/**
 * Represents the metadata in a Nostr user profile (Kind 0).
 * This is a simple value object that captures the semantics of a user profile.
 *
 * <p>Used for:</p>
 * <ul>
 *   <li>User profile identification (Kind 0 events)</li>
 *   <li>Contact information and social links</li>
 *   <li>Lightning address for zaps (LUD-16)</li>
 *   <li>NIP-05 verification</li>
 * </ul>
 *
 * @param name display name (can be null)
 * @param about bio/description (can be null)
 * @param picture profile picture URL (can be null)
 * @param nip05 NIP-05 identifier (can be null)
 * @param lud16 Lightning address for zaps (can be null)
 * @param banner banner image URL (can be null)
 * @param website website URL (can be null)
 * @param merchant whether this is a merchant account (can be null)
 */
public record ProfileMetadata(
        String name,
        String about,
        String picture,
        String nip05,
        String lud16,
        String banner,
        String website,
        Boolean merchant
) {

    /**
     * Creates an empty profile with no metadata.
     *
     * @return profile with all null values
     */
    public static ProfileMetadata empty() {
        // Equal to a Builder built with no setters called, since the builder's fields also start
        // null. Record equality compares components, so a profile holding only blank strings is
        // not equal to this one, although both report isEmpty.
        return new ProfileMetadata(null, null, null, null, null, null, null, null);
    }

    /**
     * Creates a profile with just a name.
     *
     * @param name display name
     * @return profile with name only
     */
    public static ProfileMetadata ofName(String name) {
        // No check is made on the name. A null or blank name gives a profile whose hasName is
        // false.
        return new ProfileMetadata(name, null, null, null, null, null, null, null);
    }

    /**
     * Creates a profile builder for fluent construction.
     *
     * @return new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the name as Optional for null-safe access.
     *
     * @return optional name
     */
    public Optional<String> getName() {
        // Empty only for null. A blank name comes back present, unlike hasName.
        return Optional.ofNullable(name);
    }

    /**
     * Returns the about/bio as Optional for null-safe access.
     *
     * @return optional about
     */
    public Optional<String> getAbout() {
        return Optional.ofNullable(about);
    }

    /**
     * Returns the picture URL as Optional for null-safe access.
     *
     * @return optional picture URL
     */
    public Optional<String> getPicture() {
        return Optional.ofNullable(picture);
    }

    /**
     * Returns the NIP-05 identifier as Optional for null-safe access.
     *
     * @return optional NIP-05 identifier
     */
    public Optional<String> getNip05() {
        return Optional.ofNullable(nip05);
    }

    /**
     * Returns the lud16 Lightning address as Optional for null-safe access.
     *
     * @return optional lud16 address
     */
    public Optional<String> getLud16() {
        return Optional.ofNullable(lud16);
    }

    /**
     * Returns the banner URL as Optional for null-safe access.
     *
     * @return optional banner URL
     */
    public Optional<String> getBanner() {
        return Optional.ofNullable(banner);
    }

    /**
     * Returns the website URL as Optional for null-safe access.
     *
     * @return optional website URL
     */
    public Optional<String> getWebsite() {
        return Optional.ofNullable(website);
    }

    /**
     * Returns the merchant flag as Optional for null-safe access.
     *
     * @return optional merchant status (empty means not specified, TRUE/FALSE explicitly set)
     */
    public Optional<Boolean> getMerchant() {
        return Optional.ofNullable(merchant);
    }

    /**
     * Checks if the profile has a non-blank name.
     *
     * @return true if name is present and not blank
     */
    public boolean hasName() {
        // Whitespace-only names count as absent, although the record still stores them as given.
        return name != null && !name.isBlank();
    }

    /**
     * Checks if the profile has a NIP-05 identifier.
     *
     * @return true if nip05 is present and not blank
     */
    public boolean hasNip05() {
        // Only presence is checked; the identifier's format is not validated here.
        return nip05 != null && !nip05.isBlank();
    }

    /**
     * Checks if the profile has a Lightning address (lud16).
     *
     * @return true if lud16 is present and not blank
     */
    public boolean hasLightningAddress() {
        // Blank counts as absent; the address format is not checked.
        return lud16 != null && !lud16.isBlank();
    }

    /**
     * Checks if the profile has a picture.
     *
     * @return true if picture URL is present and not blank
     */
    public boolean hasPicture() {
        return picture != null && !picture.isBlank();
    }

    /**
     * Checks if the profile is marked as a merchant account.
     *
     * @return true if merchant is explicitly set to true
     */
    public boolean isMerchant() {
        // Null and FALSE both give false here. Use getMerchant to tell an unset flag from an
        // explicit false.
        return Boolean.TRUE.equals(merchant);
    }

    /**
     * Checks whether this profile is completely empty (all fields are null or blank).
     *
     * @return true if all fields are empty/null
     */
    public boolean isEmpty() {
        // Blank strings count as empty, but merchant does not. An explicit FALSE makes the profile
        // non-empty, and only null leaves it empty.
        return !hasName()
                && (about == null || about.isBlank())
                && !hasPicture()
                && !hasNip05()
                && !hasLightningAddress()
                && (banner == null || banner.isBlank())
                && (website == null || website.isBlank())
                && merchant == null;
    }

    /**
     * Returns a new profile with an updated name.
     *
     * @param newName new name
     * @return new profile instance with updated name
     */
    public ProfileMetadata withName(String newName) {
        // Passing null clears the field, and every other component is copied unchanged. The other
        // with-methods follow the same pattern.
        return new ProfileMetadata(newName, about, picture, nip05, lud16, banner, website, merchant);
    }

    /**
     * Returns a new profile with an updated about/bio.
     *
     * @param newAbout new about/bio
     * @return new profile instance with updated about
     */
    public ProfileMetadata withAbout(String newAbout) {
        return new ProfileMetadata(name, newAbout, picture, nip05, lud16, banner, website, merchant);
    }

    /**
     * Returns a new profile with an updated picture URL.
     *
     * @param newPicture new picture URL
     * @return new profile instance with updated picture
     */
    public ProfileMetadata withPicture(String newPicture) {
        return new ProfileMetadata(name, about, newPicture, nip05, lud16, banner, website, merchant);
    }

    /**
     * Returns a new profile with an updated NIP-05 identifier.
     *
     * @param newNip05 new NIP-05 identifier
     * @return new profile instance with updated NIP-05
     */
    public ProfileMetadata withNip05(String newNip05) {
        return new ProfileMetadata(name, about, picture, newNip05, lud16, banner, website, merchant);
    }

    /**
     * Returns a new profile with an updated lud16 Lightning address.
     *
     * @param newLud16 new lud16 address
     * @return new profile instance with updated lud16
     */
    public ProfileMetadata withLud16(String newLud16) {
        return new ProfileMetadata(name, about, picture, nip05, newLud16, banner, website, merchant);
    }

    /**
     * Returns a new profile with an updated banner URL.
     *
     * @param newBanner new banner URL
     * @return new profile instance with updated banner
     */
    public ProfileMetadata withBanner(String newBanner) {
        return new ProfileMetadata(name, about, picture, nip05, lud16, newBanner, website, merchant);
    }

    /**
     * Returns a new profile with an updated website URL.
     *
     * @param newWebsite new website URL
     * @return new profile instance with updated website
     */
    public ProfileMetadata withWebsite(String newWebsite) {
        return new ProfileMetadata(name, about, picture, nip05, lud16, banner, newWebsite, merchant);
    }

    /**
     * Returns a new profile with an updated merchant flag.
     *
     * @param newMerchant new merchant status
     * @return new profile instance with updated merchant flag
     */
    public ProfileMetadata withMerchant(Boolean newMerchant) {
        // Accepts null to return the flag to unset. That can make isEmpty true again if every
        // other field is empty.
        return new ProfileMetadata(name, about, picture, nip05, lud16, banner, website, newMerchant);
    }

    /**
     * Builder for fluent ProfileMetadata construction.
     */
    public static class Builder {
        /**
         * Unset fields stay null. Setters store values as given, with no trimming or blank checks,
         * and a later call overwrites an earlier one.
         */
        private String name;
        private String about;
        private String picture;
        private String nip05;
        private String lud16;
        private String banner;
        private String website;
        private Boolean merchant;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder about(String about) {
            this.about = about;
            return this;
        }

        public Builder picture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder nip05(String nip05) {
            this.nip05 = nip05;
            return this;
        }

        public Builder lud16(String lud16) {
            this.lud16 = lud16;
            return this;
        }

        public Builder banner(String banner) {
            this.banner = banner;
            return this;
        }

        public Builder website(String website) {
            this.website = website;
            return this;
        }

        public Builder merchant(Boolean merchant) {
            this.merchant = merchant;
            return this;
        }

        /**
         * Each call builds a new record from the current field values. The builder can be reused,
         * and later setter calls do not affect records already built.
         */
        public ProfileMetadata build() {
            return new ProfileMetadata(name, about, picture, nip05, lud16, banner, website, merchant);
        }
    }
}
