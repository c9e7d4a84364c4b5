package xyz.lanlevio.identity.domain;

import java.util.List;
import java.util.Objects;

/**
 * Immutable representation of a Nostr event.
 *
 * <p>A Nostr event is the core data structure in the Nostr protocol.
 * For NIP-78 application-specific data, kind 30078 is used with a "d" tag
 * that specifies the data type (e.g., "nostr:profile", "imani:merchant").
 *
 * <p>Usage example:
 * <pre>{@code
 * NostrEvent event = NostrEvent.createUnsigned(
 *     30078,
 *     profileJson,
 *     publicKeyHex,
 *     List.of(new DTag("nostr:profile"))
 * );
 * }</pre>
 *
 */
public final class NostrEvent {

    private final int kind;
    private final String content;
    private final String pubkey;
    private final List<Tag> tags;
    private final Long createdAt;
    private final String id;
    private final String sig;

    private NostrEvent(
            int kind,
            String content,
            String pubkey,
            List<Tag> tags,
            Long createdAt,
            String id,
            String sig
    ) {
        this.kind = kind;
        // content and pubkey are required. createdAt, id and sig may be null, which means unset.
        this.content = Objects.requireNonNull(content, "content cannot be null");
        this.pubkey = Objects.requireNonNull(pubkey, "pubkey cannot be null");
        // List.copyOf throws NullPointerException for a null tag, and a null list becomes empty.
        this.tags = tags != null ? List.copyOf(tags) : List.of();
        this.createdAt = createdAt;
        this.id = id;
        this.sig = sig;
    }

    /**
     * Creates an unsigned event without a timestamp.
     *
     * @param kind the event kind (e.g., 30078 for NIP-78)
     * @param content the JSON content
     * @param pubkey the author's public key (hex-encoded x-only format)
     * @param tags the list of tags (including d-tag for NIP-78)
     * @return a new unsigned NostrEvent
     */
    public static NostrEvent createUnsigned(
            int kind,
            String content,
            String pubkey,
            List<Tag> tags
    ) {
        return new NostrEvent(kind, content, pubkey, tags, null, null, null);
    }

    /**
     * Creates an unsigned event with specified timestamp.
     *
     * @param kind the event kind
     * @param content the JSON content
     * @param pubkey the author's public key
     * @param tags the list of tags
     * @param createdAt timestamp in seconds since epoch
     * @return a new unsigned NostrEvent
     */
    public static NostrEvent createUnsigned(
            int kind,
            String content,
            String pubkey,
            List<Tag> tags,
            Long createdAt
    ) {
        return new NostrEvent(kind, content, pubkey, tags, createdAt, null, null);
    }

    /**
     * Creates a signed event from an unsigned event.
     *
     * @param eventId the computed event ID (hex)
     * @param signature the BIP-340 signature (hex)
     * @return a new signed NostrEvent
     * @throws IllegalArgumentException if this event is already signed
     */
    public NostrEvent withSignature(String eventId, String signature) {
        // An event counts as signed only when both id and sig are set, so one holding just one of
        // them can still be signed again.
        if (isSigned()) {
            throw new IllegalArgumentException("Event is already signed");
        }
        return new NostrEvent(kind, content, pubkey, tags, createdAt, eventId, signature);
    }

    /**
     * Creates an event with updated timestamp.
     *
     * @param timestamp the new timestamp
     * @return a new unsigned NostrEvent
     */
    public NostrEvent withTimestamp(Long timestamp) {
        // The id and signature cover the timestamp, so they are dropped; sign the new event again.
        return new NostrEvent(kind, content, pubkey, tags, timestamp, null, null);
    }

    public int kind() { return kind; }
    public String content() { return content; }
    public String pubkey() { return pubkey; }
    public List<Tag> tags() { return tags; }
    public Long createdAt() { return createdAt; }
    public String id() { return id; }
    public String sig() { return sig; }

    /**
     * Checks if this event is signed.
     *
     * @return true if both id and sig are set
     */
    public boolean isSigned() {
        return id != null && sig != null;
    }

    /**
     * Converts to JSON representation.
     *
     * <p>This produces JSON of the form:
     * <pre>
     * {"kind":30078,"content":"...","pubkey":"...","tags":[["d","nostr:profile"]],"created_at":1234567890}
     * </pre>
     * followed by "id" and "sig" when present.
     *
     * @return JSON string
     */
    public String toJson() {
        StringBuilder json = new StringBuilder();
        json.append("{");
        // Fields are written in a fixed order: kind, content, pubkey, tags, created_at, and then
        // id and sig only when they are set.
        json.append("\"kind\":").append(kind).append(",");
        json.append("\"content\":").append(escapeJson(content)).append(",");
        json.append("\"pubkey\":").append(escapeJson(pubkey)).append(",");

        // Tags
        json.append("\"tags\":[");
        for (int i = 0; i < tags.size(); i++) {
            if (i > 0) json.append(",");
            json.append("[");
            List<String> tagValues = tags.get(i).toList();
            for (int j = 0; j < tagValues.size(); j++) {
                if (j > 0) json.append(",");
                json.append(escapeJson(tagValues.get(j)));
            }
            json.append("]");
        }
        json.append("],");

        // Timestamp
        if (createdAt != null) {
            // With no createdAt, each call writes the current second instead. Repeated toJson
            // calls on such an event can then produce different output, so set a timestamp first
            // when the JSON must be stable.
            json.append("\"created_at\":").append(createdAt);
        } else {
            // Use current time if not set
            json.append("\"created_at\":").append(System.currentTimeMillis() / 1000);
        }

        // ID and signature if present
        if (id != null) {
            json.append(",\"id\":").append(escapeJson(id));
        }
        if (sig != null) {
            json.append(",\"sig\":").append(escapeJson(sig));
        }

        json.append("}");
        return json.toString();
    }

    /**
     * Escapes a string for JSON.
     *
     * @param value the string to escape
     * @return JSON-escaped string with quotes, or "null" for a null value
     */
    private static String escapeJson(String value) {
        // A null value is written as a bare JSON null without quotes. content and pubkey can never
        // be null here, but tag values, id and sig can.
        if (value == null) {
            return "null";
        }

        StringBuilder escaped = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (c < ' ') {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
                }
            }
        }
        escaped.append("\"");
        return escaped.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NostrEvent that = (NostrEvent) o;
        // Every field takes part, so the signed and unsigned forms of the same event are not
        // equal.
        return kind == that.kind &&
               Objects.equals(content, that.content) &&
               Objects.equals(pubkey, that.pubkey) &&
               Objects.equals(tags, that.tags) &&
               Objects.equals(createdAt, that.createdAt) &&
               Objects.equals(id, that.id) &&
               Objects.equals(sig, that.sig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, content, pubkey, tags, createdAt, id, sig);
    }

    @Override
    public String toString() {
        // Content is cut to its first 20 characters and the pubkey to 16 in this output.
        return "NostrEvent{" +
                "kind=" + kind +
                ", pubkey=" + (pubkey != null ? pubkey.substring(0, Math.min(16, pubkey.length())) + "..." : "null") +
                ", content=" + (content.length() > 20 ? content.substring(0, 20) + "..." : content) +
                ", tags=" + tags.size() +
                ", signed=" + isSigned() +
                '}';
    }
}
