/*
 * Stand-in for nostr-java's event module (not served by any registry): an event whose id is the
 * NIP-01 id, the SHA-256 of [0,pubkey,created_at,kind,tags,content], and which nostr.id.Identity
 * signs with Schnorr over that id. Only what this project calls.
 */
package nostr.event.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import nostr.base.ISignable;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.event.BaseTag;
import nostr.util.NostrUtil;

public class GenericEvent implements ISignable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PublicKey pubKey;
    private final int kind;
    private final List<BaseTag> tags;
    private final String content;
    private Long createdAt;
    private String id;
    private byte[] serialized;
    private Signature signature;

    public GenericEvent(PublicKey pubKey, int kind, List<BaseTag> tags, String content) {
        this.pubKey = pubKey;
        this.kind = kind;
        this.tags = List.copyOf(tags);
        this.content = content;
        this.createdAt = System.currentTimeMillis() / 1000;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Serializes the event as NIP-01 prescribes and computes its id from that.
     */
    public void update() {
        try {
            List<Object> fields = List.of(0, pubKey.toHexString(), createdAt, kind,
                tags.stream().map(BaseTag::values).toList(), content);
            serialized = MAPPER.writeValueAsString(fields).getBytes(StandardCharsets.UTF_8);
            id = NostrUtil.bytesToHex(NostrUtil.sha256(serialized));
        } catch (JsonProcessingException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot serialize event", e);
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    @Override
    public Consumer<Signature> getSignatureConsumer() {
        return this::setSignature;
    }

    /**
     * @return the serialized event, whose SHA-256 is the id
     */
    @Override
    public Supplier<ByteBuffer> getByteArraySupplier() {
        return () -> {
            if (serialized == null) {
                update();
            }
            return ByteBuffer.wrap(serialized);
        };
    }
}
