// Stand-in for the nostr-java library (nostr.event.impl): see the README's stubs section.
package nostr.event.impl;

import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.event.BaseTag;

import java.util.ArrayList;
import java.util.List;

/** A NIP-01 event as read from a relay or a store. */
public class GenericEvent {

    private String id;
    private PublicKey pubKey;
    private Long createdAt;
    private Integer kind;
    private List<BaseTag> tags = new ArrayList<>();
    private String content;
    private Signature signature;

    public GenericEvent() {
    }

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public void setPubKey(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public List<BaseTag> getTags() {
        return tags;
    }

    public void setTags(List<BaseTag> tags) {
        this.tags = tags;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
