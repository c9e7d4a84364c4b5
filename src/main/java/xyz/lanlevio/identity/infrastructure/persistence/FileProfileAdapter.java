/*
 * Stores each public key's profile data as one JSON file in a folder and serves the ProfilePort
 * calls from it. Every public method has the same shape: read the key's file, or an empty
 * ProfileFile when none exists, build a new ProfileFile with one part changed, and write the whole
 * file back. The calls run on the caller's thread, so the futures returned are already complete,
 * and any exception becomes a failed future rather than being thrown. Each read and each write
 * holds this instance's lock.
 */
package xyz.lanlevio.identity.infrastructure.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.ProfileMetadata;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * {@link ProfilePort} over one JSON file per public key in a folder: the merchant profile, the
 * kind-0 metadata and the signed events published for that key.
 */
public class FileProfileAdapter implements ProfilePort {

    private static final int CONTACT_LIST_KIND = 3;

    /**
     * Jackson reads and writes objects by their fields, of any visibility, and ignores getters, so
     * values computed by getters are not written into the file.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final Path folder;

    /**
     * @param folder the folder holding the profile files; made on the first write
     */
    public FileProfileAdapter(Path folder) {
        this.folder = folder;
    }

    /**
     * What one file holds.
     */
    record ProfileFile(MerchantProfile merchant, ProfileMetadata metadata, List<JsonNode> events) {
        /**
         * A null events list, from a new empty file or a file without that property, becomes an
         * empty list, so callers can stream or copy it without a null check.
         */
        ProfileFile {
            events = events != null ? events : List.of();
        }
    }

    @Override
    public CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey) {
        return run(() -> Optional.ofNullable(read(pubkey).metadata()));
    }

    @Override
    public CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata profile) {
        return run(() -> {
            ProfileFile file = read(pubkey);
            return write(pubkey, new ProfileFile(file.merchant(), profile, file.events()));
        });
    }

    @Override
    public CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey) {
        return run(() -> Optional.ofNullable(read(pubkey).merchant()));
    }

    @Override
    public CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile profile) {
        return run(() -> {
            ProfileFile file = read(pubkey);
            return write(pubkey, new ProfileFile(profile, file.metadata(), file.events()));
        });
    }

    @Override
    public CompletableFuture<Void> disableMerchant(String pubkey) {
        return run(() -> {
            ProfileFile file = read(pubkey);
            if (file.merchant() == null) {
                return null;
            }
            // With no merchant profile stored, nothing is written, so no file is created for an
            // unknown key.
            return write(pubkey, new ProfileFile(file.merchant().withActive(false), file.metadata(), file.events()));
        });
    }

    @Override
    public CompletableFuture<Void> deleteMerchantProfile(String pubkey) {
        return run(() -> {
            ProfileFile file = read(pubkey);
            // The file is written even when no merchant profile was stored; metadata and events
            // are kept.
            return write(pubkey, new ProfileFile(null, file.metadata(), file.events()));
        });
    }

    /**
     * The {@code p} tags of the newest kind-3 event stored for the key.
     */
    @Override
    public CompletableFuture<List<String>> getContacts(String pubkey) {
        // Events without kind 3 are skipped, and a missing created_at counts as 0. On equal
        // timestamps max keeps the earlier stored event. Tags [["p","abc"],["e","x"],["p"]] give
        // ["abc"], because the last tag has no second element. Without any kind-3 event the result
        // is an empty list.
        return run(() -> read(pubkey).events().stream()
                .filter(event -> event.path("kind").asInt() == CONTACT_LIST_KIND)
                .max(Comparator.comparingLong(event -> event.path("created_at").asLong()))
                .map(event -> StreamSupport.stream(event.path("tags").spliterator(), false)
                        .filter(tag -> "p".equals(tag.path(0).asText()) && tag.has(1))
                        .map(tag -> tag.get(1).asText())
                        .toList())
                .orElse(List.of()));
    }

    /**
     * Stores the signed event in its author's file.
     */
    @Override
    public CompletableFuture<Void> publishSignedEvent(NostrEvent event) {
        return run(() -> {
            // Unsigned events are rejected before the file is read, and the exception ends up in
            // the returned future.
            if (!event.isSigned()) {
                throw new IllegalArgumentException("Event is not signed");
            }
            ProfileFile file = read(event.pubkey());
            // The stored list may be the immutable List.of() from ProfileFile, so it is copied
            // before the add.
            List<JsonNode> events = new ArrayList<>(file.events());
            // The event's JSON is parsed into a tree so it is stored as a nested JSON object, not
            // as a quoted string.
            events.add(MAPPER.readTree(event.toJson()));
            return write(event.pubkey(), new ProfileFile(file.merchant(), file.metadata(), events));
        });
    }

    private Path fileFor(String pubkey) {
        // Parsing the key keeps anything but 64 hex characters out of the file name.
        return folder.resolve(PublicKey.fromHex(pubkey).toHex() + ".json");
    }

    private synchronized ProfileFile read(String pubkey) throws IOException {
        Path file = fileFor(pubkey);
        // A missing file is read as all-null parts, which the record turns into an empty event
        // list.
        return Files.exists(file) ? MAPPER.readValue(file.toFile(), ProfileFile.class) : new ProfileFile(null, null, null);
    }

    private synchronized Void write(String pubkey, ProfileFile content) throws IOException {
        // Creating the folder on every write is harmless once it exists, and lets the first write
        // work in a new folder.
        Files.createDirectories(folder);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(fileFor(pubkey).toFile(), content);
        return null;
    }

    /**
     * The action runs right away; a checked or unchecked exception from it, including one from
     * parsing the key in fileFor, becomes a failed future.
     */
    private static <T> CompletableFuture<T> run(Callable<T> action) {
        try {
            return CompletableFuture.completedFuture(action.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
