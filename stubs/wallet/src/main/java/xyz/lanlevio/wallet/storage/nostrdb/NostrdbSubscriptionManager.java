// Stand-in for the wallet library (xyz.lanlevio.wallet.storage.nostrdb): see the README's stubs section.
package xyz.lanlevio.wallet.storage.nostrdb;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import nostr.event.impl.GenericEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSubscriptionManager;
import xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle;

/**
 * Polls the store every {@code pollInterval} for events stored since each subscription's last poll (at most
 * {@code maxEventsPerPoll} per subscription and poll) and hands the matching ones to its callback.
 */
public class NostrdbSubscriptionManager implements NostrSubscriptionManager, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrdbSubscriptionManager.class);

    private final NostrdbEventStore store;
    private final int maxEventsPerPoll;
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nostrdb-subscriptions");
        t.setDaemon(true);
        return t;
    });
    private volatile NostrdbMetrics metrics;

    public NostrdbSubscriptionManager(NostrdbEventStore store, Duration pollInterval, int maxEventsPerPoll) {
        this.store = store;
        this.maxEventsPerPoll = Math.max(1, maxEventsPerPoll);
        long millis = Math.max(10, pollInterval.toMillis());
        poller.scheduleWithFixedDelay(this::poll, millis, millis, TimeUnit.MILLISECONDS);
    }

    public void setMetrics(NostrdbMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public SubscriptionHandle subscribe(NostrEventFilter filter, Consumer<GenericEvent> callback) {
        Subscription sub = new Subscription(UUID.randomUUID().toString(), filter, callback, store.lastSequence());
        subscriptions.put(sub.id(), sub);
        return sub;
    }

    @Override
    public void unsubscribe(SubscriptionHandle handle) {
        if (handle != null) {
            subscriptions.remove(handle.id());
        }
    }

    @Override
    public void close() {
        poller.shutdownNow();
        subscriptions.clear();
    }

    private void poll() {
        for (Subscription sub : subscriptions.values()) {
            int delivered = 0;
            int seen = 0;
            for (Map.Entry<Long, GenericEvent> entry : store.storedAfter(sub.cursor).entrySet()) {
                if (seen++ == maxEventsPerPoll) {
                    break;
                }
                sub.cursor = entry.getKey();
                if (sub.filter.matches(entry.getValue())) {
                    try {
                        sub.callback.accept(entry.getValue());
                        delivered++;
                    } catch (RuntimeException e) {
                        LOGGER.warn("nostrdb_subscription_callback_failed id={} error={}", sub.id(), e.getMessage());
                    }
                }
            }
            if (delivered > 0 && metrics != null) {
                metrics.recordDelivered(delivered);
            }
        }
    }

    private static final class Subscription implements SubscriptionHandle {
        private final String id;
        final NostrEventFilter filter;
        final Consumer<GenericEvent> callback;
        volatile long cursor;

        Subscription(String id, NostrEventFilter filter, Consumer<GenericEvent> callback, long cursor) {
            this.id = id;
            this.filter = filter;
            this.callback = callback;
            this.cursor = cursor;
        }

        @Override
        public String id() {
            return id;
        }
    }
}
