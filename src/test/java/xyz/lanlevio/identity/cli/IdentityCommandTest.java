package xyz.lanlevio.identity.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;

/**
 * Runs the command line as main builds it, over a temp storage dir and a stand-in bunker in a temp
 * folder, with a key made through the library first.
 */
class IdentityCommandTest {

    /**
     * This matches the first "ID:" line in the output and captures a 36-character id made of hex
     * digits and dashes.
     */
    private static final Pattern ID = Pattern.compile("ID:\\s+([0-9a-f-]{36})");

    @TempDir
    Path storage;

    @TempDir
    Path bunkerFolder;

    /**
     * The client key is kept so the status test can check that it is masked.
     */
    private String clientKey;
    /**
     * The hex public key of alice is used for the merchant commands and to check the NIP-05
     * lookup.
     */
    private String alicePubkey;

    /**
     * Holds one run's exit code together with everything it wrote to stdout and stderr.
     */
    record Run(int code, String out, String err) {
    }

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("nsecbunker.standin.dir", bunkerFolder.toString());
        String bunkerPubkey = KeyGenerator.generateKeyPair().publicKey().toHexString();
        clientKey = KeyGenerator.generatePrivateKey().toHexString();
        // The CLI reads this file from the storage dir; the status test checks how the client key
        // written here is shown.
        Files.writeString(storage.resolve("bunker.properties"), "bunker.pubkey=" + bunkerPubkey
            + "\nbunker.client.key=" + clientKey + "\nbunker.relays=wss://relay.example\n");
        // The manager uses the same bunker key, client key and relay as the properties file. It is
        // closed before the test runs, and alice stays stored in the folder.
        try (BunkerConnectionManager manager =
                 new BunkerConnectionManager(bunkerPubkey, clientKey, List.of("wss://relay.example"))) {
            alicePubkey = manager.createKey("alice", "open sesame").join().getPublicKey().toHex();
        }
    }

    /**
     * The input is fed as stdin to answer passphrase and confirmation prompts. The finally block
     * restores the three global streams even if execute throws, so later tests and JUnit output
     * are not captured.
     */
    private Run run(Path storageDir, String input, String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(stderr, true, StandardCharsets.UTF_8));
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            int code = IdentityCommand.commandLine(storageDir).execute(args);
            return new Run(code, stdout.toString(StandardCharsets.UTF_8), stderr.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }

    /**
     * Runs against the configured storage dir with empty stdin.
     */
    private Run run(String... args) {
        return run(storage, "", args);
    }

    /**
     * Fails the test, showing the whole output, when no id line is printed.
     */
    private static String id(Run run) {
        Matcher matcher = ID.matcher(run.out());
        assertTrue(matcher.find(), run.out());
        return matcher.group(1);
    }

    @Test
    void statusAndUnlock(@TempDir Path unconfigured) {
        Run status = run("bunker", "status", "-v", "--storage-dir", storage.toString());
        assertEquals(0, status.code());
        assertTrue(status.out().contains("CONFIGURED (not connected)"));
        // With -v the client key is printed as its first four characters and "...", and the next
        // check confirms that the full key never appears.
        assertTrue(status.out().contains("bunker.client.key = " + clientKey.substring(0, 4) + "..."));
        assertFalse(status.out().contains(clientKey));

        // The unconfigured temp dir has no bunker.properties, so status reports NOT CONFIGURED,
        // and token commands exit 1 with the error on stderr.
        Run missing = run(unconfigured, "", "bunker", "status", "--storage-dir", unconfigured.toString());
        assertTrue(missing.out().contains("Status: NOT CONFIGURED"));
        Run noBunker = run(unconfigured, "", "bunker", "token", "list", "alice");
        assertEquals(1, noBunker.code());
        assertTrue(noBunker.err().contains("Bunker connection not available"));

        // "open sesame" is the passphrase set in setUp; any other line is refused with exit code
        // 1.
        Run unlocked = run(storage, "open sesame\n", "bunker", "unlock", "alice", "--storage-dir", storage.toString());
        assertEquals(0, unlocked.code(), unlocked.err());
        assertTrue(unlocked.out().contains("Identity unlocked."));
        Run refused = run(storage, "wrong\n", "bunker", "unlock", "alice", "--storage-dir", storage.toString());
        assertEquals(1, refused.code());
        assertTrue(refused.err().contains("Wrong passphrase"));
    }

    @Test
    void policyCommands() throws Exception {
        // No description is given, so the output must not contain a Description line.
        Run created = run("bunker", "policy", "create", "Notes Only", "--allow-kind", "1",
            "--deny-method", "get_public_key", "--expires-in", "30d");
        assertEquals(0, created.code(), created.err());
        assertFalse(created.out().contains("Description"), created.out());
        String policyId = id(created);

        assertTrue(run("bunker", "policy", "list").out().contains("Notes Only"));
        Run shown = run("bunker", "policy", "show", policyId);
        assertEquals(0, shown.code(), shown.err());
        assertTrue(shown.out().contains("Expires:"));
        // Jackson parses the id, while the rules are checked as exact text, so the JSON spacing is
        // part of what is tested.
        String json = run("bunker", "policy", "show", policyId, "--json").out();
        assertEquals(policyId, new ObjectMapper().readTree(json).path("id").asText(), json);
        assertTrue(json.contains("{\"type\": \"allow\", \"kind\": 1}"), json);
        assertTrue(json.contains("{\"type\": \"deny\", \"method\": \"get_public_key\"}"), json);

        assertTrue(run("bunker", "policy", "attach", policyId, "alice").out().contains("attached successfully"));
        // Attaching to a key that does not exist exits with 1.
        assertEquals(1, run("bunker", "policy", "attach", policyId, "nobody").code());

        // The delete command asks for confirmation; any answer other than DELETE cancels it and
        // leaves the policy in place.
        assertTrue(run(storage, "no\n", "bunker", "policy", "delete", policyId).out().contains("Cancelled."));
        assertTrue(run("bunker", "policy", "list").out().contains("Notes Only"));
        Run deleted = run(storage, "DELETE\n", "bunker", "policy", "delete", policyId);
        assertTrue(deleted.out().contains("Policy deleted successfully."), deleted.err());
        assertTrue(run("bunker", "policy", "list").out().contains("No policies found."));
    }

    @Test
    void tokenCommands() {
        // A maximum usage of 1 makes show report 0 uses with 1 remaining.
        Run created = run("bunker", "token", "create", "alice", "-c", "myclient", "--expires-in", "1h",
            "--max-usage", "1");
        assertEquals(0, created.code(), created.err());
        assertTrue(created.out().contains("bunker://npub1"));
        String tokenId = id(created);

        assertTrue(run("bunker", "token", "list", "alice").out().contains("myclient"));
        String shown = run("bunker", "token", "show", tokenId).out();
        assertTrue(shown.contains("Status:       Valid"));
        assertTrue(shown.contains("Usage:        0 (1 remaining)"), shown);
        // -f skips the confirmation prompt.
        assertTrue(run("bunker", "token", "revoke", tokenId, "-f").out().contains("Token revoked successfully."));
        assertTrue(run("bunker", "token", "show", tokenId).out().contains("Status:       Revoked"));
        assertEquals(1, run("bunker", "token", "show", "no-such-token").code());

        // --all revokes by key, so without --key the command exits 1.
        Run all = run("bunker", "token", "revoke", "--all");
        assertEquals(1, all.code());
        assertTrue(all.err().contains("--key is required"));
    }

    @Test
    void nip05Commands() {
        assertEquals(0, run("nip05", "create", "alice", "alice", "example.com", "--relays", "wss://r.example").code());
        assertTrue(run("nip05", "check", "alice@example.com").out().contains("TAKEN"));
        String lookup = run("nip05", "lookup", "alice@example.com", "--json").out();
        assertTrue(lookup.contains("\"hex\": \"" + alicePubkey + "\""), lookup);
        assertTrue(run("nip05", "delete", "alice@example.com", "--force").out().contains("deleted successfully"));
        assertTrue(run("nip05", "check", "alice@example.com").out().contains("AVAILABLE"));
    }

    @Test
    void merchantCommands() throws Exception {
        // The comma lists keep their order as JSON arrays, and --denomination 5 appears as
        // denominationCents 5.
        Run set = run("merchant", "set", alicePubkey, "--categories", "food,coffee", "--payment-methods",
            "lightning,ecash", "--denomination", "5", "--voucher-unit", "EUR", "--voucher-decimals", "2");
        assertEquals(0, set.code(), set.err());

        String json = run("merchant", "get", alicePubkey, "--json").out();
        assertEquals("EUR", new ObjectMapper().readTree(json).path("voucherUnit").asText(), json);
        assertTrue(json.contains("\"categories\": [\"food\", \"coffee\"]"), json);
        assertTrue(json.contains("\"paymentMethods\": [\"lightning\", \"ecash\"]"), json);
        assertTrue(json.contains("\"denominationCents\": 5"), json);
        assertTrue(json.contains("\"voucherUnit\": \"EUR\""), json);
        assertTrue(json.contains("\"voucherDecimals\": 2"), json);

        // A later set with only --active is checked only for the active flag it turns on.
        assertEquals(0, run("merchant", "set", alicePubkey, "--active").code());
        assertTrue(run("merchant", "get", alicePubkey, "--json").out().contains("\"active\": true"));

        // A ten-digit string is rejected as a public key, with exit code 1 and a message on
        // stderr.
        Run refused = run("merchant", "get", "0123456789");
        assertEquals(1, refused.code());
        assertTrue(refused.err().contains("Invalid public key format"));
    }
}
