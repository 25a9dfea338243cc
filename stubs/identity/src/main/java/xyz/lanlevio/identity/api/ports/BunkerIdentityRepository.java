// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/** Local view of the bunker's identities. */
public interface BunkerIdentityRepository {

    CompletableFuture<Optional<BunkerIdentity>> findById(String id);

    CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName);

    CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey);

    CompletableFuture<List<BunkerIdentity>> findAll();

    CompletableFuture<Void> save(BunkerIdentity identity);

    CompletableFuture<Void> delete(String id);

    CompletableFuture<Void> deleteByKeyName(String keyName);

    CompletableFuture<Boolean> exists(String id);

    CompletableFuture<Boolean> existsByKeyName(String keyName);

    CompletableFuture<Long> count();

    CompletableFuture<Integer> syncWithBunker();
}
