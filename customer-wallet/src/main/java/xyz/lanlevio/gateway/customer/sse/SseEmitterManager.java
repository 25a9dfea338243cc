package xyz.lanlevio.gateway.customer.sse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.customer.relay.RecipientRelaySubscriptions;

/**
 * Manages SSE emitters and their Nostr query port subscriptions.
 *
 * <p>For each SSE connection, subscribes to Nostr events via NostrQueryPort
 * and forwards matching events to the client. When events match a subscription's p-tags,
 * they are pushed to the SSE emitter.
 *
 * <p>Thread-safety: Uses {@link ConcurrentHashMap} for emitter registry. Each
 * emitter has its own subscription cleaned up on completion, timeout, or error.
 */
@Component
public class SseEmitterManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SseEmitterManager.class);

    private final Map<String, EmitterRegistration> emitters = new ConcurrentHashMap<>();
    private final NostrQueryPort nostrQueryPort;
    private final ObjectMapper objectMapper;
    /**
     * This field is set after construction and may be read from other threads, hence volatile.
     * Each use copies it into a local once, so a single call sees one consistent value.
     */
    private volatile RecipientRelaySubscriptions recipientSubscriptions;

    public SseEmitterManager(NostrQueryPort nostrQueryPort, ObjectMapper objectMapper) {
        this.nostrQueryPort = nostrQueryPort;
        this.objectMapper = objectMapper;
    }

    /**
     * Wires the per-recipient relay-subscription tracker.
     * Optional: when unset, no per-recipient relay subscriptions are opened.
     */
    public void setRecipientSubscriptions(RecipientRelaySubscriptions recipientSubscriptions) {
        this.recipientSubscriptions = recipientSubscriptions;
    }

    /**
     * Registers an SSE emitter and subscribes to Nostr events.
     *
     * <p>The subscription handle is stored to enable cleanup when the SSE connection
     * closes. Events are forwarded via the subscription callback to the SSE response.
     *
     * @param emitter the SSE emitter to register
     * @param request the subscription filters for events to receive
     * @param userPubkey user's Nostr pubkey (hex) for logging
     */
    public void register(SseEmitter emitter, NostrSubscriptionRequest request, String userPubkey) {
        // The random id keys the registry, and the callbacks capture the id rather than the
        // registration. Events arriving after cleanup therefore fail the lookup and are dropped.
        String emitterId = UUID.randomUUID().toString();
        LOGGER.info("sse_register emitter_id={} user={}", emitterId, truncatePubkey(userPubkey));

        // The port may call the callback before subscribe returns, so a registration without a
        // handle is stored first and sendEvent can find it. The handle is attached afterwards.
        EmitterRegistration pending = new EmitterRegistration(emitter, null, userPubkey, request);
        emitters.put(emitterId, pending);

        // Subscribe via NostrQueryPort
        NostrQueryPort.SubscriptionHandle handle;
        try {
            handle = nostrQueryPort.subscribe(request, event -> sendEvent(emitterId, event));
        } catch (RuntimeException e) {
            emitters.remove(emitterId);
            throw e;
        }

        EmitterRegistration registration =
                new EmitterRegistration(emitter, handle, userPubkey, request);
        if (!emitters.replace(emitterId, pending, registration)) {
            // An early send failure or closeAll already removed the entry; close the new
            // subscription too.
            handle.close();
            return;
        }

        // Open a per-recipient relay subscription for these recipients
        acquireRelaySubscriptions(request);

        // Cleanup on completion, timeout, or error
        emitter.onCompletion(() -> cleanup(emitterId, "completed"));
        emitter.onTimeout(() -> cleanup(emitterId, "timeout"));
        emitter.onError(e -> cleanup(emitterId, "error: " + e.getMessage()));

        // Send connected event
        try {
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .data("{\"emitter_id\":\"" + emitterId + "\"}"));
        } catch (IOException e) {
            LOGGER.warn("sse_initial_send_failed emitter_id={} error={}", emitterId, e.getMessage());
            cleanup(emitterId, "initial send failed");
        }
    }

    private void sendEvent(String emitterId, NostrEventDto event) {
        EmitterRegistration registration = emitters.get(emitterId);
        if (registration == null) {
            LOGGER.debug("sse_send_skipped emitter_id={} reason=not_found", emitterId);
            return;
        }

        try {
            String json = objectMapper.writeValueAsString(event);
            registration.emitter().send(SseEmitter.event()
                    .name("event")
                    .data(json));
            LOGGER.trace("sse_event_sent emitter_id={} event_id={} kind={}",
                    emitterId, truncateId(event.id()), event.kind());
        } catch (IOException e) {
            LOGGER.warn("sse_send_failed emitter_id={} error={}", emitterId, e.getMessage());
            // JsonProcessingException is a subclass of IOException, so a serialization failure
            // also drops the emitter.
            cleanup(emitterId, "send failed");
        }
    }

    private void cleanup(String emitterId, String reason) {
        // remove() makes cleanup run once per id, although completion, timeout, error, failed
        // sends, keepalive and closeAll may all call it.
        EmitterRegistration registration = emitters.remove(emitterId);
        if (registration == null) {
            return;
        }

        LOGGER.info("sse_cleanup emitter_id={} user={} reason={}",
                emitterId, truncatePubkey(registration.userPubkey()), reason);

        // A registration without a handle is still in register, which has acquired nothing yet.
        if (registration.subscriptionHandle() == null) {
            return;
        }

        // cleanup never completes the emitter. It only drops the registration, the relay
        // subscriptions and the port subscription.
        releaseRelaySubscriptions(registration.subscriptionRequest());

        // Close the NostrQueryPort subscription
        try {
            registration.subscriptionHandle().close();
        } catch (Exception e) {
            LOGGER.warn("sse_subscription_close_failed emitter_id={} error={}",
                    emitterId, e.getMessage());
        }
    }

    /**
     * Returns the count of active SSE connections for monitoring.
     *
     * @return number of active connections
     */
    public int getActiveConnectionCount() {
        return emitters.size();
    }

    // ============================================================
    // Per-recipient relay subscription lifecycle
    // ============================================================

    /** Retain a per-recipient relay subscription for each of this request's p-tags. */
    private void acquireRelaySubscriptions(NostrSubscriptionRequest request) {
        RecipientRelaySubscriptions rs = this.recipientSubscriptions;
        if (rs == null || !wantsGiftWraps(request)) {
            return;
        }
        for (String recipient : request.pTags()) {
            rs.acquire(recipient);
        }
    }

    /** Release the per-recipient subscription(s) acquired for this request's p-tags. */
    private void releaseRelaySubscriptions(NostrSubscriptionRequest request) {
        RecipientRelaySubscriptions rs = this.recipientSubscriptions;
        if (rs == null || !wantsGiftWraps(request)) {
            return;
        }
        for (String recipient : request.pTags()) {
            rs.release(recipient);
        }
    }

    /**
     * True when the request carries at least one p-tag and either has no kind
     * filter or a kind filter containing {@code 1059} (gift wrap).
     */
    private static boolean wantsGiftWraps(NostrSubscriptionRequest request) {
        // Examples: with p-tags present, a kinds filter of {1, 1059} or no kinds filter at all
        // gives true, and {1} gives false. With no p-tags the result is false whatever the kinds.
        if (request == null || request.pTags() == null || request.pTags().length == 0) {
            return false;
        }
        int[] kinds = request.kinds();
        if (kinds == null || kinds.length == 0) {
            return true;
        }
        for (int k : kinds) {
            if (k == 1059) return true;
        }
        return false;
    }

    /**
     * Scheduled keepalive (every 30s) to prevent idle SSE connections from being
     * closed by intermediaries. Sends a SSE comment line; drops the emitter on error.
     */
    @Scheduled(fixedDelay = 30_000)
    public void keepaliveSweep() {
        if (emitters.isEmpty()) {
            return;
        }
        // ConcurrentHashMap iteration is weakly consistent, so cleanup removing entries mid-loop
        // does not throw.
        for (Map.Entry<String, EmitterRegistration> entry : emitters.entrySet()) {
            String emitterId = entry.getKey();
            try {
                entry.getValue().emitter().send(SseEmitter.event().comment("keepalive"));
            } catch (java.io.IOException e) {
                LOGGER.debug("sse_keepalive_failed emitter_id={} error={}", emitterId, e.getMessage());
                cleanup(emitterId, "keepalive failed: " + e.getMessage());
            } catch (IllegalStateException e) {
                // emitter was already completed — clean up the registration
                LOGGER.debug("sse_keepalive_completed_emitter emitter_id={}", emitterId);
                cleanup(emitterId, "emitter completed");
            }
        }
    }

    /**
     * Closes all active SSE emitters and their Nostr subscriptions.
     */
    public void closeAll() {
        LOGGER.info("sse_close_all count={}", emitters.size());
        // Removing entries while iterating is allowed on ConcurrentHashMap.
        emitters.forEach((emitterId, registration) -> {
            cleanup(emitterId, "shutdown");
            registration.emitter().complete();
        });
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    private String truncateId(String id) {
        if (id == null || id.length() <= 16) {
            return id;
        }
        return id.substring(0, 8) + "...";
    }

    /**
     * Dispatches an inbound relay event to all matching SSE emitters.
     *
     * @param event the inbound relay event
     */
    public void dispatchInboundEvent(NostrEventDto event) {
        if (event == null || emitters.isEmpty()) {
            return;
        }
        // This path filters locally with matchesSubscription. It is independent of the callback
        // passed to the port subscription.
        for (Map.Entry<String, EmitterRegistration> entry : emitters.entrySet()) {
            EmitterRegistration reg = entry.getValue();
            if (matchesSubscription(event, reg.subscriptionRequest())) {
                sendEvent(entry.getKey(), event);
            }
        }
    }

    /**
     * Present filters are ANDed together, and a null or empty filter matches everything. Authors
     * and p-tags compare case-insensitively. Example: kinds {1059} with p-tags {"abc"} matches a
     * kind 1059 event tagged ["p","ABC"]. Tags with fewer than two elements are ignored.
     */
    private boolean matchesSubscription(NostrEventDto event, NostrSubscriptionRequest request) {
        if (request == null) {
            return false;
        }
        // kinds filter
        int[] kinds = request.kinds();
        if (kinds != null && kinds.length > 0) {
            boolean kindMatch = false;
            for (int k : kinds) {
                if (k == event.kind()) {
                    kindMatch = true;
                    break;
                }
            }
            if (!kindMatch) {
                return false;
            }
        }
        // authors filter: require event pubkey in authors list
        String[] authors = request.authors();
        if (authors != null && authors.length > 0) {
            boolean authorMatch = false;
            for (String author : authors) {
                if (author != null && author.equalsIgnoreCase(event.pubkey())) {
                    authorMatch = true;
                    break;
                }
            }
            if (!authorMatch) {
                return false;
            }
        }
        // pTags filter: require at least one p-tag in event to match requested recipients
        String[] pTags = request.pTags();
        if (pTags != null && pTags.length > 0) {
            if (event.tags() == null) {
                return false;
            }
            boolean pMatch = false;
            for (List<String> tag : event.tags()) {
                if (tag == null || tag.size() < 2) {
                    continue;
                }
                if ("p".equals(tag.get(0))) {
                    String tagValue = tag.get(1);
                    for (String wanted : pTags) {
                        if (wanted != null && wanted.equalsIgnoreCase(tagValue)) {
                            pMatch = true;
                            break;
                        }
                    }
                    if (pMatch) {
                        break;
                    }
                }
            }
            return pMatch;
        }
        return true;
    }

    /**
     * Internal registration for an active SSE connection.
     *
     * @param emitter the SSE emitter
     * @param subscriptionHandle handle to close the underlying port subscription
     * @param userPubkey user's Nostr pubkey for logging
     * @param subscriptionRequest filters used for this emitter
     */
    private record EmitterRegistration(
            SseEmitter emitter,
            NostrQueryPort.SubscriptionHandle subscriptionHandle,
            String userPubkey,
            NostrSubscriptionRequest subscriptionRequest) {
    }
}
