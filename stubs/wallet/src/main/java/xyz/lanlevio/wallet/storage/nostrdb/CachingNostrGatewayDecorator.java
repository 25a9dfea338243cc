// Stand-in for the wallet library (xyz.lanlevio.wallet.storage.nostrdb): see the README's stubs section.
package xyz.lanlevio.wallet.storage.nostrdb;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;

/**
 * Local-first relay access (not itself a {@link NostrGatewayService}). A query is answered from the local
 * store while the same filter was fetched from the relays less than {@code cacheFreshness} ago; otherwise the
 * relays are queried, their events stored, and the store answers. When the relays fail, stored events are
 * returned if there are any. Subscriptions store every incoming event before handing it on.
 */
public class CachingNostrGatewayDecorator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachingNostrGatewayDecorator.class);
    private static final Duration DEFAULT_CACHE_FRESHNESS = Duration.ofMinutes(30);

    private final NostrGatewayService delegate;
    private final NostrEventStore store;
    private final ChunkReassemblyService reassembly;
    private final Duration cacheFreshness;
    private final Map<String, Instant> lastRelayFetch = new ConcurrentHashMap<>();
    private volatile NostrdbMetrics metrics;

    public CachingNostrGatewayDecorator(NostrGatewayService delegate, NostrEventStore store,
                                        ChunkReassemblyService reassembly, Duration cacheFreshness) {
        this.delegate = delegate;
        this.store = store;
        this.reassembly = reassembly;
        this.cacheFreshness = cacheFreshness != null ? cacheFreshness : DEFAULT_CACHE_FRESHNESS;
    }

    public NostrGatewayService getDelegate() {
        return delegate;
    }

    public void setMetrics(NostrdbMetrics metrics) {
        this.metrics = metrics;
    }

    public List<NostrEvent> queryEventsWithCache(NostrServerSideFilter filter, Duration timeout) {
        return queryEventsWithCache(filter, filter.kinds().stream().mapToInt(Integer::intValue).toArray(),
                filter.authors().toArray(String[]::new), filter.limit() != null ? filter.limit() : Integer.MAX_VALUE,
                timeout);
    }

    /** {@code kinds} and {@code authors} narrow the store lookup; the full filter decides what matches. */
    public List<NostrEvent> queryEventsWithCache(NostrServerSideFilter filter, int[] kinds, String[] authors,
                                                 int limit, Duration timeout) {
        String key = filter.toString();
        Instant fetchedAt = lastRelayFetch.get(key);
        boolean fresh = fetchedAt != null && fetchedAt.plus(cacheFreshness).isAfter(Instant.now());
        if (metrics != null) {
            metrics.recordCacheHit(fresh);
        }
        if (!fresh) {
            try {
                Instant started = Instant.now();
                delegate.queryEvents(filter, timeout).forEach(this::storeEvent);
                lastRelayFetch.put(key, started);
            } catch (RuntimeException e) {
                List<NostrEvent> cached = local(filter, kinds, authors, limit);
                if (cached.isEmpty()) {
                    throw e;
                }
                LOGGER.warn("nostr_cache_relay_failed_serving_cache events={} error={}", cached.size(), e.getMessage());
                return cached;
            }
        }
        return local(filter, kinds, authors, limit);
    }

    public void storeEvent(NostrEvent event) {
        store.save(GenericEvents.toGeneric(event));
    }

    /** Subscribes through the relays; each event is stored, then handed to the consumer. Never returns null. */
    public AutoCloseable subscribeWithCache(String subscriptionName, NostrServerSideFilter filter,
                                            Consumer<NostrEvent> consumer) {
        return delegate.subscribe(subscriptionName, filter, event -> {
            storeEvent(event);
            consumer.accept(event);
        });
    }

    private List<NostrEvent> local(NostrServerSideFilter filter, int[] kinds, String[] authors, int limit) {
        NostrEventFilter storeFilter = NostrEventFilter.builder()
                .kinds(kinds != null ? kinds : new int[0])
                .authors(authors != null ? authors : new String[0])
                .build();
        List<nostr.event.impl.GenericEvent> stored = reassembly != null
                ? reassembly.queryWithReassembly(storeFilter, Integer.MAX_VALUE)
                : store.query(storeFilter, Integer.MAX_VALUE);
        return stored.stream().map(GenericEvents::toNostr).filter(filter::matches).limit(Math.max(0, limit)).toList();
    }
}
