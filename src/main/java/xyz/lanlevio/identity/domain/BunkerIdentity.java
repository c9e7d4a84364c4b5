package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Metadata for remote-signer (bunker) identities.
 * <p>
 * This class represents the configuration for an identity managed via NIP-46 remote signing:
 * <ul>
 *   <li>The private key is stored remotely in a bunker signer service</li>
 *   <li>This class stores only the public key and connection metadata</li>
 *   <li>Signing operations are performed by communicating with the remote bunker</li>
 * </ul>
 */
public class BunkerIdentity {

    /**
     * Unique identifier for this identity (UUID format)
     */
    private final String id;

    /**
     * Identity name (alphanumeric, hyphens, underscores only)
     */
    private final String keyName;

    /**
     * Public key corresponding to the remote private key
     */
    private final PublicKey publicKey;

    /**
     * Relay URLs for communicating with the remote bunker
     */
    private final List<String> relays;

    /**
     * Whether this identity is locked for signing operations
     */
    private final boolean locked;

    /**
     * Optional user-provided description
     */
    private final String description;

    /**
     * Optional Lightning address reference
     */
    private final String lightningAddress;

    /**
     * Timestamp when this identity was created
     */
    private final Instant createdAt;

    /**
     * Timestamp of last use.
     * Mutable to allow tracking when the identity was last used
     */
    private Instant lastUsedAt;

    /**
     * Creates a new BunkerIdentity with auto-generated ID and creation timestamp.
     * <p>
     * This constructor automatically generates a unique UUID for the ID and sets
     * the creation timestamp to the current time. The lastUsedAt field is left null
     * as the identity has never been used.
     *
     * @param keyName the identity name (alphanumeric, hyphens, underscores only, cannot be null or empty)
     * @param publicKey the public key corresponding to the remote private key (cannot be null)
     * @param relays the relay URLs for communicating with the remote bunker (cannot be null or empty, must start with wss:// or ws://)
     * @param locked whether the identity is locked for signing operations
     * @param description optional user-provided description (can be null or empty)
     * @throws NullPointerException if keyName, publicKey, or relays is null
     * @throws IllegalArgumentException if keyName is empty or contains invalid characters, or if relays list is empty
     */
    public BunkerIdentity(String keyName, PublicKey publicKey, List<String> relays, boolean locked, String description) {
        // The two short constructors differ only in lightningAddress; both generate a new id and
        // stamp createdAt with the current time.
        this(UUID.randomUUID().toString(), keyName, publicKey, relays, locked, description, null, Instant.now(), null);
    }

    /**
     * Creates a new BunkerIdentity with auto-generated ID and creation timestamp (with lightning address).
     * <p>
     * This constructor automatically generates a unique UUID for the ID and sets
     * the creation timestamp to the current time. The lastUsedAt field is left null
     * as the identity has never been used.
     *
     * @param keyName the identity name (alphanumeric, hyphens, underscores only, cannot be null or empty)
     * @param publicKey the public key corresponding to the remote private key (cannot be null)
     * @param relays the relay URLs for communicating with the remote bunker (cannot be null or empty, must start with wss:// or ws://)
     * @param locked whether the identity is locked for signing operations
     * @param description optional user-provided description (can be null or empty)
     * @param lightningAddress optional Lightning address
     * @throws NullPointerException if keyName, publicKey, or relays is null
     * @throws IllegalArgumentException if keyName is empty or contains invalid characters, or if relays list is empty
     */
    public BunkerIdentity(
        String keyName,
        PublicKey publicKey,
        List<String> relays,
        boolean locked,
        String description,
        String lightningAddress
    ) {
        this(UUID.randomUUID().toString(), keyName, publicKey, relays, locked, description, lightningAddress, Instant.now(), null);
    }

