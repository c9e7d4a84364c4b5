package xyz.lanlevio.identity.domain;

import java.util.Arrays;
import java.util.List;

/**
 * Represents a Nostr event tag as a structured domain concept.
 * This is a pure value object - immutable and type-safe.
 *
 * <p>Tags in Nostr are arrays where the first element is the tag type/name
 * and subsequent elements are the tag values. For example:</p>
 *
 * <pre>
 * ["e", "event-id", "relay-url"]  → Tag("e", "event-id", "relay-url")
 * ["p", "pubkey"]                  → Tag("p", "pubkey")
 * </pre>
 *
 * <p>This class is immutable and thread-safe. The array is defensively copied
 * to ensure immutability.</p>
 */
public final class Tag {

    private final String[] values;

    /**
     * Private constructor - use static factory methods.
     *
     * @param values array of tag elements (type + values)
     */
    private Tag(String... values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Tag must have at least one value");
        }
        // Copied so a caller's varargs array cannot change the tag after construction.
        this.values = Arrays.copyOf(values, values.length);
    }

    /**
     * Creates a Tag from string values.
     *
     * @param values tag elements (first is type, rest are values)
     * @return new Tag instance
     * @throws IllegalArgumentException if values is null or empty
     */
    public static Tag of(String... values) {
        return new Tag(values);
    }

    /**
     * Creates a Tag from a list.
     *
     * @param values list of tag elements
     * @return new Tag instance
     * @throws IllegalArgumentException if values is null or empty
     */
    public static Tag of(List<String> values) {
        // Rejected here, before toArray is called on a null list.
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("Tag must have at least one value");
        }
        return new Tag(values.toArray(new String[0]));
    }

    /**
     * Returns the tag type (first element).
     * This is typically a single letter like "e", "p", "a", "t", etc.
     *
     * @return the tag type
     */
    public String type() {
        // Index 0 always exists because the constructor rejects an empty array.
        return values[0];
    }

    /**
     * Returns all tag values as an array.
     * This is a defensive copy to maintain immutability.
     *
     * @return copy of the tag values array
     */
    public String[] values() {
        return Arrays.copyOf(values, values.length);
    }

    /**
     * Returns the tag values as an unmodifiable list.
     *
     * @return immutable list of tag elements
     */
    public List<String> toList() {
        return List.of(values);
    }

    /**
     * Returns the number of elements in this tag (including the type).
     *
     * @return tag size
     */
    public int size() {
        return values.length;
    }

    /**
     * Gets a specific value by index.
     *
     * @param index zero-based index (0 = type, 1+ = values)
     * @return the value at that index
     * @throws IndexOutOfBoundsException if index is out of range
     */
    public String get(int index) {
        // No check beyond the array's own bounds check, which throws
        // ArrayIndexOutOfBoundsException, a subtype of IndexOutOfBoundsException.
        return values[index];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tag tag = (Tag) o;
        // Compares element by element in order, so tags with the same elements in another order
        // differ. hashCode uses the same contents.
        return Arrays.equals(values, tag.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "Tag" + Arrays.toString(values);
    }
}
