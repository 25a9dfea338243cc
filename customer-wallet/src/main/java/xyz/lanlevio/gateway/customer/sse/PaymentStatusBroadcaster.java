package xyz.lanlevio.gateway.customer.sse;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentConfirmedEvent;
import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;

/**
 * Manages SSE subscriptions for real-time payment confirmation events.
 *
 * <p>When a payment is confirmed via webhook, this broadcaster pushes
 * a {@code payment_confirmed} SSE event to all clients subscribed to
 * that quote's status.
 *
 * <p><strong>Thread-safety:</strong>
 * <ul>
 *   <li>{@code subscriptions} is a {@link ConcurrentHashMap} with
 *       concurrent key-set values</li>
 *   <li>{@code emitterToQuote} is a {@link ConcurrentHashMap} for
 *       reverse-lookup during cleanup</li>
 * </ul>
 *
 * <p><strong>Memory management:</strong>
 * <ul>
 *   <li>Subscriptions are cleaned up when emitters complete/timeout/error</li>
 *   <li>Broadcast completes all emitters for a quote after sending</li>
 *   <li>{@link #closeAll()} is called on application shutdown</li>
 * </ul>
 *
 * @see QuoteStatusService
 */
@Component
public class PaymentStatusBroadcaster {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentStatusBroadcaster.class);

    /**
     * Keyed by quote id; each value holds every live emitter for that quote. emitterToQuote is the
     * reverse map, so the emitter callbacks can find their quote from the emitter alone.
     */
    private final Map<String, Set<SseEmitter>> subscriptions = new ConcurrentHashMap<>();
    private final Map<SseEmitter, String> emitterToQuote = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper;

    public PaymentStatusBroadcaster(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Subscribes to payment confirmation events for a specific quote.
     *
     * <p>The returned emitter will receive a single {@code payment_confirmed}
     * event when the payment is confirmed via webhook. After broadcasting,
     * all emitters for the quote are completed.
     *
     * @param quoteId         the quote to watch
     * @param timeoutMs       SSE connection timeout in milliseconds
     * @return the SSE emitter for streaming to the client
     */
    public SseEmitter subscribe(String quoteId, long timeoutMs) {
        SseEmitter emitter = new SseEmitter(timeoutMs);

        // The concurrent key set lets subscribe, broadcast and callback threads add and remove
        // emitters for the same quote at once.
        subscriptions.compute(quoteId, (k, set) -> {
            Set<SseEmitter> target = set == null ? ConcurrentHashMap.newKeySet() : set;
            target.add(emitter);
            return target;
        });
        emitterToQuote.put(emitter, quoteId);

        // Callbacks are attached after both maps hold the emitter, so removeEmitter can find it.
        // Several callbacks may fire for one emitter, but only the first removal does any work.
        emitter.onCompletion(() -> removeEmitter(emitter, "completed"));
        emitter.onTimeout(() -> removeEmitter(emitter, "timeout"));
        emitter.onError(e -> removeEmitter(emitter, "error: " + e.getMessage()));

        try {
            String connectedJson = objectMapper.writeValueAsString(
                    Map.of("status", "subscribed", "quote_id", quoteId));
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .data(connectedJson));
            LOGGER.info("sse_payment_subscribed quote_id={} timeout_ms={}", quoteId, timeoutMs);
        } catch (Exception e) {
            LOGGER.warn("sse_payment_subscribe_failed quote_id={} error={}", quoteId, e.getMessage());
            // The emitter is still returned to the caller, but it is no longer registered, so no
            // confirmation will reach it.
            removeEmitter(emitter, "initial send failed");
        }

        return emitter;
    }

    /**
     * Broadcasts a payment confirmation event to all subscribers.
     *
     * <p>After broadcasting, all emitters for the quote are completed
     * and cleaned up. This ensures one-time delivery of the confirmation.
     *
     * @param payload the webhook payload containing confirmation details
     */
    public void broadcastPaymentConfirmed(PaymentWebhookPayload payload) {
        String quoteId = payload.quoteId();
        Set<SseEmitter> emitters = subscriptions.get(quoteId);

        // With no subscribers, nothing is sent and nothing is cleaned up. A client that subscribes
        // after this call never sees this confirmation.
        if (emitters == null || emitters.isEmpty()) {
            LOGGER.debug("sse_payment_broadcast_no_subscribers quote_id={}", quoteId);
            return;
        }

        PaymentConfirmedEvent event = PaymentConfirmedEvent.fromPayload(payload);
        String eventJson;
        try {
            eventJson = objectMapper.writeValueAsString(event);
        } catch (Exception e) {
            LOGGER.error("sse_payment_broadcast_json_error quote_id={} error={}",
                    quoteId, e.getMessage());
            // Returns without completing the emitters. They stay subscribed until they time out or
            // a later broadcast for the quote succeeds.
            return;
        }

        int successCount = 0;
        int failCount = 0;

        // A failed send is only counted. That emitter is still completed and removed below along
        // with the rest.
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event()
                        .name("payment_confirmed")
                        .data(eventJson));
                successCount++;
            } catch (IOException e) {
                LOGGER.warn("sse_payment_broadcast_send_failed quote_id={} error={}",
                        quoteId, e.getMessage());
                failCount++;
            }
        }

        LOGGER.info("sse_payment_broadcast_complete quote_id={} success={} failed={}",
                quoteId, successCount, failCount);

        // Clean up all subscriptions for this quote after broadcast
        cleanupQuoteSubscriptions(quoteId);
    }

    /**
     * Returns the number of active subscribers for a quote.
     */
    public int getSubscriberCount(String quoteId) {
        Set<SseEmitter> emitters = subscriptions.get(quoteId);
        return emitters == null ? 0 : emitters.size();
    }

    /**
     * Returns the total number of active subscriptions across all quotes.
     */
    public int getTotalSubscriptionCount() {
        return emitterToQuote.size();
    }

    /**
     * Idempotent: a second call finds no reverse mapping and does nothing. An emptied set is
     * dropped so quotes with no listeners leave no entry behind.
     */
    private void removeEmitter(SseEmitter emitter, String reason) {
        String quoteId = emitterToQuote.remove(emitter);
        if (quoteId != null) {
            subscriptions.computeIfPresent(quoteId, (k, emitters) -> {
                emitters.remove(emitter);
                return emitters.isEmpty() ? null : emitters;
            });
            LOGGER.debug("sse_payment_emitter_removed quote_id={} reason={}", quoteId, reason);
        }
    }

    private void cleanupQuoteSubscriptions(String quoteId) {
        // The whole set is removed first, and each reverse mapping is cleared before complete().
        // The completion callback's removeEmitter then finds nothing, and a subscriber arriving
        // now starts a fresh set.
        Set<SseEmitter> emitters = subscriptions.remove(quoteId);
        if (emitters != null) {
            for (SseEmitter emitter : emitters) {
                emitterToQuote.remove(emitter);
                try {
                    emitter.complete();
                } catch (Exception ignored) {
                    // Emitter may already be closed
                }
            }
            LOGGER.debug("sse_payment_subscriptions_cleaned quote_id={} count={}",
                    quoteId, emitters.size());
        }
    }

    /**
     * Closes all active subscriptions. Called on application shutdown.
     */
    @PreDestroy
    public void closeAll() {
        LOGGER.info("sse_payment_close_all count={}", emitterToQuote.size());
        // Iterates over a copy, so completion callbacks that remove entries cannot change what the
        // loop visits.
        for (SseEmitter emitter : new ArrayList<>(emitterToQuote.keySet())) {
            try {
                emitter.complete();
            } catch (Exception ignored) {
                // Best effort cleanup
            }
        }
        subscriptions.clear();
        emitterToQuote.clear();
    }
}
