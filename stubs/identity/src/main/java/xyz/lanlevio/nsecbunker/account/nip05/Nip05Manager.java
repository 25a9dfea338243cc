// Stand-in for the nsecBunker client library (xyz.lanlevio.nsecbunker.account.nip05): see the README's stubs section.
package xyz.lanlevio.nsecbunker.account.nip05;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** A registry of NIP-05 names (username@domain to pubkey and relays). */
public interface Nip05Manager {

    CompletableFuture<Nip05Record> setupNip05(String username, String domain);

    CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05);

    CompletableFuture<Optional<Nip05Record>> findByPubkey(String pubkeyHex);

    CompletableFuture<List<Nip05Record>> findByDomain(String domain);

    CompletableFuture<Boolean> verifyNip05(String nip05);

    CompletableFuture<Boolean> deleteNip05(String nip05);

    CompletableFuture<Optional<Nip05Record>> updateRelays(String nip05, List<String> relays);

    CompletableFuture<Long> count();

    CompletableFuture<Long> countByDomain(String domain);

    /** The .well-known/nostr.json document for the record. */
    String generateWellKnown(Nip05Record record);
}
