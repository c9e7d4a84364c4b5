/*
 * Stand-in for the nsecBunker client library (not served by any registry): a key as the bunker
 * lists it.
 */
package xyz.lanlevio.nsecbunker.core.model;

public class BunkerKey {

    private final String name;
    private final String pubkeyHex;
    private final String npub;
    private final boolean locked;
    private final String description;

    public BunkerKey(String name, String pubkeyHex, String npub, boolean locked, String description) {
        this.name = name;
        this.pubkeyHex = pubkeyHex;
        this.npub = npub;
        this.locked = locked;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getPubkeyHex() {
        return pubkeyHex;
    }

    public String getNpub() {
        return npub;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getDescription() {
        return description;
    }
}
