// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * The bunker's keys as identities. The bunker is the source of the keys; saved identities add
 * their local description and lightning address on top.
 */
public class BunkerIdentityRepositoryAdapter implements BunkerIdentityRepository {

    private final BunkerConnectionPort connectionPort;
    private final Map<String, BunkerIdentity> saved = new ConcurrentHashMap<>();

    public BunkerIdentityRepositoryAdapter(BunkerConnectionPort connectionPort) {
        this.connectionPort = connectionPort;
    }

    private BunkerIdentity withLocalData(BunkerIdentity key) {
        BunkerIdentity local = saved.get(key.getKeyName());
        return local == null || !local.getId().equals(key.getId())
                ? key
                : key.withDescription(local.getDescription()).withLightningAddress(local.getLightningAddress());
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findById(String id) {
        return findAll().thenApply(all -> all.stream().filter(i -> i.getId().equals(id)).findFirst());
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName) {
        return connectionPort.getKey(keyName).thenApply(key -> key.map(this::withLocalData));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey) {
        return connectionPort.findKeyByPublicKey(publicKey).thenApply(key -> key.map(this::withLocalData));
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> findAll() {
        return connectionPort.listKeys().thenApply(keys -> keys.stream().map(this::withLocalData).toList());
    }

    @Override
    public CompletableFuture<Void> save(BunkerIdentity identity) {
        saved.put(identity.getKeyName(), identity);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> delete(String id) {
        saved.values().removeIf(identity -> identity.getId().equals(id));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> deleteByKeyName(String keyName) {
        saved.remove(keyName);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Boolean> exists(String id) {
        return findById(id).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<Boolean> existsByKeyName(String keyName) {
        return connectionPort.getKey(keyName).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<Long> count() {
        return connectionPort.listKeys().thenApply(keys -> (long) keys.size());
    }

    /** Drops local data of keys the bunker no longer holds; returns the bunker's key count. */
    @Override
    public CompletableFuture<Integer> syncWithBunker() {
        return connectionPort.listKeys().thenApply(keys -> {
            saved.keySet().retainAll(keys.stream().map(BunkerIdentity::getKeyName).toList());
            return keys.size();
        });
    }
}
