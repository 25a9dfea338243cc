package xyz.lanlevio.gateway.rest.sse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;

/**
 * Manages Server-Sent Events (SSE) emitters and their Nostr subscriptions.
 *
 * <p>
 * Coordinates between {@link SseEmitter} instances (HTTP SSE connections) and
 * {@link NostrQueryPort.SubscriptionHandle} instances (Nostr relay subscriptions).
 * When events arrive from a Nostr subscription, they are forwarded to the SSE
 * client that registered it.
 * </p>
 *
 * <h3>Thread Safety</h3>
 * <p>
 * This class is thread-safe. SSE emitters are stored in a {@link ConcurrentHashMap},
 * and event forwarding can occur from multiple Nostr subscription threads.
 * </p>
 *
 * <h3>Lifecycle Management</h3>
 * <p>
 * Each SSE emitter is automatically cleaned up when:
 * </p>
 * <ul>
 *   <li>Client disconnects (onCompletion)</li>
 *   <li>Connection times out (onTimeout)</li>
 *   <li>Error occurs (onError)</li>
 *   <li>Send fails</li>
 * </ul>
 *
 * <h3>Usage Example</h3>
 * <pre>{@code
 * @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
 * public SseEmitter stream(@RequestParam String criteria) {
 *     SseEmitter emitter = new SseEmitter(30 * 60 * 1000L); // 30min timeout
 *     NostrSubscriptionRequest request = parseRequest(criteria);
 *     String userPubkey = extractUserPubkey(); // From auth context
 *     sseEmitterManager.register(emitter, request, userPubkey);
 *     return emitter;
 * }
 * }</pre>
 */
