/*
 * Queries Nostr relays over raw WebSockets and merges their stored events into one response for
 * the portal's query port. query builds a single REQ message, runs readFromRelay for each relay on
 * its own virtual thread, and merges the results by event id in relay-list order. Each
 * connection's listener sends the REQ on open, rebuilds text messages from frames and passes them
 * to handleMessage. handleMessage queues matching events and completes a per-connection future on
 * EOSE or CLOSED; a socket close or error also completes it. Waiting on that future bounds each
 * read, after which CLOSE and a close frame are sent.
 */
package xyz.lanlevio.gateway.portal.rest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;

/**
 * Raw-WebSocket Nostr query adapter. Opens a {@link HttpClient} WebSocket to
 * each configured relay, sends {@code ["REQ", subId, filter]}, collects
 * {@code EVENT}s, and returns when each relay sends {@code EOSE} (or after
 * the per-relay timeout).
 *
 * <p>Event JSON is parsed by hand and accepts both {@code created_at} and
 * {@code createdAt}, preferring {@code created_at} when both are present.
 *
 * <p>Only {@link #query} and the id lookups built on it talk to relays; the
 * remaining port operations return empty results or do nothing.
 */
public class RelayQueryNostrAdapter implements NostrQueryPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayQueryNostrAdapter.class);

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final long QUERY_TIMEOUT_SECONDS = 8L;
    /**
     * Works out to 5 + 8 + 2 = 15 seconds, which covers the connect wait and the EOSE wait inside
     * readFromRelay plus some slack.
     */
    private static final long PER_RELAY_BUDGET_SECONDS = CONNECT_TIMEOUT.toSeconds() + QUERY_TIMEOUT_SECONDS + 2L;

    private final List<String> relayUrls;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    public RelayQueryNostrAdapter(List<String> relayUrls, ObjectMapper objectMapper) {
        // List.copyOf throws on a null list or null elements, so a bad relay list fails here
        // rather than during a query.
        this.relayUrls = List.copyOf(relayUrls);
        this.objectMapper = objectMapper;
        // One client is shared by every query and relay; each WebSocket builder also applies the
        // same connect timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
        LOGGER.info("relay_query_adapter created relays={}", relayUrls);
    }

    /**
     * Issues a {@code REQ} to every configured relay in parallel, returns the
     * deduplicated union. Relays that time out contribute nothing.
     */
    @Override
    public NostrQueryResponse query(NostrQueryRequest request) {
        // With no relays configured, no executor or subscription id is created.
        if (relayUrls.isEmpty()) {
            return NostrQueryResponse.empty();
        }

        // Insertion order is kept, and futures are drained in relay-list order, so on a duplicate
        // id the copy from the earlier relay is kept and listed first.
        Map<String, NostrEventDto> byId = new LinkedHashMap<>();
        // The same subscription id goes to every relay for this request, which is fine because
        // each relay gets its own connection.
        String baseSubId = "portal-dash-" + Integer.toHexString(System.identityHashCode(request));
        String reqMessage = buildReqMessage(baseSubId, request);

        // Closing the executor at the end of this block waits for all submitted relay tasks to
        // finish.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<CompletableFuture<List<NostrEventDto>>> futures = new ArrayList<>(relayUrls.size());
            for (String relayUrl : relayUrls) {
                futures.add(CompletableFuture.supplyAsync(
                        () -> readFromRelay(relayUrl, baseSubId, reqMessage), executor));
            }
            for (CompletableFuture<List<NostrEventDto>> future : futures) {
                try {
                    // A timeout, interruption or task failure lands in the catch below, and that
                    // relay contributes nothing.
                    List<NostrEventDto> events = future.get(PER_RELAY_BUDGET_SECONDS, TimeUnit.SECONDS);
                    for (NostrEventDto event : events) {
                        // Events without an id are dropped because the id is the merge key.
                        if (event != null && event.id() != null) {
                            byId.putIfAbsent(event.id(), event);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("relay_query relay_failed error={}", e.getMessage());
                }
            }
        }

        return NostrQueryResponse.of(new ArrayList<>(byId.values()));
    }

    /**
     * Returns whatever events arrived before the wait ended, or an empty list if the connection
     * could not be opened. The queue is concurrent because listener callbacks add to it on client
     * threads while this thread copies it afterwards.
     */
    private List<NostrEventDto> readFromRelay(String relayUrl, String subId, String reqMessage) {
        ConcurrentLinkedQueue<NostrEventDto> events = new ConcurrentLinkedQueue<>();
        CompletableFuture<Void> eose = new CompletableFuture<>();

        WebSocket ws;
        try {
            ws = httpClient.newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .buildAsync(URI.create(relayUrl), new WebSocket.Listener() {
                        // Holds the fragments of the current text message for this one connection.
                        private final StringBuilder buffer = new StringBuilder();

                        @Override
                        public void onOpen(WebSocket webSocket) {
                            webSocket.sendText(reqMessage, true);
                            // The WebSocket delivers nothing until messages are requested; without
                            // this call no reply would ever arrive. Each onText then requests the
                            // next one.
                            webSocket.request(1);
                        }

                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            buffer.append(data);
                            // Only the final fragment completes a message; the buffer is cleared
                            // so the next message starts empty.
                            if (last) {
                                String msg = buffer.toString();
                                buffer.setLength(0);
                                handleMessage(msg, subId, events, eose);
                            }
                            webSocket.request(1);
                            return null;
                        }

                        @Override
                        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                            // A server close before EOSE ends the wait normally, and the events
                            // collected so far are kept.
                            eose.complete(null);
                            return null;
                        }

                        @Override
                        public void onError(WebSocket webSocket, Throwable error) {
                            // This makes the wait below throw, which is logged as a timeout while
                            // the collected events are still returned.
                            eose.completeExceptionally(error);
                        }
                    })
                    .get(CONNECT_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception e) {
            LOGGER.debug("relay_query connect_failed relay={} error={}", relayUrl, e.getMessage());
            return List.of();
        }

        try {
            // Waits up to 8 seconds for EOSE, CLOSED, a close or an error.
            eose.get(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.debug("relay_query eose_timeout relay={} collected={}", relayUrl, events.size());
        } finally {
            try {
                // The close handshake is not awaited. The timeout and exceptionally stop a slow or
                // failed close from raising an error, so this method returns immediately.
                ws.sendText(buildCloseMessage(subId), true);
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "done")
                        .orTimeout(3, TimeUnit.SECONDS)
                        .exceptionally(ex -> null);
            } catch (Exception ignored) {
                // best-effort
            }
        }

        // Copies the queue into a plain list, taking a snapshot of the events received so far.
        return new ArrayList<>(events);
    }

    private void handleMessage(String message, String subId,
                               ConcurrentLinkedQueue<NostrEventDto> events,
                               CompletableFuture<Void> eose) {
        try {
            JsonNode parsed = objectMapper.readTree(message);
            // Anything that is not a non-empty JSON array is ignored.
            if (!parsed.isArray() || parsed.isEmpty()) {
                return;
            }
            String type = parsed.get(0).asText();
            switch (type) {
                case "EVENT" -> {
                    // Only events for this subscription are kept, for example
                    // ["EVENT","portal-dash-1a2b",{...}]; shorter arrays are skipped.
                    if (parsed.size() >= 3 && subId.equals(parsed.get(1).asText())) {
                        NostrEventDto event = toEvent(parsed.get(2));
                        if (event != null) {
                            events.add(event);
                        }
                    }
                }
                case "EOSE" -> {
                    if (parsed.size() >= 2 && subId.equals(parsed.get(1).asText())) {
                        eose.complete(null);
                    }
                }
                // A relay that closes the subscription ends the wait just as EOSE does.
                case "CLOSED" -> {
                    if (parsed.size() >= 2 && subId.equals(parsed.get(1).asText())) {
                        eose.complete(null);
                    }
                }
                case "NOTICE" -> LOGGER.debug("relay_query notice: {}",
                        parsed.size() > 1 ? parsed.get(1).asText("") : "");
                default -> {
                    // ignore
                }
            }
        } catch (Exception e) {
            // A malformed message is logged and dropped without ending the wait.
            LOGGER.debug("relay_query parse_error error={}", e.getMessage());
        }
    }

    private NostrEventDto toEvent(JsonNode e) {
        try {
            // Returns null on failure so the caller can skip the event and keep reading.
            return parseEventJson(e);
        } catch (Exception ex) {
            LOGGER.debug("relay_query event_deserialize_failed error={}", ex.getMessage());
            return null;
        }
    }

    /**
     * Casing-agnostic event JSON parse. Tolerates both canonical Nostr
     * {@code created_at} and relays that emit {@code createdAt}.
     */
    static NostrEventDto parseEventJson(JsonNode e) {
        // For {"created_at":100,"createdAt":200} this yields 100. If neither field is present, or
        // the value cannot be read as a number, it yields 0.
        long createdAt = e.has("created_at")
                ? e.get("created_at").asLong(0L)
                : (e.has("createdAt") ? e.get("createdAt").asLong(0L) : 0L);
        // Missing or null id, pubkey and sig become null, kind becomes 0 and content becomes an
        // empty string.
        String id = e.path("id").asText(null);
        String pubkey = e.path("pubkey").asText(null);
        int kind = e.path("kind").asInt(0);
        String content = e.path("content").asText("");
        String sig = e.path("sig").asText(null);
        List<List<String>> tags = new ArrayList<>();
        JsonNode tagsNode = e.get("tags");
        if (tagsNode != null && tagsNode.isArray()) {
            for (JsonNode tag : tagsNode) {
                List<String> t = new ArrayList<>();
                // A tag that is not an array is still added as an empty list, so the tag count
                // matches the input.
                if (tag.isArray()) {
                    for (JsonNode v : tag) {
                        t.add(v.asText());
                    }
                }
                tags.add(t);
            }
        }
        return new NostrEventDto(id, pubkey, createdAt, kind, tags, content, sig);
    }

    private String buildReqMessage(String subId, NostrQueryRequest request) {
        // Only non-empty criteria go into the filter, in a fixed order. For example, kinds [1]
        // with limit 10 produces ["REQ",subId,{"kinds":[1],"limit":10}].
        Map<String, Object> filter = new LinkedHashMap<>();
        if (request.kinds() != null && request.kinds().length > 0) {
            filter.put("kinds", request.kinds());
        }
        if (request.authors() != null && request.authors().length > 0) {
            filter.put("authors", request.authors());
        }
        if (request.ids() != null && request.ids().length > 0) {
            filter.put("ids", request.ids());
        }
        Map<String, String[]> tags = request.effectiveTags();
        if (tags != null) {
            for (var entry : tags.entrySet()) {
                if (entry.getValue() != null && entry.getValue().length > 0) {
                    filter.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (request.since() != null) {
            filter.put("since", request.since());
        }
        if (request.until() != null) {
            filter.put("until", request.until());
        }
        if (request.limit() != null) {
            filter.put("limit", request.limit());
        }
        try {
            return objectMapper.writeValueAsString(List.of("REQ", subId, filter));
        } catch (Exception e) {
            // A serialization failure is thrown out of query before any relay is contacted.
            throw new QueryException("Failed to serialize REQ message", e);
        }
    }

    private String buildCloseMessage(String subId) {
        try {
            return objectMapper.writeValueAsString(List.of("CLOSE", subId));
        } catch (Exception e) {
            // Falls back to a hand-built message if serialization fails.
            return "[\"CLOSE\",\"" + subId + "\"]";
        }
    }

    // ---- Remaining NostrQueryPort surface ----
    // Id lookups delegate to query(); the other operations return empty
    // results or do nothing.

    public Optional<NostrEventDto> findById(String eventId) {
        // Looks up the event by its id with a limit of 1. When several relays return the event,
        // the copy from the earliest relay in the list wins.
        NostrQueryResponse response = query(new NostrQueryRequest(
                null, null, new String[]{eventId}, null, null, null, null, null, 1));
        return response.events() != null && !response.events().isEmpty()
                ? Optional.of(response.events().get(0))
                : Optional.empty();
    }

    public List<NostrEventDto> findByIds(List<String> eventIds) {
        // This check matters because an empty id array would be left out of the filter, sending a
        // REQ with no id restriction.
        if (eventIds == null || eventIds.isEmpty()) {
            return List.of();
        }
        // The limit equals the number of ids requested.
        NostrQueryResponse response = query(new NostrQueryRequest(
                null, null, eventIds.toArray(new String[0]), null, null, null, null, null, eventIds.size()));
        return response.events() == null ? List.of() : response.events();
    }

    public NostrQueryResponse search(String query, int limit) {
        // Search is not supported; always empty.
        return NostrQueryResponse.empty();
    }

    public NostrQueryResponse search(String query, int kind, int limit) {
        return NostrQueryResponse.empty();
    }

    /**
     * Profiles are never fetched, so the result is empty even when refresh is true.
     */
    public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
        return Optional.empty();
    }

    /**
     * Always returns an empty list.
     */
    public List<NostrProfileDto> searchProfiles(String query, int limit) {
        return List.of();
    }

    @Override
    public SubscriptionHandle subscribe(NostrSubscriptionRequest request,
                                        Consumer<NostrEventDto> callback) {
        // Live subscriptions are not supported; returns an inactive no-op handle.
        return new SubscriptionHandle() {
            // The handle reports itself inactive, and the callback is never invoked.
            public String id() { return "relay-query-noop"; }
            public boolean isActive() { return false; }
            @Override public void close() { /* noop */ }
        };
    }

    /**
     * The event is discarded; nothing is cached or sent to relays.
     */
    public void storeEvent(NostrEventDto event) {
        // no-op
    }

    public CacheStats getCacheStats() {
        // No cache is kept, so the stats are always empty.
        return CacheStats.empty();
    }

    /**
     * Does nothing, since there is no cache to clear.
     */
    public void clearCache() {
        // no-op
    }
}
