package xyz.lanlevio.gateway.core.inmemory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.gateway.security.crypto.DigestPool;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/**
 * Deterministic in-memory signer.
 */
public class InMemorySigningPort implements SigningPort {

    private static final HexFormat HEX = HexFormat.of();

    @Override
    public CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event) {
        // Unlike the other methods, this runs asynchronously on the default executor, so an
        // exception from the event or identity surfaces as a failed future instead of being
        // thrown.
        return CompletableFuture.supplyAsync(() -> {
            // Only pubkey and content feed the id, so two events that differ in other fields get
            // the same id.
            String eventId = hash(event.pubkey() + ":" + event.content());
            // The signature is "sig-" plus the first 16 hex characters of the second hash, 20
            // characters in all.
            String signature = "sig-" + hash(identity.getPublicKey().toHex() + ":" + eventId).substring(0, 16);
            return new SignedEventResult(eventId, signature);
        });
    }

    @Override
    public CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        // Simple reversible encoding for testing purposes
        return CompletableFuture.completedFuture(Base64.getEncoder().encodeToString(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException
        // directly, not through the future.
        return CompletableFuture.completedFuture(new String(Base64.getDecoder().decode(ciphertext), StandardCharsets.UTF_8));
    }

    @Override
    public CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        return nip04Encrypt(identity, recipientPubkey, plaintext);
    }

    @Override
    public CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        return nip04Decrypt(identity, senderPubkey, ciphertext);
    }

    @Override
    public CompletableFuture<String> getPublicKey(BunkerIdentity identity) {
        return CompletableFuture.completedFuture(identity.getPublicKey().toHex());
    }

    @Override
    public CompletableFuture<String> ping(BunkerIdentity identity) {
        return CompletableFuture.completedFuture("pong");
    }

    private String hash(String input) {
        byte[] hashed = DigestPool.sha256(input.getBytes(StandardCharsets.UTF_8));
        // Lowercase hex, two characters per digest byte.
        return HEX.formatHex(hashed);
    }
}