@Component
public class SseEmitterManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SseEmitterManager.class);

    /**
     * Registry of active SSE emitters.
     * Key: emitter identifier (generated)
     * Value: EmitterRegistration containing emitter + subscription + metadata
     */
    private final Map<String, EmitterRegistration> emitters = new ConcurrentHashMap<>();

    private final NostrQueryPort nostrQueryPort;
    private final ObjectMapper objectMapper;

    /**
     * Constructor for dependency injection.
     *
     * @param nostrQueryPort NostrQueryPort for creating subscriptions
     * @param objectMapper   ObjectMapper for JSON serialization
     */
    public SseEmitterManager(NostrQueryPort nostrQueryPort, ObjectMapper objectMapper) {
        this.nostrQueryPort = nostrQueryPort;
        this.objectMapper = objectMapper;
    }

    /**
     * Registers an SSE emitter and creates a Nostr subscription for it.
     *
     * <p>
     * This method:
     * </p>
     * <ol>
     *   <li>Generates unique emitter ID</li>
     *   <li>Creates Nostr subscription with event forwarding callback</li>
     *   <li>Stores emitter registration for cleanup</li>
     *   <li>Registers lifecycle callbacks (completion, timeout, error)</li>
     *   <li>Sends an initial "connected" event</li>
     * </ol>
     *
     * @param emitter       Spring SSE emitter instance
     * @param request       Nostr subscription request (criteria)
     * @param userPubkey    User public key, used for logging
     */
    public void register(SseEmitter emitter, NostrSubscriptionRequest request, String userPubkey) {
        // The ID exists before the subscription so the forwarding callback can capture it. A
        // random UUID keeps concurrent registrations from sharing a map key.
        String emitterId = UUID.randomUUID().toString();

        LOGGER.info("sse_register emitter_id={} user={}",
            emitterId, truncatePubkey(userPubkey));

        // The relay may call the callback before subscribe returns, so a registration without a
        // handle is stored first and sendEvent can find it. The handle is attached afterwards.
        EmitterRegistration pending = new EmitterRegistration(emitter, null, userPubkey);
        emitters.put(emitterId, pending);

        // Create Nostr subscription with event forwarding
        NostrQueryPort.SubscriptionHandle handle;
        try {
            handle = nostrQueryPort.subscribe(
                request,
                event -> sendEvent(emitterId, event)  // Forward events to SSE
            );
        } catch (RuntimeException e) {
            // If subscribe throws, nothing stays stored and no lifecycle callbacks are attached.
            emitters.remove(emitterId);
            throw e;
        }

        // Store registration
        EmitterRegistration registration = new EmitterRegistration(emitter, handle, userPubkey);
        if (!emitters.replace(emitterId, pending, registration)) {
            // An early send failure already removed the entry; close the new subscription too.
            emitters.put(emitterId, registration);
            cleanup(emitterId, "send failed");
            return;
        }

        // Register lifecycle callbacks
        emitter.onCompletion(() -> cleanup(emitterId, "completed"));
        // Completion, timeout and error can all fire for one emitter, possibly on different
        // threads. cleanup removes the entry atomically, so only the first of them closes the
        // subscription.
        emitter.onTimeout(() -> cleanup(emitterId, "timeout"));
        emitter.onError(e -> cleanup(emitterId, "error: " + e.getMessage()));

        // Send initial connection confirmation
        try {
            // The emitter ID is a UUID, so it needs no JSON escaping when concatenated into the
            // payload.
            emitter.send(SseEmitter.event()
                .name("connected")
                .data("{\"emitter_id\":\"" + emitterId + "\"}"));
        } catch (IOException e) {
            LOGGER.warn("sse_initial_send_failed emitter_id={} error={}",
                emitterId, e.getMessage());
            // This drops the registration and closes the Nostr subscription, so no further events
            // are forwarded to this emitter.
            cleanup(emitterId, "initial send failed");
        }
    }

    /**
     * Sends a Nostr event to an SSE emitter.
     *
     * <p>
     * If the send fails (client disconnected), the emitter is automatically cleaned up.
     * </p>
     *
     * @param emitterId Emitter identifier
     * @param event     Nostr event to send
     */
    private void sendEvent(String emitterId, NostrEventDto event) {
        // This runs on subscription threads and can race with cleanup, so a missing entry is an
        // expected case, not an error.
        EmitterRegistration registration = emitters.get(emitterId);
        if (registration == null) {
            LOGGER.debug("sse_send_skipped emitter_id={} reason=not_found", emitterId);
            return;
        }

        // JsonProcessingException is an IOException, so a serialization failure also ends the
        // connection, as a failed write does.
        try {
            // Serialize event to JSON
            String json = objectMapper.writeValueAsString(event);

            // Send SSE event
            registration.emitter().send(
                SseEmitter.event()
                    .name("event")
                    .data(json)
            );

            LOGGER.trace("sse_event_sent emitter_id={} event_id={} kind={}",
                emitterId, truncateId(event.id()), event.kind());

        } catch (IOException e) {
            LOGGER.warn("sse_send_failed emitter_id={} error={}",
                emitterId, e.getMessage());
            cleanup(emitterId, "send failed");
        }
    }

    /**
     * Cleans up an SSE emitter and its subscription.
     *
     * @param emitterId Emitter identifier
     * @param reason    Cleanup reason (for logging)
     */
    private void cleanup(String emitterId, String reason) {
        // The atomic remove is what makes cleanup idempotent. A second or concurrent call gets
        // null and returns without closing the handle again.
        EmitterRegistration registration = emitters.remove(emitterId);
        if (registration == null) {
            // Already cleaned up
            return;
        }

        LOGGER.info("sse_cleanup emitter_id={} user={} reason={}",
            emitterId, truncatePubkey(registration.userPubkey()), reason);

        if (registration.subscriptionHandle() == null) {
            return;
        }

        // Close failures are only logged so they never propagate into emitter callbacks, sendEvent
        // or closeAll.
        try {
            registration.subscriptionHandle().close();
        } catch (Exception e) {
            LOGGER.warn("sse_subscription_close_failed emitter_id={} error={}",
                emitterId, e.getMessage());
        }
    }

    /**
     * Gets the current number of active SSE connections.
     *
     * @return Number of active emitters
     */
    public int getActiveConnectionCount() {
        // Under concurrent register and cleanup this is a point-in-time count, not an exact
        // figure.
        return emitters.size();
    }

    /**
     * Closes all SSE connections and their subscriptions.
     */
    public void closeAll() {
        LOGGER.info("sse_close_all count={}", emitters.size());
        // A ConcurrentHashMap key view tolerates removal during iteration. Emitters registered
        // while this loop runs may or may not be closed.
        emitters.keySet().forEach(emitterId -> {
            EmitterRegistration registration = emitters.get(emitterId);
            cleanup(emitterId, "shutdown");
            if (registration != null) {
                registration.emitter().complete();
            }
        });
    }

    /**
     * Truncates a pubkey for logging.
     */
    private String truncatePubkey(String pubkey) {
        // Values of up to 16 characters are logged whole; longer ones keep 8. For example, a
        // 64-character hex key logs as its first 8 characters plus "...".
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    /**
     * Truncates an event ID for logging.
     */
    private String truncateId(String id) {
        // Same rule as truncatePubkey: an ID of 17 or more characters is cut to 8 characters plus
        // "...".
        if (id == null || id.length() <= 16) {
            return id;
        }
        return id.substring(0, 8) + "...";
    }

    /**
     * Internal record to store emitter registration data.
     *
     * @param emitter            Spring SSE emitter instance
     * @param subscriptionHandle Nostr subscription handle for cleanup
     * @param userPubkey         User pubkey (for logging)
     */
    private record EmitterRegistration(
        SseEmitter emitter,
        NostrQueryPort.SubscriptionHandle subscriptionHandle,
        String userPubkey
    ) {}
}
