// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.nip05): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.Nip05Port;

/** Removes a NIP-05 name; deleted is false when it was not registered. */
public class DeleteNip05UseCase {

    public record Request(String nip05) {
    }

    public record Response(String nip05, boolean deleted) {
    }

    private final Nip05Port nip05Port;

    public DeleteNip05UseCase(Nip05Port nip05Port) {
        this.nip05Port = nip05Port;
    }

    public CompletableFuture<Response> execute(Request request) {
        return nip05Port.deleteNip05(request.nip05()).thenApply(deleted -> new Response(request.nip05(), deleted));
    }
}
