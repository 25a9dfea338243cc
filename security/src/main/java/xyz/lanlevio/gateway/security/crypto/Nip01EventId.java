/*
 * Builds the six-element array in the fixed order 0, pubkey, created_at, kind, tags, content. It
 * serializes that array with Jackson and returns the SHA-256 digest as lowercase hex.
 */
package xyz.lanlevio.gateway.security.crypto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * NIP-01 event id: the lowercase hex SHA-256 of the compact JSON array
 * {@code [0, pubkey, created_at, kind, tags, content]}.
 */
public final class Nip01EventId {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Nip01EventId() {
    }

    public static String compute(String pubkey, long createdAt, int kind, JsonNode tags, String content) {
        ArrayNode array = MAPPER.createArrayNode();
        array.add(0);
        array.add(pubkey);
        array.add(createdAt);
        array.add(kind);
        // Null tags become an empty array, so a null argument gives the same id as an event with
        // "tags": [].
        array.add(tags != null ? tags : MAPPER.createArrayNode());
        array.add(content);
        try {
            // The default ObjectMapper writes no whitespace between elements, which produces the
            // compact form that gets hashed.
            byte[] serialized = MAPPER.writeValueAsString(array).getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(DigestPool.sha256(serialized));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot serialize NIP-01 event", e);
        }
    }
}
