/*
 * Walks a caller through the library in one main method. It reads a key name and an optional
 * passphrase, builds a bunker connection manager from freshly generated keys, and wraps it in a
 * repository adapter. With that key it signs a kind-1 note and sends a NIP-44 message to its own
 * pubkey and back. It then signs with a locally stored identity, with no bunker involved, and gets
 * a plugin token over an in-process message bus. Each async use case is joined on the main thread,
 * and the three bunker objects are closed in the finally block in the reverse order of their
 * creation.
 */
package xyz.lanlevio.identity.examples;

import java.util.List;
import java.util.concurrent.CompletionException;

import nostr.base.Signature;
import nostr.event.impl.GenericEvent;

import xyz.lanlevio.identity.api.ports.SigningPort.SignedEventResult;
import xyz.lanlevio.identity.application.CreateIdentityUseCase;
import xyz.lanlevio.identity.application.SignEventUseCase;
import xyz.lanlevio.identity.application.usecases.RegisterPluginUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.CreateBunkerIdentityUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.DecryptMessageUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.EncryptMessageUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.SignEventWithBunkerUseCase;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.infrastructure.authentication.SecureRandomTokenAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerIdentityRepositoryAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerSigningAdapter;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;
import xyz.lanlevio.identity.infrastructure.crypto.NostrJavaCryptoAdapter;
import xyz.lanlevio.identity.infrastructure.messaging.IdentityMessagingBootstrap;
import xyz.lanlevio.identity.infrastructure.messaging.InProcessMessageBus;
import xyz.lanlevio.identity.infrastructure.persistence.InMemoryIdentityRepository;
import xyz.lanlevio.messaging.messages.PluginRegistrationRequest;
import xyz.lanlevio.messaging.messages.PluginRegistrationResponse;

/**
 * Builds the library's classes as a caller does: creates a bunker key, signs, encrypts and decrypts
 * with it, signs with a local identity and registers a plugin on the message bus.
 *
 * <p>Usage: {@code LibraryExample <key-name> [passphrase]}</p>
 */
public final class LibraryExample {

    private LibraryExample() {
    }

    public static void main(String[] args) {
        // A bad argument count exits with 2; a failed step below exits with 1.
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: LibraryExample <key-name> [passphrase]");
            System.exit(2);
        }
        String keyName = args[0];
        // Without a second argument the passphrase stays null and is passed to the create use case
        // as it is.
        String passphrase = args.length > 1 ? args[1] : null;

        // The bunker's and this client's keys; the stand-in bunker keeps keys whatever they are.
        BunkerConnectionManager manager = new BunkerConnectionManager(
            KeyGenerator.generateKeyPair().publicKey().toHexString(),
            KeyGenerator.generatePrivateKey().toHexString(),
            List.of("wss://relay.example"));
        BunkerIdentityRepositoryAdapter repository = new BunkerIdentityRepositoryAdapter(manager);
        // The signing adapter gets its own newly generated private key, separate from the
        // manager's client key.
        BunkerSigningAdapter signing = new BunkerSigningAdapter(KeyGenerator.generatePrivateKey().toHexString());
        try {
            // join blocks until the bunker answers, and any failure comes out wrapped in
            // CompletionException, which the catch below unwraps.
            BunkerIdentity key = new CreateBunkerIdentityUseCase(manager, repository)
                .execute(keyName, passphrase).join();
            // This hex pubkey is used twice: as the author of the note and as the peer for
            // encryption, so the message is encrypted to the key itself.
            String pubkey = key.getPublicKey().toHex();
            System.out.println("Bunker key:       " + key.getKeyName() + " " + pubkey);

            NostrEvent note = NostrEvent.createUnsigned(1, "Hello from " + keyName, pubkey, List.of());
            // The use case is given the key name, not the pubkey, to pick which bunker key signs.
            SignedEventResult signed = new SignEventWithBunkerUseCase(signing, repository)
                .execute(keyName, note).join();
            System.out.println("Signed event id:  " + signed.eventId());
            System.out.println("Signature:        " + signed.signature());

            String ciphertext = new EncryptMessageUseCase(signing, repository)
                .encryptNip44(keyName, pubkey, "a note to self").join();
            // Decrypting with the same key name and the same peer pubkey that were used to encrypt
            // is what recovers the original text.
            String plaintext = new DecryptMessageUseCase(signing, repository)
                .decryptNip44(keyName, pubkey, ciphertext).join();
            System.out.println("NIP-44 ciphertext: " + ciphertext);
            System.out.println("Decrypted:        " + plaintext);

            InMemoryIdentityRepository localRepository = new InMemoryIdentityRepository();
            NostrJavaCryptoAdapter.KeyPair localKeys = NostrJavaCryptoAdapter.generateKeyPair();
            Identity local = new CreateIdentityUseCase(localRepository)
                .execute("local", localKeys.publicKey(), localKeys.privateKey());
            GenericEvent localNote = new GenericEvent(localKeys.publicKey().toNostrJava(), 1, List.of(), "Hello");
            // update runs before the event is signed and before its id is read for printing.
            localNote.update();
            Signature localSignature = new SignEventUseCase(localRepository).execute(local.getId(), localNote);
            System.out.println("Local identity:   " + local.getPublicKey().toHex());
            System.out.println("Local event id:   " + localNote.getId());
            System.out.println("Local signature:  " + localSignature);

            SecureRandomTokenAdapter tokens = new SecureRandomTokenAdapter();
            // The same token adapter instance goes both to the bus bootstrap and to the
            // registration use case.
            InProcessMessageBus bus = IdentityMessagingBootstrap.create(tokens, new RegisterPluginUseCase(tokens));
            // sendSync blocks for the reply and returns it as the requested response class.
            PluginRegistrationResponse registration = bus.sendSync(
                PluginRegistrationRequest.create("example-plugin", "1.0.0"), PluginRegistrationResponse.class);
            System.out.println("Plugin token:     " + registration.authToken());
            bus.shutdown();
        } catch (CompletionException e) {
            // The cause of the CompletionException holds the message of the step that failed.
            System.err.println("Error: " + e.getCause().getMessage());
            System.exit(1);
        } finally {
            // Closed in reverse order: the adapters first, then the manager they were built from.
            signing.close();
            repository.close();
            manager.close();
        }
    }
}
