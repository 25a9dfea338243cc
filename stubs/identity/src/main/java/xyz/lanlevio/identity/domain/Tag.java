// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.util.List;

/** A Nostr event tag: its name followed by its values. */
public record Tag(List<String> values) {

    public Tag {
        values = List.copyOf(values);
    }

    public static Tag of(List<String> values) {
        return new Tag(values);
    }

    public static Tag of(String... values) {
        return new Tag(List.of(values));
    }

    public String name() {
        return values.isEmpty() ? null : values.get(0);
    }
}
