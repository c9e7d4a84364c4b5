package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import nostr.base.ISignable;
import nostr.base.Signature;

/**
 * Core domain model representing a Nostr identity.
 *
 * <p>An Identity encapsulates a public/private keypair and provides metadata
 * about the identity (label, creation time, last used time).</p>
 *
 * <p><strong>Domain Concepts:</strong>
 * <ul>
 *   <li>An identity is a cryptographic keypair used for signing and verification</li>
 *   <li>Each identity has a unique ID and a human-readable label</li>
 *   <li>Identities track usage metadata for lifecycle management</li>
 *   <li>Private keys sign events; public keys verify signatures</li>
 * </ul>
 * </p>
 *
 * <p><strong>Immutability:</strong>
 * This class is mostly immutable except for the {@code lastUsedAt} timestamp,
 * which is updated when the identity is used to sign events.</p>
 *
 * @see PublicKey
 * @see PrivateKey
 * @see Signature
 */
public class Identity {
    /**
     * Unique identifier for this identity (UUID v4).
     * Immutable after creation.
     */
    private final String id;

    /**
     * Human-readable label for this identity.
     */
    private final String label;

    /**
     * Public key used for signature verification and identity exposure.
     */
    private final PublicKey publicKey;

    /**
     * Private key used for signing events.
     * CRITICAL: Must be handled with extreme care.
     */
    private final PrivateKey privateKey;

    /**
     * The underlying nostr-java Identity instance.
     * Provides compatibility with nostr-java event signing.
     */
    private final nostr.id.Identity nostrIdentity;

    /**
     * Timestamp when this identity was created.
     * Immutable.
     */
    private final Instant createdAt;

    /**
     * Timestamp when this identity was last used for signing.
     * Updated via {@link #markAsUsed()}.
     */
    private Instant lastUsedAt;

    /**
     * Creates a new Identity with the specified credentials.
     *
     * <p>Automatically generates a unique ID (UUID) and sets the creation
     * timestamp to the current time.</p>
     *
     * @param label human-readable label for the identity (not null, non-empty, max 100 chars)
     * @param publicKey the public key (not null)
     * @param privateKey the private key (not null)
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if label is empty or exceeds 100 characters
     */
    public Identity(String label, PublicKey publicKey, PrivateKey privateKey) {
        // A new identity starts with lastUsedAt null, meaning it has never been used.
        this(UUID.randomUUID().toString(), label, publicKey, privateKey, Instant.now(), null);
    }

    /**
     * Creates an Identity with explicit metadata.
     *
     * @param id the unique identifier (not null)
     * @param label human-readable label (not null, non-empty, max 100 chars)
     * @param publicKey the public key (not null)
     * @param privateKey the private key (not null)
     * @param createdAt creation timestamp (not null)
     * @param lastUsedAt last used timestamp (nullable)
     * @throws NullPointerException if id, label, publicKey, privateKey, or createdAt are null
     * @throws IllegalArgumentException if label is empty or exceeds 100 characters
     */
    public Identity(String id, String label, PublicKey publicKey, PrivateKey privateKey,
                    Instant createdAt, Instant lastUsedAt) {
        // Fields are checked in this order, so when several arguments are null, the first one here
        // is the one reported.
        this.id = Objects.requireNonNull(id, "Identity ID cannot be null");
        this.label = validateLabel(label);
        this.publicKey = Objects.requireNonNull(publicKey, "Public key cannot be null");
        this.privateKey = Objects.requireNonNull(privateKey, "Private key cannot be null");
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.lastUsedAt = lastUsedAt;

        // Create underlying nostr-java identity
        this.nostrIdentity = nostr.id.Identity.create(privateKey.toNostrJava());
    }

