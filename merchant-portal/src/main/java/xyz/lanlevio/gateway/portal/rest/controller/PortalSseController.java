/*
 * Serves the merchant portal's server-sent event stream: a POST issues a stream token in a
 * host-only cookie, a DELETE revokes the merchant's tokens and clears that cookie, and a GET
 * validates the token and opens an emitter. Each open stream registers its emitter under the
 * merchant pubkey, starts its own ledger subscription and its own keepalive scheduler, and tears
 * all three down through one cleanup action. Two sources feed the streams: portal activity events
 * go to every emitter of the merchant, while ledger events are parsed and sent only to the stream
 * whose subscription received them. Both sources append to a per-merchant buffer of at most 200
 * entries, which a reconnecting client replays from its Last-Event-ID, after a resync hint if that
 * id is unknown.
 */
package xyz.lanlevio.gateway.portal.rest.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.dto.portal.PortalActivityEvent;
import xyz.lanlevio.gateway.api.dto.portal.StreamTokenResponse;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.api.port.PortalEventParserPort;
import xyz.lanlevio.gateway.api.port.PortalSsePort;
import xyz.lanlevio.gateway.portal.rest.exception.AuthenticationRequiredException;
import xyz.lanlevio.gateway.portal.rest.parser.PortalVoucherEventParser;
import xyz.lanlevio.gateway.portal.rest.service.PortalSyncWatermark;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

