// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.bunker): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.concurrent.CompletableFuture;

import nostr.crypto.bech32.Bech32;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/** Imports an existing secret key (nsec) into the bunker under a new name. */
public class ImportIdentityToBunkerUseCase {

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository repository;

    public ImportIdentityToBunkerUseCase(BunkerConnectionPort connectionPort, BunkerIdentityRepository repository) {
        this.connectionPort = connectionPort;
        this.repository = repository;
    }

    public CompletableFuture<BunkerIdentity> execute(String name, String nsec, String passphrase) {
        if (name == null || name.isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Identity name is required"));
        }
        if (!isNsec(nsec)) {
            return CompletableFuture.failedFuture(new IdentityException("Invalid nsec"));
        }
        return CreateBunkerIdentityUseCase.requireNewName(connectionPort, repository, name)
                .thenCompose(v -> connectionPort.importKey(name, nsec, passphrase))
                .thenCompose(identity -> repository.save(identity).thenApply(saved -> identity));
    }

    private static boolean isNsec(String nsec) {
        if (nsec == null || !nsec.startsWith("nsec1") || nsec.length() != 63) {
            return false;
        }
        try {
            return Bech32.fromBech32(nsec).length() == 64;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
