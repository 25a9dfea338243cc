package xyz.lanlevio.gateway.customer.rest.controller;

import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.sse.SseEmitterManager;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrEventVerifier;

/**
 * REST controller for Nostr event queries and SSE subscriptions.
 *
 * <p>Provides endpoints for querying cached Nostr events and
 * establishing real-time Server-Sent Events streams.</p>
 *
 * <h2>Endpoints</h2>
 * <ul>
 *   <li>{@code POST /api/v1/nostr/query} - Query cached events by filter</li>
 *   <li>{@code GET /api/v1/nostr/subscribe} - SSE stream for real-time events</li>
 *   <li>{@code GET /api/v1/nostr/events/{id}} - Get single event by ID</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/nostr")
public class NostrQueryController {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrQueryController.class);

    /**
     * SSE connection timeout in milliseconds (10 minutes).
     */
    private static final long SSE_TIMEOUT_MS = 600_000L;

    private final NostrQueryPort nostrQueryPort;
    private final SseEmitterManager sseEmitterManager;
    /**
     * One verifier instance is created with the controller and shared by every request it handles.
     */
    private final NostrEventVerifier eventVerifier = new NostrEventVerifier();

    /**
     * Creates a new NostrQueryController.
     *
     * @param nostrQueryPort the port for querying cached events
     * @param sseEmitterManager the SSE connection manager
     */
    public NostrQueryController(NostrQueryPort nostrQueryPort, SseEmitterManager sseEmitterManager) {
        this.nostrQueryPort = nostrQueryPort;
        this.sseEmitterManager = sseEmitterManager;
    }

    /**
     * Queries cached Nostr events matching the filter.
     *
     * @param request the query filter
     * @param requestId optional correlation ID
     * @return query response with matching events
     */
    @PostMapping("/query")
    public ResponseEntity<NostrQueryResponse> queryEvents(
            @RequestBody NostrQueryRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Requests without an authenticated principal are logged as "anonymous"; the principal is
        // used here only for logging.
        String principal = SecurityContext.getCurrentPrincipal().orElse("anonymous");
        // Only the sizes of the kinds and authors filters are logged, and a missing array is
        // logged as 0.
        LOGGER.debug("nostr_query principal={} kinds={} authors={} request_id={}",
                truncatePubkey(principal),
                request.kinds() != null ? request.kinds().length : 0,
                request.authors() != null ? request.authors().length : 0,
                requestId);

        NostrQueryResponse response = nostrQueryPort.query(request);

        LOGGER.debug("nostr_query_result count={} request_id={}", response.count(), requestId);
        return ResponseEntity.ok(response);
    }

    /**
     * Gets a single event by its ID.
     *
     * @param eventId the event ID
     * @return the event if found, 404 otherwise
     */
    @GetMapping("/events/{eventId}")
    public ResponseEntity<NostrEventDto> getEventById(@PathVariable String eventId) {
        LOGGER.debug("nostr_get_event id={}", truncateId(eventId));

        // An empty result becomes a 404 with no body.
        return nostrQueryPort.findById(eventId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Searches events by content.
     *
     * @param q search query
     * @param kind optional kind filter
     * @param limit maximum results (default 50)
     * @return matching events
     */
    @GetMapping("/search")
    public ResponseEntity<NostrQueryResponse> searchEvents(
            @RequestParam String q,
            @RequestParam(required = false) Integer kind,
            @RequestParam(defaultValue = "50") int limit) {

        LOGGER.debug("nostr_search query='{}' kind={} limit={}", q, kind, limit);

        // Clamp limit
        limit = Math.min(Math.max(1, limit), 200);

        // The limit is now within 1..200. For example, 0 or -5 becomes 1 and 500 becomes 200. The
        // log line above still shows the value as requested.
        NostrQueryResponse response;
        // A null kind selects the overload without a kind filter, so events of every kind are
        // searched.
        if (kind != null) {
            response = nostrQueryPort.search(q, kind, limit);
        } else {
            response = nostrQueryPort.search(q, limit);
        }

        LOGGER.debug("nostr_search_result query='{}' count={}", q, response.count());
        return ResponseEntity.ok(response);
    }

    /**
     * Gets a user's profile by their public key.
     *
     * @param pubkey the hex pubkey
     * @param refresh force refresh from relays
     * @return the profile if found, 404 otherwise
     */
    @GetMapping("/profiles/{pubkey}")
    public ResponseEntity<NostrProfileDto> getProfile(
            @PathVariable String pubkey,
            @RequestParam(defaultValue = "false") boolean refresh) {

        LOGGER.debug("nostr_get_profile pubkey={} refresh={}", truncatePubkey(pubkey), refresh);

        // With refresh=false the lookup may be answered from the cache. A missing profile becomes
        // a 404 with no body.
        return nostrQueryPort.getProfile(pubkey, refresh)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Searches for user profiles by name or NIP-05.
     *
     * <p>Excludes the current authenticated user from results.</p>
     *
     * @param q The search query string
     * @param limit Maximum number of profiles to return (max 100)
     * @return List of matching profiles (excludes current user)
     */
    @GetMapping("/profiles")
    public ResponseEntity<List<NostrProfileDto>> searchProfiles(
            @RequestParam String q,
            @RequestParam(defaultValue = "20") int limit) {

        LOGGER.debug("nostr_search_profiles query='{}' limit={}", q, limit);

        // Clamp limit
        limit = Math.min(Math.max(1, limit), 100);

        // The limit is within 1..100 here. For example, 0 becomes 1 and 250 becomes 100.
        List<NostrProfileDto> profiles = nostrQueryPort.searchProfiles(q, limit);

        // Exclude current user from results
        String currentPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // The caller's own profile is removed after the port has applied the limit, so a full page
        // can come back one short. The comparison ignores case, and a profile with a null pubkey
        // is kept.
        if (currentPubkey != null) {
            profiles = profiles.stream()
                    .filter(p -> !currentPubkey.equalsIgnoreCase(p.pubkey()))
                    .toList();
        }

        // The count is taken after the caller's own profile has been removed.
        LOGGER.debug("nostr_search_profiles_result query='{}' count={}", q, profiles.size());
        return ResponseEntity.ok(profiles);
    }

    /**
     * Subscribes to real-time Nostr events via SSE.
     *
     * <p>Establishes a Server-Sent Events connection for streaming events.
     * Events are delivered as they arrive at the gateway.</p>
     *
     * <p>Example usage with JavaScript:</p>
     * <pre>{@code
     * const evtSource = new EventSource('/api/v1/nostr/subscribe?kinds=21001,21003');
     * evtSource.onmessage = (e) => {
     *   const event = JSON.parse(e.data);
     *   console.log('Received:', event);
     * };
     * }</pre>
     *
     * @param kinds optional event kinds to subscribe to
     * @param authors optional author pubkeys to filter
     * @param pTags optional hashlocks/pubkeys for p-tag filter
     * @return SSE emitter for the connection
     */
    @GetMapping(value = "/subscribe", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribe(
            @RequestParam(required = false) int[] kinds,
            @RequestParam(required = false) String[] authors,
            @RequestParam(required = false) String[] pTags) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("anonymous");
        // Missing filter arrays are logged as 0 and passed on as empty arrays, so the subscription
        // request never holds a null array.
        LOGGER.info("nostr_subscribe principal={} kinds={} authors={} pTags={}",
                truncatePubkey(principal),
                kinds != null ? kinds.length : 0,
                authors != null ? authors.length : 0,
                pTags != null ? pTags.length : 0);

        // Build subscription request
        NostrSubscriptionRequest request = new NostrSubscriptionRequest(
                kinds != null ? kinds : new int[0],
                authors != null ? authors : new String[0],
                pTags != null ? pTags : new String[0],
                null
        );

        // Create SSE emitter
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);

        // Register with manager
        sseEmitterManager.register(emitter, request, principal);

        // The emitter is registered with the manager before it is returned. It times out after
        // SSE_TIMEOUT_MS, which is 600_000 ms or 10 minutes.
        return emitter;
    }

    /**
     * Stores a signed Nostr event provided by the client.
     *
     * @param event the signed Nostr event from the client
     * @return 200 OK if stored, 400 Bad Request if validation fails
     */
    @PostMapping("/events")
    public ResponseEntity<Void> storeEvent(@RequestBody NostrEventDto event) {
        // The caller's identity is resolved before verification and is used only in the log lines.
        String principal = CallerIdentity.require();

        // Verify the event cryptographically before storing
        var verification = verifyAuthenticity(event);
        // A rejected event gets a bare 400. The failure reason appears only in the warning log.
        if (!verification.isValid()) {
            LOGGER.warn("nostr_store_event_rejected principal={} id={} reason={}",
                    truncatePubkey(principal), truncateId(event.id()),
                    verification.getFailureReason());
            return ResponseEntity.badRequest().build();
        }

        // This line is reached only after verification has passed, so only verified events are
        // logged as stored or passed to the port.
        LOGGER.info("nostr_store_event principal={} id={} kind={}",
                truncatePubkey(principal), truncateId(event.id()), event.kind());

        nostrQueryPort.storeEvent(event);

        LOGGER.debug("nostr_store_event_success id={}", truncateId(event.id()));
        return ResponseEntity.ok().build();
    }

    /**
     * Verifies the cryptographic authenticity of an event to be stored.
     */
    private NostrEventVerifier.VerificationResult verifyAuthenticity(NostrEventDto dto) {
        // A missing body is reported as an invalid result with reason MISSING_EVENT instead of
        // being handed to the verifier.
        if (dto == null) {
            return NostrEventVerifier.VerificationResult.invalid("MISSING_EVENT", "Event is required");
        }
        // createdAt is read as seconds since the epoch, not milliseconds.
        NostrEvent event = new NostrEvent(
                dto.id(), dto.pubkey(), dto.kind(), dto.content(),
                Instant.ofEpochSecond(dto.createdAt()), dto.tags(), dto.sig());
        return eventVerifier.verify(event, dto.sig());
    }

    /**
     * Gets cache statistics (for monitoring/admin).
     *
     * @return cache statistics
     */
    @GetMapping("/cache/stats")
    public ResponseEntity<NostrQueryPort.CacheStats> getCacheStats() {
        LOGGER.debug("nostr_cache_stats");
        return ResponseEntity.ok(nostrQueryPort.getCacheStats());
    }

    /**
     * Truncates a pubkey for logging (shows first and last 8 chars).
     *
     * @param pubkey the pubkey to truncate
     * @return truncated pubkey
     */
    private String truncatePubkey(String pubkey) {
        // Values of 16 characters or fewer are returned unchanged, since the first and last 8
        // would already show all of them. "anonymous" stays as it is, and a 64-character key
        // becomes 8 + "..." + 8 = 19 characters.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }

    /**
     * Truncates an event ID for logging (shows first 8 chars).
     *
     * @param id the event ID to truncate
     * @return truncated ID
     */
    private String truncateId(String id) {
        // Only the first 8 characters are kept. A 64-character ID becomes 11 characters, and IDs
        // of 16 characters or fewer are returned whole.
        if (id == null || id.length() <= 16) {
            return id;
        }
        return id.substring(0, 8) + "...";
    }
}
