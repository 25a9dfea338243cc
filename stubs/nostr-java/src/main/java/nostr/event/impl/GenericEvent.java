// Stand-in for the nostr-java library (nostr.event.impl): see the README's stubs section.
package nostr.event.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.event.BaseTag;

/** A NIP-01 event as read from a relay or a store. */
public class GenericEvent {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String id;
    private final PublicKey pubKey;
    private final Long createdAt;
    private final Integer kind;
    private final List<BaseTag> tags;
    private final String content;
    private final Signature signature;

    public GenericEvent(String id, PublicKey pubKey, Long createdAt, Integer kind, List<BaseTag> tags,
                        String content, Signature signature) {
        this.id = id;
        this.pubKey = pubKey;
        this.createdAt = createdAt;
        this.kind = kind;
        this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
        this.content = content;
        this.signature = signature;
    }

    /** NIP-01 id: lowercase hex SHA-256 of the JSON {@code [0,pubkey,created_at,kind,tags,content]}. */
    public static String computeId(String pubkey, long createdAt, int kind, List<List<String>> tags, String content) {
        try {
            byte[] serialized = JSON.writeValueAsBytes(List.of(0, pubkey, createdAt, kind,
                    tags == null ? List.of() : tags, content == null ? "" : content));
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(serialized));
        } catch (JsonProcessingException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("cannot serialise event", e);
        }
    }

    public String getId() {
        return id;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Integer getKind() {
        return kind;
    }

    public List<BaseTag> getTags() {
        return tags;
    }

    public String getContent() {
        return content;
    }

    public Signature getSignature() {
        return signature;
    }
}
