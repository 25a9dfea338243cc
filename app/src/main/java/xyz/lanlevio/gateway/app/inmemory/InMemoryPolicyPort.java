/*
 * Stores signing policies and their key bindings in the shared store's maps and answers every call
 * with an already completed future, so callers never wait. Policies live in policiesById keyed by
 * id, and bindings map a key name to a concurrent set of policy ids. Deleting a policy also strips
 * its id from every binding set, while listing policies for a key skips ids that have no stored
 * policy.
 */
package xyz.lanlevio.gateway.app.inmemory;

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
 * In-memory implementation of policies and bindings.
 */
public class InMemoryPolicyPort implements PolicyPort {

    private final InMemoryGatewayStore store;

    public InMemoryPolicyPort(InMemoryGatewayStore store) {
        this.store = store;
    }

    @Override
    public java.util.concurrent.CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy) {
        // A policy without an id is rebuilt from its name and description, and the map key is then
        // read from the rebuilt object.
        SigningPolicy toStore = policy.getId() == null
                ? new SigningPolicy(policy.getName(), policy.getDescription().orElse(null))
                : policy;
        store.policiesById().put(toStore.getId(), toStore);
        return java.util.concurrent.CompletableFuture.completedFuture(toStore);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId) {
        return java.util.concurrent.CompletableFuture.completedFuture(Optional.ofNullable(store.policiesById().get(policyId)));
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<SigningPolicy>> listPolicies() {
        return java.util.concurrent.CompletableFuture.completedFuture(List.copyOf(store.policiesById().values()));
    }

    @Override
    public java.util.concurrent.CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy) {
        // Plain put with no existence check: an id not yet stored is added, and an existing one is
        // replaced.
        store.policiesById().put(policy.getId(), policy);
        return java.util.concurrent.CompletableFuture.completedFuture(policy);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> deletePolicy(String policyId) {
        SigningPolicy removed = store.policiesById().remove(policyId);
        // drop bindings
        store.policyBindings().values().forEach(set -> set.remove(policyId));
        return java.util.concurrent.CompletableFuture.completedFuture(removed != null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName) {
        // computeIfAbsent creates the concurrent-backed set atomically, and set semantics make
        // attaching the same id twice a no-op.
        store.policyBindings()
                .computeIfAbsent(keyName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(policyId);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName) {
        // An unknown key gets an empty set created for it before the remove.
        store.policyBindings()
                .computeIfAbsent(keyName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .remove(policyId);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName) {
        // A key with no bindings yields an empty list; the order follows the set's iteration and
        // is not fixed.
        Set<String> policyIds = store.policyBindings().getOrDefault(keyName, Set.of());
        List<SigningPolicy> result = policyIds.stream()
                .map(store.policiesById()::get)
                .filter(Objects::nonNull)
                .toList();
        return java.util.concurrent.CompletableFuture.completedFuture(result);
    }
}