// REST API boundary: portal SSE endpoints (stream session management and the event stream itself)
@RestController
@RequestMapping("/api/v1/portal")
@PreAuthorize("hasAuthority('coupon:issue')")
public class PortalSseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalSseController.class);
    /**
     * An open stream ends after twenty minutes (1,200,000 ms), which fires the same cleanup as
     * completion or error.
     */
    private static final long SSE_TIMEOUT = TimeUnit.MINUTES.toMillis(20);
    /**
     * Used as both the initial delay and the period, so the first keepalive and token-expiry check
     * comes 10 seconds after connect.
     */
    private static final long KEEPALIVE_INTERVAL_SECONDS = 10;
    /**
     * When a merchant's buffer reaches 201 entries, the oldest is dropped, so a client that missed
     * more than 200 events cannot replay all of them.
     */
    private static final int MAX_BUFFERED_EVENTS_PER_MERCHANT = 200;

    private final PortalSsePort ssePort;
    private final NostrQueryPort nostrQueryPort;
    private final PortalEventParserPort eventParserPort;
    private final ObjectMapper objectMapper;
    private final PortalSyncWatermark syncWatermark;

    /**
     * Holds one entry per open stream, keyed by merchant pubkey; a merchant with two browser tabs
     * has two emitters in its list.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<SseEmitter>> emittersByMerchant = new ConcurrentHashMap<>();
    /**
     * Shared by both event sources, and kept after a stream disconnects so that a later reconnect
     * has something to replay.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<BufferedSseEvent>> bufferedEventsByMerchant =
            new ConcurrentHashMap<>();

    // The __Host- prefix requires Secure and Path=/.
    private static final String STREAM_COOKIE = "__Host-portal_stream";

    public PortalSseController(PortalSsePort ssePort,
                               NostrQueryPort nostrQueryPort,
                               PortalEventParserPort eventParserPort,
                               ObjectMapper objectMapper,
                               PortalSyncWatermark syncWatermark) {
        this.ssePort = ssePort;
        this.nostrQueryPort = nostrQueryPort;
        this.eventParserPort = eventParserPort;
        this.objectMapper = objectMapper;
        this.syncWatermark = syncWatermark;
    }

    // REST API boundary: portal session opens an SSE stream session and sets the stream cookie
    @PostMapping("/events/session")
    public ResponseEntity<StreamTokenResponse> createSession(HttpServletResponse httpResponse) {
        // The merchant identity comes from the authenticated request, not from a parameter, so a
        // caller can only mint a token for itself.
        String pubkey = SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(AuthenticationRequiredException::new);

        LOGGER.info("portal_sse_session pubkey={}", truncate(pubkey));

        StreamTokenResponse response = ssePort.generateStreamToken(pubkey);

        // The cookie lifetime is the time left until the token's expiresAt, so the browser drops
        // the cookie when the token expires.
        ResponseCookie cookie = ResponseCookie.from(STREAM_COOKIE, response.streamToken())
                .httpOnly(true)
                .secure(true)
                .sameSite("Strict")
                .path("/")
                .maxAge(Duration.between(java.time.Instant.now(), response.expiresAt()))
                .build();
        httpResponse.addHeader("Set-Cookie", cookie.toString());

        // Returns 201 with the token, its expiry and the stream URL copied from the port's
        // response.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(new StreamTokenResponse(response.streamToken(), response.expiresAt(), response.streamUrl()));
    }

    // REST API boundary: portal session ends SSE. Revokes all stream tokens of this merchant
    // and clears the cookie.
    @DeleteMapping("/events/session")
    public ResponseEntity<Void> endSession(HttpServletResponse httpResponse) {
        String pubkey = SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(AuthenticationRequiredException::new);

        // Revokes every stream token of the merchant, not just the one in this browser's cookie,
        // so streams in other tabs fail their next expiry check.
        int revoked = ssePort.revokeAllFor(pubkey);
        LOGGER.info("portal_sse_session_revoked pubkey={} tokens={}", truncate(pubkey), revoked);

        // Overwrites the cookie with an empty value and Max-Age 0 under the same name, path and
        // flags, which makes the browser delete it.
        ResponseCookie cleared = ResponseCookie.from(STREAM_COOKIE, "")
                .httpOnly(true)
                .secure(true)
                .sameSite("Strict")
                .path("/")
                .maxAge(0)
                .build();
        httpResponse.addHeader("Set-Cookie", cleared.toString());

        return ResponseEntity.noContent().build();
    }

    // REST API boundary: portal opens SSE stream with stream token (EventSource cannot set headers).
    // The session cookie is preferred; the ?stream_token= query parameter remains accepted as a
    // deprecated fallback and its use is logged, since a URL secret ends up in access logs.
    @PreAuthorize("permitAll()")
    @GetMapping(value = "/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamEvents(@CookieValue(value = STREAM_COOKIE, required = false) String streamCookie,
                                   @RequestParam(value = "stream_token", required = false) String streamTokenParam,
                                   @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId) {
        String resolvedToken;
        // The cookie wins whenever both are present, so the query parameter is consulted and the
        // warning logged only when the cookie is absent or blank.
        if (streamCookie != null && !streamCookie.isBlank()) {
            resolvedToken = streamCookie;
        } else if (streamTokenParam != null && !streamTokenParam.isBlank()) {
            resolvedToken = streamTokenParam;
            // The token value itself is not logged.
            LOGGER.warn("portal_sse_query_string_token_used effect=token_is_in_access_logs action=client_should_use_the_session_cookie");
        } else {
            resolvedToken = null;
        }

        Optional<String> pubkeyOpt = (resolvedToken != null && !resolvedToken.isBlank())
                ? ssePort.validateStreamToken(resolvedToken)
                : Optional.empty();

        // An invalid or missing token still gets a 200 stream carrying one auth_expired event, so
        // an EventSource client can read the reason instead of retrying on a bare HTTP error.
        if (pubkeyOpt.isEmpty()) {
            SseEmitter emitter = new SseEmitter(0L);
            // Spring holds sends made before the emitter is returned and writes them once the
            // response starts.
            try {
                emitter.send(SseEmitter.event()
                        .id("system.auth_expired")
                        .name("system.auth_expired")
                        .data("{\"message\":\"Invalid or expired stream token\"}"));
            } catch (IOException e) {
                // ignore
            }
            emitter.complete();
            return emitter;
        }

        String pubkey = pubkeyOpt.get();
        LOGGER.info("portal_sse_connect pubkey={} last_event_id={}", truncate(pubkey), lastEventId);

        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);

        // Registers the emitter before replay and before the connected event, so portal activity
        // published from this point already reaches this stream.
        emittersByMerchant.computeIfAbsent(pubkey, k -> new CopyOnWriteArrayList<>())
                .add(emitter);

        // Requests only one event kind, with no other filter; merchant filtering happens per event
        // in handleVoucherLedgerEvent.
        NostrSubscriptionRequest subRequest = new NostrSubscriptionRequest(
                new int[]{30078},
                null, null, null
        );

        // Each stream has its own subscription, so a merchant with two open streams receives every
        // ledger event twice, once per emitter.
        NostrQueryPort.SubscriptionHandle handle = nostrQueryPort.subscribe(subRequest,
                event -> handleVoucherLedgerEvent(emitter, event, pubkey));

        // Each stream gets its own single-thread scheduler on a virtual thread, and cleanup must
        // shut it down or its thread would keep running.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().factory());
        ScheduledFuture<?> keepalive = scheduler.scheduleAtFixedRate(() -> {
            try {
                // The token is re-checked on every tick, so revocation through endSession or
                // natural expiry closes the stream within about 10 seconds.
                Optional<Instant> expiry = ssePort.getTokenExpiry(resolvedToken);
                if (expiry.isEmpty() || Instant.now().isAfter(expiry.get())) {
                    try {
                        // Completing the emitter fires onCompletion, which runs cleanup and
                        // cancels this task.
                        emitter.send(SseEmitter.event().id("system.auth_expired").name("system.auth_expired").data("{\"message\":\"Stream token expired\"}"));
                    } catch (IOException e) {
                        // ignore
                    }
                    emitter.complete();
                    return;
                }
                // The keepalive carries no id, so under the SSE standard it does not change the
                // client's Last-Event-ID and cannot disturb replay.
                emitter.send(SseEmitter.event()
                        .name("system.keepalive")
                        .data("{\"ts\":\"" + Instant.now() + "\"}"));
            } catch (IOException ioe) {
                LOGGER.debug("portal_sse_keepalive_failed pubkey={}", truncate(pubkey));
            }
        }, KEEPALIVE_INTERVAL_SECONDS, KEEPALIVE_INTERVAL_SECONDS, TimeUnit.SECONDS);

        // The same action runs for completion, timeout and error, and undoes everything this
        // method set up: the keepalive task, the scheduler, the subscription and the registry
        // entry.
        Runnable cleanup = () -> {
            keepalive.cancel(false);
            scheduler.shutdown();
            try {
                handle.close();
            } catch (Exception e) {
                // ignore
            }
            CopyOnWriteArrayList<SseEmitter> list = emittersByMerchant.get(pubkey);
            if (list != null) {
                list.remove(emitter);
                if (list.isEmpty()) {
                    // The two-argument remove drops the key only while it still maps to this exact
                    // list, so a list just created by a new connection of the same merchant is
                    // kept.
                    emittersByMerchant.remove(pubkey, list);
                }
            }
            LOGGER.info("portal_sse_disconnect pubkey={}", truncate(pubkey));
        };

        emitter.onCompletion(cleanup);
        emitter.onTimeout(cleanup);
        emitter.onError(error -> cleanup.run());

        // Replay goes out before the connected event, so the client receives missed events first
        // and the connected marker after them.
        replayBufferedEvents(pubkey, lastEventId, emitter);

        try {
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .data("{\"message\":\"Connected to portal event stream\"}"));
        } catch (IOException e) {
            LOGGER.warn("portal_sse_initial_send_failed pubkey={}", truncate(pubkey));
        }

        return emitter;
    }

    /**
     * Runs on a separate thread from the publisher. Activity for a merchant with no open stream is
     * neither sent nor buffered, so a later reconnect cannot replay it. The publisher's thread
     * carries no merchant authentication, so the class-level merchant gate is lifted here.
     */
    @PreAuthorize("permitAll()")
    @Async
    @EventListener
    public void onPortalActivity(PortalActivityEvent event) {
        // Activity for a merchant with no open stream returns here before bufferEvent, which is
        // why it is never replayed.
        CopyOnWriteArrayList<SseEmitter> emitters = emittersByMerchant.get(event.merchantPubkey());
        if (emitters == null || emitters.isEmpty()) {
            LOGGER.debug("portal_activity_no_emitters merchant={} event={}",
                    truncate(event.merchantPubkey()), event.eventName());
            return;
        }

        try {
            String json = objectMapper.writeValueAsString(event.payload());
            String eventId = buildPortalActivityEventId(event);
            // Buffering happens before sending, so even if every send below fails, a reconnect can
            // still replay this event.
            bufferEvent(event.merchantPubkey(), eventId, event.eventName(), json);
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removing a failed emitter
            // inside the loop is allowed and does not skip the others.
            for (SseEmitter emitter : emitters) {
                try {
                    emitter.send(SseEmitter.event()
                            .id(eventId)
                            .name(event.eventName())
                            .data(json));
                } catch (IOException e) {
                    LOGGER.debug("portal_activity_send_failed merchant={} event={} error={}",
                            truncate(event.merchantPubkey()), event.eventName(), e.getMessage());
                    // A failed emitter is dropped from the merchant's list at once, so later
                    // activity does not try it again.
                    emitters.remove(emitter);
                    emitter.completeWithError(e);
                }
            }
            // The logged count is taken after removals, so it counts only the emitters still
            // registered.
            LOGGER.info("portal_activity_sent merchant={} event={} emitters={}",
                    truncate(event.merchantPubkey()), event.eventName(), emitters.size());
        } catch (Exception e) {
            LOGGER.warn("portal_activity_handler_error event={} error={}", event.eventName(), e.getMessage());
        }
    }

    private void handleVoucherLedgerEvent(SseEmitter emitter, NostrEventDto event, String merchantPubkey) {
        try {
            // The author check applies only when the injected parser is the concrete
            // PortalVoucherEventParser; with any other implementation, only the issuer check below
            // filters events.
            if (eventParserPort instanceof PortalVoucherEventParser parser
                    && !parser.isTrustedAuthor(event.pubkey(), merchantPubkey)) {
                LOGGER.warn("portal_sse_event_rejected reason=untrusted_author event_id={} merchant={}",
                        event.id(), truncate(merchantPubkey));
                return;
            }

            String issuerId = eventParserPort.extractIssuerId(event);
            // Drops any ledger event whose issuer is missing or belongs to another merchant, since
            // every stream's subscription sees all events of the requested kind.
            if (issuerId == null || !issuerId.equals(merchantPubkey)) {
                return;
            }

            // One ledger event can yield several portal events; each is identified by the ledger
            // event id plus its action, so the ids differ.
            List<PortalEventParserPort.ParsedPortalEvent> parsed = eventParserPort.parseToSseEvents(event);
            for (PortalEventParserPort.ParsedPortalEvent pe : parsed) {
                String json = objectMapper.writeValueAsString(pe.event());
                String eventId = buildLedgerEventId(event, pe);
                // bufferEventOnce keeps a single buffered copy even when several streams of the
                // same merchant each receive this ledger event.
                bufferEventOnce(merchantPubkey, eventId, pe.eventName(), json);
                syncWatermark.recordEvent(merchantPubkey);

                // An IOException here leaves the loop, so the rest of this event's parsed items
                // are not sent to this stream; they are not buffered either.
                emitter.send(SseEmitter.event()
                        .id(eventId)
                        .name(pe.eventName())
                        .data(json));

                LOGGER.debug("portal_sse_event_sent pubkey={} event={}", truncate(merchantPubkey), pe.eventName());
            }
        } catch (IOException e) {
            LOGGER.debug("portal_sse_send_failed error={}", e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("portal_sse_event_handler_error error={}", e.getMessage());
        }
    }

    /**
     * A key longer than 16 characters is cut to its first 8 plus "...", so a 64-character key logs
     * as 11 characters. Shorter keys and null come back unchanged.
     */
    private String truncate(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    private String buildPortalActivityEventId(PortalActivityEvent event) {
        // Combines name, voucher id and epoch milliseconds, so "redeemed", voucher "v1" at 1234 ms
        // becomes "redeemed:v1:1234", and a repeat of the same activity yields the same id.
        return event.eventName() + ":" + event.payload().voucherId() + ":" + event.payload().occurredAt().toEpochMilli();
    }

    private String buildLedgerEventId(NostrEventDto event, PortalEventParserPort.ParsedPortalEvent parsedEvent) {
        return event.id() + ":" + parsedEvent.action();
    }

    /**
     * Resumes after the newest buffered event whose id matches Last-Event-ID. For a buffer of a,
     * b, c and Last-Event-ID b, the match is at index 1 and only c is replayed.
     */
    private void replayBufferedEvents(String pubkey, String lastEventId, SseEmitter emitter) {
        CopyOnWriteArrayList<BufferedSseEvent> buffered = bufferedEventsByMerchant.get(pubkey);
        if (buffered == null || buffered.isEmpty()) {
            // A client that sends a Last-Event-ID has seen events before, and an empty buffer
            // cannot prove nothing was missed, so it is told to resync.
            if (lastEventId != null && !lastEventId.isBlank()) {
                emitResyncRequired(pubkey, emitter, "buffer_empty", lastEventId);
            }
            return;
        }

        int startIndex = 0;
        if (lastEventId != null && !lastEventId.isBlank()) {
            int lastSeen = -1;
            // Scans the whole list and keeps the last match, so if an id occurs twice, replay
            // starts after the newer copy.
            for (int i = 0; i < buffered.size(); i++) {
                if (lastEventId.equals(buffered.get(i).eventId())) {
                    lastSeen = i;
                }
            }
            if (lastSeen >= 0) {
                startIndex = lastSeen + 1;
            } else {
                // An unknown id may have been trimmed out of the 200-entry window, so the client
                // is told to resync and then gets the full buffer.
                emitResyncRequired(pubkey, emitter, "event_id_not_in_buffer", lastEventId);
                startIndex = 0;
            }
        }

        // With no Last-Event-ID, startIndex stays 0 and the whole buffer is replayed.
        for (int i = startIndex; i < buffered.size(); i++) {
            BufferedSseEvent event = buffered.get(i);
            try {
                emitter.send(SseEmitter.event()
                        .id(event.eventId())
                        .name(event.eventName())
                        .data(event.json()));
            } catch (IOException e) {
                LOGGER.debug("portal_sse_replay_failed pubkey={} event_id={} error={}",
                        truncate(pubkey), event.eventId(), e.getMessage());
                // Stops at the first failed send, since later sends on the same emitter would fail
                // the same way.
                return;
            }
        }
    }

    private void emitResyncRequired(String pubkey, SseEmitter emitter, String reason, String lastEventId) {
        try {
            // Map.of rejects null values; both callers pass a non-blank lastEventId, so the map
            // can be built.
            Map<String, Object> payload = Map.of(
                    "reason", reason,
                    "client_last_event_id", lastEventId,
                    "server_time", Instant.now().toString()
            );
            String json = objectMapper.writeValueAsString(payload);
            emitter.send(SseEmitter.event()
                    .id("system.resync-required:" + Instant.now().toEpochMilli())
                    .name("resync-required")
                    .data(json));
            LOGGER.info("portal_sse_resync_required pubkey={} reason={} last_event_id={}",
                    truncate(pubkey), reason, lastEventId);
        } catch (IOException e) {
            LOGGER.debug("portal_sse_resync_hint_send_failed pubkey={} error={}",
                    truncate(pubkey), e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("portal_sse_resync_hint_error pubkey={} error={}",
                    truncate(pubkey), e.getMessage());
        }
    }

    private void bufferEvent(String merchantPubkey, String eventId, String eventName, String json) {
        CopyOnWriteArrayList<BufferedSseEvent> events = bufferedEventsByMerchant.computeIfAbsent(
                merchantPubkey, k -> new CopyOnWriteArrayList<>());
        // Appends at the end and trims from index 0, so the list stays in arrival order and holds
        // at most 200 events.
        events.add(new BufferedSseEvent(eventId, eventName, json));
        while (events.size() > MAX_BUFFERED_EVENTS_PER_MERCHANT) {
            events.remove(0);
        }
    }

    private void bufferEventOnce(String merchantPubkey, String eventId, String eventName, String json) {
        CopyOnWriteArrayList<BufferedSseEvent> events = bufferedEventsByMerchant.computeIfAbsent(
                merchantPubkey, k -> new CopyOnWriteArrayList<>());
        // Locking on the list makes the duplicate check and the append one step for concurrent
        // ledger callbacks of the same merchant. An id already trimmed out of the buffer is not
        // found here and is added again.
        synchronized (events) {
            for (BufferedSseEvent buffered : events) {
                if (eventId.equals(buffered.eventId())) {
                    return;
                }
            }
            bufferEvent(merchantPubkey, eventId, eventName, json);
        }
    }

    /**
     * Stores the already-serialized JSON, so replay sends exactly what was sent live without
     * serializing again.
     */
    private record BufferedSseEvent(String eventId, String eventName, String json) {
    }
}
