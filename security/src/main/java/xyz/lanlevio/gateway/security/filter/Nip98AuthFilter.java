package xyz.lanlevio.gateway.security.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import nostr.crypto.schnorr.Schnorr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.gateway.security.crypto.DigestPool;
import xyz.lanlevio.gateway.security.crypto.Nip01EventId;

/**
 * Servlet filter that authenticates requests via NIP-98 HTTP Auth.
 *
 * <p>Validates:
 * <ul>
 *   <li>Event kind is 27235</li>
 *   <li>Timestamp is within configured acceptance window</li>
 *   <li>Event ID is not previously used (replay prevention)</li>
 *   <li>URL tag matches request URL</li>
 *   <li>Method tag matches request method</li>
 *   <li>Payload tag matches SHA-256 of request body (for state-changing methods)</li>
 *   <li>Signature is valid</li>
 * </ul>
 *
 * <h3>NIP-98 Authorization Header Format</h3>
 * <pre>
 * Authorization: Nostr base64(event)
 * </pre>
 *
 * <h3>NIP-98 Event Tags</h3>
 * <ul>
 *   <li>{@code ["u", "https://api.example.com/api/v1/profiles"]} - Target URL</li>
 *   <li>{@code ["method", "POST"]} - HTTP method</li>
 *   <li>{@code ["payload", "sha256hex..."]} - SHA-256 of request body (required for state-changing methods)</li>
 * </ul>
 */
