// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/** Signing policies kept by the bunker, reached through its admin client. */
public class BunkerPolicyAdapter implements PolicyPort {

    private final Supplier<NsecBunkerAdminClient> adminClient;

    /** @param adminClient gives null while the bunker cannot be reached */
    public BunkerPolicyAdapter(Supplier<NsecBunkerAdminClient> adminClient) {
        this.adminClient = adminClient;
    }

    private <T> CompletableFuture<T> withBunker(Function<NsecBunkerAdminClient, T> call) {
        NsecBunkerAdminClient client = adminClient.get();
        if (client == null) {
            return CompletableFuture.failedFuture(new IdentityException("Bunker not connected"));
        }
        return CompletableFuture.completedFuture(client).thenApply(call);
    }

    @Override
    public CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy) {
        return withBunker(bunker -> {
            SigningPolicy stored = policy.getId() != null ? policy : new SigningPolicy(UUID.randomUUID().toString(),
                    policy.getName(), policy.getDescription().orElse(null), policy.getRules(), policy.isActive(),
                    policy.getCreatedAt(), policy.getExpiresAt().orElse(null));
            bunker.policies().put(stored.getId(), stored);
            return stored;
        });
    }

    @Override
    public CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId) {
        return withBunker(bunker -> Optional.ofNullable(bunker.policies().get(policyId)));
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPolicies() {
        return withBunker(bunker -> List.copyOf(bunker.policies().values()));
    }

    @Override
    public CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy) {
        return withBunker(bunker -> {
            bunker.policies().put(policy.getId(), policy);
            return policy;
        });
    }

    @Override
    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        return withBunker(bunker -> {
            bunker.policyBindings().values().forEach(ids -> ids.remove(policyId));
            return bunker.policies().remove(policyId) != null;
        });
    }

    @Override
    public CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName) {
        return withBunker(bunker -> {
            bunker.policyBindings()
                    .computeIfAbsent(keyName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                    .add(policyId);
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName) {
        return withBunker(bunker -> {
            bunker.policyBindings().getOrDefault(keyName, Set.of()).remove(policyId);
            return null;
        });
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName) {
        return withBunker(bunker -> bunker.policyBindings().getOrDefault(keyName, Set.of()).stream()
                .map(bunker.policies()::get)
                .filter(Objects::nonNull)
                .toList());
    }
}
