// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.bunker): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/** Signs an event with the named bunker key. */
public class SignEventWithBunkerUseCase {

    private final SigningPort signingPort;
    private final BunkerIdentityRepository repository;

    public SignEventWithBunkerUseCase(SigningPort signingPort, BunkerIdentityRepository repository) {
        this.signingPort = signingPort;
        this.repository = repository;
    }

    public CompletableFuture<SigningPort.SignedEventResult> execute(String keyName, NostrEvent unsigned) {
        return requireIdentity(repository, keyName).thenCompose(identity -> signingPort.signEvent(identity, unsigned));
    }

    /** The identity under this key name, or a failure with "not found". */
    static CompletableFuture<BunkerIdentity> requireIdentity(BunkerIdentityRepository repository, String keyName) {
        return repository.findByKeyName(keyName).thenApply(found -> found.orElseThrow(
                () -> new IdentityNotFoundException("Identity '" + keyName + "' not found")));
    }
}
