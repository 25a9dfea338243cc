/*
 * Plays a merchant with its own Schnorr key pair that publishes voucher ledger events to the relay
 * of UpstreamFakes.servers. publish builds the event content and has signed compute the event's id
 * and signature. It then sends the event over a fresh WebSocket and waits for the relay's first
 * text reply before closing. signed needs no instance state, so it can sign events for any key and
 * kind.
 */
package xyz.lanlevio.gateway.portal.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import nostr.crypto.schnorr.Schnorr;

/**
 * A merchant publishing its voucher ledger (kind 30078, d = voucher:&lt;id&gt;) to the stand-in
 * relay, signed with its own key.
 */
final class VoucherLedger {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HexFormat HEX = HexFormat.of();

    /**
     * A new private key for each instance; the constructor derives pubkey from it as hex.
     */
    final byte[] secret = Schnorr.generatePrivateKey();
    final String pubkey;

    VoucherLedger() throws Exception {
        pubkey = HEX.formatHex(Schnorr.genPubKey(secret));
    }

    /** Publishes one voucher's ledger state and waits for the relay's OK. */
    void publish(String voucherId, long faceValue, String status, Instant expiresAt, String memo) throws Exception {
        Map<String, Object> voucher = new LinkedHashMap<>();
        voucher.put("voucherId", voucherId);
        voucher.put("issuerId", pubkey);
        voucher.put("faceValue", faceValue);
        voucher.put("unit", "EUR");
        voucher.put("memo", memo);
        voucher.put("expiresAt", expiresAt.getEpochSecond());
        // The content is a JSON object holding the voucher fields and its status, with expiresAt
        // given as epoch seconds.
        String content = JSON.writeValueAsString(Map.of("voucher", voucher, "status", status));
        // The d tag voucher:<id> makes this the addressable entry for that voucher, so a later
        // publish for the same id replaces it; the p tag names the merchant itself.
        Map<String, Object> event = signed(secret, pubkey, 30078,
                List.of(List.of("d", "voucher:" + voucherId), List.of("p", pubkey)), content);

        // Completed by the first text frame the relay sends, which is taken as its reply to this
        // event.
        CompletableFuture<String> ok = new CompletableFuture<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(UpstreamFakes.servers().url("relay")), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        ok.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        socket.sendText(JSON.writeValueAsString(List.of("EVENT", event)), true);
        String reply = ok.get(5, TimeUnit.SECONDS);
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "done");
        // An accepting OK reply contains true; any other reply throws with its text.
        if (!reply.contains("true")) {
            throw new IllegalStateException("relay refused the event: " + reply);
        }
    }

    /** A Nostr event of {@code kind} signed with {@code secret}: NIP-01 id, BIP-340 signature. */
    static Map<String, Object> signed(byte[] secret, String pubkey, int kind, List<List<String>> tags, String content)
            throws Exception {
        long createdAt = Instant.now().getEpochSecond();
        // The NIP-01 id is the SHA-256 of the compact JSON array [0, pubkey, created_at, kind,
        // tags, content], and Jackson writes it without spaces.
        byte[] id = MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsString(
                List.of(0, pubkey, createdAt, kind, tags, content)).getBytes(StandardCharsets.UTF_8));
        // 32 random bytes of auxiliary randomness for the BIP-340 signature.
        byte[] aux = new byte[32];
        new SecureRandom().nextBytes(aux);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", HEX.formatHex(id));
        event.put("pubkey", pubkey);
        event.put("created_at", createdAt);
        event.put("kind", kind);
        event.put("tags", tags);
        event.put("content", content);
        // The signature covers the 32-byte id, so any change to the content or tags would change
        // the id and invalidate it.
        event.put("sig", HEX.formatHex(Schnorr.sign(id, secret, aux)));
        return event;
    }
}
