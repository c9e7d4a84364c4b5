/*
 * Stand-in for the nsecBunker client library (not served by any registry): the NIP-05 names the
 * bunker serves in its domains' /.well-known/nostr.json, kept by the in-process stand-in bunker
 * (see StandInBunker). Names are matched without regard to case.
 */
package xyz.lanlevio.nsecbunker.account.nip05;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.standin.StandInBunker;

public class Nip05Manager {

    /**
     * Binds username@domain to the public key (hex); fails when the name is taken.
     */
    public CompletableFuture<Nip05Record> setupNip05(String username, String domain, String pubkey,
                                                     List<String> relays) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> {
            String nip05 = key(username + "@" + domain);
            if (state.nip05.containsKey(nip05)) {
                throw new AdminException("NIP-05 name already taken: " + nip05);
            }
            Nip05Record record = new Nip05Record(username, domain, pubkey, relays);
            state.nip05.put(nip05, record);
            return record;
        }));
    }

    public CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(
            state -> Optional.ofNullable(state.nip05.get(key(nip05)))));
    }

    public CompletableFuture<Optional<Nip05Record>> findByPubkey(String pubkey) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> state.nip05.values().stream()
            .filter(record -> record.getPubkey().equalsIgnoreCase(pubkey))
            .findFirst()));
    }

    public CompletableFuture<List<Nip05Record>> findByDomain(String domain) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> state.nip05.values().stream()
            .filter(record -> record.getDomain().equalsIgnoreCase(domain))
            .toList()));
    }

    /**
     * True when the name is served, that is, the domain's nostr.json maps it to a public key.
     */
    public CompletableFuture<Boolean> verifyNip05(String nip05) {
        return findByNip05(nip05).thenApply(record -> record.map(r -> r.getPubkey() != null).orElse(false));
    }

    public CompletableFuture<Boolean> deleteNip05(String nip05) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> state.nip05.remove(key(nip05)) != null));
    }

    /**
     * @return the updated record, or empty when there is none
     */
    public CompletableFuture<Optional<Nip05Record>> updateRelays(String nip05, List<String> relays) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> Optional
            .ofNullable(state.nip05.get(key(nip05)))
            .map(old -> {
                Nip05Record updated = new Nip05Record(old.getUsername(), old.getDomain(), old.getPubkey(), relays);
                state.nip05.put(key(nip05), updated);
                return updated;
            })));
    }

    public CompletableFuture<Long> count() {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> (long) state.nip05.size()));
    }

    public CompletableFuture<Long> countByDomain(String domain) {
        return findByDomain(domain).thenApply(records -> (long) records.size());
    }

    private static String key(String nip05) {
        return nip05.toLowerCase(Locale.ROOT);
    }
}
