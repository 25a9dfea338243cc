// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.nip05): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.nip05;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.Nip05Port;

/** Tells whether a NIP-05 name is still free. */
public class CheckNip05AvailabilityUseCase {

    public record Request(String nip05) {
    }

    public record Response(String nip05, boolean available) {
    }

    private final Nip05Port nip05Port;

    public CheckNip05AvailabilityUseCase(Nip05Port nip05Port) {
        this.nip05Port = nip05Port;
    }

    public CompletableFuture<Response> execute(Request request) {
        return nip05Port.isNip05Available(request.nip05())
                .thenApply(available -> new Response(request.nip05(), available));
    }
}
