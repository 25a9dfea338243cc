/*
 * Gives each test user a fresh BIP-340 key pair and signs Nostr events with it. header builds the
 * kind-27235 event that authorizes one HTTP request and Base64-encodes it after the "Nostr "
 * prefix. event builds a signed event as a JSON object. signHash signs the SHA-256 of any string.
 * event and header stamp the current second as the creation time, and the constructor and every
 * method wrap any checked failure in IllegalStateException.
 */
package xyz.lanlevio.gateway.customer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import nostr.crypto.schnorr.Schnorr;
import xyz.lanlevio.gateway.security.crypto.Nip01EventId;

/** A test user's key and the NIP-98 Authorization header it signs for one request. */
final class Nip98 {

    /**
     * Only this base, never the real host and port the test calls, is put into the u tag in front
     * of the path.
     */
    static final String BASE_URL = "http://wallet.test";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HexFormat HEX = HexFormat.of();

    final byte[] secretKey = Schnorr.generatePrivateKey();
    final String pubkey;

    Nip98() {
        try {
            // The public key is derived once from the random secret key, so pubkey and secretKey
            // always belong together for one instance.
            pubkey = HEX.formatHex(Schnorr.genPubKey(secretKey));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A kind-{@code kind} event of this user, signed, in the wallet's NostrEventDto form. */
    ObjectNode event(int kind, String content) {
        try {
            long createdAt = System.currentTimeMillis() / 1000;
            ArrayNode tags = JSON.createArrayNode();
            // The id is computed over an empty tag array that is then attached unchanged. The time
            // key is spelled createdAt here, unlike created_at in header.
            String id = Nip01EventId.compute(pubkey, createdAt, kind, tags, content);
            ObjectNode event = JSON.createObjectNode().put("id", id).put("pubkey", pubkey).put("createdAt", createdAt)
                    .put("kind", kind).put("content", content)
                    .put("sig", HEX.formatHex(Schnorr.sign(HEX.parseHex(id), secretKey, null)));
            event.set("tags", tags);
            return event;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** BIP-340 signature of SHA-256({@code message}), in hex. */
    String signHash(String message) {
        try {
            // Unlike event and header, which sign an event id that is already a hash, this hashes
            // the message itself first.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8));
            return HEX.formatHex(Schnorr.sign(hash, secretKey, null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Header value for {@code method pathAndQuery} with the given body (null for none). */
    String header(String method, String pathAndQuery, String body) {
        try {
            ArrayNode tags = JSON.createArrayNode();
            tags.addArray().add("u").add(BASE_URL + pathAndQuery);
            tags.addArray().add("method").add(method);
            // A GET gets only the u and method tags. Any other method also gets a payload tag, and
            // a null body is hashed as the empty string, so a bodiless POST still carries one.
            if (!"GET".equals(method)) {
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                tags.addArray().add("payload").add(HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            }
            long createdAt = System.currentTimeMillis() / 1000;
            // a fresh content each time: two calls in one second are not a replay
            String content = java.util.UUID.randomUUID().toString();
            String id = Nip01EventId.compute(pubkey, createdAt, 27235, tags, content);
            ObjectNode event = JSON.createObjectNode()
                    .put("id", id).put("pubkey", pubkey).put("created_at", createdAt).put("kind", 27235)
                    .put("content", content).put("sig", HEX.formatHex(Schnorr.sign(HEX.parseHex(id), secretKey, null)));
            event.set("tags", tags);
            return "Nostr " + Base64.getEncoder().encodeToString(JSON.writeValueAsBytes(event));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
