// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.nip05): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.Nip05Port;

/** Resolves a NIP-05 name to its key and relays. */
public class LookupNip05UseCase {

    public record Request(String nip05) {
    }

    public record Response(String nip05, String npub, String hexPubkey, List<String> relays) {
    }

    private final Nip05Port nip05Port;

    public LookupNip05UseCase(Nip05Port nip05Port) {
        this.nip05Port = nip05Port;
    }

    public CompletableFuture<Optional<Response>> execute(Request request) {
        return nip05Port.findByNip05(request.nip05()).thenApply(found -> found.map(record -> new Response(
                record.toIdentifier(),
                record.getPublicKey().toNostrJava().toBech32String(),
                record.getPublicKey().toHex(),
                record.getRelays())));
    }
}
