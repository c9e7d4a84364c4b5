package xyz.lanlevio.identity.domain;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents an access token for remote client authentication via NIP-46 bunker protocol.
 * <p>
 * This class models a secure token that grants remote access to sign as a specific identity:
 * <ul>
 *   <li><b>Authentication</b>: The 'token' field is used as the NIP-46 'secret' in bunker:// connection strings</li>
 *   <li><b>Authorization</b>: Optionally associated with a signing policy defining allowed operations</li>
 *   <li><b>Expiration</b>: Optional expiration timestamp for time-limited access</li>
 *   <li><b>Usage Tracking</b>: Tracks usage count and last used timestamp for audit</li>
 *   <li><b>Usage Limits</b>: Optional maximum usage count for single-use or limited-use tokens</li>
 *   <li><b>Revocation</b>: Supports immediate revocation via revoked flag</li>
 * </ul>
 * <p>
 * <b>Security Model:</b>
 * <ul>
 *   <li>Tokens are cryptographically random (32 bytes from SecureRandom, hex-encoded)</li>
 *   <li>Expired, revoked and exhausted tokens are rejected by the validation method</li>
 * </ul>
 * <p>
 * <b>Validation Requirements:</b>
 * <ul>
 *   <li>Token string cannot be null</li>
 *   <li>Key name cannot be null or empty</li>
 *   <li>Client name cannot be null or empty</li>
 *   <li>Created timestamp cannot be null</li>
 *   <li>Usage count cannot be negative</li>
 *   <li>Max usage, if specified, must be positive</li>
 * </ul>
 * <p>
 * <b>NIP-46 Integration:</b>
 * <ul>
 *   <li>Bunker pubkey: remote-signer pubkey used in the connection string</li>
 *   <li>Relay: Nostr relay URL where the bunker listens for requests</li>
 *   <li>Token as secret: Used in connection string to authenticate the client</li>
 *   <li>Connection string format: {@code bunker://<bunker_pubkey>?relay=<relay_url>&secret=<token>}</li>
 * </ul>
 *
 * @see BunkerIdentity
 */
public class AccessToken {

    /** Unique identifier for this token */
    private final String id;

    /** Secure token string (32 random bytes, hex-encoded) */
    private final String token;

    /** Local key name to sign with */
    private final String keyName;

    /** Local key public key (bech32 npub format) */
    private final String keyNpub;

    /** Bunker remote-signer pubkey (bech32 npub format, optional) */
    private final String bunkerNpub;

    /** Human-readable client identifier */
    private final String clientName;

    /** Associated policy ID (optional) */
    private final String policyId;

    /** Associated policy name (optional) */
    private final String policyName;

    /** NIP-46 relay URL */
    private final String relay;

    /** Timestamp when this token was created */
    private final Instant createdAt;

    /** Timestamp when this token expires (optional) */
    private final Instant expiresAt;

    /** Timestamp when this token was last used */
    private Instant lastUsedAt;

    /** Number of times this token has been used */
    private long usageCount;

    /** Maximum allowed usage count (optional, null for unlimited) */
    private final Long maxUsage;

    /** Whether this token has been revoked */
    private boolean revoked;

    /**
     * Creates a new AccessToken with auto-generated ID and token, creation timestamp set to now.
     * <p>
     * This constructor automatically generates a secure random token.
     * Use {@link #withKeyNpub(String)}, {@link #withBunkerNpub(String)}, {@link #withPolicy(String, String)},
     * {@link #withRelay(String)}, {@link #withExpiration(Duration)}, and {@link #withMaxUsage(long)} to configure the token further.
     *
     * @param keyName the identity to grant access to (cannot be null or empty)
     * @param clientName human-readable client identifier (cannot be null or empty)
     * @throws NullPointerException if keyName or clientName is null
     * @throws IllegalArgumentException if keyName or clientName is empty
     */
    public AccessToken(String keyName, String clientName) {
        // Starts with zero uses, not revoked, and every optional field null. The id and the token
        // are both freshly random on each call, so two tokens built from the same names never
        // collide by construction.
        this(
            UUID.randomUUID().toString(),
            generateSecureToken(),
            keyName,
            null,
            null,
            clientName,
            null,
            null,
            null,
            Instant.now(),
            null,
            null,
            0,
            null,
            false
        );
    }

    /**
     * Full constructor for creating AccessToken with all parameters. Used internally and for reconstructing tokens from storage.
     * <p>
     * Validates all parameters and creates a token instance.
     *
     * @param id unique identifier (cannot be null)
     * @param token secure token string used as NIP-46 secret (cannot be null)
     * @param keyName local key name to sign with (cannot be null or empty)
     * @param keyNpub local key public key in bech32 npub format (can be null)
     * @param bunkerNpub bunker remote-signer pubkey in bech32 npub format (can be null)
     * @param clientName human-readable client identifier (cannot be null or empty)
     * @param policyId associated policy ID (can be null)
     * @param policyName associated policy name (can be null)
     * @param relay NIP-46 relay URL (can be null)
     * @param createdAt creation timestamp (cannot be null)
     * @param expiresAt expiration timestamp (can be null)
     * @param lastUsedAt last usage timestamp (can be null)
     * @param usageCount number of times used (must be non-negative)
     * @param maxUsage maximum usage count (can be null, must be positive if specified)
     * @param revoked whether the token has been revoked
     * @throws NullPointerException if required field is null
     * @throws IllegalArgumentException if validation fails
     */
    public AccessToken(
        String id,
        String token,
        String keyName,
        String keyNpub,
        String bunkerNpub,
        String clientName,
        String policyId,
        String policyName,
        String relay,
        Instant createdAt,
        Instant expiresAt,
        Instant lastUsedAt,
        long usageCount,
        Long maxUsage,
        boolean revoked
    ) {
        this.id = Objects.requireNonNull(id, "Token ID cannot be null");
        this.token = Objects.requireNonNull(token, "Token string cannot be null");
        // Names are trimmed before storing, so " alice " is kept as "alice". The key name has no
        // length or character limit in this class.
        this.keyName = validateKeyName(keyName);
        this.keyNpub = keyNpub;
        this.bunkerNpub = bunkerNpub;
        this.clientName = validateClientName(clientName);
        this.policyId = policyId;
        this.policyName = policyName;
        this.relay = relay;
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.expiresAt = expiresAt;
        this.lastUsedAt = lastUsedAt;
        this.usageCount = usageCount;
        this.maxUsage = maxUsage;
        this.revoked = revoked;

        // These checks run after every field is assigned, but a failure throws before the instance
        // escapes, so no half-valid token is ever returned. maxUsage of zero or below is refused;
        // null means unlimited. Nothing ties usageCount to maxUsage here, so a stored count above
        // the limit is accepted.
        if (maxUsage != null && maxUsage <= 0) {
            throw new IllegalArgumentException("maxUsage must be positive if specified");
        }
        if (usageCount < 0) {
            throw new IllegalArgumentException("usageCount cannot be negative");
        }
    }

    /**
     * Generates a cryptographically secure random token string.
     *
     * @return a 64-character hex string (32 bytes)
     */
    private static String generateSecureToken() {
        // The token doubles as the NIP-46 secret in the connection string, so it is drawn from
        // SecureRandom rather than a predictable generator.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // "%02x" yields exactly two lowercase hex digits per byte, negative bytes included: 10
            // gives "0a" and -1 gives "ff". The 32 bytes therefore always become a 64-character
            // string.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Validates and normalizes a key name.
     *
     * @param keyName the key name to validate
     * @return the trimmed key name
     * @throws NullPointerException if keyName is null
     * @throws IllegalArgumentException if keyName is empty
     */
    private static String validateKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        String trimmed = keyName.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Key name cannot be empty");
        }
        return trimmed;
    }

    /**
     * Validates and normalizes a client name.
     *
     * @param clientName the client name to validate
     * @return the trimmed client name
     * @throws NullPointerException if clientName is null
     * @throws IllegalArgumentException if clientName is empty or exceeds 100 characters
     */
    private static String validateClientName(String clientName) {
        Objects.requireNonNull(clientName, "Client name cannot be null");
        String trimmed = clientName.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Client name cannot be empty");
        }
        // The 100-character cap is measured after trimming, so surrounding whitespace does not
        // count toward it.
        if (trimmed.length() > 100) {
            throw new IllegalArgumentException("Client name cannot exceed 100 characters");
        }
        return trimmed;
    }

    // =========================================================================
    // Builder-Style Setter Methods (return new instances)
    // =========================================================================

    /**
     * Creates a new token with updated key npub.
     *
     * @param newKeyNpub the new key npub in bech32 format (can be null)
     * @return a new AccessToken instance with the updated key npub
     */
    public AccessToken withKeyNpub(String newKeyNpub) {
        // Every with-method goes through the full constructor, so all validation runs again and
        // the copy takes usageCount, lastUsedAt and revoked as they are at the moment of the call.
        // Later recordUsage or revoke on one instance leaves the other unchanged, yet equals still
        // treats both as the same token because the id is kept.
        return new AccessToken(
            id,
            token,
            keyName,
            newKeyNpub,
            bunkerNpub,
            clientName,
            policyId,
            policyName,
            relay,
            createdAt,
            expiresAt,
            lastUsedAt,
            usageCount,
            maxUsage,
            revoked
        );
    }

    /**
     * Creates a new token with updated bunker npub.
     *
     * @param newBunkerNpub the new bunker npub in bech32 format (can be null)
     * @return a new AccessToken instance with the updated bunker npub
     */
    public AccessToken withBunkerNpub(String newBunkerNpub) {
        return new AccessToken(
            id,
            token,
            keyName,
            keyNpub,
            newBunkerNpub,
            clientName,
            policyId,
            policyName,
            relay,
            createdAt,
            expiresAt,
            lastUsedAt,
            usageCount,
            maxUsage,
            revoked
        );
    }

    /**
     * Creates a new token with updated policy association.
     *
     * @param newPolicyId the policy ID (can be null)
     * @param newPolicyName the policy name (can be null)
     * @return a new AccessToken instance with the updated policy
     */
    public AccessToken withPolicy(String newPolicyId, String newPolicyName) {
        return new AccessToken(
            id,
            token,
            keyName,
            keyNpub,
            bunkerNpub,
            clientName,
            newPolicyId,
            newPolicyName,
            relay,
            createdAt,
            expiresAt,
            lastUsedAt,
            usageCount,
            maxUsage,
            revoked
        );
    }

    /**
     * Creates a new token with updated policy ID (keeps existing policy name).
     *
     * @param newPolicyId the policy ID (can be null)
     * @return a new AccessToken instance with the updated policy ID
     */
    public AccessToken withPolicyId(String newPolicyId) {
        // Only the id changes; the current policy name is kept, so id and name can refer to
        // different policies until withPolicy sets both together.
        return withPolicy(newPolicyId, this.policyName);
    }

    /**
     * Creates a new token with updated relay.
     *
     * @param newRelay the NIP-46 relay URL (can be null)
     * @return a new AccessToken instance with the updated relay
     */
    public AccessToken withRelay(String newRelay) {
        return new AccessToken(
            id,
            token,
            keyName,
            keyNpub,
            bunkerNpub,
            clientName,
            policyId,
            policyName,
            newRelay,
            createdAt,
            expiresAt,
            lastUsedAt,
            usageCount,
            maxUsage,
            revoked
        );
    }

    /**
     * Creates a new token with updated expiration timestamp.
     *
     * @param newExpiresAt the new expiration timestamp (can be null for no expiration)
     * @return a new AccessToken instance with the updated expiration
     */
    public AccessToken withExpiresAt(Instant newExpiresAt) {
        return new AccessToken(
            id,
            token,
            keyName,
            keyNpub,
            bunkerNpub,
            clientName,
            policyId,
            policyName,
            relay,
            createdAt,
            newExpiresAt,
            lastUsedAt,
            usageCount,
            maxUsage,
            revoked
        );
    }

    /**
     * Creates a new token with expiration set to a duration from now.
     *
     * @param duration how long until the token expires
     * @return a new AccessToken instance with expiration set
     */
    public AccessToken withExpiration(Duration duration) {
        // Expiry is measured from this call, not from createdAt. A zero or negative duration gives
        // a token that is already expired, or expires within the instant.
        return withExpiresAt(Instant.now().plus(duration));
    }

    /**
     * Creates a new token with updated maximum usage limit.
     *
     * @param newMaxUsage the maximum usage count (must be positive)
     * @return a new AccessToken instance with the updated usage limit
     */
    public AccessToken withMaxUsage(long newMaxUsage) {
        // A value of zero or below is rejected by the constructor with IllegalArgumentException. A
        // limit at or under the current usageCount is accepted and yields a token that is already
        // exhausted: usageCount 5 with a new limit of 3 is at once over its limit.
        return new AccessToken(
            id,
            token,
            keyName,
            keyNpub,
            bunkerNpub,
            clientName,
            policyId,
            policyName,
            relay,
            createdAt,
            expiresAt,
            lastUsedAt,
            usageCount,
            newMaxUsage,
            revoked
        );
    }

    // =========================================================================
    // Mutable Operations
    // =========================================================================

    /**
     * Records usage of this token. Updates lastUsedAt timestamp and increments usage count.
     * <p>
     * This method mutates the current instance.
     *
     * @throws IllegalStateException if token has reached its usage limit
     */
    public void recordUsage() {
        // The limit check comes before the increment, so this method never pushes usageCount past
        // maxUsage. With maxUsage 1, the first call moves the count from 0 to 1 and the second
        // call throws. Only the usage limit gates this; revocation and expiry are not consulted.
        if (isUsageLimitReached()) {
            throw new IllegalStateException("Token usage limit reached");
        }
        this.lastUsedAt = Instant.now();
        this.usageCount++;
    }

    /**
     * Revokes this token, preventing further use.
     * <p>
     * This method mutates the current instance. Revoked tokens cannot be un-revoked.
     */
    public void revoke() {
        // Calling this again has no further effect, and no method here sets the flag back to
        // false.
        this.revoked = true;
    }

    /**
     * Checks if this token is currently valid (not revoked, not expired, and not at usage limit).
     *
     * @return true if the token can be used, false otherwise
     */
    public boolean isValid() {
        // All three conditions must hold; any one failing makes the token unusable.
        return !revoked && !isExpired() && !isUsageLimitReached();
    }

    /**
     * Checks if this token has expired based on expiresAt timestamp.
     *
     * @return true if expired, false otherwise
     */
    public boolean isExpired() {
        // isAfter is strict, so the token is still unexpired at the exact expiresAt instant. A
        // null expiresAt means it never expires.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Checks if this token has reached its maximum usage limit.
     *
     * @return true if usage limit is reached, false otherwise
     */
    public boolean isUsageLimitReached() {
        // Uses >= so the limit counts as reached once usageCount equals maxUsage: with maxUsage 3,
        // the third recorded use makes this true.
        return maxUsage != null && usageCount >= maxUsage;
    }

    /**
     * Gets the time until this token expires.
     *
     * @return Optional containing duration until expiration, or empty if no expiration
     */
    public Optional<Duration> getTimeUntilExpiration() {
        if (expiresAt == null) {
            return Optional.empty();
        }
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // Clamped so an expired token reports zero rather than a negative duration.
        return Optional.of(remaining.isNegative() ? Duration.ZERO : remaining);
    }

    /**
     * Gets the remaining uses before hitting the usage limit.
     *
     * @return Optional containing remaining uses, or empty if no limit set
     */
    public Optional<Long> getRemainingUsage() {
        if (maxUsage == null) {
            return Optional.empty();
        }
        // Clamped at zero because a stored usageCount can exceed maxUsage: maxUsage 3 with
        // usageCount 5 gives 0, not -2.
        return Optional.of(Math.max(0, maxUsage - usageCount));
    }

    /**
     * Checks if this token has an associated policy.
     *
     * @return true if a policy is associated, false otherwise
     */
    public boolean hasPolicy() {
        // A policy counts as present by id alone; a name with no id is treated as no policy here
        // and in toString.
        return policyId != null;
    }

    /**
     * Checks if this token has a usage limit.
     *
     * @return true if a maxUsage limit is set, false for unlimited usage
     */
    public boolean hasUsageLimit() {
        return maxUsage != null;
    }

    /**
     * Generates the NIP-46 bunker connection string for this token.
     * <p>
     * Format: {@code bunker://<bunker_pubkey>?relay=<relay_url>&secret=<token>}
     * <p>
     * The bunker pubkey is preferred in the connection string;
     * if missing, the local key pubkey is used as a fallback.
     *
     * @return Optional containing the bunker connection string, or empty if relay or pubkey is missing
     */
    public Optional<String> getConnectionString() {
        // The bunker pubkey wins when both are set; the local key pubkey is used only when the
        // bunker pubkey is null. A connection string needs one of the two plus a relay.
        String pubkeyForUri = bunkerNpub != null ? bunkerNpub : keyNpub;
        if (pubkeyForUri == null || relay == null) {
            return Optional.empty();
        }
        // Relay and token are inserted exactly as stored, without any encoding.
        return Optional.of(String.format("bunker://%s?relay=%s&secret=%s", pubkeyForUri, relay, token));
    }

    // =========================================================================
    // Accessor Methods
    // =========================================================================

    /**
     * Gets the full token string.
     *
     * @return the complete token string
     */
    public String getFullToken() {
        // Returns the same value as getToken.
        return token;
    }

    /**
     * Gets the unique identifier for this token.
     *
     * @return the token ID
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the secure token string used as NIP-46 secret.
     *
     * @return the complete token string
     */
    public String getToken() {
        return token;
    }

    /**
     * Gets the name of the local key this token grants access to.
     *
     * @return the key name
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * Gets the local key's public key in bech32 npub format.
     *
     * @return Optional containing the key npub, or empty if not set
     */
    public Optional<String> getKeyNpub() {
        return Optional.ofNullable(keyNpub);
    }

    /**
     * Gets the bunker remote-signer pubkey in bech32 npub format.
     *
     * @return Optional containing the bunker npub, or empty if not set
     */
    public Optional<String> getBunkerNpub() {
        return Optional.ofNullable(bunkerNpub);
    }

    /**
     * Gets the human-readable client identifier.
     *
     * @return the client name
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * Gets the ID of the associated policy, if any.
     *
     * @return Optional containing the policy ID, or empty if no policy is associated
     */
    public Optional<String> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    /**
     * Gets the name of the associated policy, if any.
     *
     * @return Optional containing the policy name, or empty if no policy is associated
     */
    public Optional<String> getPolicyName() {
        return Optional.ofNullable(policyName);
    }

    /**
     * Gets the NIP-46 relay URL.
     *
     * @return Optional containing the relay URL, or empty if not set
     */
    public Optional<String> getRelay() {
        return Optional.ofNullable(relay);
    }

    /**
     * Gets the creation timestamp.
     *
     * @return the timestamp when this token was created
     */
    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Gets the expiration timestamp.
     *
     * @return Optional containing the expiration timestamp, or empty if no expiration
     */
    public Optional<Instant> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    /**
     * Gets the last usage timestamp.
     *
     * @return Optional containing the last usage timestamp, or empty if never used
     */
    public Optional<Instant> getLastUsedAt() {
        return Optional.ofNullable(lastUsedAt);
    }

    /**
     * Gets the number of times this token has been used.
     *
     * @return the usage count
     */
    public long getUsageCount() {
        return usageCount;
    }

    /**
     * Gets the maximum usage limit.
     *
     * @return Optional containing the max usage limit, or empty for unlimited
     */
    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    /**
     * Checks if this token has been revoked.
     *
     * @return true if revoked, false otherwise
     */
    public boolean isRevoked() {
        return revoked;
    }

    // =========================================================================
    // Object Methods
    // =========================================================================

    /**
     * Equality based on ID only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessToken that = (AccessToken) o;
        // Equality and hashing use only the id, so tokens that differ in usage, expiry or
        // revocation compare equal when their ids match.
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
     * String representation without exposing the full token.
     */
    @Override
    public String toString() {
        // The token string is left out so printed or logged output never carries the secret. The
        // valid flag reads the clock, so the same token can print differently over time. The
        // policy part shows the name only when an id is set, and prints null if that name is
        // absent.
        return (
            "AccessToken{" +
            "id='" +
            id +
            '\'' +
            ", keyName='" +
            keyName +
            '\'' +
            ", clientName='" +
            clientName +
            '\'' +
            ", policy=" +
            (policyId != null ? policyName : "none") +
            ", valid=" +
            isValid() +
            ", revoked=" +
            revoked +
            ", usage=" +
            usageCount +
            (maxUsage != null ? "/" + maxUsage : "") +
            ", expiresAt=" +
            expiresAt +
            '}'
        );
    }
}
