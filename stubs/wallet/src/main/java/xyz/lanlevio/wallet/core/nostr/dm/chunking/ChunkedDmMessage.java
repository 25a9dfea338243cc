// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ChunkedDmMessage v1: one chunk of an oversized transfer. {@code data} is a slice of the base64 of the
 * (possibly compressed) payload; {@code contentLength} and {@code contentSha256} describe the payload itself.
 */
public record ChunkedDmMessage(String transferId, int chunkIndex, int chunkTotal, String contentEncoding,
                               int contentLength, String contentSha256, String data) {

    static final String TYPE = "cashu_chunked_dm";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", TYPE);
        map.put("v", 1);
        map.put("transfer_id", transferId);
        map.put("chunk_index", chunkIndex);
        map.put("chunk_total", chunkTotal);
        map.put("content_encoding", contentEncoding);
        map.put("content_length", contentLength);
        map.put("content_sha256", contentSha256);
        map.put("data", data);
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @throws IllegalArgumentException when the text is not a v1 chunk message */
    public static ChunkedDmMessage fromJson(String json) {
        JsonNode node;
        try {
            node = MAPPER.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a chunked DM message", e);
        }
        if (node == null || !TYPE.equals(node.path("type").asText()) || node.path("v").asInt() != 1
                || !node.path("transfer_id").isTextual() || !node.path("chunk_index").canConvertToInt()
                || !node.path("chunk_total").canConvertToInt() || !node.path("data").isTextual()) {
            throw new IllegalArgumentException("not a chunked DM message");
        }
        return new ChunkedDmMessage(node.path("transfer_id").asText(), node.path("chunk_index").asInt(),
                node.path("chunk_total").asInt(), node.path("content_encoding").asText("identity"),
                node.path("content_length").asInt(), node.path("content_sha256").asText(null),
                node.path("data").asText());
    }
}
