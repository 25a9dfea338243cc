// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds a {@link NostrEventFilter}; tag names carry no '#'. */
public class NostrEventFilterBuilder {

    private final List<String> ids = new ArrayList<>();
    private final List<Integer> kinds = new ArrayList<>();
    private final List<String> authors = new ArrayList<>();
    private final Map<String, List<String>> tags = new HashMap<>();
    private Instant since;
    private Instant until;
    private String search;

    NostrEventFilterBuilder() {
    }

    public NostrEventFilterBuilder ids(String... values) {
        ids.addAll(List.of(values));
        return this;
    }

    public NostrEventFilterBuilder kinds(int... values) {
        for (int kind : values) {
            kinds.add(kind);
        }
        return this;
    }

    public NostrEventFilterBuilder authors(String... values) {
        authors.addAll(List.of(values));
        return this;
    }

    public NostrEventFilterBuilder pTag(String... values) {
        return tag("p", values);
    }

    public NostrEventFilterBuilder since(Instant value) {
        since = value;
        return this;
    }

    public NostrEventFilterBuilder until(Instant value) {
        until = value;
        return this;
    }

    public NostrEventFilterBuilder search(String value) {
        search = value;
        return this;
    }

    public NostrEventFilterBuilder tag(String name, String... values) {
        if (values != null && values.length > 0) {
            tags.computeIfAbsent(name, k -> new ArrayList<>()).addAll(List.of(values));
        }
        return this;
    }

    public NostrEventFilter build() {
        Map<String, List<String>> copy = new HashMap<>();
        tags.forEach((name, values) -> copy.put(name, List.copyOf(values)));
        return new NostrEventFilter(ids, kinds, authors, since, until, search, copy);
    }
}
