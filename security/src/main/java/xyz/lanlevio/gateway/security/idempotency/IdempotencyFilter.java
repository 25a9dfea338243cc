/*
 * Replays a stored response when an authenticated client repeats a state-changing request to a
 * configured path with the same X-Idempotency-Key. Requests pass through untouched unless the
 * method mutates state, the normalized path matches, the key is present and well formed, and a
 * user id is found. The cache key hashes the user, key, method, path and body together, so a
 * change to any of them counts as a new request. On a miss the response is buffered, stored in the
 * IdempotencyStore if it is 2xx and small enough, and then copied to the client.
 */
package xyz.lanlevio.gateway.security.idempotency;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.gateway.security.crypto.DigestPool;
import xyz.lanlevio.gateway.security.filter.CachedBodyRequestWrapper;
import xyz.lanlevio.gateway.security.filter.PathPrefixMatcher;

/**
 * Runs once per request dispatch as a OncePerRequestFilter; the store, path set and lifetime are
 * fixed at construction.
 */
public class IdempotencyFilter extends OncePerRequestFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdempotencyFilter.class);

    public static final String IDEMPOTENCY_HEADER = "X-Idempotency-Key";
    public static final String IDEMPOTENCY_REPLAYED_HEADER = "X-Idempotency-Replayed";

    private static final Duration DEFAULT_CACHE_TTL = Duration.ofHours(24);

    /** Default content type for cached responses. */
    private static final String DEFAULT_CONTENT_TYPE = "application/json";

    /** Maximum length for idempotency keys to prevent DoS. */
    private static final int MAX_IDEMPOTENCY_KEY_LENGTH = 200;

    /** Allowed characters for idempotency keys (URL-safe). */
    private static final Pattern IDEMPOTENCY_KEY_PATTERN =
            Pattern.compile("^[A-Za-z0-9_.:-]+$");

    /** Maximum body size to cache (256 KB) — prevents OOM from large responses. */
    private static final int MAX_CACHED_BODY_BYTES = 262144;
    /**
     * Turns the SHA-256 digest into lowercase hex characters for the cache key.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * A zero byte placed between key fields, so user "ab" with key "c" and user "a" with key "bc"
     * produce different hashes.
     */
    private static final byte[] SEPARATOR = new byte[]{0};

    private final IdempotencyStore idempotencyStore;
    private final Duration cacheTtl;
    private final Set<String> idempotentPaths;

    public IdempotencyFilter(IdempotencyStore idempotencyStore, Set<String> idempotentPaths) {
        this(idempotencyStore, idempotentPaths, DEFAULT_CACHE_TTL);
    }

    public IdempotencyFilter(IdempotencyStore idempotencyStore, Set<String> idempotentPaths, Duration cacheTtl) {
        this.idempotencyStore = idempotencyStore;
        // Immutable copy, so later changes to the caller's set do not change which paths are
        // matched.
        this.idempotentPaths = Set.copyOf(idempotentPaths);
        this.cacheTtl = cacheTtl;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        // SECURITY: Normalize path to prevent bypass attacks
        String path;
        try {
            // The normalized path is used both for path matching and in the cache key; any input
            // it rejects gets a 400 and the chain is not run.
            path = PathPrefixMatcher.securityPath(request.getRequestURI());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("security_path_rejected filter=idempotency reason={} method={}",
                    e.getMessage(), request.getMethod());
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed request path");
            return;
        }

        if (!isMutatingMethod(request.getMethod()) || !isIdempotentPath(path)) {
            chain.doFilter(request, response);
            return;
        }

        String idempotencyKey = request.getHeader(IDEMPOTENCY_HEADER);

        // A missing key is not an error: the request runs normally and nothing is cached.
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            LOGGER.debug("idempotency_no_key path={} method={}", path, request.getMethod());
            chain.doFilter(request, response);
            return;
        }

        // SECURITY: Validate idempotency key format to prevent DoS via cache exhaustion
        if (idempotencyKey.length() > MAX_IDEMPOTENCY_KEY_LENGTH ||
                !IDEMPOTENCY_KEY_PATTERN.matcher(idempotencyKey).matches()) {
            // Only the length is logged, never the rejected value; for example "order 123" fails
            // the pattern because of the space and gets a 400.
            LOGGER.warn("idempotency_key_rejected path={} length={}", path, idempotencyKey.length());
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid " + IDEMPOTENCY_HEADER);
            return;
        }

        // The user id is part of the cache key, so two users sending the same key never share a
        // cached response; without a user id the request is not deduplicated.
        String userId = extractUserId(request);
        if (userId == null) {
            LOGGER.debug("idempotency_skipped reason=unauthenticated path={}", path);
            chain.doFilter(request, response);
            return;
        }

        // An existing wrapper is reused, and this same wrapper is passed down the chain, so the
        // handler receives the body that was hashed.
        CachedBodyRequestWrapper bodyRequest = request instanceof CachedBodyRequestWrapper cached
                ? cached : new CachedBodyRequestWrapper(request);
        String cacheKey = buildCacheKey(userId, idempotencyKey, bodyRequest.getMethod(), path, bodyRequest.getCachedBody());
        request = bodyRequest;

        // On a hit the stored response is written and the chain is skipped entirely.
        Optional<CachedResponse> cachedResponse = idempotencyStore.get(cacheKey);
        if (cachedResponse.isPresent()) {
            LOGGER.info("idempotency_cache_hit key={} path={} user={}",
                truncateKey(idempotencyKey), path, truncateUserId(userId));
            writeCachedResponse(response, cachedResponse.get());
            return;
        }

        // Buffers everything the handler writes, so its status and bytes can be inspected and
        // stored before the client sees them.
        ContentCachingResponseWrapper wrappedResponse = new ContentCachingResponseWrapper(response);
        try {
            chain.doFilter(request, wrappedResponse);

            // SECURITY: Only cache smaller responses to prevent memory exhaustion
            if (isSuccessful(wrappedResponse.getStatus()) &&
                    wrappedResponse.getContentAsByteArray().length <= MAX_CACHED_BODY_BYTES) {

                // A missing content type is recorded as application/json, so the replay always
                // carries one.
                CachedResponse toCache = new CachedResponse(
                    wrappedResponse.getStatus(),
                    wrappedResponse.getContentAsByteArray(),
                    wrappedResponse.getContentType() != null ? wrappedResponse.getContentType() : DEFAULT_CONTENT_TYPE
                );
                idempotencyStore.put(cacheKey, toCache, cacheTtl);
                LOGGER.debug("idempotency_cached key={} status={} size={}",
                    truncateKey(idempotencyKey), wrappedResponse.getStatus(), wrappedResponse.getContentAsByteArray().length);
            } else if (!isSuccessful(wrappedResponse.getStatus())) {
                LOGGER.debug("idempotency_not_cached key={} status={} reason=non_2xx",
                    truncateKey(idempotencyKey), wrappedResponse.getStatus());
            } else {
                // A 2xx body over 262144 bytes is sent normally but not stored, so repeats run the
                // handler again.
                LOGGER.debug("idempotency_not_cached key={} status={} reason=body_too_large size={}",
                    truncateKey(idempotencyKey), wrappedResponse.getStatus(),
                    wrappedResponse.getContentAsByteArray().length);
            }
        } finally {
            // Runs even if the chain throws, so whatever was buffered still reaches the client;
            // without this call the buffered body would never be written.
            wrappedResponse.copyBodyToResponse();
        }
    }

    private boolean isMutatingMethod(String method) {
        return PathPrefixMatcher.isStateChangingMethod(method);
    }

    private boolean isIdempotentPath(String path) {
        return PathPrefixMatcher.matchesAny(path, idempotentPaths);
    }

    /**
     * 2xx only: a 204 counts as success, a 302 does not.
     */
    private boolean isSuccessful(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * A Nostr authentication's pubkey takes precedence over a "userId" request attribute; the
     * result is null if neither exists.
     */
    private String extractUserId(HttpServletRequest request) {
        Optional<NostrAuthentication> nostrAuthOpt = SecurityContext.getNostrAuthentication();
        if (nostrAuthOpt.isPresent()) {
            return nostrAuthOpt.get().pubkey();
        }

        Object userId = request.getAttribute("userId");
        if (userId != null) {
            return userId.toString();
        }

        return null;
    }

    private String buildCacheKey(String userId, String idempotencyKey, String method, String path, byte[] body) {
        // The body is hashed on its own first, so the outer digest covers a fixed-length field;
        // the method is uppercased so "post" and "POST" give the same key, and a null body hashes
        // like an empty one.
        byte[] digest = DigestPool.sha256(
                userId.getBytes(StandardCharsets.UTF_8),
                SEPARATOR,
                idempotencyKey.getBytes(StandardCharsets.UTF_8),
                SEPARATOR,
                method.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                SEPARATOR,
                path.getBytes(StandardCharsets.UTF_8),
                SEPARATOR,
                DigestPool.sha256(body == null ? new byte[0] : body));
        return "idempotency:" + HEX.formatHex(digest);
    }

    /**
     * Only the status, the content type and the X-Idempotency-Replayed marker are set; a null or
     * empty body writes nothing to the stream.
     */
    private void writeCachedResponse(HttpServletResponse response, CachedResponse cached) throws IOException {
        response.setStatus(cached.status());

        if (cached.contentType() != null) {
            response.setContentType(cached.contentType());
        }

        response.setHeader(IDEMPOTENCY_REPLAYED_HEADER, "true");

        if (cached.body() != null && cached.body().length > 0) {
            response.getOutputStream().write(cached.body());
        }
    }

    /**
     * Truncates an idempotency key for safe logging.
     */
    private String truncateKey(String key) {
        if (key == null || key.length() <= 24) {
            return key;
        }
        // A 30-character key becomes its first 12 characters, "...", and its last 8, 23 characters
        // in all; keys of 24 characters or fewer are logged whole.
        return key.substring(0, 12) + "..." + key.substring(key.length() - 8);
    }

    /**
     * Truncates a user ID for safe logging.
     */
    private String truncateUserId(String userId) {
        if (userId == null || userId.length() <= 16) {
            return userId;
        }
        // A 64-character pubkey is logged as its first 8 characters plus "...".
        return userId.substring(0, 8) + "...";
    }
}
