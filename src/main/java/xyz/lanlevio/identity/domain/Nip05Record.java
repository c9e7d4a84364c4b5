package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Immutable record representing a NIP-05 nametag to pubkey mapping.
 *
 * <p>A NIP-05 record maps a human-readable identifier (username@domain)
 * to a Nostr public key, enabling discoverable identity resolution.
 *
 * <p>Usage example:
 * <pre>{@code
 * Nip05Record record = Nip05Record.of(
 *     "alice",
 *     "example.com",
 *     pubkey,
 *     List.of("wss://relay.example.com"));
 * }</pre>
 *
 */
public class Nip05Record {

    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-z0-9_]+$");
    /**
     * Each dot-separated label has 1 to 63 characters, starts and ends with a letter or digit, and
     * may contain hyphens inside. A single label such as "localhost" matches, while a trailing dot
     * or an empty label does not.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("^[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

    private final String username;
    private final String domain;
    private final PublicKey publicKey;
    private final List<String> relays;
    private final Instant createdAt;

    /**
     * Constructs a new Nip05Record.
     *
     * @param username the nametag username (before @, must be lowercase alphanumeric + underscore)
     * @param domain the domain name (after @, e.g., "example.com")
     * @param publicKey the Nostr public key that this nametag resolves to
     * @param relays list of relay URLs to use for outbox (NIP-65)
     * @param createdAt when this record was created
     * @throws IllegalArgumentException if username, domain, or relay format is invalid
     * @throws NullPointerException if any required field is null
     */
    public Nip05Record(String username, String domain, PublicKey publicKey,
                       List<String> relays, Instant createdAt) {
        // Fields are validated in this order, so when several arguments are bad the username error
        // is reported first.
        this.username = validateUsername(username);
        this.domain = validateDomain(domain);
        this.publicKey = Objects.requireNonNull(publicKey, "Public key cannot be null");
        this.relays = validateRelays(relays);
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
    }

    /**
     * Constructs a Nip05Record with current timestamp.
     *
     * @param username the nametag username
     * @param domain the domain name
     * @param publicKey the Nostr public key
     * @param relays list of relay URLs for outbox
     */
    public Nip05Record(String username, String domain, PublicKey publicKey,
                       List<String> relays) {
        // Each call takes the current time, so two records built from the same input differ in
        // createdAt but are still equal.
        this(username, domain, publicKey, relays, Instant.now());
    }

    /**
     * Static factory method for creating a Nip05Record with relays.
     *
     * @param username the nametag username
     * @param domain the domain name
     * @param publicKey the Nostr public key
     * @param relays list of relay URLs for outbox
     * @return a new Nip05Record instance
     */
    public static Nip05Record of(String username, String domain, PublicKey publicKey, List<String> relays) {
        return new Nip05Record(username, domain, publicKey, relays);
    }

    /**
     * Static factory method for creating a Nip05Record without relays.
     *
     * @param username the nametag username
     * @param domain the domain name
     * @param publicKey the Nostr public key
     * @return a new Nip05Record instance with empty relay list
     */
    public static Nip05Record of(String username, String domain, PublicKey publicKey) {
        return new Nip05Record(username, domain, publicKey, List.of());
    }

    /**
     * Static factory method for creating a Nip05Record from full NIP-05 identifier.
     *
     * @param nip05 the NIP-05 identifier in format "username@domain"
     * @param publicKey the Nostr public key
     * @return a new Nip05Record instance
     * @throws IllegalArgumentException if nip05 format is invalid
     */
    public static Nip05Record fromIdentifier(String nip05, PublicKey publicKey) {
        return fromIdentifier(nip05, publicKey, List.of());
    }

    /**
     * Static factory method for creating a Nip05Record from full NIP-05 identifier with relays.
     *
     * @param nip05 the NIP-05 identifier in format "username@domain"
     * @param publicKey the Nostr public key
     * @param relays list of relay URLs for outbox
     * @return a new Nip05Record instance
     * @throws IllegalArgumentException if nip05 format is invalid
     */
    public static Nip05Record fromIdentifier(String nip05, PublicKey publicKey, List<String> relays) {
        Objects.requireNonNull(nip05, "NIP-05 identifier cannot be null");

        // A limit of 2 splits on the first "@" only, so "a@b@c" gives the domain "b@c", which the
        // domain check rejects. With no "@" there is a single part and the format error is thrown.
        // "alice@" gives an empty domain and "@example.com" an empty username, and validation
        // rejects both.
        String[] parts = nip05.split("@", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException(
                "Invalid NIP-05 format. Expected 'username@domain', got: " + nip05
            );
        }

        return new Nip05Record(parts[0], parts[1], publicKey, relays);
    }

    private static String validateUsername(String username) {
        Objects.requireNonNull(username, "Username cannot be null");

        // Input is trimmed and lowercased before the pattern check, so " Alice " is stored as
        // "alice". The pattern then rejects anything outside a-z, 0-9 and underscore, such as dots
        // or hyphens.
        String trimmed = username.trim().toLowerCase();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Username cannot be empty");
        }

        // The 64-character limit applies to the trimmed value.
        if (trimmed.length() > 64) {
            throw new IllegalArgumentException("Username cannot exceed 64 characters");
        }

        if (!USERNAME_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(
                "Username must contain only lowercase alphanumeric characters and underscores: " + username
            );
        }

        return trimmed;
    }

    private static String validateDomain(String domain) {
        Objects.requireNonNull(domain, "Domain cannot be null");

        // Domains are stored lowercase, so equals and hashCode treat "Example.COM" and
        // "example.com" alike.
        String trimmed = domain.trim().toLowerCase();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Domain cannot be empty");
        }

        if (trimmed.length() > 253) {
            throw new IllegalArgumentException("Domain cannot exceed 253 characters");
        }

        if (!DOMAIN_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("Invalid domain format: " + domain);
        }

        return trimmed;
    }

    private static List<String> validateRelays(List<String> relays) {
        Objects.requireNonNull(relays, "Relays list cannot be null");

        for (String relay : relays) {
            if (relay == null || relay.isBlank()) {
                throw new IllegalArgumentException("Relay URL cannot be null or empty");
            }
            // The scheme prefix is compared case-sensitively and nothing after it is checked. An
            // empty list is allowed.
            if (!relay.startsWith("wss://") && !relay.startsWith("ws://")) {
                throw new IllegalArgumentException("Relay URL must start with wss:// or ws://: " + relay);
            }
        }

        // The copy is taken after validation, so later changes to the caller's list cannot bypass
        // these checks.
        return Collections.unmodifiableList(List.copyOf(relays));
    }

    /**
     * Returns the full NIP-05 identifier in format "username@domain".
     *
     * @return the full identifier
     */
    public String toIdentifier() {
        return username + "@" + domain;
    }

    /**
     * Checks if this record has any outbox relays configured.
     *
     * @return true if relays is not empty
     */
    public boolean hasRelays() {
        return !relays.isEmpty();
    }

    /**
     * Creates a new Nip05Record with updated relay list.
     *
     * @param newRelays the new relay URLs
     * @return a new Nip05Record instance with updated relays
     */
    public Nip05Record withRelays(List<String> newRelays) {
        // createdAt is kept. The copy is still equal to this record, because relays do not take
        // part in equals.
        return new Nip05Record(username, domain, publicKey, newRelays, createdAt);
    }

    /**
     * Creates a new Nip05Record with updated public key.
     *
     * @param newPublicKey the new public key
     * @return a new Nip05Record instance with updated public key
     */
    public Nip05Record withPublicKey(PublicKey newPublicKey) {
        return new Nip05Record(username, domain, newPublicKey, relays, createdAt);
    }

    /**
     * Returns the nametag username (before @).
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the domain name (after @).
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns the Nostr public key.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the outbox relay URLs.
     */
    public List<String> getRelays() {
        return relays;
    }

    /**
     * Returns the creation timestamp.
     */
    public Instant getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Nip05Record that = (Nip05Record) o;
        // Relays and createdAt are left out, so records that differ only in relays or creation
        // time are equal. hashCode uses the same three fields to stay consistent with this.
        return Objects.equals(username, that.username) &&
               Objects.equals(domain, that.domain) &&
               Objects.equals(publicKey, that.publicKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, domain, publicKey);
    }

    @Override
    public String toString() {
        return "Nip05Record{" +
                "identifier='" + toIdentifier() + '\'' +
                ", publicKey=" + publicKey.toHex().substring(0, Math.min(16, publicKey.toHex().length())) + "..." +
                ", relays=" + relays.size() + " relay(s)" +
                ", createdAt=" + createdAt +
                '}';
    }
}
