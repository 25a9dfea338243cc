// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.bunker): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/** Creates a new key in the bunker under a name that neither the bunker nor the repository holds yet. */
public class CreateBunkerIdentityUseCase {

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository repository;

    public CreateBunkerIdentityUseCase(BunkerConnectionPort connectionPort, BunkerIdentityRepository repository) {
        this.connectionPort = connectionPort;
        this.repository = repository;
    }

    public CompletableFuture<BunkerIdentity> execute(String name, String passphrase, String description,
                                                     String lightningAddress) {
        if (name == null || name.isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Identity name is required"));
        }
        if (passphrase == null || passphrase.isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Passphrase is required"));
        }
        return requireNewName(connectionPort, repository, name)
                .thenCompose(v -> connectionPort.createKey(name, passphrase))
                .thenCompose(created -> {
                    BunkerIdentity identity = created.withDescription(description)
                            .withLightningAddress(lightningAddress);
                    return repository.save(identity).thenApply(saved -> identity);
                });
    }

    /** Completes normally when no identity has this name, else fails with "already exists". */
    static CompletableFuture<Void> requireNewName(BunkerConnectionPort connectionPort,
                                                  BunkerIdentityRepository repository, String name) {
        return repository.existsByKeyName(name)
                .thenCombine(connectionPort.getKey(name), (inRepository, inBunker) -> {
                    if (inRepository || inBunker.isPresent()) {
                        throw new IdentityException("Identity '" + name + "' already exists");
                    }
                    return null;
                });
    }
}
