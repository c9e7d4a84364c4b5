/*
 * Stand-in for the nsecBunker client library (not served by any registry): a NIP-46 remote signer
 * for one bunker key. Each call is a NIP-46 request sent through the transport's request handler.
 */
package xyz.lanlevio.nsecbunker.client.signer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import xyz.lanlevio.nsecbunker.protocol.nip46.Nip46Decoder;
import xyz.lanlevio.nsecbunker.protocol.nip46.Nip46Encoder;

public class NsecBunkerSigner implements AutoCloseable {

    private final SignerConfig config;
    private final Function<String, CompletableFuture<String>> requestHandler;
    private final Nip46Encoder encoder;
    private final Nip46Decoder decoder;
    private volatile boolean connected;

    public NsecBunkerSigner(SignerConfig config, Function<String, CompletableFuture<String>> requestHandler,
                            Nip46Encoder encoder, Nip46Decoder decoder) {
        this.config = config;
        this.requestHandler = requestHandler;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /**
     * Sends NIP-46 {@code connect}; the bunker acknowledges only a key it holds.
     */
    public CompletableFuture<Void> connect() {
        return request("connect", config.getBunkerPubkey()).thenAccept(ack -> connected = true);
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void close() {
        connected = false;
    }

    /**
     * @return the signed event JSON, with id, pubkey and sig
     */
    public CompletableFuture<String> signEvent(String eventJson) {
        return request("sign_event", eventJson);
    }

    public CompletableFuture<String> nip04Encrypt(String recipientPubkey, String plaintext) {
        return request("nip04_encrypt", recipientPubkey, plaintext);
    }

    public CompletableFuture<String> nip04Decrypt(String senderPubkey, String ciphertext) {
        return request("nip04_decrypt", senderPubkey, ciphertext);
    }

    public CompletableFuture<String> nip44Encrypt(String recipientPubkey, String plaintext) {
        return request("nip44_encrypt", recipientPubkey, plaintext);
    }

    public CompletableFuture<String> nip44Decrypt(String senderPubkey, String ciphertext) {
        return request("nip44_decrypt", senderPubkey, ciphertext);
    }

    public CompletableFuture<String> getPublicKey() {
        return request("get_public_key");
    }

    public CompletableFuture<String> ping() {
        return request("ping");
    }

    private CompletableFuture<String> request(String method, String... params) {
        String request = encoder.encodeRequest(UUID.randomUUID().toString(), method, List.of(params));
        return requestHandler.apply(request).thenApply(decoder::decodeResult);
    }
}
