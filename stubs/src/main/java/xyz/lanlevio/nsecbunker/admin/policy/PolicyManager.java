/*
 * Stand-in for the nsecBunker client library (not served by any registry): the admin calls for
 * signing policies and for attaching them to keys, answered by the in-process stand-in bunker
 * (see StandInBunker).
 */
package xyz.lanlevio.nsecbunker.admin.policy;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;
import xyz.lanlevio.nsecbunker.standin.StandInBunker;
import xyz.lanlevio.nsecbunker.standin.StandInBunker.State;

public class PolicyManager {

    /**
     * Stores the policy under its own id, or under a new one when it has none.
     */
    public CompletableFuture<BunkerPolicy> createPolicy(BunkerPolicy policy) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> {
            BunkerPolicy stored = policy.getId() != null ? policy : withId(policy, UUID.randomUUID().toString());
            if (state.policies.containsKey(stored.getId())) {
                throw new AdminException("Policy already exists: " + stored.getId());
            }
            state.policies.put(stored.getId(), stored);
            return stored;
        }));
    }

    /**
     * Fails with {@link AdminException} for an unknown id.
     */
    public CompletableFuture<BunkerPolicy> getPolicy(String policyId) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> requirePolicy(state, policyId)));
    }

    public CompletableFuture<List<BunkerPolicy>> listPolicies() {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> List.copyOf(state.policies.values())));
    }

    /**
     * True when the policy was there and is now deleted. Keys keep the attached id, so a policy
     * created again under that id is attached again.
     */
    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.update(state -> state.policies.remove(policyId) != null));
    }

    /**
     * Attaches an existing policy to an existing key; attaching twice keeps one attachment.
     */
    public CompletableFuture<Void> attachPolicy(String policyId, String keyName) {
        return CompletableFuture.runAsync(() -> StandInBunker.update(state -> {
            requirePolicy(state, policyId);
            List<String> attached = StandInBunker.requireKey(state, keyName).policyIds;
            if (!attached.contains(policyId)) {
                attached.add(policyId);
            }
            return null;
        }));
    }

    public CompletableFuture<Void> detachPolicy(String policyId, String keyName) {
        return CompletableFuture.runAsync(() -> StandInBunker.update(
            state -> StandInBunker.requireKey(state, keyName).policyIds.remove(policyId)));
    }

    /**
     * The existing policies attached to the key, in the order they were attached.
     */
    public CompletableFuture<List<BunkerPolicy>> listPoliciesForKey(String keyName) {
        return CompletableFuture.supplyAsync(() -> StandInBunker.read(state -> StandInBunker.requireKey(state, keyName)
            .policyIds.stream().map(state.policies::get).filter(Objects::nonNull).toList()));
    }

    private static BunkerPolicy requirePolicy(State state, String policyId) {
        BunkerPolicy policy = state.policies.get(policyId);
        if (policy == null) {
            throw new AdminException("Policy not found: " + policyId);
        }
        return policy;
    }

    private static BunkerPolicy withId(BunkerPolicy policy, String id) {
        ObjectNode copy = StandInBunker.MAPPER.valueToTree(policy);
        copy.put("id", id);
        try {
            return StandInBunker.MAPPER.treeToValue(copy, BunkerPolicy.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
