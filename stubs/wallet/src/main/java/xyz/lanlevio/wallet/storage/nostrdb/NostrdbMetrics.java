// Stand-in for the wallet library (xyz.lanlevio.wallet.storage.nostrdb): see the README's stubs section.
package xyz.lanlevio.wallet.storage.nostrdb;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

/** Micrometer meters of the local event store, its cache use and its subscriptions. */
public class NostrdbMetrics {

    private final Counter stored;
    private final Counter cacheHits;
    private final Counter cacheMisses;
    private final Counter delivered;

    NostrdbMetrics(MeterRegistry registry, NostrdbEventStore store) {
        Gauge.builder("nostrdb.events", store, NostrdbEventStore::size).register(registry);
        stored = registry.counter("nostrdb.events.stored");
        cacheHits = registry.counter("nostrdb.cache.queries", "result", "hit");
        cacheMisses = registry.counter("nostrdb.cache.queries", "result", "miss");
        delivered = registry.counter("nostrdb.subscription.deliveries");
    }

    void recordStored() {
        stored.increment();
    }

    void recordCacheHit(boolean hit) {
        (hit ? cacheHits : cacheMisses).increment();
    }

    void recordDelivered(int count) {
        delivered.increment(count);
    }
}
