// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.bunker): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;

/** Decrypts a message from a sender with the named bunker key. */
public class DecryptMessageUseCase {

    private final SigningPort signingPort;
    private final BunkerIdentityRepository repository;

    public DecryptMessageUseCase(SigningPort signingPort, BunkerIdentityRepository repository) {
        this.signingPort = signingPort;
        this.repository = repository;
    }

    public CompletableFuture<String> decryptNip04(String keyName, String senderPubkey, String ciphertext) {
        return SignEventWithBunkerUseCase.requireIdentity(repository, keyName)
                .thenCompose(identity -> signingPort.nip04Decrypt(identity, senderPubkey, ciphertext));
    }

    public CompletableFuture<String> decryptNip44(String keyName, String senderPubkey, String ciphertext) {
        return SignEventWithBunkerUseCase.requireIdentity(repository, keyName)
                .thenCompose(identity -> signingPort.nip44Decrypt(identity, senderPubkey, ciphertext));
    }
}
