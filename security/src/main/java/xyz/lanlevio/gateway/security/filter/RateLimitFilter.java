package xyz.lanlevio.gateway.security.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Global rate limit filter.
 *
 * An anonymous request is keyed by its {@link ClientIpResolver resolved} client address.
 *
 * A NIP-98 request is keyed by its {@code pubkey} — and not only by it: {@link
 * #doFilterInternal} charges that pubkey budget and the source-address budget on the SAME
 * request, and sheds it if EITHER is exhausted. One address can authenticate any number of
 * distinct pubkeys, which makes the address bucket the bound on a caller's total.
 *
 * <p>An API-key request is governed by its own per-key budget instead — the address budget is
 * not applied there, so two keys behind one NAT do not throttle each other.
 *
 * <p>An authenticated internal service is governed by a budget keyed on its service principal.
 */
public class RateLimitFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RateLimitFilter.class);

    // HTTP Headers
    private static final String HEADER_RATE_LIMIT = "X-RateLimit-Limit";
    private static final String HEADER_RATE_REMAINING = "X-RateLimit-Remaining";
    private static final String HEADER_RATE_RESET = "X-RateLimit-Reset";
    private static final String REQUEST_ID_HEADER = "X-Request-ID";

    // Content Type
    private static final String CONTENT_TYPE_JSON = "application/json";

    // Rate limit window: 1 minute
    private static final Duration DEFAULT_REFRESH_PERIOD = Duration.ofMinutes(1);

    // Caching configuration (prevent unbounded growth)
    private static final int DEFAULT_MAX_LIMITERS = 10_000;
    private static final Duration DEFAULT_LIMITER_TTL = Duration.ofMinutes(15);

    // Requests per minute for an UNAUTHENTICATED caller, keyed by resolved source address.
    private static final int DEFAULT_ANONYMOUS_LIMIT = 60;

    // Requests per minute per pubkey for a NIP-98 caller.
    private static final int DEFAULT_AUTHENTICATED_LIMIT = 300;

    // Ceiling across every NIP-98 request arriving from one resolved address, summed over the
    // pubkey buckets the caller spreads its keys across. 10x the per-pubkey default.
    private static final int DEFAULT_ADDRESS_AGGREGATE_LIMIT = 3_000;

    // Ceiling for an INTERNAL SERVICE identity, keyed on the service principal rather than
    // client IP.
    private static final int DEFAULT_INTERNAL_SERVICE_LIMIT = 6_000;
    private static final String ROLE_INTERNAL_SERVICE = "ROLE_INTERNAL_SERVICE";

    // Per-client rate limiters cache (client ID -> RateLimiter)
    private final Cache<String, RateLimiter> rateLimiters;

    private final ObjectMapper objectMapper;

    // Configured limits (requests per minute).
    private final int anonymousLimit;
    private final int authenticatedLimit;
    private final int addressAggregateLimit;
    private final int internalServiceLimit;

    // Resolves a request's source address
    private final ClientIpResolver clientIpResolver;

    /**
     * Creates a new RateLimitFilter with default cache configuration.
     *
     * @param objectMapper JSON serialization
     */
    public RateLimitFilter(ObjectMapper objectMapper) {
        // Default limits and zero trusted proxies, through the chain below.
        this(objectMapper, DEFAULT_MAX_LIMITERS, DEFAULT_LIMITER_TTL);
    }

    /**
     * Creates a RateLimitFilter with default limits and no trusted proxies.
     *
     * @param objectMapper JSON serialization
     * @param maxLimiters  Maximum number of limiters to cache
     * @param limiterTtl   TTL for idle limiters
     */
    public RateLimitFilter(ObjectMapper objectMapper, int maxLimiters, Duration limiterTtl) {
        // Zero trusted proxies and an anonymous limit of 60 per minute.
        this(objectMapper, maxLimiters, limiterTtl, DEFAULT_ANONYMOUS_LIMIT, 0);
    }

    /**
     * Creates a RateLimitFilter honouring explicit anonymous limit (requests per minute) and
     * client IP resolution.
     *
     * @param objectMapper      JSON serialization
     * @param maxLimiters       Maximum number of limiters to cache
     * @param limiterTtl        TTL for idle limiters
     * @param anonymousLimit    requests per minute for unauthenticated callers
     * @param trustedProxyCount number of proxies the backend trusts to append an address to a
     *                          forwarded chain
     */
    public RateLimitFilter(ObjectMapper objectMapper, int maxLimiters, Duration limiterTtl,
                           int anonymousLimit, int trustedProxyCount) {
        this(objectMapper, maxLimiters, limiterTtl, anonymousLimit, trustedProxyCount,
                DEFAULT_AUTHENTICATED_LIMIT);
    }

    /**
     * Creates a RateLimitFilter honouring explicit anonymous and authenticated limits and client
     * IP resolution.
     *
     * @param objectMapper      JSON serialization
     * @param maxLimiters       Maximum number of limiters to cache
     * @param limiterTtl        TTL for idle limiters
     * @param anonymousLimit    requests per minute for unauthenticated callers
     * @param trustedProxyCount number of proxies the backend trusts to append an address to a
     *                          forwarded chain
     * @param authenticatedLimit requests per minute per pubkey for NIP-98 callers
     */
    public RateLimitFilter(ObjectMapper objectMapper, int maxLimiters, Duration limiterTtl,
                           int anonymousLimit, int trustedProxyCount, int authenticatedLimit) {
        this(objectMapper, maxLimiters, limiterTtl, anonymousLimit, trustedProxyCount,
                authenticatedLimit, DEFAULT_ADDRESS_AGGREGATE_LIMIT);
    }

    /**
     * Creates a RateLimitFilter honouring explicit limits and client IP resolution, including the
     * per-address ceiling that bounds the sum of the pubkey budgets one address can claim.
     *
     * @param objectMapper         JSON serialization
     * @param maxLimiters          Maximum number of limiters to cache
     * @param limiterTtl           TTL for idle limiters
     * @param anonymousLimit       requests per minute for unauthenticated callers
     * @param trustedProxyCount    number of proxies the backend trusts to append an address to a
     *                             forwarded chain
     * @param authenticatedLimit   requests per minute per pubkey for NIP-98 callers
     * @param addressAggregateLimit requests per minute per source address across ALL pubkeys
     */
    public RateLimitFilter(ObjectMapper objectMapper, int maxLimiters, Duration limiterTtl,
                           int anonymousLimit, int trustedProxyCount, int authenticatedLimit,
                           int addressAggregateLimit) {
        this(objectMapper, maxLimiters, limiterTtl, anonymousLimit, trustedProxyCount,
                authenticatedLimit, addressAggregateLimit, DEFAULT_INTERNAL_SERVICE_LIMIT);
    }

    /**
     * Creates a RateLimitFilter honouring all configured limits and client IP resolution.
     *
     * @param objectMapper         JSON serialization
     * @param maxLimiters          Maximum number of limiters to cache
     * @param limiterTtl           TTL for idle limiters
     * @param anonymousLimit       requests per minute for unauthenticated callers
     * @param trustedProxyCount    number of proxies the backend trusts to append an address to a
     *                             forwarded chain
     * @param authenticatedLimit     requests per minute per pubkey for NIP-98 callers
     * @param addressAggregateLimit  requests per minute per source address across ALL pubkeys
     * @param internalServiceLimit   requests per minute for an authenticated internal service
     */
    public RateLimitFilter(ObjectMapper objectMapper, int maxLimiters, Duration limiterTtl,
                           int anonymousLimit, int trustedProxyCount, int authenticatedLimit,
                           int addressAggregateLimit, int internalServiceLimit) {
        this.objectMapper = objectMapper;
        this.anonymousLimit = anonymousLimit;
        this.authenticatedLimit = authenticatedLimit;
        this.addressAggregateLimit = addressAggregateLimit;
        this.internalServiceLimit = internalServiceLimit;
        // Built once here, so every address-derived key (addr: and anon:) is resolved the same
        // way.
        this.clientIpResolver = new ClientIpResolver(trustedProxyCount);
        // All bucket kinds share this one cache and its size cap. Many distinct anonymous
        // addresses can evict pubkey, address or service limiters, and an evicted limiter returns
        // full on its next request.
        this.rateLimiters = Caffeine.newBuilder()
                .maximumSize(maxLimiters)
                .expireAfterAccess(limiterTtl)
                .build();
    }

    /**
     * @deprecated the registry is ignored; use
     *             {@link #RateLimitFilter(ObjectMapper, int, Duration, int, int)}
     */
    @Deprecated
    public RateLimitFilter(RateLimiterRegistry registry, ObjectMapper objectMapper) {
        // Default limits apply and the registry's configuration is never read. The warning fires
        // only when a registry was actually passed.
        this(objectMapper);
        if (registry != null) {
            LOGGER.warn("rate_limit_registry_ignored effect=configured_limits_are_NOT_in_use "
                    + "action=use_the_explicit_limit_constructor");
        }
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        // An API-key caller is governed by its own per-key budget.
        Optional<ApiKeyAuthentication> authOpt = SecurityContext.getAuthentication();

        // Branch order decides the budget: an API key wins over the internal-service role, which
        // wins over NIP-98. So an API-key request is never charged to the address aggregate.
        if (authOpt.isPresent()) {
            ApiKeyAuthentication auth = authOpt.get();
            int limit = auth.rateLimit().requestsPerMinute();
            // The limit is read from the key's own record on every request; getOrCreateRateLimiter
            // updates a cached limiter whose limit differs.
            if (!consume(auth.clientId(), limit, request, response)) return;
        } else {
            // An authenticated internal service is keyed on its service principal rather than
            // client IP.
            Optional<String> internalServiceId = authenticatedInternalServiceId();
            if (internalServiceId.isPresent()) {
                // The svc: prefix keeps a service name apart from the nostr:, addr: and anon: keys
                // in the shared cache.
                if (!consume("svc:" + internalServiceId.get(), internalServiceLimit, request, response)) {
                    LOGGER.warn("rate_limit_internal_service_exceeded service_id={} limit={}",
                            internalServiceId.get(), internalServiceLimit);
                    return;
                }
            } else {
                Optional<NostrAuthentication> nostrOpt = SecurityContext.getNostrAuthentication();
                if (nostrOpt.isPresent()) {
                    // Two budgets, charged on the SAME request, and the request is shed if EITHER is
                    // exhausted.
                    String pubkey = nostrOpt.get().pubkey();
                    // Defaults are 300 per pubkey against 3,000 per address, so ten pubkeys from
                    // one address can each run at full rate before the address bucket starts
                    // shedding.
                    RateLimiter pubkeyBucket = getOrCreateRateLimiter("nostr:" + pubkey,
                            authenticatedLimit);

                    // Aggregate ceiling across all pubkeys arriving from one source address.
                    String address = clientIpResolver.resolve(request);
                    // addr: is separate from anon:, so one address's anonymous traffic and its
                    // NIP-98 traffic draw on different budgets.
                    RateLimiter addressBucket = getOrCreateRateLimiter("addr:" + address,
                            addressAggregateLimit);

                    // acquirePermission() mutates, so both are called before any branch and each
                    // bucket is charged on every request.
                    boolean pubkeyOk = pubkeyBucket.acquirePermission();
                    // As a result, a request refused by the pubkey bucket still spends an address
                    // permit, and the reverse.
                    boolean addressOk = addressBucket.acquirePermission();

                    // Report whichever bucket has fewer permits left.
                    if (remaining(pubkeyBucket) <= remaining(addressBucket)) {
                        // Both remaining counts are read after both acquisitions; a tie reports
                        // the pubkey bucket.
                        addRateLimitHeaders(response, pubkeyBucket, authenticatedLimit);
                    } else {
                        addRateLimitHeaders(response, addressBucket, addressAggregateLimit);
                    }

                    // The pubkey bucket is checked first, so when both buckets are empty the
                    // address warning is not logged.
                    if (!pubkeyOk) {
                        sendRateLimitExceeded(request, response);
                        return;
                    }
                    if (!addressOk) {
                        LOGGER.warn("rate_limit_address_aggregate_exceeded address={} limit={} note="
                                + "many_distinct_pubkeys_from_one_address_or_a_key_rolling_caller",
                                address, addressAggregateLimit);
                        sendRateLimitExceeded(request, response);
                        return;
                    }
                } else if (!consume("anon:" + clientIpResolver.resolve(request), anonymousLimit,
                        request, response)) {
                    // Anonymous callers are keyed by their resolved source address.
                    return;
                }
            }
        }

        // Reached only when the applicable budget granted a permit (both budgets, for NIP-98).
        filterChain.doFilter(request, response);
    }

    /**
     * Consumes one permit from the given client's limiter and stamps the HTTP response accordingly.
     * Emits {@code X-RateLimit-*} on every response (success headers or 429 body), and short-
     * circuits with a 429 when the bucket is empty.
     */
    private boolean consume(String clientId, int limit, HttpServletRequest request,
                            HttpServletResponse response) throws IOException {
        RateLimiter rateLimiter = getOrCreateRateLimiter(clientId, limit);
        // Returns at once: a zero timeout means an empty bucket gives false instead of waiting.
        boolean permitted = rateLimiter.acquirePermission();
        // Set before the 429 decision, so rejected responses carry the headers too.
        addRateLimitHeaders(response, rateLimiter, limit);
        if (!permitted) {
            sendRateLimitExceeded(request, response);
            return false;
        }
        return true;
    }

    /**
     * Gets or creates a rate limiter for a specific client.
     * Each limiter allows its limit per 1-minute refresh period.
     */
    private RateLimiter getOrCreateRateLimiter(String clientId, int limitPerMinute) {
        // The cache key is the client identifier as given.
        String cacheKey = clientId;
        // Cache.get runs the loader at most once per absent key, so concurrent first requests
        // share one limiter.
        RateLimiter limiter = rateLimiters.get(cacheKey, ignored -> RateLimiter.of(cacheKey,
                RateLimiterConfig.custom()
                        .limitForPeriod(limitPerMinute)
                        .limitRefreshPeriod(DEFAULT_REFRESH_PERIOD)
                        .timeoutDuration(Duration.ZERO) // No waiting, fail immediately
                        .build()));

        // Cached limiters are keyed by the raw clientId, so a config change (e.g. raising a
        // client's limit) would not take effect until the limiter is evicted. Update it in place.
        if (limiter != null
                && limiter.getRateLimiterConfig().getLimitForPeriod() != limitPerMinute) {
            // Only the API-key branch passes a limit that can vary between requests; the other
            // limits are final fields and never trigger this.
            limiter.changeLimitForPeriod(limitPerMinute);
        }
        return limiter;
    }

    /**
     * Adds rate limit headers to the response.
     */
    private void addRateLimitHeaders(HttpServletResponse response, RateLimiter rateLimiter, int limit) {
        response.setHeader(HEADER_RATE_LIMIT, String.valueOf(limit));
        response.setHeader(HEADER_RATE_REMAINING, String.valueOf(remaining(rateLimiter)));
        response.setHeader(HEADER_RATE_RESET, String.valueOf(60)); // Fixed 1-minute window
    }

    /**
     * Available permits, floored at 0 because the reported value can be negative.
     */
    private static int remaining(RateLimiter rateLimiter) {
        return Math.max(0, rateLimiter.getMetrics().getAvailablePermissions());
    }

    /**
     * The authenticated principal's name when it carries the internal-service role — empty
     * otherwise (anonymous, unauthenticated, or without that role).
     */
    private static Optional<String> authenticatedInternalServiceId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A null authorities collection is treated like a missing role instead of being streamed.
        if (auth == null || !auth.isAuthenticated() || auth.getAuthorities() == null) {
            return Optional.empty();
        }
        boolean isService = auth.getAuthorities().stream()
                .anyMatch(a -> ROLE_INTERNAL_SERVICE.equals(a.getAuthority()));
        if (!isService) {
            return Optional.empty();
        }
        // A null or blank name yields empty, so that caller is limited by the NIP-98 or anonymous
        // branch instead of a service budget.
        return Optional.ofNullable(auth.getName()).filter(n -> !n.isBlank());
    }

    /**
     * Sends HTTP 429 Rate Limit Exceeded response.
     */
    private void sendRateLimitExceeded(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(429);
        response.setContentType(CONTENT_TYPE_JSON);
        response.setHeader("Retry-After", "60"); // Retry after 1 minute

        // Use the request ID already set on the response
        String requestId = response.getHeader(REQUEST_ID_HEADER);
        // requestId is whatever an earlier filter put on the response; if none did, it is null.
        ErrorResponse errorResponse = ErrorResponse.withTraceId(
                ErrorCode.RATE_LIMIT_EXCEEDED,
                "Rate limit exceeded. Please retry after the reset period.",
                requestId
        );

        // A serialization failure must not turn the 429 into an error page: log it and fall back
        // to a minimal hand-written body.
        try {
            objectMapper.writeValue(response.getWriter(), errorResponse);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("rate_limit_response_serialization_failed request_id={} error={}",
                    requestId, e.toString());
            // The hand-built JSON carries only the error code and trace_id.
            response.getWriter().write(
                    "{\"error\":{\"code\":\"RATE_LIMIT_EXCEEDED\",\"trace_id\":\""
                            + requestId + "\"}}");
        }
    }

    /**
     * Gets the current size of the rate limiter cache.
     */
    int trackedLimiterCount() {
        // An estimate: expired or evicted entries may still be counted until maintenance runs.
        return (int) rateLimiters.estimatedSize();
    }

    /**
     * Performs cleanup of expired rate limiters from the cache.
     * Note: In production, this is handled automatically by the cache's expireAfterAccess policy.
     */
    void cleanUpLimiters() {
        // Forces pending expiry and eviction so that trackedLimiterCount reflects them.
        rateLimiters.cleanUp();
        // Caffeine automatically evicts idle entries based on configured TTL
    }
}
