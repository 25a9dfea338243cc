// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;
import nostr.event.impl.GenericEvent;

/**
 * A NIP-01 event. {@code sig} is null for an unsigned event (a NIP-59 rumor).
 */
public record NostrEvent(String id, String pubkey, int kind, String content, Instant createdAt,
                         List<List<String>> tags, String sig) {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    /** A new event signed (BIP-340) by the given 32-byte secret key (hex). */
    public static NostrEvent sign(String privateKeyHex, int kind, String content, Instant createdAt,
                                  List<List<String>> tags) {
        NostrEvent unsigned = unsigned(publicKeyOf(privateKeyHex), kind, content, createdAt, tags);
        byte[] aux = new byte[32];
        RANDOM.nextBytes(aux);
        try {
            byte[] sig = Schnorr.sign(HEX.parseHex(unsigned.id()), HEX.parseHex(privateKeyHex), aux);
            return new NostrEvent(unsigned.id(), unsigned.pubkey(), kind, unsigned.content(), unsigned.createdAt(),
                    unsigned.tags(), HEX.formatHex(sig));
        } catch (SchnorrException e) {
            throw new IllegalArgumentException("cannot sign event: " + e.getMessage(), e);
        }
    }

    /** An event with its id but no signature. */
    public static NostrEvent unsigned(String pubkey, int kind, String content, Instant createdAt,
                                      List<List<String>> tags) {
        Instant at = Instant.ofEpochSecond((createdAt == null ? Instant.now() : createdAt).getEpochSecond());
        List<List<String>> t = tags == null ? List.of() : tags.stream().map(List::copyOf).toList();
        String c = content == null ? "" : content;
        return new NostrEvent(GenericEvent.computeId(pubkey, at.getEpochSecond(), kind, t, c), pubkey, kind, c, at, t,
                null);
    }

    /** x-only public key (hex) of a secret key (hex). */
    public static String publicKeyOf(String privateKeyHex) {
        try {
            return HEX.formatHex(Schnorr.genPubKey(HEX.parseHex(privateKeyHex)));
        } catch (SchnorrException e) {
            throw new IllegalArgumentException("invalid private key: " + e.getMessage(), e);
        }
    }

    /** The NIP-01 JSON object of this event. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("pubkey", pubkey);
        map.put("created_at", createdAt == null ? 0L : createdAt.getEpochSecond());
        map.put("kind", kind);
        map.put("tags", tags == null ? List.of() : tags);
        map.put("content", content == null ? "" : content);
        if (sig != null) {
            map.put("sig", sig);
        }
        return map;
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static NostrEvent fromJson(String json) {
        try {
            return fromNode(MAPPER.readTree(json));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("not an event: " + e.getOriginalMessage(), e);
        }
    }

    public static NostrEvent fromNode(JsonNode node) {
        if (node == null || !node.isObject() || !node.path("kind").canConvertToInt()) {
            throw new IllegalArgumentException("not an event");
        }
        List<List<String>> tags = new ArrayList<>();
        for (JsonNode tag : node.path("tags")) {
            List<String> values = new ArrayList<>();
            tag.forEach(v -> values.add(v.asText()));
            tags.add(values);
        }
        return new NostrEvent(node.path("id").asText(null), node.path("pubkey").asText(null),
                node.path("kind").asInt(), node.path("content").asText(""),
                Instant.ofEpochSecond(node.path("created_at").asLong()), tags, node.path("sig").asText(null));
    }

    /** The first value of the first tag with this code, or null. */
    public String firstTagValue(String code) {
        if (tags != null) {
            for (List<String> tag : tags) {
                if (tag != null && tag.size() > 1 && code.equals(tag.get(0))) {
                    return tag.get(1);
                }
            }
        }
        return null;
    }
}
