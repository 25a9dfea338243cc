package xyz.lanlevio.gateway.security.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;

/**
 * Path-specific rate limiting filter that enforces different rate limits for different endpoints.
 *
 * <p>This filter applies stricter rate limits to expensive write operations (receive, send)
 * compared to global read operations. Rate limits are enforced per authenticated {@code pubkey},
 * or — for unauthenticated requests and for paths configured in {@code addressKeyedPaths}
 * — per source address.
 *
 * <p><b>Endpoints and Rate Limits:</b>
 * <ul>
 *   <li>POST /api/v1/wallet/receive - 10 requests/minute (mint quote creation)</li>
 *   <li>POST /api/v1/wallet/send - 20 requests/minute (token minting)</li>
 *   <li>POST /api/v1/wallet/vouchers - 20 requests/minute (voucher creation)</li>
 * </ul>
 *
 * <p><b>Exclusions:</b>
 * <ul>
 *   <li>Read-only operations (GET, HEAD, OPTIONS) - not rate limited by this filter</li>
 *   <li>Other write operations not in the rate limit map - pass through</li>
 * </ul>
 *
 * <p><b>Rate Limiting Strategy:</b>
 * <ul>
 *   <li>Path-specific counters (not global)</li>
 *   <li>Per authenticated pubkey identification</li>
 *   <li>1-minute refresh window rate limiter per (path, client) combination</li>
 *   <li>Each path has its own independent rate limiter</li>
 *   <li>Resilience4j manages counting and automatic reset</li>
 * </ul>
 *
 * <p><b>Security:</b>
 * <ul>
 *   <li>Prevents wallet mint abuse — per-pubkey limiting bounds one key to its own budget</li>
 *   <li>Reduces DoS risk on expensive operations</li>
 *   <li>Client identifier truncated in logs (see {@link #truncateClientId})</li>
 *   <li>A caller who rolls a fresh keypair per request is not separated by pubkey; the
 *       per-source-address ceiling applied by {@link RateLimitFilter} on NIP-98 authenticated
 *       traffic is what bounds that caller</li>
 * </ul>
 *
 * <p><b>HTTP Response Headers:</b>
 * <ul>
 *   <li>{@code X-RateLimit-Limit: 10} (or appropriate limit for the path)</li>
 *   <li>{@code X-RateLimit-Remaining: N} (requests left in current window)</li>
 *   <li>{@code X-RateLimit-Reset: 60} (seconds until window resets)</li>
 * </ul>
 *
 * <p><b>Rate Limit Exceeded Response:</b>
 * <ul>
 *   <li>HTTP 429 Too Many Requests</li>
 *   <li>Retry-After: 60 header</li>
 *   <li>JSON error body with trace_id</li>
 * </ul>
 *
 * @see RateLimitFilter
 * @see io.github.resilience4j.ratelimiter.RateLimiter
 */
