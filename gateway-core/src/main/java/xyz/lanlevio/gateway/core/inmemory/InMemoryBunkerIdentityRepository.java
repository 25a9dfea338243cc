/*
 * Implements the identity repository over the same two identity maps of InMemoryGatewayStore that
 * InMemoryBunkerConnectionPort writes, so identities saved here are visible to its key lookups and
 * the reverse. Reads by id, key name or public key go to whichever map fits, while save and the
 * two deletes keep both maps pointing at the same identities. Futures are returned already
 * completed.
 */
package xyz.lanlevio.gateway.core.inmemory;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * In-memory implementation of {@link BunkerIdentityRepository}.
 */
public class InMemoryBunkerIdentityRepository implements BunkerIdentityRepository {

    private final InMemoryGatewayStore store;

    public InMemoryBunkerIdentityRepository(InMemoryGatewayStore store) {
        this.store = store;
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findById(String id) {
        return CompletableFuture.completedFuture(Optional.ofNullable(store.identitiesById().get(id)));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName) {
        return CompletableFuture.completedFuture(Optional.ofNullable(store.identitiesByKey().get(keyName)));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey) {
        // Same approach as the connection port: a linear pass over the id index, with no defined
        // winner when several identities share a key.
        return CompletableFuture.completedFuture(
            store.identitiesById().values().stream()
                .filter(identity -> identity.getPublicKey().equals(publicKey))
                .findFirst()
        );
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> findAll() {
        return CompletableFuture.completedFuture(List.copyOf(store.identitiesById().values()));
    }

    @Override
    public CompletableFuture<Void> save(BunkerIdentity identity) {
        // Both indexes are overwritten; an existing identity with the same id or key name is
        // replaced, and its entry in the other index is removed.
        BunkerIdentity previousById = store.identitiesById().put(identity.getId(), identity);
        if (previousById != null) {
            store.identitiesByKey().remove(previousById.getKeyName(), previousById);
        }
        BunkerIdentity previousByKey = store.identitiesByKey().put(identity.getKeyName(), identity);
        // The id check stops a plain re-save of the same identity from removing the id entry that
        // was just written.
        if (previousByKey != null && !previousByKey.getId().equals(identity.getId())) {
            store.identitiesById().remove(previousByKey.getId(), previousByKey);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> delete(String id) {
        BunkerIdentity identity = store.identitiesById().remove(id);
        if (identity != null) {
            // Removes whatever the name index holds under that name.
            store.identitiesByKey().remove(identity.getKeyName());
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> deleteByKeyName(String keyName) {
        BunkerIdentity identity = store.identitiesByKey().remove(keyName);
        if (identity != null) {
            store.identitiesById().remove(identity.getId());
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Boolean> exists(String id) {
        return CompletableFuture.completedFuture(store.identitiesById().containsKey(id));
    }

    @Override
    public CompletableFuture<Boolean> existsByKeyName(String keyName) {
        return CompletableFuture.completedFuture(store.identitiesByKey().containsKey(keyName));
    }

    @Override
    public CompletableFuture<Long> count() {
        // Size of the id index, widened from int.
        return CompletableFuture.completedFuture((long) store.identitiesById().size());
    }

    @Override
    public CompletableFuture<Integer> syncWithBunker() {
        // No-op for in-memory implementation; local state is authoritative
        return CompletableFuture.completedFuture(store.identitiesById().size());
    }
}