    /**
     * Full constructor for reconstructing a BunkerIdentity from storage or explicit values.
     * <p>
     * This constructor allows all fields to be specified, including ID, timestamps, and
     * lightning address.
     *
     * @param id the unique identifier (cannot be null)
     * @param keyName the identity name (alphanumeric, hyphens, underscores only, cannot be null or empty)
     * @param publicKey the public key corresponding to the remote private key (cannot be null)
     * @param relays the relay URLs for communicating with the remote bunker (cannot be null or empty, must start with wss:// or ws://)
     * @param locked whether the identity is locked for signing operations
     * @param description optional user-provided description (can be null or empty)
     * @param lightningAddress optional Lightning address (can be null)
     * @param createdAt the timestamp when this identity was created (cannot be null)
     * @param lastUsedAt the timestamp of last use (can be null)
     * @throws NullPointerException if id, keyName, publicKey, relays, or createdAt is null
     * @throws IllegalArgumentException if keyName is empty or contains invalid characters, or if relays list is empty
     */
    public BunkerIdentity(
        String id,
        String keyName,
        PublicKey publicKey,
        List<String> relays,
        boolean locked,
        String description,
        String lightningAddress,
        Instant createdAt,
        Instant lastUsedAt
    ) {
        this.id = Objects.requireNonNull(id, "Identity ID cannot be null");
        this.keyName = validateKeyName(keyName);
        this.publicKey = Objects.requireNonNull(publicKey, "Public key cannot be null");
        this.relays = validateRelays(relays);
        this.locked = locked;
        // description and lightningAddress are stored unchecked, so null and empty values are both
        // allowed.
        this.description = description;
        this.lightningAddress = lightningAddress;
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.lastUsedAt = lastUsedAt;
    }

