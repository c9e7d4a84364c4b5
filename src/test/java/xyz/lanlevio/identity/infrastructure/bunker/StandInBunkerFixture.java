package xyz.lanlevio.identity.infrastructure.bunker;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Manager;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/**
 * The bunker adapters as a caller wires them, over the stand-in bunker kept in a given folder.
 */
public final class StandInBunkerFixture implements AutoCloseable {

    public final BunkerConnectionManager manager;
    public final BunkerIdentityRepositoryAdapter repository;
    public final BunkerSigningAdapter signing;
    public final BunkerPolicyAdapter policies;
    public final BunkerTokenAdapter tokens;
    public final Nip05Adapter nip05;

    public StandInBunkerFixture(Path folder) {
        // The property is set before the manager is built. It is JVM-wide, so the most recently
        // created fixture decides the folder.
        System.setProperty("nsecbunker.standin.dir", folder.toString());
        manager = newManager();
        repository = new BunkerIdentityRepositoryAdapter(manager);
        signing = new BunkerSigningAdapter(KeyGenerator.generatePrivateKey().toHexString());
        // The manager connects each time the supplier is called, so the adapters work without an
        // explicit connect step; orElseThrow fails if no admin client is available.
        Supplier<NsecBunkerAdminClient> client = () -> {
            manager.connect().join();
            return manager.getAdminClient().orElseThrow();
        };
        policies = new BunkerPolicyAdapter(client);
        tokens = new BunkerTokenAdapter(client, () -> Bech32.toBech32(Bech32Prefix.NPUB, manager.getBunkerPubkey()));
        nip05 = new Nip05Adapter(new Nip05Manager(), manager);
    }

    /**
     * Each call uses a new random bunker key and client key, so managers from the same fixture do
     * not share keys, only the folder.
     */
    public static BunkerConnectionManager newManager() {
        KeyGenerator.KeyPair bunker = KeyGenerator.generateKeyPair();
        return new BunkerConnectionManager(bunker.publicKey().toHexString(),
            KeyGenerator.generatePrivateKey().toHexString(), List.of("wss://relay.example"));
    }

    @Override
    public void close() {
        // The manager is closed last, after the repository that wraps it.
        signing.close();
        repository.close();
        manager.close();
    }
}
