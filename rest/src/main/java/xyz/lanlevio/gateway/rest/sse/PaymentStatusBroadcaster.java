package xyz.lanlevio.gateway.rest.sse;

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
 * Manages Server-Sent Events (SSE) subscriptions for payment confirmation notifications.
 *
 * <p>This broadcaster maintains subscriptions mapped by quote ID, allowing efficient
 * targeted delivery of payment confirmation events. When a payment is confirmed,
 * only subscribers waiting for that specific quote ID are notified.</p>
 *
 * <p>Thread-safe: Uses ConcurrentHashMap for all data structures.</p>
 */
@Component
public class PaymentStatusBroadcaster {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentStatusBroadcaster.class);

    /**
     * Maps quote ID to set of active SSE emitters subscribed to that quote.
     * Using a map of sets allows efficient targeted broadcasting.
     */
    private final Map<String, Set<SseEmitter>> subscriptions = new ConcurrentHashMap<>();

    /**
     * Maps SSE emitter to quote ID for cleanup on disconnect.
     * This bidirectional mapping allows efficient removal.
     */
    private final Map<SseEmitter, String> emitterToQuote = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper;

    /**
     * Creates the payment status broadcaster.
     *
     * @param objectMapper the JSON object mapper
     */
    public PaymentStatusBroadcaster(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Subscribes a new SSE emitter to receive payment confirmation events for a quote.
     *
     * @param quoteId   the quote ID to watch
     * @param timeoutMs the emitter timeout in milliseconds
     * @return the configured SseEmitter
     */
    public SseEmitter subscribe(String quoteId, long timeoutMs) {
        SseEmitter emitter = new SseEmitter(timeoutMs);

        // Add to quote's subscriber set
        subscriptions.compute(quoteId, (k, set) -> {
            Set<SseEmitter> target = set != null ? set : ConcurrentHashMap.newKeySet();
            target.add(emitter);
            return target;
        });
        emitterToQuote.put(emitter, quoteId);

        // Set up cleanup callbacks
        emitter.onCompletion(() -> removeEmitter(emitter, "completed"));
        emitter.onTimeout(() -> removeEmitter(emitter, "timeout"));
        emitter.onError((e) -> removeEmitter(emitter, "error: " + e.getMessage()));

        // Send initial connection event
        try {
            String connectedJson = objectMapper.writeValueAsString(
                    Map.of("status", "subscribed", "quote_id", quoteId));
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .data(connectedJson));
            LOGGER.info("sse_payment_subscribed quote_id={} timeout_ms={}", quoteId, timeoutMs);
        } catch (Exception e) {
            LOGGER.warn("sse_payment_subscribe_failed quote_id={} error={}", quoteId, e.getMessage());
            removeEmitter(emitter, "initial send failed");
        }

        return emitter;
    }

    /**
     * Broadcasts a payment confirmation event to all subscribers for that quote.
     *
     * <p>If no subscribers are waiting for the quote, this method is a no-op
     * (events are not queued).</p>
     *
     * @param payload the webhook payload containing payment details
     */
    public void broadcastPaymentConfirmed(PaymentWebhookPayload payload) {
        String quoteId = payload.quoteId();
        Set<SseEmitter> emitters = subscriptions.get(quoteId);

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
            return;
        }

        int successCount = 0;
        int failCount = 0;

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

        // Clean up subscriptions for this quote after the broadcast
        cleanupQuoteSubscriptions(quoteId);
    }

    /**
     * Returns the number of active subscribers for a specific quote.
     *
     * @param quoteId the quote ID
     * @return the subscriber count
     */
    public int getSubscriberCount(String quoteId) {
        Set<SseEmitter> emitters = subscriptions.get(quoteId);
        return emitters == null ? 0 : emitters.size();
    }

    /**
     * Returns the total number of active subscriptions across all quotes.
     *
     * @return total subscription count
     */
    public int getTotalSubscriptionCount() {
        return emitterToQuote.size();
    }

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
        Set<SseEmitter> emitters = subscriptions.remove(quoteId);
        if (emitters != null) {
            for (SseEmitter emitter : emitters) {
                emitterToQuote.remove(emitter);
                try {
                    emitter.complete();
                } catch (Exception e) {
                    // Ignore if already completed
                }
            }
            LOGGER.debug("sse_payment_subscriptions_cleaned quote_id={} count={}",
                    quoteId, emitters.size());
        }
    }

    @PreDestroy
    public void closeAll() {
        LOGGER.info("sse_payment_close_all count={}", emitterToQuote.size());
        for (SseEmitter emitter : new ArrayList<>(emitterToQuote.keySet())) {
            try {
                emitter.complete();
            } catch (Exception e) {
                // ignore
            }
        }
        subscriptions.clear();
        emitterToQuote.clear();
    }
}
