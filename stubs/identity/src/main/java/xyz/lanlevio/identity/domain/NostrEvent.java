// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.time.Instant;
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
}
