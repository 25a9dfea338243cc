package xyz.lanlevio.gateway.customer.relay;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Subscribes for this wallet's own kind {@value #KIND_PROOF} float-replica events (authored by this
 * wallet's pubkey) through {@link CachingNostrGatewayDecorator#subscribeWithCache}, which caches every
 * matching event locally so a restore can read them from the local cache.
 *
 * <p>A no-op when disabled; a failing subscribe is logged and swallowed rather than thrown. Exposes
 * {@link #eventsIngested()} as a counter of received events.
 */
public final class FloatReplicaIngestPump {

    private static final Logger LOGGER = LoggerFactory.getLogger(FloatReplicaIngestPump.class);

    /** Stable subscription name for this pump's subscription. */
    public static final String SUBSCRIPTION_NAME = "customer-wallet-float-replica-ingest";

    /** Kind of the float-proof replica events this pump ingests. */
    public static final int KIND_PROOF = 7375;

    private final CachingNostrGatewayDecorator cachingGateway;
    private final String selfPubkeyHex;
    private final boolean enabled;
    /**
     * This flips to true before subscribing, so concurrent start() calls open at most one
     * subscription.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * volatile, so stop() on another thread sees the handle stored by start().
     */
    private volatile AutoCloseable subscriptionHandle;
    /** Total events observed through the subscription. */
    private final AtomicLong eventsIngested = new AtomicLong();

    public FloatReplicaIngestPump(CachingNostrGatewayDecorator cachingGateway, String selfPubkeyHex,
                                  boolean enabled) {
        this.cachingGateway = cachingGateway;
        this.selfPubkeyHex = selfPubkeyHex;
        this.enabled = enabled;
    }

    /** Count of float-replica events received so far (0 when disabled or not yet subscribed). */
    public long eventsIngested() {
        return eventsIngested.get();
    }

    /** True while this pump holds its subscription. */
    public boolean isStarted() {
        return started.get();
    }

    /** Open the subscription. Safe to call when disabled (no-op). Failures are swallowed and logged. */
    public void start() {
        // Checked before the flag, so a disabled pump never reports isStarted() as true.
        if (!enabled) {
            LOGGER.debug("float_replica_ingest skipped reason=replication_disabled");
            return;
        }
        if (!started.compareAndSet(false, true)) {
            return; // already subscribed
        }
        try {
            // Authored by this wallet's pubkey only; events of the same kind from other authors
            // are not cached.
            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                    .kinds(KIND_PROOF)
                    .authors(selfPubkeyHex)
                    .build();
            // subscribeWithCache writes each matching event into the local cache.
            AutoCloseable handle = cachingGateway.subscribeWithCache(SUBSCRIPTION_NAME, filter,
                    event -> eventsIngested.incrementAndGet());
            if (handle == null) {
                // Treat a null handle as a failure so isStarted() stays accurate.
                throw new IllegalStateException("subscribeWithCache returned null for " + SUBSCRIPTION_NAME);
            }
            this.subscriptionHandle = handle;
            LOGGER.info("float_replica_ingest_subscribed self_pubkey={}... kind={} subscription={} detail="
                            + "float proof events are cached locally, so a restore reads nostrdb rather than "
                            + "round-tripping to a relay",
                    selfPubkeyHex.substring(0, 8), KIND_PROOF, SUBSCRIPTION_NAME);
        } catch (RuntimeException e) {
            // The flag is reset so a later start() can try to subscribe again.
            started.set(false); // allow a later retry
            LOGGER.warn("float_replica_ingest_subscribe_failed reason={} outcome=restore_will_query_relays_directly",
                    e.getMessage());
        }
    }

    /** Close the subscription on shutdown. Safe to call repeatedly and when never started. */
    @PreDestroy
    public void stop() {
        // The handle is taken and the field cleared before close, so a repeat stop() finds null
        // and returns without closing twice.
        AutoCloseable handle = this.subscriptionHandle;
        this.subscriptionHandle = null;
        // Cleared even when never started, so after stop() a later start() can subscribe again.
        started.set(false);
        if (handle == null) {
            return;
        }
        try {
            handle.close();
            LOGGER.info("float_replica_ingest_closed events_ingested={}", eventsIngested.get());
        } catch (Exception e) {
            // A close failure is swallowed so shutdown carries on.
            LOGGER.debug("float_replica_ingest_close_failed reason={}", e.getMessage());
        }
    }
}
