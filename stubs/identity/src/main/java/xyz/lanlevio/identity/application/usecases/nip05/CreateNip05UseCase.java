// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.nip05): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.Nip05Record;

/** Registers username@domain for a bunker key. */
public class CreateNip05UseCase {

    public record Request(String keyName, String username, String domain, List<String> relays) {
    }

    public record Response(Nip05Record record, String npub) {
    }

    private static final Pattern USERNAME = Pattern.compile("[a-z0-9._-]+");

    private final Nip05Port nip05Port;

    public CreateNip05UseCase(Nip05Port nip05Port) {
        this.nip05Port = nip05Port;
    }

    public CompletableFuture<Response> execute(Request request) {
        if (request.keyName() == null || request.keyName().isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Key name is required"));
        }
        if (request.username() == null || !USERNAME.matcher(request.username()).matches()) {
            return CompletableFuture.failedFuture(new IdentityException(
                    "NIP-05 username must be lowercase letters, digits, '.', '_' or '-'"));
        }
        if (request.domain() == null || request.domain().isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("NIP-05 domain is required"));
        }
        List<String> relays = request.relays() == null ? List.of() : request.relays();
        return nip05Port.createNip05(request.keyName(), request.username(), request.domain(), relays)
                .thenApply(record -> new Response(record, record.getPublicKey().toNostrJava().toBech32String()));
    }
}
