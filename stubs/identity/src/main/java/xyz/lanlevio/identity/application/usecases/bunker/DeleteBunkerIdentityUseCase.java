// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.bunker): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;

/** Deletes a key from the bunker and from the repository. */
public class DeleteBunkerIdentityUseCase {

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository repository;

    public DeleteBunkerIdentityUseCase(BunkerConnectionPort connectionPort, BunkerIdentityRepository repository) {
        this.connectionPort = connectionPort;
        this.repository = repository;
    }

    public CompletableFuture<Void> execute(String name) {
        return repository.findByKeyName(name)
                .thenCompose(found -> {
                    if (found.isEmpty()) {
                        throw new IdentityNotFoundException("Identity '" + name + "' not found");
                    }
                    return connectionPort.deleteKey(name);
                })
                .thenCompose(deleted -> repository.deleteByKeyName(name));
    }
}