    /**
     * Validates the identity label.
     *
     * @param label the label to validate
     * @return the validated label (trimmed)
     * @throws NullPointerException if label is null
     * @throws IllegalArgumentException if label is empty or too long
     */
    private static String validateLabel(String label) {
        Objects.requireNonNull(label, "Identity label cannot be null");
        // The length and emptiness checks apply to the trimmed text, and the trimmed text is what
        // gets stored. For example, "  work  " becomes "work", and a label of only spaces is
        // rejected.
        String trimmed = label.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Identity label cannot be empty");
        }
        // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane uses two
        // of the 100.
        if (trimmed.length() > 100) {
            throw new IllegalArgumentException("Identity label cannot exceed 100 characters");
        }
        return trimmed;
    }

    /**
     * Signs a Nostr event using this identity's private key.
     *
     * <p>This method:
     * <ol>
     *   <li>Updates the {@code lastUsedAt} timestamp</li>
     *   <li>Uses the private key to generate a signature</li>
     *   <li>Returns a signature that can be attached to the event</li>
     * </ol>
     * </p>
     *
     * @param event the event to sign (not null)
     * @return the signature for the event
     * @throws NullPointerException if event is null
     * @throws RuntimeException if signing fails
     */
    public Signature sign(ISignable event) {
        Objects.requireNonNull(event, "Event cannot be null");

        // Update last used time
        markAsUsed();

        // Criar Identity do nostr-java e usá-lo para assinar
        try {
            // The signature comes from an identity built fresh from the private key on each call,
            // so it always reflects the key held here. The Portuguese note above explains the same
            // step.
            return nostr.id.Identity.create(privateKey.toNostrJava()).sign(event);
        } catch (Exception e) {
            // Checked and unchecked failures both surface as RuntimeException with the cause
            // attached. If the cause has no message, the text ends in "null".
            throw new RuntimeException("Failed to sign event: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a byte array to a hexadecimal string.
     *
     * @param bytes the byte array to convert
     * @return hexadecimal string representation
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Updates the last used timestamp to the current time.
     *
     * <p>This is automatically called when the identity signs an event.</p>
     */
    public void markAsUsed() {
        this.lastUsedAt = Instant.now();
    }

    /**
     * Creates a new Identity with an updated label.
     *
     * <p>The new identity will have the same ID, keys, and timestamps,
     * but a different label.</p>
     *
     * @param newLabel the new label (not null, non-empty, max 100 chars)
     * @return a new Identity with the updated label
     * @throws NullPointerException if newLabel is null
     * @throws IllegalArgumentException if newLabel is empty or exceeds 100 characters
     */
    public Identity withLabel(String newLabel) {
        // This reuses the id, so the result equals this identity under equals and hashCode. The
        // label goes through the same validation as in the constructor.
        return new Identity(this.id, newLabel, this.publicKey, this.privateKey,
                          this.createdAt, this.lastUsedAt);
    }

    /**
     * Checks if this identity is considered active.
     *
     * <p>An identity is active if it has been used within the last 90 days.</p>
     *
     * <p>If the identity has never been used, it's considered active if it was
     * created within the last 90 days.</p>
     *
     * @return true if active (used or created recently), false otherwise
     */
    public boolean isActive() {
        // A null lastUsedAt means the identity has never been used, so its age is measured from
        // creation.
        Instant referenceTime = lastUsedAt != null ? lastUsedAt : createdAt;
        // 90 * 24 * 60 * 60 = 7,776,000 seconds. This fits in an int without overflow.
        Instant ninetyDaysAgo = Instant.now().minusSeconds(90 * 24 * 60 * 60);
        // The check is strict, so a reference time exactly 90 days back counts as dormant.
        return referenceTime.isAfter(ninetyDaysAgo);
    }

    /**
     * Checks if this identity is dormant, i.e. not active.
     *
     * @return true if not active, false otherwise
     */
    public boolean isDormant() {
        return !isActive();
    }

    /**
     * Gets the underlying nostr-java Identity instance.
     *
     * <p>This is provided for compatibility with nostr-java APIs that
     * require the Identity type specifically.</p>
     *
     * @return the nostr-java Identity instance
     */
    public nostr.id.Identity getNostrIdentity() {
        return nostrIdentity;
    }

    // Getters

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getLastUsedAt() {
        return lastUsedAt;
    }

    /**
     * Checks equality based on identity ID.
     *
     * <p>Two identities are equal if they have the same ID.</p>
     *
     * @param o object to compare
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Identity identity = (Identity) o;
        // Only the id is compared, so two instances with different labels or usage times but the
        // same id are equal.
        return Objects.equals(id, identity.id);
    }

    /**
     * Generates hash code based on identity ID.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // This hashes only the id to stay consistent with equals.
        return Objects.hash(id);
    }

    /**
     * Returns a string representation of this identity.
     *
     * <p><strong>Security Note:</strong>
     * Does not include private key material in the output.</p>
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "Identity{" +
               "id='" + id + '\'' +
               ", label='" + label + '\'' +
               ", publicKey=" + publicKey.toString().substring(0, Math.min(20, publicKey.toString().length())) + "..." +
               ", createdAt=" + createdAt +
               ", lastUsedAt=" + lastUsedAt +
               ", active=" + isActive() +
               '}';
    }
}
