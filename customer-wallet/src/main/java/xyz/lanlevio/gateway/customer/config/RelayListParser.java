package xyz.lanlevio.gateway.customer.config;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Parses {@code NOSTR_RELAYS} into a relay list — Spring-free.
 */
public final class RelayListParser {

    /**
     * Used only when {@code NOSTR_RELAYS} is blank or contains no relay entries.
     */
    public static final String FALLBACK_RELAY = "wss://relay.alpha-relays.example";

    private RelayListParser() {
    }

    /** Parses a comma-separated relay list, or {@link #FALLBACK_RELAY} when blank. */
    public static List<String> parse(String relaysCsv) {
        if (relaysCsv == null || relaysCsv.isBlank()) {
            return List.of(FALLBACK_RELAY);
        }
        LinkedHashSet<String> relays = Arrays.stream(relaysCsv.split(","))
                .map(String::trim)
                .filter(relay -> !relay.isEmpty())
                .collect(LinkedHashSet::new, HashSet::add, AbstractCollection::addAll);
        // Input made only of commas and spaces leaves the set empty and falls back. The returned
        // list is unmodifiable.
        return relays.isEmpty() ? List.of(FALLBACK_RELAY) : List.copyOf(relays);
    }
}