public class PathRateLimitFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathRateLimitFilter.class);

    // HTTP Headers
    private static final String HEADER_RATE_LIMIT = "X-RateLimit-Limit";
    private static final String HEADER_RATE_REMAINING = "X-RateLimit-Remaining";
    private static final String HEADER_RATE_RESET = "X-RateLimit-Reset";
    private static final String REQUEST_ID_HEADER = "X-Request-ID";

    // Content Type
    private static final String CONTENT_TYPE_JSON = "application/json";

    // Default rate limits per endpoint (requests per minute)
    private static final int DEFAULT_RECEIVE_LIMIT = 10;
    private static final int DEFAULT_SEND_LIMIT = 20;

    // Rate limit window: 1 minute
    private static final Duration REFRESH_PERIOD = Duration.ofMinutes(1);

    // Caching configuration (prevent unbounded growth)
    private static final int DEFAULT_MAX_LIMITERS = 10_000;
    private static final Duration DEFAULT_LIMITER_TTL = Duration.ofMinutes(15);

    // Number of trusted forwarding proxies when no resolver is given: trust no forwarded hops.
    private static final int DEFAULT_TRUSTED_PROXY_COUNT = 0;

    /**
     * Path-specific rate limiters cache.
     * Key: "{path}:{clientId}" - Value: RateLimiter instance configured for that path.
     */
    private final Cache<String, RateLimiter> rateLimiters;

    private final ObjectMapper objectMapper;

    // Path prefix -> requests per minute, most specific prefix first.
    private final Map<String, Integer> pathLimits;

    // Resolves a request's source address for address-keyed buckets
    private final ClientIpResolver clientIpResolver;

    // Paths whose rate-limit identity is the source address even when the caller authenticated
    private final Set<String> addressKeyedPaths;

    // Metrics tracking
    private final AtomicLong rateLimitExceededCount = new AtomicLong(0);

    /**
     * Creates a new PathRateLimitFilter with default rate limits.
     *
     * @param objectMapper JSON serialization
     */
    public PathRateLimitFilter(ObjectMapper objectMapper) {
        // Map.of has no defined iteration order, and the constructor re-sorts the keys, so the
        // order written here does not decide which prefix wins. Send and vouchers use the same
        // 20/min value but each gets its own bucket.
        this(objectMapper, java.util.Map.of(
                "/api/v1/wallet/receive", DEFAULT_RECEIVE_LIMIT,
                "/api/v1/wallet/send", DEFAULT_SEND_LIMIT,
                "/api/v1/wallet/vouchers", DEFAULT_SEND_LIMIT
        ));
    }

    /**
     * Creates a PathRateLimitFilter with custom path-specific rate limits.
     * Uses default caching configuration (max 10,000 limiters, 15-minute TTL).
     *
     * @param objectMapper JSON serialization
     * @param pathLimits   Map of path -> requests per minute
     */
    public PathRateLimitFilter(ObjectMapper objectMapper, Map<String, Integer> pathLimits) {
        this(objectMapper, pathLimits, DEFAULT_MAX_LIMITERS, DEFAULT_LIMITER_TTL);
    }

    /**
     * Creates a PathRateLimitFilter with custom path-specific rate limits and caching configuration.
     *
     * @param objectMapper      JSON serialization
     * @param pathLimits        Map of path -> requests per minute
     * @param maxLimiters       Maximum number of limiters to cache
     * @param limiterTtl        TTL for idle limiters
     */
    public PathRateLimitFilter(ObjectMapper objectMapper, Map<String, Integer> pathLimits,
                               int maxLimiters, Duration limiterTtl) {
        // Uses DEFAULT_TRUSTED_PROXY_COUNT; pass a resolver through the longer constructor to
        // trust forwarding proxies.
        this(objectMapper, pathLimits, maxLimiters, limiterTtl,
                new ClientIpResolver(DEFAULT_TRUSTED_PROXY_COUNT));
    }

    /**
     * Creates a PathRateLimitFilter with path limits, cache shape, and an explicit client IP
     * resolver.
     *
     * @param objectMapper      JSON serialization
     * @param pathLimits        Map of path -> requests per minute; an empty map leaves the
     *                          filter enforcing nothing
     * @param maxLimiters       Maximum number of limiters to cache
     * @param limiterTtl        TTL for idle limiters
     * @param clientIpResolver  resolves a request's source address
     */
    public PathRateLimitFilter(ObjectMapper objectMapper, Map<String, Integer> pathLimits,
                               int maxLimiters, Duration limiterTtl,
                               ClientIpResolver clientIpResolver) {
        // No address-keyed paths, so every NIP-98 authenticated request is keyed by its pubkey.
        this(objectMapper, pathLimits, maxLimiters, limiterTtl, clientIpResolver, Set.of());
    }

    /**
     * Creates a PathRateLimitFilter with path limits, cache shape, client IP resolution, and
     * the paths whose rate-limit identity is the source address.
     *
     * @param objectMapper      JSON serialization
     * @param pathLimits        Map of path -> requests per minute
     * @param maxLimiters       Maximum number of limiters to cache
     * @param limiterTtl        TTL for idle limiters
     * @param clientIpResolver  resolves a request's source address
     * @param addressKeyedPaths paths that are always keyed by source address; each must be
     *                          covered by a configured limit
     */
    public PathRateLimitFilter(ObjectMapper objectMapper, Map<String, Integer> pathLimits,
                               int maxLimiters, Duration limiterTtl,
                               ClientIpResolver clientIpResolver, Set<String> addressKeyedPaths) {
        // Copied first, so the check below and every later lookup see one immutable set.
        // Set.copyOf throws a NullPointerException on a null set or a null element.
        this.addressKeyedPaths = Set.copyOf(addressKeyedPaths);
        this.objectMapper = objectMapper;
        // Sorted before the coverage check and before any request, because findLimit and
        // buildRateLimiterKey both depend on this order.
        this.pathLimits = orderMostSpecificFirst(pathLimits);
        this.clientIpResolver = clientIpResolver;

        // Every address-keyed path must be covered by a configured rate limit.
        for (String addressKeyed : this.addressKeyedPaths) {
            // An address-keyed path that no limit key matches would never reach
            // getClientIdentifier, because findLimit returns empty and the request passes through.
            // Throwing here makes that setting fail at startup instead of silently doing nothing.
            boolean covered = this.pathLimits.keySet().stream()
                    .anyMatch(limited -> PathPrefixMatcher.matches(addressKeyed, limited));
            if (!covered) {
                throw new IllegalArgumentException(
                        "address-keyed path '" + addressKeyed + "' is covered by no rate limit of its "
                                + "own, so keying it by address would buy nothing. Configured limits: "
                                + this.pathLimits.keySet());
            }
        }

        // One cache holds every (path, client) limiter. If there are more than maxLimiters
        // entries, or a limiter sits idle past limiterTtl, the entry is dropped and that client's
        // next request starts with a fresh, full bucket. With the defaults, 15 idle minutes is
        // well past the 1-minute window, so expiry only drops limiters whose window has already
        // refilled.
        this.rateLimiters = Caffeine.newBuilder()
                .maximumSize(maxLimiters)
                .expireAfterAccess(limiterTtl)
                .build();

        LOGGER.info("path_rate_limit_filter_initialized paths={}", pathLimits.keySet());
    }

    /**
     * Orders the limit map longest-prefix-first, so that lookups iterating over it match the
     * most specific prefix first. Key order breaks ties for determinism.
     */
    private static Map<String, Integer> orderMostSpecificFirst(Map<String, Integer> pathLimits) {
        Map<String, Integer> ordered = new LinkedHashMap<>();
        // Example: keys /api/v1/wallet (14 chars) and /api/v1/wallet/send (19 chars) come out with
        // /api/v1/wallet/send first, so a send request gets the send limit rather than the broader
        // one. Keys of equal length fall back to alphabetical order.
        pathLimits.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, Integer> e) -> e.getKey().length())
                        .reversed()
                        .thenComparing(Map.Entry::getKey))
                .forEach(e -> ordered.put(e.getKey(), e.getValue()));
        // LinkedHashMap keeps the sorted insertion order, and the wrapper stops it changing after
        // construction.
        return Collections.unmodifiableMap(ordered);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        String method = request.getMethod();
        String path;
        try {
            // The path is normalised before the method check, so a malformed URI gets a 400 even
            // on a GET that would otherwise pass through unlimited.
            path = PathPrefixMatcher.securityPath(request.getRequestURI());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("security_path_rejected filter=path_rate_limit reason={} method={}",
                    e.getMessage(), method);
            // The exception message goes only to the log; the client sees a fixed text.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed request path");
            return;
        }

        // Only rate limit write operations (POST, PUT, PATCH, DELETE)
        if (!isWriteMethod(method)) {
            filterChain.doFilter(request, response);
            return;
        }

        // Check if this write path has a specific rate limit
        Optional<Integer> limitOpt = findLimit(path);
        if (limitOpt.isEmpty()) {
            // Not a rate-limited write path - pass through
            filterChain.doFilter(request, response);
            return;
        }

        int limit = limitOpt.get();
        // The identity depends on the path, because address-keyed paths ignore the authenticated
        // pubkey.
        String clientId = getClientIdentifier(request, path);
        String rateLimiterKey = buildRateLimiterKey(path, clientId);
        // The key and the limit both come from the same first match over pathLimits, so a given
        // key is always created with the same limit.
        RateLimiter rateLimiter = getOrCreateRateLimiter(rateLimiterKey, limit);

        // Never blocks: with timeoutDuration zero, an empty bucket returns false at once instead
        // of holding the request thread.
        boolean permitted = rateLimiter.acquirePermission();

        // Add rate limit headers to response
        addRateLimitHeaders(response, rateLimiter, limit);

        // Headers are already set by this point, so a 429 also carries X-RateLimit-Remaining,
        // floored at 0.
        if (!permitted) {
            // Counts every rejection across all paths and clients. It is atomic because one filter
            // instance serves concurrent requests.
            long count = rateLimitExceededCount.incrementAndGet();
            LOGGER.warn("path_rate_limit_exceeded client_id={} path={} method={} limit={}/min total_exceeded={}",
                    truncateClientId(clientId), path, method, limit, count);
            sendRateLimitExceeded(request, response, clientId);
            return;
        }

        LOGGER.debug("path_rate_limit_check_passed client_id={} path={} remaining={} limit={}/min",
                truncateClientId(clientId), path, rateLimiter.getMetrics().getAvailablePermissions(), limit);

        // Continue to next filter in chain
        filterChain.doFilter(request, response);
    }

    /**
     * Checks if the HTTP method is a state-changing operation.
     *
     * @param method HTTP method (GET, POST, etc.)
     * @return true if method is state-changing (POST, PUT, PATCH, DELETE)
     */
    private boolean isWriteMethod(String method) {
        return PathPrefixMatcher.isStateChangingMethod(method);
    }

    /**
     * Finds the rate limit for the given path.
     * Checks if the request path starts with any configured path prefix.
     *
     * @param path request path (e.g., "/api/v1/wallet/receive")
     * @return rate limit (requests per minute) or empty if no specific limit configured
     */
    private Optional<Integer> findLimit(String path) {
        // First match wins. Because the map is ordered longest key first, that match is the most
        // specific prefix.
        for (Map.Entry<String, Integer> entry : pathLimits.entrySet()) {
            if (PathPrefixMatcher.matches(path, entry.getKey())) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Extracts client identifier from the request.
     *
     * <p><b>Authenticated NIP-98 requests</b> are keyed by their {@code pubkey}, unless the path
     * is address-keyed.
     *
     * <p>Unauthenticated requests, and every request to an address-keyed path, are keyed by
     * source address so the bucket stays per-caller rather than pooling every stranger into one
     * shared budget.
     *
     * @param request HTTP request
     * @param path    the rate-limited path being evaluated
     * @return client identifier, prefixed {@code pubkey:} or {@code ip:}
     */
    private String getClientIdentifier(HttpServletRequest request, String path) {
        // Address-keyed paths are always keyed by source address, even for authenticated callers.
        if (!PathPrefixMatcher.matchesAny(path, addressKeyedPaths)) {
            // Only a Nip98AuthFilter.NostrAuthenticationToken in the context counts; any other
            // authentication, or none, falls back to the address.
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (auth instanceof Nip98AuthFilter.NostrAuthenticationToken token) {
                // The pubkey: and ip: prefixes keep a pubkey and an address string from ever
                // sharing a bucket.
                return "pubkey:" + token.getNostrAuth().pubkey();
            }
        }
        return "ip:" + clientIpResolver.resolve(request);
    }

    /**
     * Builds a unique key for the rate limiter.
     * Combines the matched path prefix and client ID to ensure each path has its own limiter.
     *
     * @param path     request path
     * @param clientId client identifier (pubkey: or ip:)
     * @return unique rate limiter key
     */
    private String buildRateLimiterKey(String path, String clientId) {
        // Find the matching path prefix to use as the key
        String pathPrefix = pathLimits.keySet().stream()
                .filter(prefix -> PathPrefixMatcher.matches(path, prefix))
                .findFirst()
                .orElse(path);

        // Example: a POST to /api/v1/wallet/send by pubkey abc gives
        // /api/v1/wallet/send:pubkey:abc. The prefix comes from the same ordered first match as
        // findLimit, so every path matching one prefix shares that prefix's bucket. orElse(path)
        // is not reached from doFilterInternal, which calls this only after findLimit matched.
        return pathPrefix + ":" + clientId;
    }

    /**
     * Gets or creates a rate limiter for the given key.
     * Each limiter has an independent 1-minute refresh period.
     *
     * @param key             unique limiter identifier
     * @param limitPerMinute  max requests per minute
     * @return RateLimiter instance
     */
    private RateLimiter getOrCreateRateLimiter(String key, int limitPerMinute) {
        // A cached limiter keeps the limit it was built with. That holds because pathLimits is
        // fixed after construction and the key carries the prefix that chose the limit. Cache.get
        // runs the loader at most once per absent key, so concurrent first requests share one
        // limiter.
        return rateLimiters.get(key, ignored -> RateLimiter.of(key,
                RateLimiterConfig.custom()
                        .limitForPeriod(limitPerMinute)
                        .limitRefreshPeriod(REFRESH_PERIOD)
                        .timeoutDuration(Duration.ZERO) // No waiting, fail immediately
                        .build()));
    }

    /**
     * Adds rate limit headers to the HTTP response.
     *
     * @param response    HTTP response
     * @param rateLimiter rate limiter instance
     * @param limit       configured limit for the path
     */
    private void addRateLimitHeaders(HttpServletResponse response, RateLimiter rateLimiter, int limit) {
        response.setHeader(HEADER_RATE_LIMIT, String.valueOf(limit));
        // getAvailablePermissions can report below zero, hence the floor.
        response.setHeader(HEADER_RATE_REMAINING,
                String.valueOf(Math.max(0, rateLimiter.getMetrics().getAvailablePermissions())));
        response.setHeader(HEADER_RATE_RESET, String.valueOf(60)); // Fixed 1-minute window
    }

    /**
     * Sends HTTP 429 Rate Limit Exceeded response.
     *
     * @param request  HTTP request
     * @param response HTTP response
     * @param clientId client identifier
     * @throws IOException if response writing fails
     */
    private void sendRateLimitExceeded(HttpServletRequest request, HttpServletResponse response, String clientId)
            throws IOException {
        response.setStatus(429);
        response.setContentType(CONTENT_TYPE_JSON);
        response.setHeader("Retry-After", "60"); // Retry after 1 minute

        // Read from the request headers; when the header is absent, requestId is null and is
        // passed to withTraceId as null.
        String requestId = request.getHeader(REQUEST_ID_HEADER);
        ErrorResponse errorResponse = ErrorResponse.withTraceId(
                ErrorCode.RATE_LIMIT_EXCEEDED,
                "Rate limit exceeded for this endpoint. Please retry after 60 seconds.",
                requestId
        );

        objectMapper.writeValue(response.getWriter(), errorResponse);
    }

    /**
     * Truncates client ID for logging (security + privacy).
     * Shows first 8 and last 8 characters of pubkey for debugging.
     *
     * @param clientId client identifier (format: "pubkey:xxxxxxxx...")
     * @return truncated identifier
     */
    private String truncateClientId(String clientId) {
        // This runs before the length shortcut because a value containing CR or LF could otherwise
        // break across log lines, however short it is.
        if (clientId != null && (clientId.indexOf('\n') >= 0 || clientId.indexOf('\r') >= 0)) {
            return "<malformed>";
        }
        // Identifiers of 20 characters or fewer, such as most ip: values, are logged in full.
        if (clientId == null || clientId.length() <= 20) {
            return clientId;
        }
        if (clientId.startsWith("pubkey:")) {
            // 7 is the length of "pubkey:".
            String pubkey = clientId.substring(7);
            // A clientId over 20 characters leaves at least 14 pubkey characters, and this check
            // keeps the two 8-character slices from overlapping. Example: a 64-character hex
            // pubkey is logged as pubkey:, its first 8, "...", and its last 8, 26 characters in
            // all.
            if (pubkey.length() > 16) {
                return "pubkey:" + pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
            }
        }
        // Long ip: values, and pubkeys of 16 characters or fewer, are returned whole.
        return clientId;
    }

    /**
     * Gets the count of rate limit exceeded events across all paths.
     *
     * @return cumulative count of 429 responses
     */
    public long getRateLimitExceededCount() {
        return rateLimitExceededCount.get();
    }

    /**
     * Gets the current size of the rate limiter cache.
     *
     * @return number of active rate limiters
     */
    int trackedLimiterCount() {
        // An estimate: expired or evicted entries may still be counted until cache maintenance
        // runs, which cleanUpLimiters forces.
        return (int) rateLimiters.estimatedSize();
    }

    /**
     * Performs cleanup of the rate limiter cache.
     * Note: Caffeine automatically evicts idle entries based on configured TTL.
     */
    void cleanUpLimiters() {
        // Applies pending expiry and size eviction now rather than on some later cache access.
        rateLimiters.cleanUp();
    }
}