    /**
     * Validates the identity name.
     *
     * @param keyName the identity name to validate
     * @return the trimmed identity name
     * @throws NullPointerException if keyName is null
     * @throws IllegalArgumentException if keyName is empty, too long or contains invalid characters
     */
    private static String validateKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        String trimmed = keyName.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Key name cannot be empty");
        }
        // The 100-character cap is measured after trimming, so surrounding whitespace does not
        // count.
        if (trimmed.length() > 100) {
            throw new IllegalArgumentException("Key name cannot exceed 100 characters");
        }
        // Applied to the trimmed name; only ASCII letters, digits, hyphen and underscore pass, so
        // inner spaces, dots or accented letters are rejected while "my-key_1" passes.
        if (!trimmed.matches("^[a-zA-Z0-9_-]+$")) {
            throw new IllegalArgumentException("Key name must contain only alphanumeric characters, hyphens, and underscores");
        }
        return trimmed;
    }

    /**
     * Validates the relay URLs.
     *
     * @param relays the relay URLs to validate
     * @return the immutable list of relay URLs
     * @throws NullPointerException if relays is null
     * @throws IllegalArgumentException if relays list is empty or contains invalid URLs
     */
    private static List<String> validateRelays(List<String> relays) {
        Objects.requireNonNull(relays, "Relays list cannot be null");
        if (relays.isEmpty()) {
            throw new IllegalArgumentException("At least one relay URL is required");
        }
        for (String relay : relays) {
            // Nulls are caught in this loop before List.copyOf runs, so a null entry yields
            // IllegalArgumentException with a clear message rather than a NullPointerException
            // from the copy.
            if (relay == null || relay.isBlank()) {
                throw new IllegalArgumentException("Relay URL cannot be null or empty");
            }
            if (!relay.startsWith("wss://") && !relay.startsWith("ws://")) {
                throw new IllegalArgumentException("Relay URL must start with wss:// or ws://: " + relay);
            }
        }
        // The copy detaches the stored list from the caller's list, so later changes the caller
        // makes are not seen here, and getRelays can hand out the field directly.
        return Collections.unmodifiableList(List.copyOf(relays));
    }

    /**
     * Returns the type of this identity source.
     *
     * @return {@link IdentitySource#BUNKER} always
     */
    public IdentitySource getSource() {
        // The same constant for every instance; no field holds the source.
        return IdentitySource.BUNKER;
    }

    /**
     * Updates the lastUsedAt timestamp to the current time.
     *
     * <p><strong>Note:</strong> This is the only method that mutates this class.</p>
     */
    public void markAsUsed() {
        // Does not look at the locked flag, so a locked identity can still be marked as used.
        this.lastUsedAt = Instant.now();
    }

    /**
     * Creates a new BunkerIdentity with the locked status updated.
     * Preserves all other fields from this identity.
     *
     * @param newLocked the new locked status
     * @return a new BunkerIdentity instance with updated locked status
     */
    public BunkerIdentity withLocked(boolean newLocked) {
        // Runs the full constructor again, so validation repeats and the relays are copied once
        // more. lastUsedAt is carried as it is now, and a later markAsUsed on either instance
        // leaves the other unchanged, while equals still matches both because the id is kept.
        return new BunkerIdentity(id, keyName, publicKey, relays, newLocked, description, lightningAddress, createdAt, lastUsedAt);
    }

    /**
     * Creates a new BunkerIdentity with the description updated.
     * Preserves all other fields from this identity.
     *
     * @param newDescription the new description (can be null or empty)
     * @return a new BunkerIdentity instance with updated description
     */
    public BunkerIdentity withDescription(String newDescription) {
        return new BunkerIdentity(id, keyName, publicKey, relays, locked, newDescription, lightningAddress, createdAt, lastUsedAt);
    }

    /**
     * Creates a new BunkerIdentity with the Lightning address updated.
     * Preserves all other fields from this identity.
     *
     * @param newLightningAddress the new Lightning address (can be null)
     * @return a new BunkerIdentity instance with updated Lightning address
     */
    public BunkerIdentity withLightningAddress(String newLightningAddress) {
        return new BunkerIdentity(id, keyName, publicKey, relays, locked, description, newLightningAddress, createdAt, lastUsedAt);
    }

    /**
     * Checks if this identity has been used (or created) within the last 90 days.
     *
     * @return true if the identity has been used within the last 90 days, false otherwise
     */
    public boolean isActive() {
        // Falls back to createdAt when the identity has never been used, so a fresh identity
        // counts as active.
        Instant referenceTime = lastUsedAt != null ? lastUsedAt : createdAt;
        // 90 days is 90 × 86,400 = 7,776,000 seconds.
        Instant ninetyDaysAgo = Instant.now().minusSeconds(90 * 24 * 60 * 60L);
        // isAfter is strict, so a reference time exactly 90 days old counts as dormant.
        return referenceTime.isAfter(ninetyDaysAgo);
    }

    /**
     * Checks if this identity has not been used for an extended period (90+ days).
     *
     * @return true if the identity has not been used within the last 90 days, false otherwise
     */
    public boolean isDormant() {
        return !isActive();
    }

    /**
     * Checks if this identity can be used for signing operations.
     *
     * @return true if the identity is not locked, false otherwise
     */
    public boolean canSign() {
        // Only the locked flag decides; a dormant identity can still sign.
        return !locked;
    }

    // Getters

    /**
     * Returns the unique identifier for this identity.
     *
     * @return the identity ID
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the identity name.
     *
     * @return the identity name
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * Returns the public key corresponding to the remote private key.
     *
     * @return the public key
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the relay URLs for communicating with the remote bunker.
     *
     * @return an immutable list of relay URLs
     */
    public List<String> getRelays() {
        return relays;
    }

    /**
     * Checks if this identity is locked for signing operations.
     *
     * @return true if locked, false otherwise
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns the optional description.
     *
     * @return the description, or null if not provided
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the optional Lightning address reference.
     *
     * @return the Lightning address, or null if not provided
     */
    public String getLightningAddress() {
        return lightningAddress;
    }

    /**
     * Returns the timestamp when this identity was created.
     *
     * @return the creation timestamp
     */
    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the timestamp of last use.
     *
     * @return the last used timestamp, or null if never used
     */
    public Instant getLastUsedAt() {
        return lastUsedAt;
    }

    // Object methods

    /**
     * Equality is based on ID only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BunkerIdentity that = (BunkerIdentity) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hash code based on ID only.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * String representation showing only the first 16 characters of the public key.
     */
    @Override
    public String toString() {
        // Math.min keeps the substring in range when the hex form is shorter than 16 characters.
        // Only the number of relays is printed, not the URLs.
        return (
            "BunkerIdentity{" +
            "id='" +
            id +
            '\'' +
            ", keyName='" +
            keyName +
            '\'' +
            ", publicKey=" +
            publicKey.toHex().substring(0, Math.min(16, publicKey.toHex().length())) +
            "..." +
            ", relays=" +
            relays.size() +
            " relay(s)" +
            ", locked=" +
            locked +
            ", createdAt=" +
            createdAt +
            ", lastUsedAt=" +
            lastUsedAt +
            ", active=" +
            isActive() +
            '}'
        );
    }
}
