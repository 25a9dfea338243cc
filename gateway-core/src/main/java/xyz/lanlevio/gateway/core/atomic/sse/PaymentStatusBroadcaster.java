package xyz.lanlevio.gateway.core.atomic.sse;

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
 * Manages Server-Sent Events (SSE) emitters for broadcasting payment status updates.
 *
 * Features:
 * - Many-to-many subscriptions: multiple clients can subscribe to the same quote
 * - Auto-cleanup on disconnect, timeout, or error
 * - Thread-safe operations using concurrent collections
 * - Generic event broadcasting with typed event name + JSON payload
 */
@Component
public class PaymentStatusBroadcaster {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentStatusBroadcaster.class);

    /** Map of subscription key (quote_id, token, invoice) → Set of SseEmitters */
    private final Map<String, Set<SseEmitter>> subscriptions = new ConcurrentHashMap<>();

    /** Reverse map: SseEmitter → subscription key (for cleanup) */
    private final Map<SseEmitter, String> emitterToKey = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper;
    public PaymentStatusBroadcaster(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Subscribe a client to payment confirmations.
     * Generic method supporting quote_id, token, or invoice.
     *
     * @param key Subscription key to subscribe to
     * @param timeoutMs Timeout in milliseconds
     * @return SseEmitter for this subscription
     */
    public SseEmitter subscribe(String key, long timeoutMs) {
        // The timeout is in milliseconds. When it elapses, the onTimeout callback registered below
        // removes the emitter from both maps.
        SseEmitter emitter = new SseEmitter(timeoutMs);

        // Add to subscriptions
        subscriptions.compute(key, (k, set) -> {
            Set<SseEmitter> target = set != null ? set : ConcurrentHashMap.newKeySet();
            target.add(emitter);
            return target;
        });

        // Add to reverse map for cleanup
        emitterToKey.put(emitter, key);

        // Register callbacks for cleanup
        emitter.onCompletion(() -> removeEmitter(emitter, "completed"));
        // Timeout, completion and error can each fire for one emitter. removeEmitter tolerates
        // repeat calls, so registering all three is harmless.
        emitter.onTimeout(() -> removeEmitter(emitter, "timeout"));
        emitter.onError(error -> removeEmitter(emitter, "error: " + error.getMessage()));

        // Send initial connection event
        try {
            // "connected" acts as a handshake.
            String connectedJson = objectMapper.writeValueAsString(Map.of(
                "status", "subscribed",
                "key", key
            ));
            // The "connected" event confirms the subscription and echoes the key back as JSON.
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .data(connectedJson));
        } catch (Exception e) {
            // If the handshake fails, the emitter is still returned but is already detached from
            // both maps, so no later broadcast reaches it.
            removeEmitter(emitter, "initial send failed");
        }

        return emitter;
    }

    /**
     * Broadcast a typed event to all subscribers of a key.
     *
     * @param key Subscription key
     * @param eventName Event type (e.g., "payment_confirmed", "voucher_delivered")
     * @param data Event data object
     */
    public void broadcast(String key, String eventName, Object data) {
        // With no subscribers the event is dropped, not queued. A client that subscribes later
        // never sees it.
        Set<SseEmitter> emitters = subscriptions.get(key);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }

        // ConcurrentHashMap key-set iterators are weakly consistent, so removeEmitter can shrink
        // this set during the loop without a ConcurrentModificationException.
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event()
                        .name(eventName)
                        .data(data));
            } catch (IOException | IllegalStateException e) {
                LOGGER.warn("sse_broadcast_send_failed key={} event={}", key, eventName);
                // Only the failing emitter is dropped. The other subscribers of the key keep their
                // streams.
                removeEmitter(emitter, "send failed");
            }
        }
    }

    /**
     * Broadcast a typed event and complete/close the stream for the key.
     */
    public void broadcastAndComplete(String key, String eventName, Object data) {
        // The order matters. The event must be sent before the streams are completed, or
        // subscribers would close without receiving it.
        broadcast(key, eventName, data);
        cleanupSubscriptions(key);
    }

    /**
     * Broadcast a payment confirmation to all subscribers of a quote,
     * then close their streams.
     */
    public void broadcastPaymentConfirmed(PaymentWebhookPayload payload) {
        String quoteId = payload.quoteId();
        Set<SseEmitter> emitters = subscriptions.get(quoteId);

        if (emitters == null || emitters.isEmpty()) {
            // No subscribers for this quote
            return;
        }

        // Create event payload
        PaymentConfirmedEvent event = PaymentConfirmedEvent.fromPayload(payload);

        // Serialize to JSON once for all subscribers
        String eventJson;
        try {
            // The event is serialized once and the same JSON string goes to every subscriber.
            eventJson = objectMapper.writeValueAsString(event);
        } catch (Exception e) {
            LOGGER.error("sse_payment_broadcast_json_error quote_id={}", quoteId);
            // On a serialization error the method returns before cleanup, so the quote's streams
            // stay open.
            return;
        }

        // Send to all subscribers
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event()
                        .name("payment_confirmed")
                        .data(eventJson));
            } catch (IOException | IllegalStateException e) {
                // A failed emitter is not removed here, because cleanupSubscriptions below
                // completes and drops every emitter for the quote anyway.
                LOGGER.warn("sse_payment_broadcast_send_failed quote_id={}", quoteId);
                // Emitter is dead - cleaned up below
            }
        }

        // Close all emitters for this quote after sending terminal event
        cleanupSubscriptions(quoteId);
    }

    /**
     * Close all emitters for a key without sending data.
     */
    public void completeEmitters(String key) {
        cleanupSubscriptions(key);
    }

    /**
     * Get the number of active subscriptions for a key.
     */
    public int getSubscriberCount(String key) {
        Set<SseEmitter> emitters = subscriptions.get(key);
        return emitters == null ? 0 : emitters.size();
    }

    /**
     * Get total number of active subscriptions across all keys.
     */
    public int getTotalSubscriptionCount() {
        // Counts each live emitter once, across all keys.
        return emitterToKey.size();
    }

    private void removeEmitter(SseEmitter emitter, String reason) {
        // The reverse-map entry is removed first, so a second call for the same emitter finds no
        // key and does nothing.
        String key = emitterToKey.remove(emitter);
        if (key != null) {
            Set<SseEmitter> emitters = subscriptions.get(key);
            if (emitters != null) {
                emitters.remove(emitter);
                if (emitters.isEmpty()) {
                    // An emptied key is removed so the map does not keep keys with no listeners.
                    // getSubscriberCount then reports 0 through its null branch.
                    subscriptions.computeIfPresent(key, (k, set) -> set.isEmpty() ? null : set);
                }
            }
        }
    }

    private void cleanupSubscriptions(String key) {
        // The whole set is detached before completing. Concurrent broadcasts to the key then find
        // nothing, and completion callbacks hit removeEmitter with no reverse entry left.
        Set<SseEmitter> emitters = subscriptions.remove(key);
        if (emitters != null) {
            for (SseEmitter emitter : emitters) {
                emitterToKey.remove(emitter);
                try {
                    emitter.complete();
                } catch (Exception e) {
                    // Emitter already closed - ignore
                }
            }
        }
    }

    /**
     * Cleanup on shutdown.
     */
    @PreDestroy
    public void closeAll() {
        // Iterates over a snapshot of the emitters, so completion callbacks that remove entries do
        // not alter the set being walked.
        for (SseEmitter emitter : new ArrayList<>(emitterToKey.keySet())) {
            try {
                emitter.complete();
            } catch (Exception e) {
                // Ignore errors during shutdown
            }
        }
        subscriptions.clear();
        emitterToKey.clear();
    }
}