public class Nip98AuthFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip98AuthFilter.class);

    private static final HexFormat HEX = HexFormat.of();
    private static final String AUTH_HEADER = "Authorization";
    private static final String NOSTR_SCHEME = "Nostr ";
    private static final String REQUEST_ID_HEADER = "X-Request-ID";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final int NIP98_KIND = 27235;
    private static final Duration DEFAULT_TIME_WINDOW = Duration.ofSeconds(60);

    private final ObjectMapper objectMapper;
    private final Duration timeWindow;
    private final Set<String> protectedPaths;
    private final Set<String> publicWritePaths;
    private final Set<String> publicReadPaths;
    private final Nip98ReplayStore eventIdCache;
    private final String publicBaseUrl;
    // Whether the insecure header-derived URL fallback is permitted when no public base URL
    // is configured — see getFullRequestUrl(). The warning flag makes the fallback warn once
    // per filter instance rather than per request.
    private final boolean allowInsecureHeaderUrlBinding;
    private final AtomicBoolean fallbackWarningLogged = new AtomicBoolean(false);

    // Optional resolver for the pubkey's explicit permission grants. Defaulted to a constant
    // no-grants resolver so constructions without one produce the baseline (bare
    // ROLE_NOSTR_USER) authorities.
    private final Nip98PermissionResolver permissionResolver;

    /**
     * Creates a new NIP-98 authentication filter.
     *
     * @param objectMapper ObjectMapper for JSON parsing
     * @param protectedPaths Paths to apply NIP-98 authentication
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths) {
        // All delegating constructors default to a 60 s window, a fresh replay cache per filter,
        // no base URL, the no-grants resolver and the header-URL fallback enabled.
        this(objectMapper, protectedPaths, Set.of(), DEFAULT_TIME_WINDOW, new Nip98EventIdCache());
    }

    /**
     * Creates a new NIP-98 authentication filter with a public-base-URL binding origin.
     *
     * @param objectMapper ObjectMapper for JSON parsing
     * @param protectedPaths Paths to apply NIP-98 authentication
     * @param publicWritePaths Write endpoints that pass without NIP-98 authentication
     * @param publicBaseUrl Configured origin for NIP-98 {@code u} binding (used as-is behind proxies)
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths, String publicBaseUrl) {
        this(objectMapper, protectedPaths, publicWritePaths, DEFAULT_TIME_WINDOW, new Nip98EventIdCache(), publicBaseUrl);
    }

    /**
     * Creates a new NIP-98 authentication filter.
     *
     * @param objectMapper ObjectMapper for JSON parsing
     * @param protectedPaths Paths to apply NIP-98 authentication
     * @param publicWritePaths Write endpoints that pass without NIP-98 authentication
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths) {
        this(objectMapper, protectedPaths, publicWritePaths, DEFAULT_TIME_WINDOW, new Nip98EventIdCache());
    }

    /**
     * Creates a new NIP-98 authentication filter with custom time window.
     *
     * @param objectMapper ObjectMapper for JSON parsing
     * @param protectedPaths Paths to apply NIP-98 authentication
     * @param publicWritePaths Write endpoints that pass without NIP-98 authentication
     * @param timeWindow Acceptance window for event timestamps
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths, Duration timeWindow) {
        this(objectMapper, protectedPaths, publicWritePaths, timeWindow, new Nip98EventIdCache());
    }

    /**
     * Creates a new NIP-98 authentication filter with custom time window and
     * replay cache.
     *
     * @param objectMapper ObjectMapper for JSON parsing
     * @param protectedPaths Paths to apply NIP-98 authentication
     * @param publicWritePaths Write endpoints that pass without NIP-98 authentication
     * @param timeWindow Acceptance window for event timestamps
     * @param eventIdCache Bounded replay-prevention cache
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths, Duration timeWindow,
                           Nip98EventIdCache eventIdCache) {
        this(objectMapper, protectedPaths, publicWritePaths, timeWindow, eventIdCache, null);
    }

    /**
     * Creates a new NIP-98 authentication filter with a bounded replay cache and
     * an explicit public base URL for NIP-98 URL binding.
     *
     * @param objectMapper ObjectMapper for JSON parsing
     * @param protectedPaths Paths to apply NIP-98 authentication
     * @param publicWritePaths Write endpoints that pass without NIP-98 authentication
     * @param timeWindow Acceptance window for event timestamps
     * @param eventIdCache Bounded replay-prevention cache
     * @param publicBaseUrl Optional configured origin used as the NIP-98 {@code u}
     *        binding host. When set, the filter builds the request URL from this
     *        single trusted origin and the request's path+query, ignoring
     *        client-controlled {@code Host} / {@code X-Forwarded-*} headers.
     *        When {@code null} or blank the filter falls back to header-derived
     *        URLs.
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths, Duration timeWindow,
                           Nip98EventIdCache eventIdCache, String publicBaseUrl) {
        this(objectMapper, protectedPaths, publicWritePaths, Set.of(), timeWindow, eventIdCache, publicBaseUrl);
    }

    /**
     * Full-control constructor — adds optional {@code publicReadPaths}, on which read
     * methods pass without NIP-98 authentication. Existing constructors delegate with an
     * empty set, so reads on protected paths require authentication.
     *
     * @param publicReadPaths Paths on which read methods need no NIP-98 authentication
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths,
                           Set<String> publicReadPaths, Duration timeWindow, Nip98EventIdCache eventIdCache,
                           String publicBaseUrl) {
        this(objectMapper, protectedPaths, publicWritePaths, publicReadPaths, timeWindow, eventIdCache,
                publicBaseUrl, Nip98PermissionResolver.NONE);
    }

    /**
     * Full-control constructor — additionally wires the {@link Nip98PermissionResolver} that
     * supplies each authenticated pubkey's explicit permission grants, which WIDEN the token;
     * existing constructors default to {@link Nip98PermissionResolver#NONE} (baseline
     * {@code ROLE_NOSTR_USER} only).
     *
     * @param permissionResolver Resolves the pubkey's granted {@code ROLE_*} authorities
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths,
                           Set<String> publicReadPaths, Duration timeWindow, Nip98EventIdCache eventIdCache,
                           String publicBaseUrl, Nip98PermissionResolver permissionResolver) {
        this(objectMapper, protectedPaths, publicWritePaths, publicReadPaths, timeWindow, eventIdCache,
                publicBaseUrl, permissionResolver, true);
    }

    /**
     * Adds {@code allowInsecureHeaderUrlBinding}. When {@code true}, if
     * {@code publicBaseUrl} is unset the filter warns once and falls back to
     * {@linkplain #getFullRequestUrlFromHeaders(HttpServletRequest) header-derived}
     * binding. When {@code false}, a missing base URL fails closed instead of
     * trusting client-controlled {@code X-Forwarded-*}/{@code Host} headers.
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths,
                           Set<String> publicReadPaths, Duration timeWindow, Nip98EventIdCache eventIdCache,
                           String publicBaseUrl, Nip98PermissionResolver permissionResolver,
                           boolean allowInsecureHeaderUrlBinding) {
        this.objectMapper = objectMapper;
        // The path sets are copied into immutable sets, so later changes to the caller's sets have
        // no effect. Set.copyOf also rejects null elements.
        this.protectedPaths = Set.copyOf(protectedPaths);
        this.publicWritePaths = Set.copyOf(publicWritePaths);
        this.publicReadPaths = Set.copyOf(publicReadPaths);
        // A bare "/" (or any wildcard) in a public-path set makes isPublic* true for
        // every request, which disables caller authentication for all protected paths.
        // Refuse that configuration outright at construction time so a misconfiguration
        // fails the app to start rather than silently exposing every route.
        rejectWildcardPublicPaths("publicWritePaths", this.publicWritePaths);
        rejectWildcardPublicPaths("publicReadPaths", this.publicReadPaths);
        this.timeWindow = timeWindow;
        this.eventIdCache = eventIdCache;
        this.publicBaseUrl = normalizePublicBaseUrl(publicBaseUrl);
        this.allowInsecureHeaderUrlBinding = allowInsecureHeaderUrlBinding;
        // A null resolver is replaced by NONE, so resolvePermissions never dereferences null.
        this.permissionResolver = permissionResolver == null ? Nip98PermissionResolver.NONE : permissionResolver;
    }

    /**
     * Same defaults as the shorter constructors: a fresh replay cache, no base URL, the no-grants
     * resolver and the header fallback allowed.
     */
    public Nip98AuthFilter(ObjectMapper objectMapper, Set<String> protectedPaths, Set<String> publicWritePaths,
                           Set<String> publicReadPaths, Duration timeWindow) {
        this(objectMapper, protectedPaths, publicWritePaths, publicReadPaths, timeWindow, new Nip98EventIdCache(), null);
    }

    /**
     * A wildcard public-path entry would make {@link #isPublicWritePath}/
     * {@link #isPublicReadPath} match every request, silently disabling NIP-98 caller
     * authentication. Reject at construction so the misconfiguration cannot reach runtime.
     */
    private static void rejectWildcardPublicPaths(String which, Set<String> paths) {
        for (String p : paths) {
            // Any wildcard entry rejects the whole set, and the thrown exception stops
            // construction.
            if (PathPrefixMatcher.isWildcard(p)) {
                throw new IllegalArgumentException(
                        "Nip98AuthFilter: " + which + " contains a wildcard entry (\"" + p + "\"), which would "
                        + "exempt EVERY path from NIP-98 authentication. List the specific prefixes that are "
                        + "public instead.");
            }
        }
    }

    /**
     * Canonicalises the configured public base URL for NIP-98 {@code u} binding.
     *
     * <p>Returns {@code null} (fall back to header-derived binding) for
     * {@code null} or blank input. For a set value it strips trailing slashes
     * so an origin with and without a trailing slash binds the same, then
     * validates that the result is a bare HTTP(S) origin. Misconfiguration
     * fails startup instead of silently changing the NIP-98 host binding.
     */
    private static String normalizePublicBaseUrl(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Drop trailing slashes so the host can be joined with the
        // request path (which always begins with "/") without doubling the
        // separator slash.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.isEmpty()) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "gateway.security.nip98.public-base-url is malformed: '" + value + "' is not a valid URI ("
                            + e.getMessage() + ")", e);
        }
        String scheme = uri.getScheme();
        // The scheme check ignores case, but the value is returned with the case as written.
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException(
                    "gateway.security.nip98.public-base-url must be an absolute http(s) origin "
                            + "(e.g. https://gateway.example); got: '" + value + "'");
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException(
                    "gateway.security.nip98.public-base-url must include a host "
                            + "(e.g. https://gateway.example); got: '" + value + "'");
        }
        boolean hasPath = uri.getPath() != null && !uri.getPath().isEmpty();
        if (hasPath || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException(
                    "gateway.security.nip98.public-base-url must be a bare origin with no path, query or "
                            + "fragment (e.g. https://gateway.example); got: '" + value + "'");
        }
        return trimmed;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String requestId = getOrCreateRequestId(request, response);
        // Route/matcher decisions use the normalized security path, while URL binding
        // still uses request.getRequestURI() (see getFullRequestUrl).
        final String path;
        try {
            // securityPath throws IllegalArgumentException for a path it cannot normalise. That
            // case is answered with 400 before any protected-path decision.
            path = PathPrefixMatcher.securityPath(request.getRequestURI());
        } catch (IllegalArgumentException malformedPath) {
            LOGGER.warn("security_path_rejected reason={} method={} request_id={}",
                    malformedPath.getMessage(), request.getMethod(), requestId);
            sendError(response, 400, ErrorCode.VALIDATION_FAILED, "Malformed request path", requestId);
            return;
        }

        // Unprotected paths skip everything below, including Spring context binding.
        if (!isProtectedPath(path)) {
            filterChain.doFilter(request, response);
            return;
        }

        // Skip NIP-98 verification if already authenticated by a prior filter
        if (SecurityContextHolder.getContext().getAuthentication() != null
                && SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
            filterChain.doFilter(request, response);
            return;
        }

        String authHeader = request.getHeader(AUTH_HEADER);

        // The scheme prefix is matched case-sensitively, so "nostr " counts as no Nostr header.
        // Public-path exemptions apply only here, when no Nostr header is present. A request that
        // does send one on a public path is still fully validated and gets a 401 if it fails.
        if (authHeader == null || !authHeader.startsWith(NOSTR_SCHEME)) {
            if (!isPublicForMethod(path, request.getMethod())) {
                LOGGER.warn("nip98_auth_required path={} method={} reason=missing_nostr_auth request_id={}",
                        path, request.getMethod(), requestId);
                sendError(response, HttpServletResponse.SC_UNAUTHORIZED,
                        ErrorCode.AUTH_MISSING_API_KEY, "NIP-98 authentication required", requestId);
                return;
            }
            filterChain.doFilter(request, response);
            return;
        }

        // Cache the request body for later hash verification
        final CachedBodyRequestWrapper wrappedRequest;
        try {
            // An existing wrapper is reused so the body is cached once and the hash below sees the
            // same bytes the handler will read.
            wrappedRequest = (request instanceof CachedBodyRequestWrapper cached)
                    ? cached
                    : new CachedBodyRequestWrapper(request);
        } catch (CachedBodyRequestWrapper.BodyTooLargeException tooLarge) {
            // Request body exceeded the cache-wrapper cap.
            LOGGER.warn("nip98_request_body_too_large bytes={} limit={} request_id={}",
                    tooLarge.actualBytes(), tooLarge.limitBytes(), requestId);
            sendError(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                    ErrorCode.VALIDATION_FAILED, "Request body too large", requestId);
            return;
        } catch (IOException e) {
            LOGGER.error("nip98_request_body_read_failed request_id={} error={}", requestId, e.getMessage());
            sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.VALIDATION_FAILED, "Failed to read request body", requestId);
            return;
        }

        try {
            String base64Event = authHeader.substring(NOSTR_SCHEME.length());
            NostrAuthentication auth = validateNip98Event(base64Event, wrappedRequest, requestId);

            // NIP-98 binds ONLY the pubkey to the signed {@code u} (full request URL,
            // incl. query) and HTTP method. For write methods we therefore enforce one
            // extra rule: an authenticated caller may only write to the resource that IS
            // their own identity (/api/v1/profiles/{their-pubkey}). Without this, a valid
            // NIP-98 auth for caller A targeting profile B would let A overwrite B's data.
            if (isWriteMethod(wrappedRequest.getMethod())) {
                // The event pubkey is not lowercased, so the path segment must match it exactly,
                // case included. A null result means no profile pubkey is in the path and the
                // check is skipped.
                String pathPubkey = extractPubkeyFromPath(path);
                if (pathPubkey != null && !pathPubkey.equals(auth.pubkey())) {
                    LOGGER.warn("nip98_auth_failed path={} reason=pubkey_mismatch "
                                    + "auth_pubkey={} path_pubkey={} request_id={}",
                            path, auth.truncatedPubkey(), truncatePubkey(pathPubkey), requestId);
                    // A pubkey mismatch answers 403 rather than 401, because the caller's own auth
                    // event was valid.
                    sendError(response, HttpServletResponse.SC_FORBIDDEN,
                            ErrorCode.AUTH_INVALID_API_KEY, "Cannot modify another user's profile", requestId);
                    return;
                }
            }

            SecurityContext.setNostrAuthentication(auth);

            // Bind Spring Security's NostrAuthenticationToken so @AuthenticationPrincipal
            // resolves in controllers. The baseline ROLE_NOSTR_USER is ALWAYS granted;
            // ROLE_* authorities resolved from the caller's grants WIDEN it. Resolver
            // failures collapse to the baseline.
            java.util.List<org.springframework.security.core.authority.SimpleGrantedAuthority> authorities =
                    java.util.stream.Stream.concat(
                            java.util.stream.Stream.of("ROLE_NOSTR_USER"),
                            resolvePermissions(auth.pubkey()).stream())
                    .distinct()
                    .map(org.springframework.security.core.authority.SimpleGrantedAuthority::new)
                    .toList();
            org.springframework.security.authentication.AbstractAuthenticationToken springAuth =
                    new NostrAuthenticationToken(auth, authorities);
            SecurityContextHolder.getContext().setAuthentication(springAuth);

            LOGGER.info("nip98_auth_success pubkey={} path={} method={} request_id={}",
                    auth.truncatedPubkey(), path, wrappedRequest.getMethod(), requestId);

            // The Nostr and Spring contexts are cleared after the chain returns, even on
            // exception. This keeps a pooled thread from carrying this caller's identity into its
            // next request.
            try {
                filterChain.doFilter(wrappedRequest, response);
            } finally {
                SecurityContext.clear();
                SecurityContextHolder.clearContext();
            }

        } catch (Nip98AuthException e) {
            LOGGER.warn("nip98_auth_failed path={} reason={} request_id={}",
                    path, e.getMessage(), requestId);
            // Every validation failure message, including the mismatch reasons, is returned to the
            // client in the response body.
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED,
                    ErrorCode.AUTH_INVALID_API_KEY, e.getMessage(), requestId);
        }
    }

    /**
     * Validates the NIP-98 auth event.
     */
    private NostrAuthentication validateNip98Event(String base64Event, CachedBodyRequestWrapper request, String requestId)
            throws Nip98AuthException {

        byte[] eventBytes;
        try {
            // This is the standard Base64 alphabet, so URL-safe input ('-' or '_') fails here.
            eventBytes = Base64.getDecoder().decode(base64Event);
        } catch (IllegalArgumentException e) {
            throw new Nip98AuthException("Invalid base64 encoding");
        }

        JsonNode event;
        try {
            // Invalid UTF-8 bytes are replaced during decoding rather than rejected, so only a
            // JSON parse failure lands in the catch.
            event = objectMapper.readTree(new String(eventBytes, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new Nip98AuthException("Invalid JSON in auth event");
        }

        int kind = event.path("kind").asInt(-1);
        if (kind != NIP98_KIND) {
            throw new Nip98AuthException("Invalid event kind: expected 27235, got " + kind);
        }

        String eventId = event.path("id").asText(null);
        String pubkey = event.path("pubkey").asText(null);
        // A missing created_at defaults to 0, the epoch, which always falls outside the window. A
        // missing kind defaults to -1, which fails the kind check above.
        long createdAt = event.path("created_at").asLong(0);
        String sig = event.path("sig").asText(null);
        // A missing content is treated as an empty string, and that same value feeds the id
        // recomputation.
        String content = event.path("content").asText("");

        if (eventId == null || pubkey == null || sig == null) {
            throw new Nip98AuthException("Missing required fields in auth event");
        }

        // Normalize eventId to lowercase before bound-id/replay/signature checks
        eventId = eventId.toLowerCase(Locale.ROOT);

        Instant eventTime = Instant.ofEpochSecond(createdAt);
        Instant now = Instant.now();
        // Both bounds are exclusive of anything beyond timeWindow. With now = 1000 s and a 60 s
        // window, created_at from 940 to 1060 is accepted.
        if (eventTime.isBefore(now.minus(timeWindow)) || eventTime.isAfter(now.plus(timeWindow))) {
            throw new Nip98AuthException("Auth event timestamp outside acceptable window");
        }

        String eventUrl = null;
        String eventMethod = null;
        String payloadHash = null;

        JsonNode tags = event.path("tags");
        if (tags.isArray()) {
            for (JsonNode tag : tags) {
                // Non-array tags and tags with fewer than two entries are ignored. If a tag name
                // repeats, the last occurrence wins. A missing or non-array tags field leaves u
                // and method null and fails below.
                if (tag.isArray() && tag.size() >= 2) {
                    String tagName = tag.get(0).asText();
                    String tagValue = tag.get(1).asText();
                    switch (tagName) {
                        case "u" -> eventUrl = tagValue;
                        case "method" -> eventMethod = tagValue;
                        case "payload" -> payloadHash = tagValue;
                    }
                }
            }
        }

        if (eventUrl == null || eventMethod == null) {
            throw new Nip98AuthException("Missing required tags (u, method)");
        }

        // Validate URL and method
        String requestUrl = getFullRequestUrl(request);
        // This is an exact, case-sensitive string comparison that includes the query string. A
        // differing scheme, host, port, path encoding or query parameter order fails.
        if (!eventUrl.equals(requestUrl)) {
            LOGGER.warn("nip98_url_mismatch event_url={} request_url={} x_forwarded_host={} x_forwarded_proto={}",
                    sanitizeForLog(eventUrl), sanitizeForLog(requestUrl),
                    sanitizeForLog(request.getHeader("X-Forwarded-Host")),
                    sanitizeForLog(request.getHeader("X-Forwarded-Proto")));
            throw new Nip98AuthException("URL mismatch");
        }

        // The method tag, unlike the URL, is compared case-insensitively.
        if (!eventMethod.equalsIgnoreCase(request.getMethod())) {
            throw new Nip98AuthException("Method mismatch");
        }

        // For write methods the payload tag is MANDATORY.
        // Without it, an attacker could replay valid auth with modified body content
        if (isWriteMethod(request.getMethod())) {
            validatePayloadHash(payloadHash, request);
        }

        // Bind the supplied event id to a canonical NIP-01 recomputation before use
        // as a replay-cache key or asserting signature validity. This rejects mutation
        // of signed fields via a reused id. It cannot prevent a same-content signed
        // body replay without a nonce.
        if (!isEventIdBound(eventId, pubkey, createdAt, kind, tags, content)) {
            throw new Nip98AuthException("Invalid signature");
        }

        if (!verifySignature(eventId, pubkey, sig)) {
            throw new Nip98AuthException("Invalid signature");
        }

        // Atomic replay check — false if the event id was already seen
        if (!eventIdCache.tryAcquire(eventId, timeWindow.multipliedBy(2))) {
            throw new Nip98AuthException("Event ID already used (replay attack detected)");
        }

        return new NostrAuthentication(pubkey, eventId, eventMethod, eventUrl, eventTime);
    }

    /**
     * Requires a payload tag and checks it against the SHA-256 of the cached body.
     * Both values are hex strings, compared in constant time.
     */
    private void validatePayloadHash(String expectedHash, CachedBodyRequestWrapper request) throws Nip98AuthException {
        // A write with an empty body still needs a payload tag, which must be the hash of zero
        // bytes.
        if (expectedHash == null || expectedHash.isBlank()) {
            LOGGER.debug("nip98_payload_missing method={}", request.getMethod());
            throw new Nip98AuthException("NIP-98 payload tag required for " + request.getMethod());
        }

        String actualHash = computeBodyHash(request);

        // HexFormat.of() formats lowercase, so a payload tag written in uppercase hex does not
        // match. A tag of a different length also fails.
        if (!java.security.MessageDigest.isEqual(
                expectedHash.getBytes(StandardCharsets.UTF_8),
                actualHash.getBytes(StandardCharsets.UTF_8))) {
            LOGGER.warn("nip98_payload_mismatch expected={} actual={}",
                    truncateHash(expectedHash), truncateHash(actualHash));
            throw new Nip98AuthException("NIP-98 payload hash mismatch");
        }

        LOGGER.debug("nip98_payload_valid hash={}", truncateHash(actualHash));
    }

    /**
     * Computes the SHA-256 hash of the cached request body.
     */
    private String computeBodyHash(CachedBodyRequestWrapper request) throws Nip98AuthException {
        byte[] body = request.getCachedBody();

        byte[] hash = DigestPool.sha256(body);
        return HEX.formatHex(hash);
    }

    private String truncateHash(String hash) {
        if (hash != null && hash.length() > 16) {
            // A 64-character hash is logged as 8 + "..." + 8 = 19 characters. Values of 16
            // characters or fewer, and null, are returned unchanged.
            return hash.substring(0, 8) + "..." + hash.substring(hash.length() - 8);
        }
        return hash;
    }

    /**
     * Returns true when the supplied NIP-98 event id exactly matches the canonical
     * NIP-01 serialization-derived id for the signed fields. The comparison is
     * timing-safe; public-by-design ids make that defense-in-depth rather than a
     * secret-comparison requirement.
     */
    private boolean isEventIdBound(String suppliedId, String pubkey, long createdAt, int kind,
                                   JsonNode tags, String content) {
        String recomputedId = Nip01EventId.compute(pubkey, createdAt, kind, tags, content);
        byte[] supplied = suppliedId.toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8);
        byte[] recomputed = recomputedId.getBytes(StandardCharsets.UTF_8);
        boolean matches = MessageDigest.isEqual(supplied, recomputed);
        if (!matches) {
            LOGGER.warn("nip98_event_id_mismatch supplied={} recomputed={}",
                    truncateHash(suppliedId), truncateHash(recomputedId));
        }
        return matches;
    }

    /**
     * Verifies BIP-340 Schnorr signature on the event ID.
     */
    private boolean verifySignature(String eventId, String pubkey, String sig) {
        try {
            // parseHex throws on odd-length or non-hex input. The catch below turns that, and any
            // verifier exception, into a plain false.
            byte[] message = HEX.parseHex(eventId);
            byte[] publicKey = HEX.parseHex(pubkey);
            byte[] signature = HEX.parseHex(sig);

            // BIP-340 requires exactly 32-byte message, 32-byte pubkey, and 64-byte signature
            if (message.length != 32) {
                LOGGER.debug("nip98_invalid_message_length length={}", message.length);
                return false;
            }
            if (publicKey.length != 32) {
                LOGGER.debug("nip98_invalid_pubkey_length length={}", publicKey.length);
                return false;
            }
            if (signature.length != 64) {
                LOGGER.debug("nip98_invalid_signature_length length={}", signature.length);
                return false;
            }

            return Schnorr.verify(message, publicKey, signature);
        } catch (Exception e) {
            LOGGER.debug("nip98_signature_verification_failed error={}", e.getMessage());
            return false;
        }
    }

    /**
     * Gets the full request URL for NIP-98 URL binding.
     *
     * <p>The NIP-98 {@code u} tag is matched exactly (including the query string)
     * against the URL the client signed, so the server-side binding has to be
     * deterministic.
     *
     * <p>When {@code gateway.security.nip98.public-base-url} is configured the URL
     * is built from that origin plus the request's path and query string; the
     * {@code Host} and {@code X-Forwarded-*} headers are <em>ignored</em>.
     *
     * <p>When the base URL is unset and {@code allowInsecureHeaderUrlBinding} is
     * {@code false}, the filter <b>fails closed</b> with an
     * {@link IllegalStateException} rather than trust client-controlled
     * {@code X-Forwarded-*}/{@code Host} headers. Only when that opt-in flag is
     * {@code true} does it fall back to the header-derived URL
     * ({@link #getFullRequestUrlFromHeaders}), warning once so the spoofable
     * posture is visible.
     */
    private String getFullRequestUrl(HttpServletRequest request) {
        if (publicBaseUrl != null) {
            StringBuilder url = new StringBuilder(publicBaseUrl);
            url.append(request.getRequestURI());

            String queryString = request.getQueryString();
            if (queryString != null && !queryString.isEmpty()) {
                url.append("?").append(queryString);
            }
            return url.toString();
        }

        // This throws IllegalStateException, not Nip98AuthException. It is therefore not turned
        // into the 401 envelope by the catch in doFilterInternal and instead propagates out of the
        // filter.
        if (!allowInsecureHeaderUrlBinding) {
            throw new IllegalStateException(
                    "NIP-98 URL binding is not configured: gateway.security.nip98.public-base-url is unset "
                            + "and the insecure header fallback is not enabled (SEC-02)");
        }

        // compareAndSet lets exactly one request log the warning, even when many arrive
        // concurrently.
        if (fallbackWarningLogged.compareAndSet(false, true)) {
            LOGGER.warn("nip98_url_binding_trusting_proxy_headers reason=public_base_url_unset detail="
                    + "URL binding is derived from client-controlled X-Forwarded-*/Host headers; set "
                    + "gateway.security.nip98.public-base-url (env GATEWAY_SECURITY_NIP98_PUBLIC_BASE_URL) "
                    + "and ensure the edge proxy strips inbound X-Forwarded-* from external clients");
        }
        return getFullRequestUrlFromHeaders(request);
    }

    /**
     * Header-derived URL binding (insecure fallback — see {@link #getFullRequestUrl}).
     * Trusts the proxy-forwarded headers when present; otherwise falls back to the
     * request's own scheme/host. Prefer a configured public base URL in production.
     */
    private String getFullRequestUrlFromHeaders(HttpServletRequest request) {
        StringBuilder url = new StringBuilder();

        // X-Forwarded-Proto indicates the original protocol before SSL termination
        // Check this first to determine if we're behind a proxy
        String scheme = request.getHeader("X-Forwarded-Proto");
        // A blank X-Forwarded-Proto counts as absent, and the request's own scheme is used.
        boolean isForwarded = scheme != null && !scheme.isBlank();
        if (!isForwarded) {
            scheme = request.getScheme();
        }
        url.append(scheme).append("://");

        // Check X-Forwarded-Host for proxied requests
        String host = request.getHeader("X-Forwarded-Host");
        if (host == null || host.isBlank()) {
            host = request.getHeader("Host");
        }
        if (host == null || host.isBlank()) {
            host = request.getServerName();
            int port = request.getServerPort();
            // A port is appended only when falling back to the server name and it is non-default
            // for the scheme, e.g. http on 8080 gives "host:8080". The comparison is
            // case-sensitive on the scheme.
            if ((scheme.equals("http") && port != 80) || (scheme.equals("https") && port != 443)) {
                host = host + ":" + port;
            }
        } else if (isForwarded) {
            // For forwarded requests, always strip the port from the host
            int colonIdx = host.indexOf(':');
            if (colonIdx > 0) {
                host = host.substring(0, colonIdx);
            }
        }

        url.append(host);
        url.append(request.getRequestURI());

        String queryString = request.getQueryString();
        if (queryString != null && !queryString.isEmpty()) {
            url.append("?").append(queryString);
        }

        return url.toString();
    }

    private boolean isProtectedPath(String path) {
        // Prefix match via the shared path matcher.
        return PathPrefixMatcher.matchesAny(path, protectedPaths);
    }

    /** Empty unless explicitly configured. */
    private boolean isPublicWritePath(String path) {

        return PathPrefixMatcher.matchesAny(path, publicWritePaths);

    }

    /** Empty unless explicitly configured. */
    private boolean isPublicReadPath(String path) {

        return PathPrefixMatcher.matchesAny(path, publicReadPaths);

    }

    /** Read methods → public-read bucket; state-changing methods → public-write bucket. */
    private boolean isPublicForMethod(String path, String method) {
        // Read methods consult only publicReadPaths and write methods only publicWritePaths. A
        // path listed in one set does not exempt the other kind of method.
        return isWriteMethod(method) ? isPublicWritePath(path) : isPublicReadPath(path);
    }

    /**
     * Checks if the HTTP method is state-changing.
     * These methods require cryptographic body binding via NIP-98 payload tag.
     */
    private boolean isWriteMethod(String method) {
        return PathPrefixMatcher.isStateChangingMethod(method);
    }

    /**
     * Extracts the pubkey from the profile path for write operations.
     * Returns null if no pubkey is in the path (e.g. /api/v1/profiles/payment-methods).
     */
    private String extractPubkeyFromPath(String path) {
        // Pattern: /api/v1/profiles/{pubkey}
        if (path.startsWith("/api/v1/profiles/")) {
            String remainder = path.substring("/api/v1/profiles/".length());
            // If remainder contains a slash, take only the first segment
            int slashIndex = remainder.indexOf('/');
            // For a path such as "/api/v1/profiles/abc/x", only the first segment, "abc", is
            // taken.
            if (slashIndex > 0) {
                return remainder.substring(0, slashIndex);
            }
            // If remainder is non-empty and not a keyword, treat as pubkey
            if (!remainder.isEmpty() && !remainder.equals("payment-methods")) {
                return remainder;
            }
        }
        return null;
    }

    /**
     * Strips control characters and caps length of a header/URL value before logging
     * to prevent log injection via newline/CR sequences in attacker-controlled headers.
     */
    private static String sanitizeForLog(String value) {
        if (value == null) {
            return "<null>";
        }
        // Values are capped at 256 characters plus "...". Every char below 0x20 and DEL becomes
        // '?', so CR and LF cannot start a new log line.
        if (value.length() > 256) {
            value = value.substring(0, 256) + "...";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            sb.append(c >= 0x20 && c != 0x7F ? c : '?');
        }
        return sb.toString();
    }

    private String getOrCreateRequestId(HttpServletRequest request, HttpServletResponse response) {
        String requestId = request.getHeader(REQUEST_ID_HEADER);
        // A client-supplied request id is kept and echoed back as is. A new UUID is generated only
        // when the header is absent or blank.
        if (requestId == null || requestId.isBlank()) {
            requestId = UUID.randomUUID().toString();
        }
        response.setHeader(REQUEST_ID_HEADER, requestId);
        return requestId;
    }

    private void sendError(HttpServletResponse response, int status, ErrorCode errorCode,
                           String message, String requestId) throws IOException {
        response.setStatus(status);
        response.setContentType(CONTENT_TYPE_JSON);
        ErrorResponse errorResponse = ErrorResponse.withTraceId(errorCode, message, requestId);
        // If serialization or writing fails, fall back to a minimal hand-written
        // JSON envelope.
        try {
            // The status and content type are set before writing, so the fallback envelope is sent
            // with the same status. The fallback omits the message field.
            objectMapper.writeValue(response.getWriter(), errorResponse);
        } catch (java.io.IOException | RuntimeException serializationFailure) {
            LOGGER.warn("error_response_serialization_failed status={} code={} request_id={} error={}",
                    status, errorCode, requestId, serializationFailure.toString());
            response.getWriter().write(
                    "{\"error\":{\"code\":\"" + errorCode + "\",\"trace_id\":\"" + requestId + "\"}}");
        }
    }

    /**
     * Resolves the pubkey's explicit permission grants for the {@code ROLE_*} authorities.
     *
     * <p>Any failure thrown by the resolver is caught, logged at WARN, and converted to an
     * empty grant set, so the caller still receives the always-present baseline
     * {@code ROLE_NOSTR_USER}. Consecutive failures are counted; reaching the alert
     * threshold is additionally logged at ERROR, and a successful lookup resets the count.
     */
    private java.util.List<String> resolvePermissions(String pubkey) {
        try {
            // A null result from the resolver is treated as no grants. Throwable is caught so even
            // an Error from the resolver leaves the caller with the baseline role.
            java.util.List<String> permissions = permissionResolver.permissionsFor(pubkey);
            permissionLookupFailures.set(0); // healthy again — re-arm the alert
            return permissions == null ? java.util.List.of() : permissions;
        } catch (Throwable t) {
            long failures = permissionLookupFailures.incrementAndGet();
            LOGGER.warn("nip98_permission_lookup_failed pubkey={} consecutive_failures={} error={}",
                    truncatePubkey(pubkey), failures, t.toString());
            // Equality rather than >= makes the ERROR fire once per run of failures, on the tenth.
            // A success resets the counter to zero and re-arms it.
            if (failures == PERMISSION_FAILURE_ALERT_THRESHOLD) {
                LOGGER.error("nip98_permission_resolver_degraded consecutive_failures={} "
                                + "effect=every_caller_is_getting_base_role_only",
                        failures);
            }
            return java.util.List.of();
        }
    }

    private final AtomicLong permissionLookupFailures = new AtomicLong();
    private static final long PERMISSION_FAILURE_ALERT_THRESHOLD = 10;

    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            // This uses the same 8 + "..." + 8 shape as truncateHash. Null and short values pass
            // through unchanged.
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }

    /**
     * Exception for NIP-98 authentication failures.
     */
    private static class Nip98AuthException extends Exception {
        Nip98AuthException(String message) {
            super(message);
        }
    }

    /**
     * Spring Security authentication token for Nostr pubkeys.
     */
    public static class NostrAuthenticationToken extends
            org.springframework.security.authentication.AbstractAuthenticationToken {

        private final NostrAuthentication nostrAuth;

        /**
         * Creates an authenticated Nostr authentication token carrying the given
         * granted authorities.
         */
        public NostrAuthenticationToken(NostrAuthentication nostrAuth,
                                        java.util.List<org.springframework.security.core.authority.SimpleGrantedAuthority> authorities) {
            super(authorities);
            this.nostrAuth = nostrAuth;
            // The token is created only after NIP-98 validation succeeds, so it is marked
            // authenticated at construction.
            setAuthenticated(true);
        }

        @Override
        public Object getCredentials() {
            // The event id serves as the credential and the pubkey as the principal.
            return nostrAuth.eventId();
        }

        @Override
        public Object getPrincipal() {
            return nostrAuth.pubkey();
        }

        public NostrAuthentication getNostrAuth() {
            return nostrAuth;
        }
    }
}
