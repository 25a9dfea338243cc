// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

/** A NIP-01 event; id and sig stay null until it is signed. */
public record NostrEvent(String id, String pubkey, long createdAt, int kind, List<Tag> tags, String content,
                         String sig) {

    public NostrEvent {
        tags = tags == null ? List.of() : List.copyOf(tags);
        content = content == null ? "" : content;
    }

    public static NostrEvent createUnsigned(int kind, String content, String pubkey, List<Tag> tags) {
        return createUnsigned(kind, content, pubkey, tags, Instant.now().getEpochSecond());
    }

    public static NostrEvent createUnsigned(int kind, String content, String pubkey, List<Tag> tags, long createdAt) {
        return new NostrEvent(null, pubkey, createdAt, kind, tags, content, null);
    }

    public NostrEvent withSignature(String id, String sig) {
        return new NostrEvent(id, pubkey, createdAt, kind, tags, content, sig);
    }

    /** NIP-01 id: lowercase hex SHA-256 of [0,pubkey,created_at,kind,tags,content]. */
    public String computeId() {
        StringBuilder json = new StringBuilder("[0,");
        quote(json, pubkey).append(',').append(createdAt).append(',').append(kind).append(",[");
        for (int i = 0; i < tags.size(); i++) {
            json.append(i == 0 ? "[" : ",[");
            List<String> values = tags.get(i).values();
            for (int j = 0; j < values.size(); j++) {
                if (j > 0) {
                    json.append(',');
                }
                quote(json, values.get(j));
            }
            json.append(']');
        }
        quote(json.append("],"), content).append(']');
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StringBuilder quote(StringBuilder out, String s) {
        out.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"');
    }
}
