/*
 * Creates, lists, updates, attaches and deletes signing policies through the use cases, all
 * against one fixture's policy service. Each test gets a fresh fixture in its own temporary
 * folder, closed afterwards, so policy counts start at zero. A helper builds a two-rule policy
 * with a chosen expiration, and the tests check that policies read back with the same rules,
 * expiry and attachments after each step.
 */
package xyz.lanlevio.identity.application.usecases.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase.CreatePolicyRequest;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase.PolicyFilter;
import xyz.lanlevio.identity.application.usecases.policy.UpdatePolicyUseCase.UpdatePolicyRequest;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.identity.infrastructure.bunker.StandInBunkerFixture;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

class PolicyUseCasesTest {

    @TempDir
    Path folder;

    private StandInBunkerFixture bunker;
    private CreatePolicyUseCase create;
    private ListPoliciesUseCase list;

    @BeforeEach
    void setUp() {
        bunker = new StandInBunkerFixture(folder);
        create = new CreatePolicyUseCase(bunker.policies);
        list = new ListPoliciesUseCase(bunker.policies);
    }

    @AfterEach
    void tearDown() {
        bunker.close();
    }

    /**
     * Allows kind 1 and denies get_public_key; a negative duration gives an already expired
     * policy, and null gives one without expiry.
     */
    private SigningPolicy notesOnly(Duration expiration) {
        List<PolicyRule> rules = List.of(PolicyRule.allowEventKind(1), PolicyRule.denyMethod("get_public_key"));
        return create.execute(new CreatePolicyRequest("Notes Only", "kind 1 only", rules, expiration)).join();
    }

    @Test
    void createdPolicyReadsBackWithItsRulesAndOnlyValidLeavesOutExpired() {
        // One policy expires in 30 days and one expired a day ago, so the filters and statistics
        // below split them 1 and 1.
        SigningPolicy created = notesOnly(Duration.ofDays(30));
        notesOnly(Duration.ofDays(-1));

        SigningPolicy read = list.getById(created.getId()).join().orElseThrow();
        assertEquals(created.getRules(), read.getRules());
        assertTrue(read.isEventKindAllowed(1));
        assertEquals(created.getExpiresAt(), read.getExpiresAt());

        // onlyValid leaves out the expired policy and keeps the one just created.
        List<String> valid = list.execute(PolicyFilter.onlyValid()).join().stream().map(SigningPolicy::getId).toList();
        assertEquals(List.of(created.getId()), valid);
        ListPoliciesUseCase.PolicyStatistics statistics = list.getStatistics().join();
        assertEquals(2, statistics.totalCount());
        assertEquals(1, statistics.expiredCount());
        assertEquals(1, statistics.validCount());
    }

    @Test
    void updateKeepsTheIdAndReplacesNameAndRules() {
        SigningPolicy created = notesOnly(null);
        UpdatePolicyUseCase update = new UpdatePolicyUseCase(bunker.policies);

        // The rules update comes after the name update, so the name asserted below shows that
        // updating rules leaves the name alone.
        update.execute(UpdatePolicyRequest.updateName(created.getId(), "Reactions")).join();
        update.execute(UpdatePolicyRequest.updateRules(created.getId(), List.of(PolicyRule.allowEventKind(7)))).join();

        SigningPolicy read = list.getById(created.getId()).join().orElseThrow();
        assertEquals("Reactions", read.getName());
        assertEquals(List.of(PolicyRule.allowEventKind(7)), read.getRules());
        // Updates change the policy in place; there is still one policy, not a new one per update.
        assertEquals(1, list.execute().join().size());
    }

    @Test
    void rulesKeepTheirTypeAndUsageThroughAnUpdate() {
        // The rule carries a limit of 2 and one recorded use; after a name-only update it must
        // read back equal, usage included.
        PolicyRule used = PolicyRule.allowEventKind(1).withMaxUsage(2).incrementUsage();
        String limited = create.execute(new CreatePolicyRequest("Limited", List.of(used))).join().getId();
        // Stored by another bunker client: a deny rule naming neither a method nor an event kind.
        bunker.manager.connect().join();
        // The policy is built in the bunker's own model and stored through the admin client,
        // bypassing CreatePolicyUseCase.
        String denyAll = bunker.manager.getAdminClient().orElseThrow().policyManager().createPolicy(BunkerPolicy.builder()
            .name("Deny all").active(true).rule(xyz.lanlevio.nsecbunker.core.model.PolicyRule.builder()
                .type(xyz.lanlevio.nsecbunker.core.model.PolicyRule.RuleType.DENY).build()).build()).join().getId();
        UpdatePolicyUseCase update = new UpdatePolicyUseCase(bunker.policies);

        update.execute(UpdatePolicyRequest.updateName(limited, "Limited")).join();
        update.execute(UpdatePolicyRequest.updateName(denyAll, "Deny all")).join();

        assertEquals(List.of(used), list.getById(limited).join().orElseThrow().getRules());
        // A deny rule naming neither a method nor a kind reads back as a deny on the method "*".
        assertEquals(List.of(PolicyRule.denyMethod("*")), list.getById(denyAll).join().orElseThrow().getRules());
    }

    @Test
    void attachListsOnlyTheAttachedPolicyThroughUpdatesAndDeleteReportsNotFoundTheSecondTime() {
        // The key must exist for the attach below to succeed.
        bunker.manager.createKey("alice", "pw").join();
        SigningPolicy attached = notesOnly(null);
        notesOnly(null);
        AttachPolicyToKeyUseCase attach = new AttachPolicyToKeyUseCase(bunker.policies, bunker.manager);

        assertTrue(attach.execute(attached.getId(), "alice").join().success());
        // An unknown key comes back as a result saying the key was not found, not as a failed
        // future.
        assertTrue(attach.execute(attached.getId(), "nobody").join().isKeyNotFound());
        // Of the two policies only the attached one is listed for the key.
        List<String> forKey = list.execute(PolicyFilter.forKey("alice")).join().stream().map(SigningPolicy::getId).toList();
        assertEquals(List.of(attached.getId()), forKey);
        // Renaming keeps the attachment: the key's listing shows the new name.
        new UpdatePolicyUseCase(bunker.policies).execute(UpdatePolicyRequest.updateName(attached.getId(), "Renamed")).join();
        List<String> namesForKey = list.execute(PolicyFilter.forKey("alice")).join().stream().map(SigningPolicy::getName).toList();
        assertEquals(List.of("Renamed"), namesForKey);

        DeletePolicyUseCase delete = new DeletePolicyUseCase(bunker.policies);
        assertTrue(delete.execute(attached.getId()).join().success());
        // Deleting the same id again reports not found instead of failing, and the key is left
        // with no policies.
        assertTrue(delete.execute(attached.getId()).join().isNotFound());
        assertEquals(List.of(), list.execute(PolicyFilter.forKey("alice")).join());
    }
}
