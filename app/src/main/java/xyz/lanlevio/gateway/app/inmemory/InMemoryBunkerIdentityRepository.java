/*
 * Serves identity lookups and writes from two maps held by a shared store, one keyed by id and one
 * by key name, and keeps both pointing at the same identities. Every method runs at once and
 * returns an already completed future. save and both deletes update the two maps together, so an
 * identity found by id is also found by its key name; lookup by public key scans all identities.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Simple in-memory identity repository.
 */
public class InMemoryBunkerIdentityRepository implements BunkerIdentityRepository {

    private final InMemoryGatewayStore store;

    public InMemoryBunkerIdentityRepository(InMemoryGatewayStore store) {
        this.store = store;
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<BunkerIdentity>> findById(String id) {
        // An unknown id gives an empty Optional rather than an exception.
        return java.util.concurrent.CompletableFuture.completedFuture(Optional.ofNullable(store.identitiesById().get(id)));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName) {
        return java.util.concurrent.CompletableFuture.completedFuture(Optional.ofNullable(store.identitiesByKey().get(keyName)));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey) {
        // A linear scan over every identity; if several share a public key, the one returned
        // depends on the map's iteration order.
        return java.util.concurrent.CompletableFuture.completedFuture(store.identitiesById().values().stream()
                .filter(identity -> identity.getPublicKey().equals(publicKey))
                .findFirst());
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<BunkerIdentity>> findAll() {
        return java.util.concurrent.CompletableFuture.completedFuture(List.copyOf(store.identitiesById().values()));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> save(BunkerIdentity identity) {
        // Example: A (id 1, key k) is stored and A2 (id 1, key m) is saved. The id entry is
        // replaced, k is dropped only if it still maps to A, and then m maps to A2.
        BunkerIdentity previousById = store.identitiesById().put(identity.getId(), identity);
        if (previousById != null) {
            store.identitiesByKey().remove(previousById.getKeyName(), previousById);
        }
        BunkerIdentity previousByKey = store.identitiesByKey().put(identity.getKeyName(), identity);
        // If key m held a different identity B (id 2), B is removed from the id map too, so B
        // disappears entirely; the id check keeps a re-save under the same key and id from
        // deleting itself.
        if (previousByKey != null && !previousByKey.getId().equals(identity.getId())) {
            store.identitiesById().remove(previousByKey.getId(), previousByKey);
        }
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> delete(String id) {
        BunkerIdentity identity = store.identitiesById().remove(id);
        if (identity != null) {
            store.identitiesByKey().remove(identity.getKeyName());
        }
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> deleteByKeyName(String keyName) {
        BunkerIdentity identity = store.identitiesByKey().remove(keyName);
        if (identity != null) {
            store.identitiesById().remove(identity.getId());
        }
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> exists(String id) {
        return java.util.concurrent.CompletableFuture.completedFuture(store.identitiesById().containsKey(id));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> existsByKeyName(String keyName) {
        return java.util.concurrent.CompletableFuture.completedFuture(store.identitiesByKey().containsKey(keyName));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Long> count() {
        // Only the id map is counted.
        return java.util.concurrent.CompletableFuture.completedFuture((long) store.identitiesById().size());
    }

    @Override
    public java.util.concurrent.CompletableFuture<Integer> syncWithBunker() {
        // Returns the id map's size without contacting anything else.
        return java.util.concurrent.CompletableFuture.completedFuture(store.identitiesById().size());
    }
}
