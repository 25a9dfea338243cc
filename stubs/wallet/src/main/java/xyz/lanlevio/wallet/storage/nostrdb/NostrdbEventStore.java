// Stand-in for the wallet library (xyz.lanlevio.wallet.storage.nostrdb): see the README's stubs section.
package xyz.lanlevio.wallet.storage.nostrdb;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import nostr.event.impl.GenericEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSearchService;

/**
 * The local event store with full-text search. The library names an embedded native database at
 * {@code path}; this stand-in keeps the events in process (they last as long as the program), each under the
 * sequence number it was stored with so subscriptions can poll for what is new.
 */
public class NostrdbEventStore implements NostrEventStore, NostrSearchService, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrdbEventStore.class);
    private static final Comparator<GenericEvent> NEWEST_FIRST =
            Comparator.comparing((GenericEvent e) -> e.getCreatedAt() == null ? 0L : e.getCreatedAt()).reversed();

    private final Map<String, GenericEvent> byId = new ConcurrentHashMap<>();
    private final ConcurrentSkipListMap<Long, GenericEvent> bySequence = new ConcurrentSkipListMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private volatile NostrdbMetrics metrics;

    public NostrdbEventStore(Path path) {
        LOGGER.info("nostrdb_store_opened path={} mode=in_process", path);
    }

    public NostrdbMetrics registerMetrics(MeterRegistry registry) {
        metrics = new NostrdbMetrics(registry, this);
        return metrics;
    }

    @Override
    public synchronized boolean save(GenericEvent event) {
        if (event == null || event.getId() == null || byId.putIfAbsent(event.getId(), event) != null) {
            return false;
        }
        bySequence.put(sequence.incrementAndGet(), event);
        if (metrics != null) {
            metrics.recordStored();
        }
        return true;
    }

    @Override
    public List<GenericEvent> query(NostrEventFilter filter, int limit) {
        return newestFirst(byId.values().stream().filter(filter::matches), limit);
    }

    @Override
    public Optional<GenericEvent> findById(String id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public long countByKind(int kind) {
        return byId.values().stream().filter(e -> Objects.equals(e.getKind(), kind)).count();
    }

    @Override
    public List<GenericEvent> searchContent(String query, int limit) {
        return newestFirst(byId.values().stream().filter(e -> contains(e, query)), limit);
    }

    @Override
    public List<GenericEvent> searchContent(String query, int kind, int limit) {
        return newestFirst(byId.values().stream()
                .filter(e -> Objects.equals(e.getKind(), kind) && contains(e, query)), limit);
    }

    @Override
    public List<GenericEvent> searchProfiles(String query, int limit) {
        return searchContent(query, 0, limit);
    }

    public void close() {
        LOGGER.info("nostrdb_store_closed events={}", byId.size());
    }

    int size() {
        return byId.size();
    }

    long lastSequence() {
        return sequence.get();
    }

    /** Events stored after the given sequence number, oldest first, with their numbers. */
    Map<Long, GenericEvent> storedAfter(long after) {
        return bySequence.tailMap(after, false);
    }

    /**
     * Matching here is a case-insensitive substring test on the content alone, with no tokenizing
     * or ranking, so it is simpler than the full-text search the class comment names for the
     * library.
     */
    private static boolean contains(GenericEvent event, String query) {
        return query != null && event.getContent() != null
                && event.getContent().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private static List<GenericEvent> newestFirst(Stream<GenericEvent> events, int limit) {
        return events.sorted(NEWEST_FIRST).limit(Math.max(0, limit)).toList();
    }
}
