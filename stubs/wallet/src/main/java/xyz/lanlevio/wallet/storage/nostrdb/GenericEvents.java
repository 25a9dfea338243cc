// Stand-in for the wallet library (xyz.lanlevio.wallet.storage.nostrdb): see the README's stubs section.
package xyz.lanlevio.wallet.storage.nostrdb;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/** Converts between the gateway's {@link NostrEvent} and the store's {@link GenericEvent}. */
final class GenericEvents {

    private GenericEvents() {
    }

    static GenericEvent toGeneric(NostrEvent event) {
        List<BaseTag> tags = new ArrayList<>();
        if (event.tags() != null) {
            event.tags().stream().filter(t -> t != null && !t.isEmpty()).forEach(t -> tags.add(GenericTag.of(t)));
        }
        return new GenericEvent(event.id(), event.pubkey() == null ? null : new PublicKey(event.pubkey()),
                event.createdAt() == null ? 0L : event.createdAt().getEpochSecond(), event.kind(), tags,
                event.content(), event.sig() == null ? null : new Signature(event.sig()));
    }

    static NostrEvent toNostr(GenericEvent event) {
        List<List<String>> tags = new ArrayList<>();
        for (BaseTag tag : event.getTags()) {
            tags.add(tag instanceof GenericTag generic ? generic.toList() : List.of(tag.getCode()));
        }
        return new NostrEvent(event.getId(), event.getPubKey() == null ? null : event.getPubKey().toString(),
                event.getKind() == null ? 0 : event.getKind(), event.getContent(),
                event.getCreatedAt() == null ? null : Instant.ofEpochSecond(event.getCreatedAt()), tags,
                event.getSignature() == null ? null : event.getSignature().toString());
    }
}
