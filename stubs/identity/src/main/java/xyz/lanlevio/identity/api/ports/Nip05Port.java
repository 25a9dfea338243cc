// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;

/** NIP-05 names of bunker keys. */
public interface Nip05Port {

    CompletableFuture<Boolean> isNip05Available(String nip05);

    CompletableFuture<Nip05Record> createNip05(String keyName, String username, String domain, List<String> relays);

    CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05);

    CompletableFuture<Optional<Nip05Record>> findByPubkey(PublicKey publicKey);

    CompletableFuture<Boolean> deleteNip05(String nip05);
}
