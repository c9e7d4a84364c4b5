package xyz.lanlevio.identity.application.usecases.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase.CreatePolicyRequest;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase.CreateTokenRequest;
import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase.DetailedTokenStats;
import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase.TokenFilter;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.infrastructure.bunker.StandInBunkerFixture;

class TokenUseCasesTest {

    @TempDir
    Path folder;

    @Test
    void tokenLifecycleFromCreateToRevoke() throws Exception {
        try (StandInBunkerFixture bunker = new StandInBunkerFixture(folder)) {
            // The key must exist before any token is created for it; a request for the absent key
            // "nobody" fails below.
            bunker.manager.createKey("alice", "pw").join();
            String policyId = new CreatePolicyUseCase(bunker.policies)
                .execute(new CreatePolicyRequest("Notes", List.of(PolicyRule.allowEventKind(1)))).join().getId();
            CreateAccessTokenUseCase create = new CreateAccessTokenUseCase(bunker.tokens, bunker.manager, bunker.policies);
            ListAccessTokensUseCase list = new ListAccessTokensUseCase(bunker.tokens);
            RevokeAccessTokenUseCase revoke = new RevokeAccessTokenUseCase(bunker.tokens);

            AccessToken token = create.execute(
                new CreateTokenRequest("alice", "myclient", policyId, Duration.ofHours(1), null)).join();
            assertTrue(token.getConnectionString().orElseThrow().startsWith("bunker://npub1"));
            assertEquals("Notes", token.getPolicyName().orElseThrow());
            // join wraps the use case's failure in a CompletionException, so the test checks that
            // its cause is an IdentityException.
            CompletionException unknownKey = assertThrows(CompletionException.class,
                () -> create.execute(new CreateTokenRequest("nobody", "myclient")).join());
            assertInstanceOf(IdentityException.class, unknownKey.getCause());

            assertEquals(List.of(token.getId()), list.execute("alice").join().stream().map(AccessToken::getId).toList());
            assertEquals(List.of(), list.execute("alice", TokenFilter.onlyRevoked()).join());
            assertTrue(list.validate(token.getToken()).join());

            // The statistics report a usage count of 1, which matches the single validate call
            // made just above.
            DetailedTokenStats stats = new GetTokenStatsUseCase(bunker.tokens).execute(token.getId()).join().orElseThrow();
            assertEquals(1, stats.usageCount());
            // The token was created with a one-hour lifetime, so more than 59 minutes are left.
            assertTrue(stats.timeUntilExpiry().compareTo(Duration.ofMinutes(59)) > 0);
            assertTrue(stats.isValid());

            assertTrue(revoke.execute(token.getId()).join().success());
            // A second revoke of the same token reports alreadyRevoked instead of failing.
            assertTrue(revoke.execute(token.getId()).join().alreadyRevoked());
            assertFalse(list.validate(token.getToken()).join());

            create.execute(new CreateTokenRequest("alice", "second")).join();
            create.execute(new CreateTokenRequest("alice", "third")).join();
            create.execute(new CreateTokenRequest("alice", "brief", Duration.ofMillis(1))).join();
            // Three tokens are counted: second, third and brief. The first token was revoked
            // earlier and is not counted again, and brief is counted even though its 1 ms lifetime
            // has already run out.
            assertEquals(3, revoke.revokeAllForKey("alice").join().revoked());
            create.execute(new CreateTokenRequest("alice", "fifth")).join();
            ListAccessTokensUseCase.TokenStatistics statistics = list.getStatistics("alice").join();
            // There are five tokens in all. Four are revoked (the first, plus second, third and
            // brief), and brief is also expired, so it counts in both groups. Only fifth is valid
            // and active.
            assertEquals(5, statistics.totalCount());
            assertEquals(4, statistics.revokedCount());
            assertEquals(1, statistics.expiredCount());
            assertEquals(1, statistics.validCount());
            assertEquals(1, statistics.activeCount());

            GetTokenStatsUseCase getStats = new GetTokenStatsUseCase(bunker.tokens);
            assertTrue(getStats.execute("no-such-token").join().isEmpty());
            Files.writeString(folder.resolve("bunker-state.json"), "{ not json");
            assertThrows(CompletionException.class, () -> getStats.execute(token.getId()).join());
        }
    }
}
