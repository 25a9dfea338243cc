// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.bunker): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;

/** Encrypts a message to a recipient with the named bunker key. */
public class EncryptMessageUseCase {

    private final SigningPort signingPort;
    private final BunkerIdentityRepository repository;

    public EncryptMessageUseCase(SigningPort signingPort, BunkerIdentityRepository repository) {
        this.signingPort = signingPort;
        this.repository = repository;
    }

    public CompletableFuture<String> encryptNip04(String keyName, String recipientPubkey, String plaintext) {
        return SignEventWithBunkerUseCase.requireIdentity(repository, keyName)
                .thenCompose(identity -> signingPort.nip04Encrypt(identity, recipientPubkey, plaintext));
    }

    public CompletableFuture<String> encryptNip44(String keyName, String recipientPubkey, String plaintext) {
        return SignEventWithBunkerUseCase.requireIdentity(repository, keyName)
                .thenCompose(identity -> signingPort.nip44Encrypt(identity, recipientPubkey, plaintext));
    }
}
