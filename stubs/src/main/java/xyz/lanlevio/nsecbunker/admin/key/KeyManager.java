/*
 * Stand-in for the nsecBunker client library (not served by any registry): the admin calls that
 * create, import, list, unlock and delete the bunker's keys, answered by the in-process stand-in
 * bunker (see StandInBunker).
 */
package xyz.lanlevio.nsecbunker.admin.key;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import nostr.base.PrivateKey;
import nostr.crypto.bech32.Bech32;
import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;
import xyz.lanlevio.nsecbunker.standin.StandInBunker;
import xyz.lanlevio.nsecbunker.standin.StandInBunker.StoredKey;

public class KeyManager {

    /**
     * Creates a new random key under a name not yet taken.
     */
    public CompletableFuture<BunkerKey> createKey(String name, String passphrase) {
        return CompletableFuture.supplyAsync(() -> store(name, PrivateKey.generateRandomPrivKey(), passphrase));
    }

    /**
     * Imports a private key given as nsec or hex under a name not yet taken.
     */
    public CompletableFuture<BunkerKey> createKey(String name, String nsec, String passphrase) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String hex = nsec.startsWith("nsec") ? Bech32.fromBech32(nsec) : nsec;
                return store(name, new PrivateKey(hex), passphrase);
            } catch (AdminException e) {
                throw e;
            } catch (Exception e) {
                throw new AdminException("Invalid private key for " + name + ": " + e.getMessage());
            }
        });
    }

    private BunkerKey store(String name, PrivateKey privateKey, String passphrase) {
        Objects.requireNonNull(name, "Key name cannot be null");
        return StandInBunker.update(state -> {
            if (state.keys.containsKey(name)) {
                throw new AdminException("Key already exists: " + name);
            }
            StoredKey key = new StoredKey();
            key.privateKey = privateKey.toHexString();
            key.passphraseHash = StandInBunker.passphraseHash(name, passphrase);
            state.keys.put(name, key);
            return StandInBunker.toBunkerKey(name, key);
        });
    }

    public CompletableFuture<List<BunkerKey>> listKeys() {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> state.keys.entrySet().stream()
            .map(e -> StandInBunker.toBunkerKey(e.getKey(), e.getValue()))
            .toList()));
    }

    /**
     * Fails with {@link AdminException} for an unknown name.
     */
    public CompletableFuture<BunkerKey> getKeyDetails(String name) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(
            state -> StandInBunker.toBunkerKey(name, StandInBunker.requireKey(state, name))));
    }

    /**
     * True only for the passphrase the key was stored with.
     */
    public CompletableFuture<Boolean> unlockKey(String name, String passphrase) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> {
            String stored = StandInBunker.requireKey(state, name).passphraseHash;
            return stored != null && stored.equals(StandInBunker.passphraseHash(name, passphrase));
        }));
    }

    /**
     * True when the key was there and is now deleted.
     */
    public CompletableFuture<Boolean> deleteKey(String name) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> state.keys.remove(name) != null));
    }
}
