/*
 * Supplies picocli with command instances wired to bunker-backed use cases. The constructor reads
 * three settings from bunker.properties. If any of them is blank, the constructor stops early and
 * the map stays empty. Otherwise one connection manager is shared by the policy, token and NIP-05
 * adapters, and by the unlock command. Each command is built once and stored under its class.
 * create returns the stored instance, or falls back to picocli's default factory, which uses the
 * no-arg constructors for commands that have no use case.
 */
package xyz.lanlevio.identity.cli;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.application.usecases.nip05.CheckNip05AvailabilityUseCase;
import xyz.lanlevio.identity.application.usecases.nip05.CreateNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.DeleteNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.LookupNip05UseCase;
import xyz.lanlevio.identity.application.usecases.policy.AttachPolicyToKeyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase;
import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;
import xyz.lanlevio.identity.cli.commands.bunker.BunkerUnlockCommand;
import xyz.lanlevio.identity.cli.commands.bunker.PolicyAttachCommand;
import xyz.lanlevio.identity.cli.commands.bunker.PolicyCreateCommand;
import xyz.lanlevio.identity.cli.commands.bunker.PolicyDeleteCommand;
import xyz.lanlevio.identity.cli.commands.bunker.PolicyListCommand;
import xyz.lanlevio.identity.cli.commands.bunker.PolicyShowCommand;
import xyz.lanlevio.identity.cli.commands.bunker.TokenCreateCommand;
import xyz.lanlevio.identity.cli.commands.bunker.TokenListCommand;
import xyz.lanlevio.identity.cli.commands.bunker.TokenRevokeCommand;
import xyz.lanlevio.identity.cli.commands.bunker.TokenShowCommand;
import xyz.lanlevio.identity.cli.commands.nip05.Nip05CheckCommand;
import xyz.lanlevio.identity.cli.commands.nip05.Nip05CreateCommand;
import xyz.lanlevio.identity.cli.commands.nip05.Nip05DeleteCommand;
import xyz.lanlevio.identity.cli.commands.nip05.Nip05LookupCommand;
import xyz.lanlevio.identity.cli.commands.profile.MerchantGetCommand;
import xyz.lanlevio.identity.cli.commands.profile.MerchantSetCommand;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerIdentityRepositoryAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerPolicyAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerTokenAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.Nip05Adapter;
import xyz.lanlevio.identity.infrastructure.persistence.FileProfileAdapter;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Manager;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/**
 * Builds each command with its use case, from {@code bunker.properties} in the storage dir
 * ({@code bunker.pubkey}, {@code bunker.client.key}, comma-separated {@code bunker.relays}).
 * Without a complete file every command keeps its no-arg constructor and reports that the bunker
 * is not available. The bunker connection is made on first use.
 */
public class IdentityCommandFactory implements CommandLine.IFactory {

    private final Map<Class<?>, Object> commands = new HashMap<>();

    public IdentityCommandFactory(Path storageDir) {
        // A missing file yields empty Properties, so every setting falls back to "" and the check
        // below returns early.
        Properties config = readConfig(storageDir.resolve("bunker.properties"));
        String bunkerPubkey = config.getProperty("bunker.pubkey", "").trim();
        String clientKey = config.getProperty("bunker.client.key", "").trim();
        String relays = config.getProperty("bunker.relays", "").trim();
        // All three settings must be present; leaving out even one means no command is wired.
        if (bunkerPubkey.isEmpty() || clientKey.isEmpty() || relays.isEmpty()) {
            return;
        }

        BunkerConnectionManager manager = new BunkerConnectionManager(bunkerPubkey, clientKey,
                Arrays.stream(relays.split(",")).map(String::trim).filter(r -> !r.isEmpty()).toList());
        // Each call of this supplier runs connect().join() and then takes the admin client.
        // orElseThrow throws NoSuchElementException if the manager still has no client after
        // connecting.
        Supplier<NsecBunkerAdminClient> adminClient = () -> {
            manager.connect().join();
            return manager.getAdminClient().orElseThrow();
        };
        PolicyPort policies = new BunkerPolicyAdapter(adminClient);
        // The bunker npub is computed only when the supplier is called, by Bech32-encoding the
        // manager's pubkey with the npub prefix.
        TokenPort tokens = new BunkerTokenAdapter(adminClient,
                () -> Bech32.toBech32(Bech32Prefix.NPUB, manager.getBunkerPubkey()));
        Nip05Port nip05 = new Nip05Adapter(new Nip05Manager(), manager);
        FileProfileAdapter profiles = new FileProfileAdapter(storageDir.resolve("profiles"));
        // A single instance serves both the list and the show commands.
        ListPoliciesUseCase listPolicies = new ListPoliciesUseCase(policies);

        // Each instance is stored under its runtime class. Commands not listed here, such as the
        // parent commands and BunkerStatusCommand, are built by the default factory in create.
        List.of(
                new BunkerUnlockCommand(manager, new BunkerIdentityRepositoryAdapter(manager)),
                new PolicyCreateCommand(new CreatePolicyUseCase(policies)),
                new PolicyListCommand(listPolicies),
                new PolicyShowCommand(listPolicies),
                new PolicyAttachCommand(new AttachPolicyToKeyUseCase(policies, manager)),
                new PolicyDeleteCommand(new DeletePolicyUseCase(policies)),
                new TokenCreateCommand(new CreateAccessTokenUseCase(tokens, manager, policies)),
                new TokenListCommand(new ListAccessTokensUseCase(tokens)),
                new TokenShowCommand(new GetTokenStatsUseCase(tokens)),
                new TokenRevokeCommand(new RevokeAccessTokenUseCase(tokens)),
                new Nip05CreateCommand(new CreateNip05UseCase(nip05)),
                new Nip05CheckCommand(new CheckNip05AvailabilityUseCase(nip05)),
                new Nip05LookupCommand(new LookupNip05UseCase(nip05)),
                new Nip05DeleteCommand(new DeleteNip05UseCase(nip05)),
                new MerchantGetCommand(profiles),
                new MerchantSetCommand(profiles)
        ).forEach(command -> commands.put(command.getClass(), command));
    }

    /**
     * An absent file is not an error and yields empty settings; a file that exists but cannot be
     * read fails the constructor with UncheckedIOException.
     */
    private static Properties readConfig(Path file) {
        Properties config = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                config.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
        return config;
    }

    @Override
    public <K> K create(Class<K> cls) throws Exception {
        Object command = commands.get(cls);
        // The lookup needs the exact class; any other class is built reflectively by picocli's
        // default factory.
        return command != null ? cls.cast(command) : CommandLine.defaultFactory().create(cls);
    }
}
