package xyz.lanlevio.gateway.rest.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import xyz.lanlevio.gateway.rest.sse.SseEmitterManager;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST API controller for Nostr event queries and subscriptions.
 *
 * <p>Provides endpoints for:</p>
 * <ul>
 *   <li>Event queries with filters (kinds, authors, time range)</li>
 *   <li>Event lookup by ID</li>
 *   <li>Full-text search</li>
 *   <li>Profile queries</li>
 *   <li>Real-time subscriptions via SSE</li>
 * </ul>
 *
 * <p>All endpoints are read-only and do not publish events.</p>
 */
@RestController
@RequestMapping("/api/v1/nostr")
public class NostrQueryController {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrQueryController.class);

    private final NostrQueryPort nostrQueryPort;
    private final SseEmitterManager sseEmitterManager;

    /**
     * Constructs the controller.
     *
     * @param nostrQueryPort the query port for read operations
     * @param sseEmitterManager the SSE emitter manager for subscriptions
     */
    public NostrQueryController(NostrQueryPort nostrQueryPort, SseEmitterManager sseEmitterManager) {
        this.nostrQueryPort = nostrQueryPort;
        this.sseEmitterManager = sseEmitterManager;
    }

    /**
     * Query events with filters.
     *
     * <p>POST /api/v1/nostr/query</p>
     * <pre>
     * {
     *   "kinds": [1],
     *   "authors": ["pubkey..."],
     *   "since": 1702848000,
     *   "until": 1702934400,
     *   "limit": 100
     * }
     * </pre>
     *
     * @param request the query request
     * @param requestId optional request ID
     * @return the query response with matching events
     */
    @PostMapping("/query")
    public ResponseEntity<NostrQueryResponse> queryEvents(
            @RequestBody NostrQueryRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("anonymous");
        LOGGER.debug("nostr_query principal={} kinds={} authors={} request_id={}",
                truncatePubkey(principal), request.kinds() != null ? request.kinds().length : 0,
                request.authors() != null ? request.authors().length : 0, requestId);

        NostrQueryResponse response = nostrQueryPort.query(request);

        LOGGER.debug("nostr_query_result count={} request_id={}", response.count(), requestId);
        return ResponseEntity.ok(response);
    }

    /**
     * Get an event by ID.
     *
     * <p>GET /api/v1/nostr/events/{eventId}</p>
     *
     * @param eventId the event ID (hex-encoded)
     * @return the event or 404 if not found
     */
    @GetMapping("/events/{eventId}")
    public ResponseEntity<NostrEventDto> getEventById(@PathVariable String eventId) {
        LOGGER.debug("nostr_get_event id={}", truncateId(eventId));

        return nostrQueryPort.findById(eventId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Search events by content.
     *
     * <p>GET /api/v1/nostr/search?q=query&kind=1&limit=50</p>
     *
     * @param q the search query
     * @param kind optional event kind to filter by
     * @param limit maximum number of results (default 50)
     * @return matching events
     */
    @GetMapping("/search")
    public ResponseEntity<NostrQueryResponse> searchEvents(
            @RequestParam String q,
            @RequestParam(required = false) Integer kind,
            @RequestParam(defaultValue = "50") int limit) {

        LOGGER.debug("nostr_search query='{}' kind={} limit={}", q, kind, limit);

        // Enforce reasonable limits
        limit = Math.min(Math.max(1, limit), 200);

        NostrQueryResponse response;
        if (kind != null) {
            response = nostrQueryPort.search(q, kind, limit);
        } else {
            response = nostrQueryPort.search(q, limit);
        }

        LOGGER.debug("nostr_search_result query='{}' count={}", q, response.count());
        return ResponseEntity.ok(response);
    }

    /**
     * Get a user's profile (NIP-01 metadata).
     *
     * <p>GET /api/v1/nostr/profiles/{pubkey}</p>
     *
     * @param pubkey the public key (hex-encoded)
     * @param refresh force refresh from relays
     * @return the profile or 404 if not found
     */
    @GetMapping("/profiles/{pubkey}")
    public ResponseEntity<NostrProfileDto> getProfile(
            @PathVariable String pubkey,
            @RequestParam(defaultValue = "false") boolean refresh) {

        LOGGER.debug("nostr_get_profile pubkey={} refresh={}", truncatePubkey(pubkey), refresh);

        return nostrQueryPort.getProfile(pubkey, refresh)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Search for profiles by display name or NIP-05.
     *
     * <p>GET /api/v1/nostr/profiles?q=name&limit=20</p>
     *
     * @param q the search query
     * @param limit maximum number of results
     * @return matching profiles
     */
    @GetMapping("/profiles")
    public ResponseEntity<List<NostrProfileDto>> searchProfiles(
            @RequestParam String q,
            @RequestParam(defaultValue = "20") int limit) {

        LOGGER.debug("nostr_search_profiles query='{}' limit={}", q, limit);

        limit = Math.min(Math.max(1, limit), 100);
        List<NostrProfileDto> profiles = nostrQueryPort.searchProfiles(q, limit);

        LOGGER.debug("nostr_search_profiles_result query='{}' count={}", q, profiles.size());
        return ResponseEntity.ok(profiles);
    }

    /**
     * Subscribe to events matching filters via SSE.
     *
     * <p>GET /api/v1/nostr/subscribe?kinds=1,6&authors=pubkey1,pubkey2</p>
     * <p>Returns a Server-Sent Events stream.</p>
     *
     * @param kinds event kinds to filter (comma-separated)
     * @param authors author public keys to filter (comma-separated)
     * @param pTags p-tag values to filter (comma-separated)
     * @return SSE emitter for real-time events
     */
    @GetMapping(value = "/subscribe", produces = "text/event-stream")
    public SseEmitter subscribe(
            @RequestParam(required = false) int[] kinds,
            @RequestParam(required = false) String[] authors,
            @RequestParam(required = false) String[] pTags) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("anonymous");
        LOGGER.info("nostr_subscribe principal={} kinds={} authors={} pTags={}",
                truncatePubkey(principal),
                kinds != null ? kinds.length : 0,
                authors != null ? authors.length : 0,
                pTags != null ? pTags.length : 0);

        // Build subscription request from query params
        NostrSubscriptionRequest request = new NostrSubscriptionRequest(
                kinds != null ? kinds : new int[0],
                authors != null ? authors : new String[0],
                pTags != null ? pTags : new String[0],
                null // No follow filter for REST subscriptions
        );

        // Create SSE emitter that effectively never times out
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);

        // Register with manager
        sseEmitterManager.register(emitter, request, principal);

        return emitter;
    }

    /**
     * Get cache statistics.
     *
     * <p>GET /api/v1/nostr/cache/stats</p>
     *
     * @return cache statistics
     */
    @GetMapping("/cache/stats")
    public ResponseEntity<NostrQueryPort.CacheStats> getCacheStats() {
        LOGGER.debug("nostr_cache_stats");
        return ResponseEntity.ok(nostrQueryPort.getCacheStats());
    }

    /**
     * Truncate pubkey for logging.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }

    /**
     * Truncate event ID for logging.
     */
    private String truncateId(String id) {
        if (id != null && id.length() > 16) {
            return id.substring(0, 8) + "...";
        }
        return id;
    }
}
