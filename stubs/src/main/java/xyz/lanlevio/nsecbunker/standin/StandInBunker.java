/*
 * Stand-in for the nsecBunker (NIP-46 remote signer) that the client library talks to; neither is
 * served by any registry. One in-process bunker whose state is a JSON file in the folder named by
 * the system property nsecbunker.standin.dir, else $HOME/.nsecbunker-standin. It reads the file
 * before and writes it after each change, so state lasts from one process to the next. Keys are real
 * secp256k1 keys, events are signed with Schnorr over their NIP-01 id, NIP-04 and NIP-44 come from
 * nostr-java-crypto. There is no relay traffic: requests arrive as NIP-46 JSON in this process.
 */
package xyz.lanlevio.nsecbunker.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import nostr.crypto.nip04.EncryptedDirectMessage;
import nostr.crypto.nip44.EncryptedPayloads;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;
import nostr.util.NostrUtil;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Record;
import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.core.model.AccessToken;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

public final class StandInBunker {

    public static final String DIR_PROPERTY = "nsecbunker.standin.dir";

    public static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
    private static final Object LOCK = new Object();

    private StandInBunker() {
    }

    /**
     * Everything the bunker keeps.
     */
    public static class State {
        public Map<String, StoredKey> keys = new LinkedHashMap<>();
        public Map<String, BunkerPolicy> policies = new LinkedHashMap<>();
        public Map<String, AccessToken> tokens = new LinkedHashMap<>();
        /** Keyed by username@domain in lower case. */
        public Map<String, Nip05Record> nip05 = new LinkedHashMap<>();
    }

    public static class StoredKey {
        public String privateKey;
        /** SHA-256 of name and passphrase; null when the key was stored without one. */
        public String passphraseHash;
        /** Ids of the policies attached to the key. */
        public List<String> policyIds = new ArrayList<>();
    }

    /**
     * Reads the state, applies the change and writes the state back.
     */
    public static <T> T update(Function<State, T> change) {
        synchronized (LOCK) {
            Path file = stateFile();
            State state = load(file);
            T result = change.apply(state);
            save(file, state);
            return result;
        }
    }

    /**
     * Reads the state and answers from it.
     */
    public static <T> T read(Function<State, T> query) {
        synchronized (LOCK) {
            return query.apply(load(stateFile()));
        }
    }

    private static Path stateFile() {
        String dir = System.getProperty(DIR_PROPERTY);
        Path folder = dir != null && !dir.isBlank()
            ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".nsecbunker-standin");
        return folder.resolve("bunker-state.json");
    }

    private static State load(Path file) {
        try {
            return Files.exists(file) ? MAPPER.readValue(file.toFile(), State.class) : new State();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read stand-in bunker state " + file, e);
        }
    }

    private static void save(Path file, State state) {
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), state);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write stand-in bunker state " + file, e);
        }
    }

    // ==================== Keys ====================

    public static StoredKey requireKey(State state, String name) {
        StoredKey key = state.keys.get(name);
        if (key == null) {
            throw new AdminException("Key not found: " + name);
        }
        return key;
    }

    public static String publicKeyHex(StoredKey key) {
        return NostrUtil.bytesToHex(Schnorr.genPubKey(NostrUtil.hexToBytes(key.privateKey)));
    }

    public static String npub(String publicKeyHex) {
        return Bech32.toBech32(Bech32Prefix.NPUB, publicKeyHex);
    }

    public static String passphraseHash(String name, String passphrase) {
        if (passphrase == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((name + "\n" + passphrase).getBytes(StandardCharsets.UTF_8));
            return NostrUtil.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BunkerKey toBunkerKey(String name, StoredKey key) {
        String hex = publicKeyHex(key);
        // A key stays active in the running bunker once stored, so none is listed as locked.
        return new BunkerKey(name, hex, npub(hex), false, null);
    }

    private static StoredKey keyByPublicKey(State state, String publicKeyHex) {
        return state.keys.values().stream()
            .filter(key -> publicKeyHex(key).equalsIgnoreCase(publicKeyHex))
            .findFirst()
            .orElseThrow(() -> new AdminException("No key with public key " + publicKeyHex));
    }

    // ==================== NIP-46 ====================

    /**
     * Answers a NIP-46 request ({@code id}, {@code method}, {@code params}) for the key with the
     * given public key, as NIP-46 response JSON ({@code id} and {@code result}, or {@code error}).
     */
    public static String handleRequest(String keyPublicKeyHex, String requestJson) {
        ObjectNode response = MAPPER.createObjectNode();
        try {
            JsonNode request = MAPPER.readTree(requestJson);
            response.put("id", request.path("id").asText());
            List<String> params = new ArrayList<>();
            request.path("params").forEach(p -> params.add(p.asText()));
            StoredKey key = read(state -> keyByPublicKey(state, keyPublicKeyHex));
            response.put("result", answer(key, request.path("method").asText(), params));
        } catch (Exception e) {
            response.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return response.toString();
    }

    private static String answer(StoredKey key, String method, List<String> params) throws Exception {
        byte[] privateKey = NostrUtil.hexToBytes(key.privateKey);
        return switch (method) {
            case "connect" -> "ack";
            case "ping" -> "pong";
            case "get_public_key" -> publicKeyHex(key);
            case "sign_event" -> signEvent(key, params.get(0));
            case "nip04_encrypt" -> EncryptedDirectMessage.encrypt(params.get(1), privateKey,
                NostrUtil.hexToBytes(params.get(0)));
            case "nip04_decrypt" -> EncryptedDirectMessage.decryptMessage(privateKey, params.get(1),
                NostrUtil.hexToBytes(params.get(0)));
            case "nip44_encrypt" -> EncryptedPayloads.encrypt(params.get(1),
                conversationKey(key, params.get(0)), NostrUtil.createRandomByteArray(32));
            case "nip44_decrypt" -> EncryptedPayloads.decrypt(params.get(1), conversationKey(key, params.get(0)));
            default -> throw new AdminException("Unsupported method: " + method);
        };
    }

    private static byte[] conversationKey(StoredKey key, String otherPublicKeyHex) throws Exception {
        return EncryptedPayloads.getConversationKey(key.privateKey, "02" + otherPublicKeyHex);
    }

    /**
     * Signs an unsigned event as the key: the event's pubkey becomes the key's, then the NIP-01 id
     * and the Schnorr signature over it are added.
     */
    private static String signEvent(StoredKey key, String eventJson) throws IOException {
        ObjectNode event = (ObjectNode) MAPPER.readTree(eventJson);
        String publicKeyHex = publicKeyHex(key);
        List<BaseTag> tags = new ArrayList<>();
        for (JsonNode tag : event.path("tags")) {
            List<String> values = new ArrayList<>();
            tag.forEach(v -> values.add(v.asText()));
            tags.add(BaseTag.create(values.get(0), values.subList(1, values.size()).toArray(new String[0])));
        }
        GenericEvent signable = new GenericEvent(new PublicKey(publicKeyHex), event.path("kind").asInt(),
            tags, event.path("content").asText());
        long createdAt = event.hasNonNull("created_at")
            ? event.get("created_at").asLong() : System.currentTimeMillis() / 1000;
        signable.setCreatedAt(createdAt);
        event.put("created_at", createdAt);
        signable.update();
        String signature = Identity.create(new PrivateKey(key.privateKey)).sign(signable).toString();
        event.put("pubkey", publicKeyHex);
        event.put("id", signable.getId());
        event.put("sig", signature);
        return event.toString();
    }
}
