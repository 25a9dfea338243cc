package xyz.lanlevio.gateway.core.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import nostr.base.ElementAttribute;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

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
 * Adapter implementing NostrQueryPort using wallet core Nostr components.
 *
 * <p>This adapter bridges the gateway API layer to the wallet core Nostr
 * event infrastructure, providing:</p>
 * <ul>
 *   <li>Event queries by filter criteria</li>
 *   <li>Full-text content search</li>
 *   <li>Profile retrieval and search</li>
 *   <li>Event subscriptions for real-time updates</li>
 *   <li>Cache statistics and management</li>
 *   <li>Gateway pass-through with caching</li>
 * </ul>
 *
 * <p>The adapter is only activated when NostrEventStore is available.</p>
 *
 * @see NostrQueryPort the interface this implements
 * @see NostrEventStore the wallet core event store
 * @see NostrSearchService the wallet core search service
 * @see CachingNostrGatewayDecorator the caching gateway decorator
 */
@Component
@ConditionalOnBean(NostrEventStore.class)
public class NostrQueryAdapter implements NostrQueryPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrQueryAdapter.class);

    /**
     * toDto needs the tag code of a GenericTag, so the class reads GenericTag's declared "code"
     * field by reflection. If that field is missing, class initialisation fails with
     * IllegalStateException and the adapter cannot be loaded.
     */
    private static final Field GENERIC_TAG_CODE_FIELD;

    static {
        try {
            // Access is opened once at class load, so extractTagCode can read the field for every
            // tag without repeating the setup.
            GENERIC_TAG_CODE_FIELD = GenericTag.class.getDeclaredField("code");
            GENERIC_TAG_CODE_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Missing GenericTag.code field", e);
        }
    }

    private final NostrEventStore eventStore;
    private final NostrSearchService searchService;
    private final NostrSubscriptionManager subscriptionManager;
    private final ChunkReassemblyService chunkReassemblyService;
    private final CachingNostrGatewayDecorator cachingGateway;
    private final ObjectMapper objectMapper;

    /**
     * Active subscriptions keyed by subscription ID.
     */
    private final Map<String, ManagedSubscription> subscriptions = new ConcurrentHashMap<>();

    /** Default timeout for relay queries: 5 seconds. */
    private static final Duration RELAY_QUERY_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Besides cachingGateway, searchService and chunkReassemblyService are also null-checked
     * before use and may be null. eventStore and subscriptionManager are used without checks and
     * must be non-null.
     */
    public NostrQueryAdapter(
            NostrEventStore eventStore,
            NostrSearchService searchService,
            NostrSubscriptionManager subscriptionManager,
            ChunkReassemblyService chunkReassemblyService,
            CachingNostrGatewayDecorator cachingGateway,
            ObjectMapper objectMapper) {
        this.eventStore = eventStore;
        this.searchService = searchService;
        this.subscriptionManager = subscriptionManager;
        this.chunkReassemblyService = chunkReassemblyService;
        // cachingGateway is optional - null means local-cache-only mode
        this.cachingGateway = cachingGateway;
        this.objectMapper = objectMapper;
    }

    // ========== Query Operations ==========

    @Override
    public NostrQueryResponse query(NostrQueryRequest request) {
        LOGGER.debug("nostr_query kinds={} authors={} ids={} tags={} search={} limit={}",
                request.kinds() != null ? request.kinds().length : 0,
                request.authors() != null ? request.authors().length : 0,
                request.ids() != null ? request.ids().length : 0,
                request.tags() != null ? request.tags().size() : 0,
                request.search() != null ? "'" + request.search() + "'" : "null",
                request.limit());

        long startTime = System.currentTimeMillis();
        // When the request has no limit, it defaults to 100. The same limit is used on the search,
        // caching-gateway and local-store paths.
        int limit = request.limit() != null ? request.limit() : 100;

        // If full-text search is requested, delegate to search service
        if (request.search() != null && !request.search().isBlank()) {
            // A non-blank search string always takes this branch, even when cachingGateway is set.
            // Search queries therefore never reach the gateway or relays.
            return handleSearchQuery(request, limit, startTime);
        }

        // Use caching gateway for cache-aware queries with relay fallback
        if (cachingGateway != null) {
            // Build server-side filter for relay queries
            NostrServerSideFilter relayFilter = buildRelayFilter(request, limit);

            // Query with cache-first, relay fallback
            List<NostrEvent> events = cachingGateway.queryEventsWithCache(
                    relayFilter,
                    request.kinds(),
                    request.authors(),
                    limit,
                    RELAY_QUERY_TIMEOUT);

            List<NostrEventDto> dtos = events.stream()
                    .map(this::nostrEventToDto)
                    .toList();

            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.debug("nostr_query_complete count={} elapsed_ms={} source=caching_gateway",
                    dtos.size(), elapsed);

            return NostrQueryResponse.of(dtos);
        }

        // Basic query - use local store only
        NostrEventFilter filter = buildFilter(request);

        // Use chunk reassembly service if available
        List<GenericEvent> events;
        // Chunk reassembly is preferred over a plain store query whenever that service is present.
        if (chunkReassemblyService != null) {
            events = chunkReassemblyService.queryWithReassembly(filter, limit);
        } else {
            events = eventStore.query(filter, limit);
        }

        List<NostrEventDto> dtos = events.stream()
                .map(this::toDto)
                .toList();

        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.debug("nostr_query_complete count={} elapsed_ms={} source=local_only",
                dtos.size(), elapsed);

        return NostrQueryResponse.of(dtos);
    }

    /**
     * Handles queries with full-text search, applying additional filters.
     */
    private NostrQueryResponse handleSearchQuery(NostrQueryRequest request, int limit, long startTime) {
        if (searchService == null) {
            LOGGER.warn("nostr_query_search_unavailable reason=search_service_null query='{}'", request.search());
            return NostrQueryResponse.empty();
        }

        // Execute search
        List<GenericEvent> events;
        // Only a single kind narrows the search call. With two or more kinds the search runs
        // without a kind, and matchesFilters checks kinds afterwards.
        if (request.kinds() != null && request.kinds().length == 1) {
            events = searchService.searchContent(request.search(), request.kinds()[0], limit);
        } else {
            events = searchService.searchContent(request.search(), limit);
        }

        // Apply additional filters (author, id, tags) in memory
        // The search service is focused on content matching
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
     * Checks if an event DTO matches the non-search filters from the request.
     */
    private boolean matchesFilters(NostrEventDto dto, NostrQueryRequest request) {
        // Check kinds filter
        if (request.kinds() != null && request.kinds().length > 0) {
            boolean kindMatch = false;
            for (int kind : request.kinds()) {
                if (Integer.valueOf(kind).equals(dto.kind())) {
                    kindMatch = true;
                    break;
                }
            }
            if (!kindMatch) {
                return false;
            }
        }

        // Check authors filter
        if (request.authors() != null && request.authors().length > 0) {
            boolean authorMatch = false;
            for (String author : request.authors()) {
                if (author != null && author.equals(dto.pubkey())) {
                    authorMatch = true;
                    break;
                }
            }
            if (!authorMatch) {
                return false;
            }
        }

        // Check ids filter
        if (request.ids() != null && request.ids().length > 0) {
            boolean idMatch = false;
            for (String id : request.ids()) {
                if (id != null && id.equals(dto.id())) {
                    idMatch = true;
                    break;
                }
            }
            if (!idMatch) {
                return false;
            }
        }

        // Check tags filter
        if (request.tags() != null && !request.tags().isEmpty()) {
            for (Map.Entry<String, String[]> entry : request.tags().entrySet()) {
                // Handle both "p" and "#p" formats
                String tagName = entry.getKey().startsWith("#") ? entry.getKey().substring(1) : entry.getKey();
                String[] requiredValues = entry.getValue();

                if (requiredValues == null || requiredValues.length == 0) {
                    continue;
                }

                boolean tagMatch = false;
                if (dto.tags() != null) {
                    for (List<String> tag : dto.tags()) {
                        if (tag != null && !tag.isEmpty() && tagName.equals(tag.get(0))) {
                            // Check if any required value is present in the tag
                            // Tag format: ["p", "value1", "value2", ...]
                            for (String required : requiredValues) {
                                // A tag must carry at least one value after its name. A bare ["p"]
                                // never satisfies a required value.
                                if (required != null && tag.size() > 1 && tag.contains(required)) {
                                    tagMatch = true;
                                    break;
                                }
                            }
                        }
                        if (tagMatch) {
                            break;
                        }
                    }
                }

                if (!tagMatch) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds a NostrServerSideFilter for relay queries from the request.
     */
    private NostrServerSideFilter buildRelayFilter(NostrQueryRequest request, int limit) {
        NostrFilterBuilder builder = NostrFilterBuilder.newBuilder();

        if (request.ids() != null && request.ids().length > 0) {
            builder.ids(request.ids());
        }

        if (request.kinds() != null && request.kinds().length > 0) {
            builder.kinds(request.kinds());
        }

        if (request.authors() != null && request.authors().length > 0) {
            builder.authors(request.authors());
        }

        if (request.tags() != null && !request.tags().isEmpty()) {
            request.tags().forEach((key, values) -> {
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

        if (request.since() != null) {
            // since and until are epoch seconds.
            builder.since(java.time.Instant.ofEpochSecond(request.since()));
        }

        if (request.until() != null) {
            builder.until(java.time.Instant.ofEpochSecond(request.until()));
        }

        builder.limit(limit);

        return builder.build();
    }

    /**
     * Converts wallet core NostrEvent to API DTO.
     */
    private NostrEventDto nostrEventToDto(NostrEvent event) {
        // Null tags become empty lists, so the DTO tag list never holds null. Each tag is copied
        // into a new list. A null createdAt becomes 0.
        List<List<String>> tags = event.tags() != null
                ? event.tags().stream()
                        .map(tag -> tag != null ? new ArrayList<>(tag) : List.<String>of())
                        .toList()
                : List.of();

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

    /**
     * Only the local store is consulted. The caching gateway and relays are never queried here.
     */
    public Optional<NostrEventDto> findById(String eventId) {
        LOGGER.debug("nostr_find_by_id event_id={}", truncateId(eventId));

        // First check local store
        Optional<GenericEvent> local = eventStore.findById(eventId);
        if (local.isPresent()) {
            return local.map(this::toDto);
        }

        LOGGER.debug("nostr_find_by_id not_found event_id={}", truncateId(eventId));
        return Optional.empty();
    }

    public List<NostrEventDto> findByIds(List<String> eventIds) {
        // A null list throws NullPointerException here. Ids that are not found are dropped, the
        // order of the found events follows eventIds, and each id costs one store lookup.
        LOGGER.debug("nostr_find_by_ids count={}", eventIds.size());

        List<NostrEventDto> results = new ArrayList<>();
        for (String eventId : eventIds) {
            findById(eventId).ifPresent(results::add);
        }
        return results;
    }

    // ========== Search Operations ==========

    public NostrQueryResponse search(String query, int limit) {
        LOGGER.debug("nostr_search query='{}' limit={}", query, limit);

        if (searchService == null) {
            LOGGER.warn("nostr_search not_available reason=search_service_null");
            return NostrQueryResponse.empty();
        }

        List<GenericEvent> events = searchService.searchContent(query, limit);
        List<NostrEventDto> dtos = events.stream().map(this::toDto).toList();

        LOGGER.debug("nostr_search_complete query='{}' count={}", query, dtos.size());
        return NostrQueryResponse.of(dtos);
    }

    public NostrQueryResponse search(String query, int kind, int limit) {
        LOGGER.debug("nostr_search query='{}' kind={} limit={}", query, kind, limit);

        if (searchService == null) {
            LOGGER.warn("nostr_search not_available reason=search_service_null");
            return NostrQueryResponse.empty();
        }

        List<GenericEvent> events = searchService.searchContent(query, kind, limit);
        List<NostrEventDto> dtos = events.stream().map(this::toDto).toList();

        LOGGER.debug("nostr_search_complete query='{}' kind={} count={}", query, kind, dtos.size());
        return NostrQueryResponse.of(dtos);
    }

    // ========== Profile Operations ==========

    public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
        // With refresh=true the local store is skipped and only the gateway is asked. Without a
        // gateway, the result is then always empty.
        LOGGER.debug("nostr_get_profile pubkey={} refresh={}", truncatePubkey(pubkey), refresh);

        // Try local cache first (unless refresh is requested)
        if (!refresh) {
            NostrEventFilter filter = NostrEventFilter.builder()
                    .kinds(new int[]{NostrEventDto.KIND_PROFILE})
                    .authors(new String[]{pubkey})
                    .build();

            // The limit of 1 takes whichever kind 0 event by this author the store returns first.
            List<GenericEvent> cached = eventStore.query(filter, 1);
            if (!cached.isEmpty()) {
                GenericEvent profileEvent = cached.get(0);
                LOGGER.debug("nostr_get_profile found_in_cache pubkey={}", truncatePubkey(pubkey));
                // An event whose content fails to parse still yields a present Optional, holding a
                // minimal profile.
                return Optional.of(parseProfile(profileEvent));
            }
        }

        // Query relay via caching gateway
        if (cachingGateway != null) {
            LOGGER.debug("nostr_get_profile querying_relay pubkey={}", truncatePubkey(pubkey));
            try {
                NostrServerSideFilter relayFilter = NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{NostrEventDto.KIND_PROFILE})
                        .authors(new String[]{pubkey})
                        .build();

                List<NostrEvent> events = cachingGateway.queryEventsWithCache(
                        relayFilter,
                        new int[]{0},
                        new String[]{pubkey},
                        1,
                        RELAY_QUERY_TIMEOUT);

                if (!events.isEmpty()) {
                    NostrEvent profileEvent = events.get(0);
                    LOGGER.debug("nostr_get_profile found_from_relay pubkey={}", truncatePubkey(pubkey));
                    return Optional.of(nostrEventToProfileDto(profileEvent));
                }
            } catch (Exception e) {
                LOGGER.warn("nostr_get_profile relay_query_failed pubkey={} error={}", truncatePubkey(pubkey), e.getMessage());
            }
        }

        LOGGER.debug("nostr_get_profile not_found pubkey={}", truncatePubkey(pubkey));
        return Optional.empty();
    }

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

    // ========== Subscriptions ==========

    public SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback) {
        LOGGER.debug("nostr_subscribe kinds={} authors={}",
                request.kinds() != null ? request.kinds().length : 0,
                request.authors() != null ? request.authors().length : 0);

        // This generated id, not anything from the subscription manager, keys the subscriptions
        // map and is what close removes.
        String subscriptionId = UUID.randomUUID().toString();

        // Build filter for subscription
        NostrEventFilter filter = NostrEventFilter.builder()
                .kinds(request.kinds() != null ? request.kinds() : new int[0])
                .authors(request.authors() != null ? request.authors() : new String[0])
                .build();

        // Wrap callback to convert events to DTOs
        Consumer<GenericEvent> internalCallback = event -> {
            // Exceptions from conversion or from the caller's consumer are caught and logged, so
            // they do not propagate into the subscription manager's delivery.
            try {
                NostrEventDto dto = toDto(event);
                callback.accept(dto);
            } catch (Exception e) {
                LOGGER.warn("nostr_subscription_callback_error subscription_id={} error={}",
                        subscriptionId, e.getMessage());
            }
        };

        xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle handle = subscriptionManager.subscribe(filter, internalCallback);

        ManagedSubscription managed = new ManagedSubscription(subscriptionId, handle);
        subscriptions.put(subscriptionId, managed);

        LOGGER.info("nostr_subscription_created subscription_id={}", subscriptionId);
        return managed;
    }

    /**
     * Without a gateway the event is not written anywhere, because eventStore is never used for
     * writes. Every failure is logged and swallowed.
     */
    public void storeEvent(NostrEventDto event) {
        LOGGER.debug("nostr_store_event event_id={} kind={}", truncateId(event.id()), event.kind());
        try {
            // Convert DTO to NostrEvent
            List<List<String>> tags = event.tags() != null ? event.tags() : List.of();
            NostrEvent nostrEvent = new NostrEvent(
                    event.id(),
                    event.pubkey(),
                    event.kind(),
                    event.content(),
                    java.time.Instant.ofEpochSecond(event.createdAt()),
                    tags,
                    event.sig()
            );

            // Store using caching gateway which will cache the event
            if (cachingGateway != null) {
                cachingGateway.storeEvent(nostrEvent);
                LOGGER.info("nostr_store_event_complete event_id={} kind={}", truncateId(event.id()), event.kind());
            } else {
                LOGGER.warn("nostr_store_event_skipped reason=no_caching_gateway event_id={}", truncateId(event.id()));
            }
        } catch (Exception e) {
            LOGGER.warn("nostr_store_event_failed event_id={} error={}", truncateId(event.id()), e.getMessage());
            // Don't throw - this is best-effort
        }
    }

    // ========== Cache Management ==========

    public CacheStats getCacheStats() {
        try {
            long eventCount = 0;
            long newestTimestamp = 0;
            long oldestTimestamp = Long.MAX_VALUE;

            // Count events by kind and get timestamp ranges
            int[] kinds = {NostrEventDto.KIND_PROFILE, NostrEventDto.KIND_TEXT_NOTE,
                    NostrEventDto.KIND_NIP60_PROOF, NostrEventDto.KIND_NIP60_HISTORY,
                    NostrEventDto.KIND_NIP60_WALLET, NostrEventDto.KIND_NIP60_WALLET_REPLACEABLE};
            for (int kind : kinds) {
                long count = eventStore.countByKind(kind);
                eventCount += count;
            }

            // Approximate timestamp range from a sample of events
            NostrEventFilter filter = NostrEventFilter.builder()
                    .kinds(kinds)
                    .build();
            // Oldest and newest come from a sample of at most 100 events, not from the whole
            // store.
            List<GenericEvent> sample = eventStore.query(filter, 100);
            for (GenericEvent event : sample) {
                long ts = event.getCreatedAt();
                if (ts > newestTimestamp) {
                    newestTimestamp = ts;
                }
                if (ts < oldestTimestamp) {
                    oldestTimestamp = ts;
                }
            }
            // Long.MAX_VALUE marks an empty sample. It is reset so that an empty store reports 0
            // for both timestamps.
            if (oldestTimestamp == Long.MAX_VALUE) {
                oldestTimestamp = 0;
            }

            // The second field is always 0 here.
            return new CacheStats(eventCount, 0, oldestTimestamp, newestTimestamp, searchService != null);

        } catch (Exception e) {
            LOGGER.warn("nostr_cache_stats_error error={}", e.getMessage());
            return CacheStats.empty();
        }
    }

    public void clearCache() {
        LOGGER.info("nostr_clear_cache requested (not implemented - events are persistent)");
    }

    // ========== Private Helpers ==========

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
            builder.since(java.time.Instant.ofEpochSecond(request.since()));
        }

        if (request.until() != null) {
            builder.until(java.time.Instant.ofEpochSecond(request.until()));
        }

        if (request.search() != null && !request.search().isBlank()) {
            builder.search(request.search());
        }

        if (request.tags() != null) {
            request.tags().forEach((key, values) -> {
                // Handle both "p" and "#p" formats
                String tagName = key.startsWith("#") ? key.substring(1) : key;
                builder.tag(tagName, values);
            });
        }

        return builder.build();
    }

    /**
     * Every tag list starts with its code. A GenericTag then appends its attribute values, with a
     * null attribute or value becoming "". Any other tag type yields a one-element list holding
     * only the code.
     */
    private NostrEventDto toDto(GenericEvent event) {
        // Convert tags from BaseTag list to List<List<String>>
        List<List<String>> tags = new ArrayList<>();
        if (event.getTags() != null) {
            for (BaseTag tag : event.getTags()) {
                List<String> tagList = new ArrayList<>();
                tagList.add(extractTagCode(tag));
                if (tag instanceof GenericTag genericTag) {
                    List<ElementAttribute> attrs = genericTag.getAttributes();
                    if (attrs != null) {
                        for (ElementAttribute attr : attrs) {
                            Object val = attr != null ? attr.value() : null;
                            tagList.add(val != null ? val.toString() : "");
                        }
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
     * For a GenericTag, the code comes from the reflected field; a null code or a read failure
     * gives "". For other tags, the code is the toString text before the first "[", so "abc[x]"
     * gives "abc". Text without "[" is returned whole.
     */
    private String extractTagCode(BaseTag tag) {
        if (tag instanceof GenericTag) {
            try {
                Object code = GENERIC_TAG_CODE_FIELD.get(tag);
                return code != null ? code.toString() : "";
            } catch (IllegalAccessException e) {
                LOGGER.warn("nostr_extract_tag_code_failed error={}", e.getMessage());
                return "";
            }
        }
        String str = tag.toString();
        if (str.contains("[")) {
            return str.substring(0, str.indexOf("["));
        }
        return str;
    }

    private NostrProfileDto parseProfile(GenericEvent event) {
        String pubkey = event.getPubKey() != null ? event.getPubKey().toString() : null;
        String content = event.getContent();

        try {
            if (content != null && !content.isBlank()) {
                NostrProfileDto.ProfileMetadata metadata =
                        objectMapper.readValue(content, NostrProfileDto.ProfileMetadata.class);
                return NostrProfileDto.fromEvent(toDto(event), metadata);
            }
        } catch (Exception e) {
            LOGGER.warn("nostr_parse_profile_failed pubkey={} error={}", truncatePubkey(pubkey), e.getMessage());
        }

        // Return minimal profile if parsing fails
        return NostrProfileDto.minimal(pubkey);
    }

    private NostrProfileDto nostrEventToProfileDto(NostrEvent event) {
        String pubkey = event.pubkey();
        String content = event.content();

        try {
            if (content != null && !content.isBlank()) {
                NostrProfileDto.ProfileMetadata metadata =
                        objectMapper.readValue(content, NostrProfileDto.ProfileMetadata.class);
                return NostrProfileDto.fromEvent(nostrEventToDto(event), metadata);
            }
        } catch (Exception e) {
            LOGGER.warn("nostr_parse_profile_failed pubkey={} error={}", truncatePubkey(pubkey), e.getMessage());
        }

        // Return minimal profile if parsing fails
        return NostrProfileDto.minimal(pubkey);
    }

    /**
     * Values longer than 16 characters are cut to their first 8 plus "...", so a 64-character key
     * logs as 11 characters. Values of 16 characters or fewer are logged whole, and null passes
     * through.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    private String truncateId(String id) {
        if (id != null && id.length() > 16) {
            return id.substring(0, 8) + "...";
        }
        return id;
    }

    /**
     * Managed subscription wrapper for lifecycle management.
     */
    private class ManagedSubscription implements SubscriptionHandle {

        private final String subscriptionId;
        private final xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle delegate;
        private final AtomicBoolean active = new AtomicBoolean(true);

        ManagedSubscription(String subscriptionId, xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle delegate) {
            this.subscriptionId = subscriptionId;
            this.delegate = delegate;
        }

        public String id() {
            return subscriptionId;
        }

        public boolean isActive() {
            return active.get();
        }

        public void close() {
            // compareAndSet lets only the first close call unsubscribe and deregister. Repeated or
            // concurrent calls do nothing.
            if (active.compareAndSet(true, false)) {
                subscriptionManager.unsubscribe(delegate);
                subscriptions.remove(subscriptionId);
                LOGGER.info("nostr_subscription_closed subscription_id={}", subscriptionId);
            }
        }
    }
}
