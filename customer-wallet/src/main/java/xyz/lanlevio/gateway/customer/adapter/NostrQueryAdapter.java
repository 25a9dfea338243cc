package xyz.lanlevio.gateway.customer.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSearchService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSubscriptionManager;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Adapter for Nostr query operations: queries, content and profile search,
 * profile lookup, subscriptions and event storage.
 */
public class NostrQueryAdapter implements NostrQueryPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrQueryAdapter.class);

    private final NostrEventStore eventStore;
    private final NostrSearchService searchService;
    private final NostrSubscriptionManager subscriptionManager;
    private final ChunkReassemblyService chunkReassemblyService;
    private final CachingNostrGatewayDecorator cachingGateway;
    private final ObjectMapper objectMapper;
    /**
     * Keyed by the UUID generated in subscribe; entries are added there and removed only by
     * ManagedSubscription.close.
     */
    private final Map<String, ManagedSubscription> subscriptions = new ConcurrentHashMap<>();

    /** Default timeout for relay queries. */
    private static final Duration RELAY_QUERY_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Constructs the adapter with required dependencies.
     *
     * @param eventStore local event store
     * @param searchService content and profile search service (may be null)
     * @param subscriptionManager real-time subscription manager
     * @param chunkReassemblyService service for querying with chunk reassembly (may be null)
     * @param cachingGateway CachingNostrGatewayDecorator for relay queries with cache (may be null)
     * @param objectMapper Jackson ObjectMapper for profile parsing
     */
    public NostrQueryAdapter(
            NostrEventStore eventStore,
            NostrSearchService searchService,
            NostrSubscriptionManager subscriptionManager,
            ChunkReassemblyService chunkReassemblyService,
            CachingNostrGatewayDecorator cachingGateway,
            ObjectMapper objectMapper) {
        // searchService, chunkReassemblyService and cachingGateway may be null and every use
        // checks for that; eventStore, subscriptionManager and objectMapper are used without null
        // checks.
        this.eventStore = eventStore;
        this.searchService = searchService;
        this.subscriptionManager = subscriptionManager;
        this.chunkReassemblyService = chunkReassemblyService;
        this.cachingGateway = cachingGateway;
        this.objectMapper = objectMapper;
    }

    // =========================================================================
    // NostrQueryPort Implementation
    // =========================================================================

    @Override
    public NostrQueryResponse query(NostrQueryRequest request) {
        LOGGER.debug("nostr_query kinds={} authors={} ids={} tags={} pTags={} search={} limit={}",
                request.kinds() != null ? request.kinds().length : 0,
                request.authors() != null ? request.authors().length : 0,
                request.ids() != null ? request.ids().length : 0,
                request.tags() != null ? request.tags().size() : 0,
                request.pTags() != null ? request.pTags().length : 0,
                request.search() != null ? "'" + request.search() + "'" : "null",
                request.limit());

        // Wall-clock milliseconds, used only for the elapsed_ms log field.
        long startTime = System.currentTimeMillis();
        // A null limit defaults to 100; the same value bounds the relay, local and search queries.
        int limit = request.limit() != null ? request.limit() : 100;

        // If search field is present, delegate to FTS search
        if (request.search() != null && !request.search().isBlank()) {
            // A non-blank search takes precedence over the caching gateway; a blank or null search
            // falls through to the relay or local path.
            return handleSearchQuery(request, limit, startTime);
        }

        // Use CachingNostrGatewayDecorator if available (queries relays with timeout + cache)
        if (cachingGateway != null) {
            // Build relay-compatible filter (no FTS, just standard Nostr filter fields)
            NostrServerSideFilter relayFilter = buildRelayFilter(request, limit);

            // Relay query bounded by RELAY_QUERY_TIMEOUT (5 seconds); kinds and authors are passed
            // alongside the filter as well as inside it.
            List<NostrEvent> events = cachingGateway.queryEventsWithCache(
                relayFilter,
                request.kinds(),
                request.authors(),
                limit,
                RELAY_QUERY_TIMEOUT
            );

            // Filter the returned events by tags locally
            Map<String, String[]> effectiveTags = request.effectiveTags();
            List<NostrEventDto> dtos = events.stream()
                    .filter(event -> matchesEventTagFilters(event, effectiveTags))
                    .map(this::nostrEventToDto)
                    .toList();

            // If tag filtering removed all events, fall back to the local store
            if (dtos.isEmpty() && !events.isEmpty() && effectiveTags != null && !effectiveTags.isEmpty()) {
                LOGGER.debug("nostr_query_tag_filter_fallback pre_filter={} tags={}",
                        events.size(), effectiveTags.keySet());
                // Built with buildFilter, so tag keys lose any '#' prefix here, while
                // buildRelayFilter adds one; search is always blank on this path.
                NostrEventFilter fullFilter = buildFilter(request);
                List<GenericEvent> localEvents = chunkReassemblyService != null
                    ? chunkReassemblyService.queryWithReassembly(fullFilter, limit)
                    : eventStore.query(fullFilter, limit);
                dtos = localEvents.stream().map(this::toDto).toList();
            }

            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.debug("nostr_query_complete count={} elapsed_ms={} source=caching_gateway",
                    dtos.size(), elapsed);

            return NostrQueryResponse.of(dtos);
        }

        // Fallback to local store with chunk reassembly
        NostrEventFilter filter = buildFilter(request);

        // Chunk reassembly is preferred when available; otherwise the plain store query is used
        // with the same filter and limit.
        List<GenericEvent> events = chunkReassemblyService != null
            ? chunkReassemblyService.queryWithReassembly(filter, limit)
            : eventStore.query(filter, limit);

        List<NostrEventDto> dtos = events.stream()
                .map(this::toDto)
                .toList();

        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.debug("nostr_query_complete count={} elapsed_ms={} source=local_only",
                dtos.size(), elapsed);

        return NostrQueryResponse.of(dtos);
    }

    /**
     * Handles queries with a search field by delegating to FTS,
     * then filters by author/id/tags post-query.
     */
    private NostrQueryResponse handleSearchQuery(NostrQueryRequest request, int limit, long startTime) {
        if (searchService == null) {
            LOGGER.warn("nostr_query_search_unavailable reason=search_service_null query='{}'",
                    request.search());
            return NostrQueryResponse.empty();
        }

        List<GenericEvent> events;
        // Only a single kind narrows the search itself; with zero or several kinds the search runs
        // over all kinds, and matchesFilters then checks kinds, since/until, authors, ids and
        // tags. Because the limit is applied inside the search, post-filtering can return
        // fewer than limit results.
        if (request.kinds() != null && request.kinds().length == 1) {
            events = searchService.searchContent(request.search(), request.kinds()[0], limit);
        } else {
            events = searchService.searchContent(request.search(), limit);
        }

        // Apply post-query filtering for fields not handled by FTS
        List<NostrEventDto> dtos = events.stream()
                .map(this::toDto)
                .filter(dto -> matchesFilters(dto, request))
                .toList();

        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.debug("nostr_query_complete count={} elapsed_ms={} source=local_search",
                dtos.size(), elapsed);

        return NostrQueryResponse.of(dtos);
    }

    /**
     * Post-query filtering of DTOs against the request's kinds, time range, authors, ids and tags.
     */
    private boolean matchesFilters(NostrEventDto dto, NostrQueryRequest request) {
        // Filter by kinds
        if (request.kinds() != null && request.kinds().length > 0) {
            boolean kindMatch = false;
            for (int kind : request.kinds()) {
                if (kind == dto.kind()) {
                    kindMatch = true;
                    break;
                }
            }
            if (!kindMatch) return false;
        }

        // Filter by time range (Unix seconds)
        if (request.since() != null && dto.createdAt() < request.since()) return false;
        if (request.until() != null && dto.createdAt() > request.until()) return false;

        // Filter by author
        if (request.authors() != null && request.authors().length > 0) {
            // An absent or empty authors array means no author constraint; null entries in it
            // never match.
            boolean authorMatch = false;
            for (String author : request.authors()) {
                if (author != null && author.equals(dto.pubkey())) {
                    authorMatch = true;
                    break;
                }
            }
            if (!authorMatch) return false;
        }

        // Filter by ids
        if (request.ids() != null && request.ids().length > 0) {
            boolean idMatch = false;
            for (String id : request.ids()) {
                if (id != null && id.equals(dto.id())) {
                    idMatch = true;
                    break;
                }
            }
            if (!idMatch) return false;
        }

        // Filter by effectiveTags (map-based tag filtering)
        Map<String, String[]> effectiveTags = request.effectiveTags();
        if (effectiveTags != null && !effectiveTags.isEmpty()) {
            for (Map.Entry<String, String[]> entry : effectiveTags.entrySet()) {
                String tagName = entry.getKey().startsWith("#") ? entry.getKey().substring(1) : entry.getKey();
                String[] requiredValues = entry.getValue();
                // A tag key with null or empty values imposes no constraint and is skipped.
                if (requiredValues == null || requiredValues.length == 0) continue;

                boolean tagMatch = false;
                if (dto.tags() != null) {
                    for (List<String> tag : dto.tags()) {
                        if (tag != null && !tag.isEmpty() && tagName.equals(tag.get(0))) {
                            for (String required : requiredValues) {
                                // tag.size() > 1 requires the tag to carry at least one value
                                // besides its name before it can match.
                                if (required != null && tag.size() > 1 && tag.contains(required)) {
                                    tagMatch = true;
                                    break;
                                }
                            }
                        }
                        if (tagMatch) break;
                    }
                }
                if (!tagMatch) return false;
            }
        }

        return true;
    }

    /**
     * Builds a relay-compatible NostrServerSideFilter from the request.
     * Only includes standard Nostr filter fields (no FTS extensions).
     * Always includes limit to avoid unbounded relay queries.
     *
     * @param request source query request
     * @param limit computed limit (request value or default 100)
     * @return server-side filter for relay queries
     */
    private NostrServerSideFilter buildRelayFilter(NostrQueryRequest request, int limit) {
        NostrFilterBuilder builder = NostrFilterBuilder.newBuilder();

        // Add event IDs
        if (request.ids() != null && request.ids().length > 0) {
            builder.ids(request.ids());
        }

        // Add kinds
        if (request.kinds() != null && request.kinds().length > 0) {
            builder.kinds(request.kinds());
        }

        // Add authors
        if (request.authors() != null && request.authors().length > 0) {
            builder.authors(request.authors());
        }

        // Add tag filters (pass through to relay via #x format)
        Map<String, String[]> effectiveTags = request.effectiveTags();
        if (effectiveTags != null && !effectiveTags.isEmpty()) {
            effectiveTags.forEach((key, values) -> {
                // Relay tag keys are normalized to carry one '#', so "t" becomes "#t" and "#t"
                // stays "#t". Null or blank values are dropped, so a key with no usable values
                // adds no tag constraint to the relay filter.
                String tagCode = key.startsWith("#") ? key : "#" + key;
                if (values != null) {
                    for (String value : values) {
                        if (value != null && !value.isBlank()) {
                            builder.tag(tagCode, value);
                        }
                    }
                }
            });
        }

        // Add time range
        if (request.since() != null) {
            // since and until are interpreted as Unix seconds.
            builder.since(Instant.ofEpochSecond(request.since()));
        }
        if (request.until() != null) {
            builder.until(Instant.ofEpochSecond(request.until()));
        }

        // Always apply limit to avoid unbounded relay queries
        builder.limit(limit);

        return builder.build();
    }

    /**
     * Converts a NostrEvent (from wallet-core nostr module) to NostrEventDto.
     *
     * @param event NostrEvent from caching gateway
     * @return converted DTO
     */
    private NostrEventDto nostrEventToDto(NostrEvent event) {
        // Tag lists are copied into new lists; a null tag becomes an empty list and null tags
        // overall become an empty list.
        List<List<String>> tags = event.tags() != null
                ? event.tags().stream()
                    .map(tag -> tag != null ? new ArrayList<>(tag) : List.<String>of())
                    .toList()
                : List.of();

        // Convert Instant to Unix timestamp (seconds since epoch)
        long createdAtEpoch = event.createdAt() != null
                ? event.createdAt().getEpochSecond()
                : 0L;

        return new NostrEventDto(
                event.id(),
                event.pubkey(),
                createdAtEpoch,
                event.kind(),
                tags,
                event.content(),
                event.sig()
        );
    }

    @Override
    public Optional<NostrEventDto> findById(String eventId) {
        // Searches only the local store; a relay lookup by id needs query() with an ids filter.
        LOGGER.debug("nostr_find_by_id event_id={}", truncateId(eventId));

        // findById only searches local store by ID
        // For relay lookups, use query() with ids filter which goes through caching gateway
        Optional<GenericEvent> local = eventStore.findById(eventId);
        if (local.isPresent()) {
            return local.map(this::toDto);
        }

        LOGGER.debug("nostr_find_by_id not_found event_id={}", truncateId(eventId));
        return Optional.empty();
    }

    /**
     * Find multiple events by ID.
     *
     * @param eventIds list of event IDs to find
     * @return list of found events (may be empty or partial)
     */
    public List<NostrEventDto> findByIds(List<String> eventIds) {
        // eventIds must not be null. Results keep input order, missing ids are skipped, and an id
        // listed twice that is found appears twice.
        LOGGER.debug("nostr_find_by_ids count={}", eventIds.size());

        List<NostrEventDto> results = new ArrayList<>();
        // Query each ID individually
        for (String eventId : eventIds) {
            findById(eventId).ifPresent(results::add);
        }
        return results;
    }

    @Override
    public NostrQueryResponse search(String query, int limit) {
        LOGGER.debug("nostr_search_all query='{}' limit={}", query, limit);

        if (searchService == null) {
            LOGGER.warn("nostr_search_all not_available reason=search_service_null");
            return NostrQueryResponse.empty();
        }

        List<GenericEvent> events = searchService.searchContent(query, limit);
        List<NostrEventDto> dtos = events.stream()
                .map(this::toDto)
                .toList();

        LOGGER.debug("nostr_search_all_complete query='{}' count={}", query, dtos.size());
        return NostrQueryResponse.of(dtos);
    }

    @Override
    public NostrQueryResponse search(String query, int kind, int limit) {
        LOGGER.debug("nostr_search_by_kind query='{}' kind={} limit={}", query, kind, limit);

        if (searchService == null) {
            LOGGER.warn("nostr_search_by_kind not_available reason=search_service_null");
            return NostrQueryResponse.empty();
        }

        List<GenericEvent> events = searchService.searchContent(query, kind, limit);
        List<NostrEventDto> dtos = events.stream()
                .map(this::toDto)
                .toList();

        LOGGER.debug("nostr_search_by_kind_complete query='{}' kind={} count={}",
                query, kind, dtos.size());
        return NostrQueryResponse.of(dtos);
    }

    @Override
    public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
        LOGGER.debug("nostr_get_profile pubkey={} refresh={}", truncatePubkey(pubkey), refresh);

        // Check cache first unless force refresh
        if (!refresh) {
            // Kind 0 is the NIP-01 profile metadata kind; only one event per author is requested.
            NostrEventFilter filter = NostrEventFilter.builder()
                    .kinds(new int[]{0})  // NIP-01 metadata kind
                    .authors(new String[]{pubkey})
                    .build();

            List<GenericEvent> cached = eventStore.query(filter, 1);
            if (!cached.isEmpty()) {
                GenericEvent profileEvent = cached.get(0);
                LOGGER.debug("nostr_get_profile found_in_cache pubkey={}", truncatePubkey(pubkey));
                return Optional.of(parseProfile(profileEvent));
            }
        }

        // Try querying relays via CachingNostrGatewayDecorator
        if (cachingGateway != null) {
            LOGGER.debug("nostr_get_profile querying_relay pubkey={}", truncatePubkey(pubkey));
            try {
                var filter = NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{0})
                        .authors(new String[]{pubkey})
                        .build();

                List<NostrEvent> events = cachingGateway.queryEventsWithCache(
                        filter,
                        new int[]{0},
                        new String[]{pubkey},
                        1,
                        RELAY_QUERY_TIMEOUT
                );

                if (!events.isEmpty()) {
                    NostrEvent profileEvent = events.get(0);
                    LOGGER.debug("nostr_get_profile found_from_relay pubkey={}", truncatePubkey(pubkey));
                    // Relay profiles are parsed from the wallet-core NostrEvent form, not from
                    // GenericEvent.
                    return Optional.of(nostrEventToProfileDto(profileEvent));
                }
            } catch (Exception e) {
                LOGGER.warn("nostr_get_profile relay_query_failed pubkey={} error={}",
                        truncatePubkey(pubkey), e.getMessage());
            }
        }

        LOGGER.debug("nostr_get_profile not_found pubkey={}", truncatePubkey(pubkey));
        return Optional.empty();
    }

    @Override
    public List<NostrProfileDto> searchProfiles(String query, int limit) {
        LOGGER.debug("nostr_search_profiles query='{}' limit={}", query, limit);

        if (searchService == null) {
            LOGGER.warn("nostr_search_profiles not_available reason=search_service_null");
            return List.of();
        }

        List<GenericEvent> events = searchService.searchProfiles(query, limit);
        List<NostrProfileDto> profiles = events.stream()
                .map(this::parseProfile)
                .toList();

        LOGGER.debug("nostr_search_profiles_complete query='{}' count={}", query, profiles.size());
        return profiles;
    }

    @Override
    public SubscriptionHandle subscribe(
            NostrSubscriptionRequest request,
            Consumer<NostrEventDto> callback) {

        LOGGER.debug("nostr_subscribe kinds={} authors={} pTags={}",
                request.kinds() != null ? request.kinds().length : 0,
                request.authors() != null ? request.authors().length : 0,
                request.pTags() != null ? request.pTags().length : 0);

        // This random UUID is the id exposed to callers and used as the map key; it is separate
        // from the manager's own handle.
        String subscriptionId = UUID.randomUUID().toString();

        // Build NostrEventFilter from request
        // Use empty arrays for absent fields
        NostrEventFilterBuilder builder = NostrEventFilter.builder()
                .kinds(request.kinds() != null ? request.kinds() : new int[0])
                .authors(request.authors() != null ? request.authors() : new String[0]);

        // Add p tags (mentions) if specified
        if (request.pTags() != null && request.pTags().length > 0) {
            builder.pTag(request.pTags());
        }

        NostrEventFilter filter = builder.build();

        // Wrap callback
        Consumer<GenericEvent> internalCallback = event -> {
            try {
                NostrEventDto dto = toDto(event);
                callback.accept(dto);
            } catch (Exception e) {
                LOGGER.warn("nostr_subscription_callback_error subscription_id={} error={}",
                        subscriptionId, e.getMessage());
            }
        };

        // Subscribe
        xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle handle =
                subscriptionManager.subscribe(filter, internalCallback);

        ManagedSubscription managed = new ManagedSubscription(subscriptionId, handle);
        // Registered only after subscribe returns; if the manager throws, no entry is added to the
        // map.
        subscriptions.put(subscriptionId, managed);

        LOGGER.info("nostr_subscription_created subscription_id={}", subscriptionId);
        return managed;
    }

    @Override
    public void storeEvent(NostrEventDto dto) {
        LOGGER.debug("nostr_store_event event_id={} kind={}", truncateId(dto.id()), dto.kind());

        try {
            // Null tags become an empty list; createdAt is taken as Unix seconds.
            List<List<String>> tags = dto.tags() != null ? dto.tags() : List.of();
            NostrEvent event = new NostrEvent(
                    dto.id(),
                    dto.pubkey(),
                    dto.kind(),
                    dto.content(),
                    Instant.ofEpochSecond(dto.createdAt()),
                    tags,
                    dto.sig()
            );

            // Without a caching gateway the event is not stored anywhere; eventStore is never
            // written by this method.
            if (cachingGateway != null) {
                cachingGateway.storeEvent(event);
                LOGGER.info("nostr_store_event_complete event_id={} kind={}",
                        truncateId(dto.id()), dto.kind());
            } else {
                LOGGER.warn("nostr_store_event_skipped reason=no_caching_gateway event_id={}",
                        truncateId(dto.id()));
            }
        } catch (Exception e) {
            // Every failure while building or storing the event is logged and swallowed, so
            // callers never see an exception from the store step.
            LOGGER.warn("nostr_store_event_failed event_id={} error={}",
                    truncateId(dto.id()), e.getMessage());
            // Non-fatal: event store failure should not block the main operation
        }
    }

    @Override
    public CacheStats getCacheStats() {
        // NostrEventStore doesn't expose raw stats, so we query to estimate
        try {
            long eventCount = 0;
            long newestTimestamp = 0;
            long oldestTimestamp = Long.MAX_VALUE;

            // Count by common kinds
            int[] kinds = {0, 1, 7375, 7376, 17375, 37375};
            for (int kind : kinds) {
                eventCount += eventStore.countByKind(kind);
            }

            // Get timestamp range (approximation from a sample)
            NostrEventFilter filter = NostrEventFilter.builder()
                    .kinds(kinds)
                    .build();
            // The timestamp range comes from at most 100 sampled events, so oldest and newest are
            // approximations, not true bounds.
            List<GenericEvent> sample = eventStore.query(filter, 100);
            for (GenericEvent event : sample) {
                long ts = event.getCreatedAt();
                if (ts > newestTimestamp) newestTimestamp = ts;
                if (ts < oldestTimestamp) oldestTimestamp = ts;
            }

            // An empty sample leaves oldest at Long.MAX_VALUE; report 0 so both bounds read 0 for
            // an empty store.
            if (oldestTimestamp == Long.MAX_VALUE) {
                oldestTimestamp = 0;
            }

            return new CacheStats(
                    eventCount,
                    0, // size not easily calculable
                    oldestTimestamp,
                    newestTimestamp,
                    searchService != null // assume FTS index exists if search available
            );
        } catch (Exception e) {
            LOGGER.warn("nostr_cache_stats_error error={}", e.getMessage());
            return CacheStats.empty();
        }
    }

    /**
     * Does nothing beyond logging; no event is removed from any store or cache.
     */
    public void clearCache() {
        // No-op: events are persistent and never deleted here
        LOGGER.info("nostr_clear_cache requested (not implemented - events are persistent)");
    }

    // =========================================================================
    // Private Helpers
    // =========================================================================

    /**
     * Builds a NostrEventFilter from the query request.
     */
    private NostrEventFilter buildFilter(NostrQueryRequest request) {
        NostrEventFilterBuilder builder = NostrEventFilter.builder();

        if (request.ids() != null && request.ids().length > 0) {
            builder.ids(request.ids());
        }

        if (request.kinds() != null && request.kinds().length > 0) {
            builder.kinds(request.kinds());
        }

        if (request.authors() != null && request.authors().length > 0) {
            builder.authors(request.authors());
        }

        if (request.since() != null) {
            builder.since(Instant.ofEpochSecond(request.since()));
        }

        if (request.until() != null) {
            builder.until(Instant.ofEpochSecond(request.until()));
        }

        // Unlike buildRelayFilter, this filter carries the search text and tag keys without the
        // '#' prefix, e.g. "#t" becomes "t". Null value arrays are passed through unchanged.
        if (request.search() != null && !request.search().isBlank()) {
            builder.search(request.search());
        }

        // Apply generic tag filters using effectiveTags
        Map<String, String[]> effectiveTags = request.effectiveTags();
        if (effectiveTags != null) {
            effectiveTags.forEach((key, values) -> {
                // Strip # prefix if present
                String tagName = key.startsWith("#") ? key.substring(1) : key;
                builder.tag(tagName, values);
            });
        }

        return builder.build();
    }

    /**
     * Converts a GenericEvent to DTO.
     */
    private NostrEventDto toDto(GenericEvent event) {
        // Each tag becomes [code, params...]; tags that are not GenericTag produce a
        // single-element list holding only the code.
        List<List<String>> tags = new ArrayList<>();
        if (event.getTags() != null) {
            for (BaseTag tag : event.getTags()) {
                List<String> tagList = new ArrayList<>();
                // BaseTag has getCode() for the tag type/code
                tagList.add(extractTagCode(tag));
                // For GenericTag, get the parameters
                if (tag instanceof GenericTag genericTag) {
                    List<String> params = genericTag.getParams();
                    if (params != null) {
                        tagList.addAll(params);
                    }
                }
                tags.add(tagList);
            }
        }

        return new NostrEventDto(
                event.getId(),
                event.getPubKey() != null ? event.getPubKey().toString() : null,
                event.getCreatedAt(),
                event.getKind(),
                tags,
                event.getContent(),
                event.getSignature() != null ? event.getSignature().toString() : null
        );
    }

    /**
     * Checks if an event matches tag filter requirements.
     * Keys may carry a # prefix, which is stripped, e.g., {"t": ["ya"], "p": ["xyz"]}.
     * Every tag type must match (AND), with any of its values matching (OR).
     * Uses List&lt;String&gt; format from NostrEvent.tags().
     *
     * @param event the event to check
     * @param effectiveTags map of tag code to values
     * @return true if the event matches all tag requirements (AND across tag types, OR within each type)
     */
    private boolean matchesEventTagFilters(NostrEvent event, Map<String, String[]> effectiveTags) {
        // AND across tag keys, OR across values within a key; null or empty filters accept every
        // event.
        if (effectiveTags == null || effectiveTags.isEmpty()) {
            return true;
        }

        List<List<String>> eventTags = event.tags();

        for (Map.Entry<String, String[]> entry : effectiveTags.entrySet()) {
            // Strip # prefix if present (defensive handling)
            String tagName = entry.getKey().startsWith("#")
                ? entry.getKey().substring(1)
                : entry.getKey();
            String[] requiredValues = entry.getValue();

            if (requiredValues == null || requiredValues.length == 0) {
                continue;
            }

            boolean tagMatch = false;
            if (eventTags != null) {
                for (List<String> tag : eventTags) {
                    // Tag format: [name, value, ...]
                    if (tag != null && !tag.isEmpty() && tagName.equals(tag.get(0))) {
                        // Check if any required value matches (OR within same tag type)
                        if (tag.size() > 1) {
                            for (String required : requiredValues) {
                                if (required != null && tag.contains(required)) {
                                    tagMatch = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (tagMatch) break;
                }
            }

            // AND across tag types: all tag types must have at least one match
            if (!tagMatch) {
                LOGGER.debug("nostr_tag_filter_reject event_id={} kind={} tag={} required={} event_tags={}",
                        event.id() != null ? event.id().substring(0, Math.min(16, event.id().length())) : "null",
                        event.kind(), tagName, Arrays.toString(requiredValues),
                        eventTags != null ? eventTags.size() : 0);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if a DTO matches tag filter requirements.
     * Keys may carry a # prefix, which is stripped, e.g., {"t": ["ya"], "p": ["xyz"]}.
     * Every tag type must match (AND), with any of its values matching (OR).
     *
     * @param dto the event DTO to check
     * @param request the query request with tag filters
     * @return true if the event matches all tag requirements
     */
    boolean matchesTagFilters(NostrEventDto dto, NostrQueryRequest request) {
        // Same matching rules as matchesEventTagFilters, applied to the DTO tag lists.
        Map<String, String[]> effectiveTags = request.effectiveTags();
        if (effectiveTags == null || effectiveTags.isEmpty()) {
            return true;
        }

        // Check each tag filter - event must have at least one matching tag
        for (Map.Entry<String, String[]> entry : effectiveTags.entrySet()) {
            // Strip # prefix if present (defensive handling)
            String tagName = entry.getKey().startsWith("#")
                ? entry.getKey().substring(1)
                : entry.getKey();
            String[] requiredValues = entry.getValue();

            if (requiredValues == null || requiredValues.length == 0) {
                continue;
            }

            boolean tagMatch = false;
            if (dto.tags() != null) {
                for (List<String> tag : dto.tags()) {
                    // Tag format: [name, value, ...]
                    if (tag != null && !tag.isEmpty() && tagName.equals(tag.get(0))) {
                        // Check if any required value matches
                        if (tag.size() > 1) {
                            for (String required : requiredValues) {
                                if (required != null && tag.contains(required)) {
                                    tagMatch = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (tagMatch) break;
                }
            }

            if (!tagMatch) {
                return false; // Event doesn't have any of the required tags
            }
        }

        return true; // All tag filters matched
    }

    /**
     * Extracts tag code from a BaseTag.
     */
    private String extractTagCode(BaseTag tag) {
        // A null code becomes "" so the tag list always starts with a non-null name.
        if (tag instanceof GenericTag genericTag) {
            String code = genericTag.getCode();
            return code != null ? code : "";
        }
        // For other tag types, use getCode() from BaseTag
        String code = tag.getCode();
        return code != null ? code : "";
    }

    /**
     * Parses a Nostr profile event (kind 0) into NostrProfileDto.
     */
    private NostrProfileDto parseProfile(GenericEvent event) {
        String pubkey = event.getPubKey() != null ? event.getPubKey().toString() : null;
        String content = event.getContent();

        // Blank content and any parse failure both yield a minimal profile with just the pubkey,
        // so this method does not throw for bad content.
        try {
            if (content == null || content.isBlank()) {
                return NostrProfileDto.minimal(pubkey);
            }

            NostrProfileDto.ProfileMetadata metadata = objectMapper.readValue(
                    content, NostrProfileDto.ProfileMetadata.class);

            // The full DTO is built from the same event, so tags and signature travel with the
            // parsed metadata.
            return NostrProfileDto.fromEvent(toDto(event), metadata);
        } catch (Exception e) {
            LOGGER.warn("nostr_parse_profile_failed source=generic_event pubkey={} error={}",
                    truncatePubkey(pubkey), e.getMessage());
            return NostrProfileDto.minimal(pubkey);
        }
    }

    /**
     * Converts wallet-core NostrEvent (from nostr module) to NostrProfileDto.
     */
    private NostrProfileDto nostrEventToProfileDto(NostrEvent event) {
        String pubkey = event.pubkey();
        String content = event.content();

        try {
            if (content == null || content.isBlank()) {
                return NostrProfileDto.minimal(pubkey);
            }

            NostrProfileDto.ProfileMetadata metadata = objectMapper.readValue(
                    content, NostrProfileDto.ProfileMetadata.class);

            return NostrProfileDto.fromEvent(nostrEventToDto(event), metadata);
        } catch (Exception e) {
            LOGGER.warn("nostr_parse_profile_failed source=nostr_event pubkey={} error={}",
                    truncatePubkey(pubkey), e.getMessage());
            return NostrProfileDto.minimal(pubkey);
        }
    }

    /**
     * Values longer than 16 characters are cut to their first 8 plus "...", e.g. a 64-character
     * key becomes 11 characters; shorter values and null pass through unchanged.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    /**
     * Same rule as truncatePubkey: longer than 16 characters keeps the first 8 plus "...".
     */
    private String truncateId(String id) {
        if (id != null && id.length() > 16) {
            return id.substring(0, 8) + "...";
        }
        return id;
    }

    // =========================================================================
    // Subscription Handle
    // =========================================================================

    /**
     * Managed subscription handle for subscription lifecycle.
     * Wraps wallet-core's SubscriptionHandle with id tracking.
     */
    private class ManagedSubscription implements SubscriptionHandle {
        private final String subscriptionId;
        private final xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle delegate;
        private final AtomicBoolean active = new AtomicBoolean(true);

        ManagedSubscription(
                String subscriptionId,
                xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle delegate) {
            this.subscriptionId = subscriptionId;
            this.delegate = delegate;
        }

        public String id() {
            return subscriptionId;
        }

        public boolean isActive() {
            return active.get();
        }

        @Override
        public void close() {
            // compareAndSet makes unsubscribe and map removal happen exactly once, even when close
            // is called repeatedly or from several threads at once.
            if (active.compareAndSet(true, false)) {
                subscriptionManager.unsubscribe(delegate);
                subscriptions.remove(subscriptionId);
                LOGGER.info("nostr_subscription_closed subscription_id={}", subscriptionId);
            }
        }
    }
}
