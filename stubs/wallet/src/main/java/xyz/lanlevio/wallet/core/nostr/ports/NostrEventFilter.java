// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

/**
 * A query on the local event store: event ids, kinds, authors, time range, tag values (tag names
 * without '#') and a NIP-50 style full-text search on the content. Empty parts do not constrain.
 */
public final class NostrEventFilter {

    private final List<String> ids;
    private final List<Integer> kinds;
    private final List<String> authors;
    private final Instant since;
    private final Instant until;
    private final String search;
    private final Map<String, List<String>> tags;

    NostrEventFilter(List<String> ids, List<Integer> kinds, List<String> authors, Instant since, Instant until,
                     String search, Map<String, List<String>> tags) {
        this.ids = List.copyOf(ids);
        this.kinds = List.copyOf(kinds);
        this.authors = List.copyOf(authors);
        this.since = since;
        this.until = until;
        this.search = search;
        this.tags = Map.copyOf(tags);
    }

    public static NostrEventFilterBuilder builder() {
        return new NostrEventFilterBuilder();
    }

    public boolean matches(GenericEvent event) {
        if (!ids.isEmpty() && !ids.contains(event.getId())
                || !kinds.isEmpty() && !kinds.contains(event.getKind())
                || !authors.isEmpty() && (event.getPubKey() == null || !authors.contains(event.getPubKey().toString()))) {
            return false;
        }
        long createdAt = event.getCreatedAt() == null ? 0L : event.getCreatedAt();
        if (since != null && createdAt < since.getEpochSecond() || until != null && createdAt > until.getEpochSecond()) {
            return false;
        }
        if (search != null && !search.isBlank() && (event.getContent() == null
                || !event.getContent().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) {
            return false;
        }
        for (Map.Entry<String, List<String>> filter : tags.entrySet()) {
            boolean found = false;
            for (BaseTag tag : event.getTags()) {
                if (tag instanceof GenericTag generic && filter.getKey().equals(generic.getCode())
                        && !generic.getParams().isEmpty() && filter.getValue().contains(generic.getParams().get(0))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
