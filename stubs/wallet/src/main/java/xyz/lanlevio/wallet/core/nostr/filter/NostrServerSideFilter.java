// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.filter): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.filter;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/** A NIP-01 REQ filter, as sent to relays; built by {@link NostrFilterBuilder}. */
public final class NostrServerSideFilter {

    private final List<String> ids;
    private final List<Integer> kinds;
    private final List<String> authors;
    /** Tag filters keyed by their code with the '#', e.g. "#p". */
    private final Map<String, List<String>> tags;
    private final Instant since;
    private final Instant until;
    private final Integer limit;

    NostrServerSideFilter(List<String> ids, List<Integer> kinds, List<String> authors,
                          Map<String, List<String>> tags, Instant since, Instant until, Integer limit) {
        this.ids = List.copyOf(ids);
        this.kinds = List.copyOf(kinds);
        this.authors = List.copyOf(authors);
        this.tags = new LinkedHashMap<>(tags);
        this.since = since;
        this.until = until;
        this.limit = limit;
    }

    public List<Integer> kinds() {
        return kinds;
    }

    public List<String> authors() {
        return authors;
    }

    public Integer limit() {
        return limit;
    }

    /** The filter object of a REQ message. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (!ids.isEmpty()) {
            map.put("ids", ids);
        }
        if (!kinds.isEmpty()) {
            map.put("kinds", kinds);
        }
        if (!authors.isEmpty()) {
            map.put("authors", authors);
        }
        map.putAll(tags);
        if (since != null) {
            map.put("since", since.getEpochSecond());
        }
        if (until != null) {
            map.put("until", until.getEpochSecond());
        }
        if (limit != null) {
            map.put("limit", limit);
        }
        return map;
    }

    /** Whether an event matches this filter under the NIP-01 rules (limit aside). */
    public boolean matches(NostrEvent event) {
        if (!ids.isEmpty() && !ids.contains(event.id())
                || !kinds.isEmpty() && !kinds.contains(event.kind())
                || !authors.isEmpty() && !authors.contains(event.pubkey())) {
            return false;
        }
        long createdAt = event.createdAt() == null ? 0L : event.createdAt().getEpochSecond();
        if (since != null && createdAt < since.getEpochSecond() || until != null && createdAt > until.getEpochSecond()) {
            return false;
        }
        for (Map.Entry<String, List<String>> filter : tags.entrySet()) {
            String code = filter.getKey().substring(1);
            boolean found = event.tags() != null && event.tags().stream().anyMatch(tag -> tag != null
                    && tag.size() > 1 && code.equals(tag.get(0)) && filter.getValue().contains(tag.get(1)));
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
