/*
 * Manages signing policies and their links to keys inside InMemoryGatewayStore: policies live in a
 * map by id, and bindings map a key name to a set of policy ids. Binding does not check that the
 * policy or the key exists, so listPoliciesForKey resolves ids at read time and skips any with no
 * stored policy. Deleting a policy also strips its id from every key's set.
 */
package xyz.lanlevio.gateway.core.inmemory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * In-memory policy port.
 */
public class InMemoryPolicyPort implements PolicyPort {

    private final InMemoryGatewayStore store;

    public InMemoryPolicyPort(InMemoryGatewayStore store) {
        this.store = store;
    }

    @Override
    public CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy) {
        // When the id is null, the policy is rebuilt from just its name and description and stored
        // under the id the new object reports; other fields of the incoming policy are not carried
        // over. A policy with an id is stored as given, replacing any policy already under that
        // id.
        SigningPolicy toStore = policy.getId() == null
            ? new SigningPolicy(policy.getName(), policy.getDescription().orElse(null))
            : policy;
        store.policiesById().put(toStore.getId(), toStore);
        return CompletableFuture.completedFuture(toStore);
    }

    @Override
    public CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId) {
        return CompletableFuture.completedFuture(Optional.ofNullable(store.policiesById().get(policyId)));
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPolicies() {
        return CompletableFuture.completedFuture(List.copyOf(store.policiesById().values()));
    }

    @Override
    public CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy) {
        // Puts without checking existence, so updating an unknown id adds it.
        store.policiesById().put(policy.getId(), policy);
        return CompletableFuture.completedFuture(policy);
    }

    @Override
    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        SigningPolicy removed = store.policiesById().remove(policyId);
        // Runs even when no policy was removed, so stray bindings for that id are cleared too;
        // keys left with empty sets keep their entry.
        store.policyBindings().values().forEach(set -> set.remove(policyId));
        return CompletableFuture.completedFuture(removed != null);
    }

    @Override
    public CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName) {
        store.policyBindings()
            .computeIfAbsent(keyName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
            .add(policyId);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName) {
        store.policyBindings()
            .computeIfAbsent(keyName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
            .remove(policyId);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName) {
        // Keys never bound read as an empty set; the result order follows the set's iteration and
        // is not fixed.
        Set<String> policyIds = store.policyBindings().getOrDefault(keyName, Set.of());
        List<SigningPolicy> result = policyIds.stream()
            .map(store.policiesById()::get)
            .filter(Objects::nonNull)
            .toList();
        return CompletableFuture.completedFuture(result);
    }
}
