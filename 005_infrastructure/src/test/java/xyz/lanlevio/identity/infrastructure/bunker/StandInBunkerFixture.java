package xyz.lanlevio.identity.infrastructure.bunker;

import java.nio.file.Path;
import java.util.List;

import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;

/**
 * The bunker adapters as a caller wires them, over the stand-in bunker kept in a given folder.
 */
public final class StandInBunkerFixture implements AutoCloseable {

    public final BunkerConnectionManager manager;
    public final BunkerIdentityRepositoryAdapter repository;
    public final BunkerSigningAdapter signing;

    public StandInBunkerFixture(Path folder) {
        System.setProperty("nsecbunker.standin.dir", folder.toString());
        manager = newManager();
        repository = new BunkerIdentityRepositoryAdapter(manager);
        signing = new BunkerSigningAdapter(KeyGenerator.generatePrivateKey().toHexString());
    }

    public static BunkerConnectionManager newManager() {
        KeyGenerator.KeyPair bunker = KeyGenerator.generateKeyPair();
        return new BunkerConnectionManager(bunker.publicKey().toHexString(),
            KeyGenerator.generatePrivateKey().toHexString(), List.of("wss://relay.example"));
    }

    @Override
    public void close() {
        signing.close();
        repository.close();
        manager.close();
    }
}
