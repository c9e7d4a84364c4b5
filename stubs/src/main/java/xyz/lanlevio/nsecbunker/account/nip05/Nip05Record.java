/*
 * Stand-in for the nsecBunker client library (not served by any registry): a NIP-05 name
 * (username@domain) bound to a public key, with the relays to announce for it.
 */
package xyz.lanlevio.nsecbunker.account.nip05;

import java.util.List;

public class Nip05Record {

    private String username;
    private String domain;
    private String pubkey;
    private List<String> relays;

    private Nip05Record() {
    }

    public Nip05Record(String username, String domain, String pubkey, List<String> relays) {
        this.username = username;
        this.domain = domain;
        this.pubkey = pubkey;
        this.relays = relays != null ? List.copyOf(relays) : List.of();
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getPubkey() {
        return pubkey;
    }

    public List<String> getRelays() {
        return relays;
    }
}
