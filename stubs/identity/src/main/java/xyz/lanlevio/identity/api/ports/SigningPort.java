// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/** Signing and encryption by the remote signer (NIP-46). */
public interface SigningPort {

    record SignedEventResult(String eventId, String signature) {
    }

    CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event);

    CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext);

    CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext);

    CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext);

    CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext);

    CompletableFuture<String> getPublicKey(BunkerIdentity identity);

    CompletableFuture<String> ping(BunkerIdentity identity);
}
