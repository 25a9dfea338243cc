/*
 * Produces repeatable signing results by hashing event fields with SHA-256, and answers the NIP-04
 * and NIP-44 cipher calls with Base64 encoding that ignores the identity and peer keys. Both
 * NIP-44 methods delegate to the NIP-04 ones, so text encoded by either pair decodes with the
 * other.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/**
 * Deterministic in-memory signing port.
 */
public class InMemorySigningPort implements SigningPort {

    @Override
    public java.util.concurrent.CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event) {
        // Only this method runs off the caller's thread, on supplyAsync's default executor; an
        // exception thrown inside surfaces as an exceptionally completed future.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // The id covers only pubkey and content, so events that differ in other fields but
            // share these two get the same id.
            String eventId = hash(event.pubkey() + ":" + event.content());
            // The signature is "sig-" plus the first 16 of the 64 hex characters of a hash over
            // the identity key and event id, 20 characters in all.
            String signature = "sig-" + hash(identity.getPublicKey().toHex() + ":" + eventId).substring(0, 16);
            return new SignedEventResult(eventId, signature);
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        // Simple reversible "encryption": base64 encode plaintext.
        return java.util.concurrent.CompletableFuture.completedFuture(Base64.getEncoder().encodeToString(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        // Input that is not valid Base64 throws IllegalArgumentException from the call itself
        // rather than failing the returned future.
        return java.util.concurrent.CompletableFuture.completedFuture(new String(Base64.getDecoder().decode(ciphertext), StandardCharsets.UTF_8));
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        return nip04Encrypt(identity, recipientPubkey, plaintext);
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        return nip04Decrypt(identity, senderPubkey, ciphertext);
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> getPublicKey(BunkerIdentity identity) {
        return java.util.concurrent.CompletableFuture.completedFuture(identity.getPublicKey().toHex());
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> ping(BunkerIdentity identity) {
        return java.util.concurrent.CompletableFuture.completedFuture("pong");
    }

    /**
     * Hex-encodes the 32-byte SHA-256 digest of the UTF-8 input as 64 lowercase characters.
     */
    private String hash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashed) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
