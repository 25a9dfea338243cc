package xyz.lanlevio.gateway.customer.relay;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PreDestroy;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.customer.sse.SseEmitterManager;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Bootstrap pump that subscribes to the caller's own kind-1059
 * gift-wrap events as soon as the application is ready, so inbound
 * events flow through the caching gateway decorator into the local
 * cache.
 *
 * <p><b>Lifecycle.</b> Fires once on {@link ApplicationReadyEvent}.
 * Idempotent — subsequent {@code ApplicationReadyEvent}s are no-ops
 * via the AtomicBoolean gate. The returned {@link AutoCloseable}
 * is held until it is closed on {@link PreDestroy}.
 *
 * <p>If subscribing fails, the gate is reset, the failure is logged at
 * warn level and the exception is rethrown.
 */
public final class RelayIngestPump {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayIngestPump.class);

    /** Stable subscription name for the gift-wrap ingest subscription. */
    public static final String SUBSCRIPTION_NAME = "customer-wallet-giftwrap-ingest";

    /** NIP-59 gift-wrap kind. Hard-coded; never fans out to other kinds. */
    public static final int KIND_GIFT_WRAP = 1059;

    /**
     * The key is lowercased before this check, so uppercase or mixed-case hex is accepted and then
     * stored lowercase.
     */
    private static final Pattern HEX_64 = Pattern.compile("^[0-9a-f]{64}$");

    private final CachingNostrGatewayDecorator cachingGateway;
    private final String selfPubkeyHex;
    private final Counter eventsStoredCounter;
    private final SseEmitterManager sseEmitterManager;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicLong eventCount = new AtomicLong(0L);

    private volatile AutoCloseable subscriptionHandle;

    /**
     * Constructs the pump.
     *
     * @param cachingGateway caching gateway decorator used for the
     *                       subscription. Required.
     * @param selfPubkeyHex  authenticated customer pubkey (64-char hex,
     *                       normalised to lowercase). The subscription
     *                       filters on {@code kinds=[1059]} +
     *                       {@code #p=<self>}. Required.
     * @param meterRegistry  optional registry for the
     *                       {@code gateway_customer.relay_ingest.events_stored}
     *                       counter. {@code null} disables the metric.
     */
    public RelayIngestPump(
            CachingNostrGatewayDecorator cachingGateway,
            String selfPubkeyHex,
            MeterRegistry meterRegistry) {
        this(cachingGateway, selfPubkeyHex, meterRegistry, null);
    }

    /**
     * Constructs the pump with SSE emitter manager support for real-time
     * event delivery to connected browser clients.
     *
     * @param cachingGateway caching gateway decorator used for the
     *                       subscription. Required.
     * @param selfPubkeyHex  authenticated customer pubkey (64-char hex,
     *                       normalised to lowercase). The subscription
     *                       filters on {@code kinds=[1059]} +
     *                       {@code #p=<self>}. Required.
     * @param meterRegistry  optional registry for the
     *                       {@code gateway_customer.relay_ingest.events_stored}
     *                       counter. {@code null} disables the metric.
     * @param sseEmitterManager optional manager for dispatching events
     *                         to SSE-connected browser clients.
     *                         {@code null} disables real-time delivery.
     */
    public RelayIngestPump(
            CachingNostrGatewayDecorator cachingGateway,
            String selfPubkeyHex,
            MeterRegistry meterRegistry,
            SseEmitterManager sseEmitterManager) {
        this.cachingGateway = Objects.requireNonNull(cachingGateway, "cachingGateway");
        Objects.requireNonNull(selfPubkeyHex, "selfPubkeyHex");
        // Locale.ROOT keeps lowercasing independent of the JVM default locale, so the hex check
        // gives the same result on every host.
        String normalised = selfPubkeyHex.toLowerCase(Locale.ROOT);
        if (!HEX_64.matcher(normalised).matches()) {
            throw new IllegalArgumentException(
                    "selfPubkeyHex must be 64-char lowercase hex");
        }
        this.selfPubkeyHex = normalised;
        // With no registry the counter stays null, and onEvent checks for null before
        // incrementing.
        this.eventsStoredCounter = meterRegistry != null
                ? Counter.builder("gateway_customer.relay_ingest.events_stored")
                        .description("Kind-1059 gift-wrap events ingested from the "
                                + "relay into nostrdb")
                        .register(meterRegistry)
                : null;
        this.sseEmitterManager = sseEmitterManager;
    }

    /**
     * Subscribes once on application-ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // compareAndSet lets only one caller through, even when ready events arrive concurrently.
        // Every later call logs and returns until the gate is reset by a failure or by close().
        if (!started.compareAndSet(false, true)) {
            LOGGER.warn("relay_ingest_subscribe_skipped reason=already_started");
            return;
        }
        try {
            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                    .kinds(KIND_GIFT_WRAP)
                    .tag("#p", selfPubkeyHex)
                    .build();
            // onEvent is the callback for every delivered event. It catches everything itself, so
            // one bad event cannot reach the caller of the callback.
            AutoCloseable handle = cachingGateway.subscribeWithCache(
                    SUBSCRIPTION_NAME, filter, this::onEvent);
            // A null handle is turned into an exception so the catch block resets the gate.
            // Without this, started would stay true with no subscription held, and no later ready
            // event could retry.
            if (handle == null) {
                throw new IllegalStateException(
                        "CachingNostrGatewayDecorator.subscribeWithCache returned null "
                                + "for " + SUBSCRIPTION_NAME);
            }
            // The handle is stored only after a successful subscribe, so close() before that point
            // does nothing.
            this.subscriptionHandle = handle;
            // substring(0, 8) cannot fail because the constructor guarantees 64 characters.
            LOGGER.info("relay_ingest_subscribed self_pubkey={}... kind={} subscription={}",
                    selfPubkeyHex.substring(0, 8),
                    KIND_GIFT_WRAP,
                    SUBSCRIPTION_NAME);
        } catch (RuntimeException e) {
            // Resetting the gate lets a later ready event try again. The exception is still
            // rethrown to the event publisher.
            started.set(false);
            LOGGER.warn("relay_ingest_subscribe_failed self_pubkey={}... error={}",
                    selfPubkeyHex.substring(0, 8),
                    e.getMessage());
            throw e;
        }
    }

    /** Stops the subscription on shutdown. */
    @PreDestroy
    public void close() {
        // The volatile field is read once into a local. Clearing it before handle.close() makes a
        // repeated close() return early.
        AutoCloseable handle = this.subscriptionHandle;
        if (handle == null) {
            return;
        }
        this.subscriptionHandle = null;
        // Resetting the gate lets a later ready event subscribe again after shutdown.
        started.set(false);
        try {
            handle.close();
        } catch (Exception e) {
            // Close failures are logged and swallowed so the rest of shutdown carries on.
            LOGGER.warn("relay_ingest_close_failed error={}", e.getMessage());
        }
    }

    /** Test seam — is a subscription currently held? */
    boolean isSubscribed() {
        return this.subscriptionHandle != null;
    }

    /** Test seam — running count of events the pump has stored. */
    long eventCount() {
        return eventCount.get();
    }

    /** Test seam — the configured self pubkey. */
    String selfPubkeyHex() {
        return selfPubkeyHex;
    }

    private void onEvent(NostrEvent event) {
        try {
            // Counting happens before logging and SSE dispatch. It also counts null events, so the
            // count includes events whose later handling fails.
            eventCount.incrementAndGet();
            if (eventsStoredCounter != null) {
                eventsStoredCounter.increment();
            }
            // A null event is still logged, with id, author and created_at shown as null.
            String id = event != null ? event.id() : null;
            String author = event != null ? event.pubkey() : null;
            Long createdAt = event != null && event.createdAt() != null
                    ? event.createdAt().getEpochSecond()
                    : null;
            LOGGER.info("relay_ingest_event_stored event_id={} author={} created_at={}",
                    truncate(id),
                    truncate(author),
                    createdAt);
            
            // Dispatch to SSE-connected browser clients
            if (sseEmitterManager != null && event != null) {
                // Dispatch has its own try block so an SSE failure is logged under its own tag.
                // The event has already been counted and logged by then.
                try {
                    NostrEventDto eventDto = NostrEventDtoMapper.toDto(event);
                    sseEmitterManager.dispatchInboundEvent(eventDto);
                } catch (Exception e) {
                    LOGGER.warn("relay_ingest_sse_dispatch_failed event_id={} error={}",
                            truncate(id), e.getMessage());
                }
            }
        } catch (Exception e) {
            // Never propagate — the relay-side push thread must
            // not crash on a single event failure.
            LOGGER.warn("relay_ingest_handler_failed event_id={} error={}",
                    truncate(event != null ? event.id() : null),
                    e.getMessage());
        }
    }

    /**
     * Values under 8 characters are returned unchanged. A 64-character id becomes its first 8
     * characters plus "...".
     */
    private static String truncate(String hex) {
        if (hex == null || hex.length() < 8) {
            return hex;
        }
        return hex.substring(0, 8) + "...";
    }
}
