// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.filter): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.filter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds a NIP-01 REQ filter. */
public final class NostrFilterBuilder {

    private final List<String> ids = new ArrayList<>();
    private final List<Integer> kinds = new ArrayList<>();
    private final List<String> authors = new ArrayList<>();
    private final Map<String, List<String>> tags = new LinkedHashMap<>();
    private Instant since;
    private Instant until;
    private Integer limit;

    private NostrFilterBuilder() {
    }

    public static NostrFilterBuilder newBuilder() {
        return new NostrFilterBuilder();
    }

    public NostrFilterBuilder ids(String... values) {
        ids.addAll(List.of(values));
        return this;
    }

    public NostrFilterBuilder kinds(int... values) {
        for (int kind : values) {
            kinds.add(kind);
        }
        return this;
    }

    public NostrFilterBuilder authors(String... values) {
        authors.addAll(List.of(values));
        return this;
    }

    /** Adds a value to a tag filter; the code carries its '#', e.g. "#p" (added when missing). */
    public NostrFilterBuilder tag(String tagCode, String value) {
        String code = tagCode.startsWith("#") ? tagCode : "#" + tagCode;
        tags.computeIfAbsent(code, k -> new ArrayList<>()).add(value);
        return this;
    }

    public NostrFilterBuilder since(Instant value) {
        since = value;
        return this;
    }

    public NostrFilterBuilder until(Instant value) {
        until = value;
        return this;
    }

    public NostrFilterBuilder limit(int value) {
        limit = value;
        return this;
    }

    public NostrServerSideFilter build() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        tags.forEach((code, values) -> copy.put(code, List.copyOf(values)));
        return new NostrServerSideFilter(ids, kinds, authors, copy, since, until, limit);
    }
}
