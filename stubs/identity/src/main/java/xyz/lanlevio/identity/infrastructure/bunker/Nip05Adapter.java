// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Manager;

/** NIP-05 names of bunker keys, kept by a {@link Nip05Manager}. */
public class Nip05Adapter implements Nip05Port {

    private final Nip05Manager manager;
    private final BunkerConnectionPort connectionPort;

    public Nip05Adapter(Nip05Manager manager, BunkerConnectionPort connectionPort) {
        this.manager = manager;
        this.connectionPort = connectionPort;
    }

    private static Nip05Record toDomain(xyz.lanlevio.nsecbunker.account.nip05.Nip05Record record) {
        return new Nip05Record(record.username(), record.domain(), PublicKey.fromHex(record.pubkey()),
                record.relays(), record.createdAt());
    }

    @Override
    public CompletableFuture<Boolean> isNip05Available(String nip05) {
        return manager.findByNip05(nip05).thenApply(Optional::isEmpty);
    }

    /** Registers username@domain for the key; the record carries the key's own pubkey. */
    @Override
    public CompletableFuture<Nip05Record> createNip05(String keyName, String username, String domain,
                                                      List<String> relays) {
        String nip05 = username + "@" + domain;
        return connectionPort.getKey(keyName)
                .thenCombine(manager.findByNip05(nip05), (key, existing) -> {
                    if (key.isEmpty()) {
                        throw new KeyNotFoundException(keyName);
                    }
                    if (existing.isPresent()) {
                        throw new Nip05AlreadyExistsException(nip05);
                    }
                    return key.get();
                })
                .thenCompose((BunkerIdentity key) -> manager.setupNip05(username, domain)
                        .thenCompose(setUp -> relays == null || relays.isEmpty()
                                ? CompletableFuture.completedFuture(null)
                                : manager.updateRelays(nip05, relays))
                        .thenApply(updated -> new Nip05Record(username, domain, key.getPublicKey(), relays,
                                Instant.now())));
    }

    @Override
    public CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05) {
        return manager.findByNip05(nip05).thenApply(found -> found.map(Nip05Adapter::toDomain));
    }

    @Override
    public CompletableFuture<Optional<Nip05Record>> findByPubkey(PublicKey publicKey) {
        return manager.findByPubkey(publicKey.toHex()).thenApply(found -> found.map(Nip05Adapter::toDomain));
    }

    @Override
    public CompletableFuture<Boolean> deleteNip05(String nip05) {
        return manager.deleteNip05(nip05);
    }
}
