package xyz.lanlevio.gateway.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

public class MerchantSessionFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MerchantSessionFilter.class);
    private static final String SESSION_COOKIE_NAME = "merchant_session";
    /**
     * Max-Age in seconds. It is reset on each authenticated request, so the browser drops the
     * cookie after an hour without protected requests.
     */
    private static final int SESSION_MAX_AGE = 3600; // 1 hour

    /** Used only to build stable NostrAuthentication eventIds from session IDs. */
    private static final HexFormat HEX = HexFormat.of();

    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    private final Set<String> protectedPaths;
    private final Function<String, Optional<SessionLookupResult>> sessionValidator;

    /**
     * The value a cookie-authenticated state-changing request must present in {@code Origin}
     * (or, failing that, {@code Referer}) to prove it came from the expected origin.
     * {@code null} means every session-authenticated write is refused — see
     * {@link #isSameOrigin(HttpServletRequest)}.
     */
    private final String expectedOrigin;

    public record SessionLookupResult(String pubkey, String sessionId) {}

    public MerchantSessionFilter(Set<String> protectedPaths,
                                 Function<String, Optional<SessionLookupResult>> sessionValidator) {
        this(protectedPaths, sessionValidator, null);
    }

    public MerchantSessionFilter(Set<String> protectedPaths,
                                 Function<String, Optional<SessionLookupResult>> sessionValidator,
                                 String expectedOrigin) {
        this.protectedPaths = protectedPaths;
        this.sessionValidator = sessionValidator;
        this.expectedOrigin = (expectedOrigin == null || expectedOrigin.isBlank())
                ? null : expectedOrigin.trim();

        if (this.expectedOrigin == null) {
            // Without an expected origin every cookie-authenticated write is refused.
            LOGGER.warn("merchant_session_csrf_origin_unconfigured"
                    + " effect=cookie_authenticated_WRITES_will_be_refused"
                    + " action=pass_the_services_public_origin_to_this_filter");
        }
    }

    /**
     * Allow cookie-authenticated state-changing requests through only when they demonstrably
     * originate from the expected origin, taken from {@code Origin} or, when that is absent,
     * from {@code Referer}.
     */
    private boolean isSameOrigin(HttpServletRequest request) {
        // Origin is preferred; Referer is consulted only when Origin is absent or blank. The
        // comparison is an exact, case-sensitive string match against the trimmed configured
        // value.
        if (expectedOrigin == null) {
            // Fail closed: an unconfigured expectation must never mean "all origins allowed".
            return false;
        }
        String origin = request.getHeader("Origin");
        if (origin == null || origin.isBlank()) {
            // Reducing the Referer to its origin keeps the comparison exact rather than a
            // prefix match, which would also accept https://portal.example.com.evil.example.
            String referer = request.getHeader("Referer");
            if (referer == null || referer.isBlank()) {
                return false;
            }
            origin = originOf(referer);
        }
        return expectedOrigin.equals(origin);
    }

    /**
     * Scheme://host[:port], or null when the value is not a recognisable origin.
     */
    private static String originOf(String url) {
        try {
            URI uri = URI.create(url);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            return uri.getPort() < 0
                    ? uri.getScheme() + "://" + uri.getHost()
                    : uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {

        String path;
        try {
            path = PathPrefixMatcher.securityPath(request.getRequestURI());
        } catch (IllegalArgumentException e) {
            // A request path that cannot be interpreted is refused rather than passed on.
            LOGGER.warn("security_path_rejected filter=merchant_session reason={} method={}",
                    e.getMessage(), request.getMethod());
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed request path");
            return;
        }

        // Unprotected paths skip the cookie lookup, the origin check and the cookie refresh
        // entirely.
        if (!isProtectedPath(path)) {
            filterChain.doFilter(request, response);
            return;
        }

        String sessionId = extractSessionCookie(request);
        if (sessionId != null) {
            Optional<SessionLookupResult> result = sessionValidator.apply(sessionId);
            if (result.isPresent()) {
                SessionLookupResult session = result.get();

                // State-changing requests authenticated by the cookie must come from the expected origin.
                if (!SAFE_METHODS.contains(request.getMethod().toUpperCase(Locale.ROOT))
                        && !isSameOrigin(request)) {
                    // The origin check runs before the cookie is refreshed and before any
                    // authentication is set, so a refused write neither extends the session nor
                    // runs with an identity. TRACE counts as safe here. ROOT locale keeps the
                    // upper-casing independent of the server's default locale.
                    LOGGER.warn("merchant_session_csrf_blocked method={} path={} origin={}",
                            request.getMethod(), path,
                            sanitizeHeader(request.getHeader("Origin")));
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                // Slide the expiry forward on every authenticated request
                refreshSessionCookie(response, sessionId);

                // The eventId is derived from the session ID, so every request in one session
                // shares the same value, and the raw session ID never appears in it.
                NostrAuthentication auth = new NostrAuthentication(
                        session.pubkey(),
                        createSessionEventId(session.sessionId()),
                        request.getMethod(),
                        request.getRequestURL().toString(),
                        Instant.now()
                );

                // Both contexts are set here and cleared in the finally block below, so a pooled
                // thread never carries this identity into its next request.
                SecurityContext.setNostrAuthentication(auth);
                SessionAuthenticationToken springAuth = new SessionAuthenticationToken(auth);
                SecurityContextHolder.getContext().setAuthentication(springAuth);

                LOGGER.debug("merchant_session_auth_success pubkey={} session_id={}",
                        truncate(session.pubkey()), truncateSessionId(session.sessionId()));

                try {
                    filterChain.doFilter(request, response);
                } finally {
                    SecurityContext.clear();
                    SecurityContextHolder.clearContext();
                }
                // Returning here keeps the chain from being invoked a second time below.
                return;
            }
            // An unknown or expired session falls through unauthenticated; whatever follows
            // decides whether to refuse. The stale cookie is left in place.
            LOGGER.debug("merchant_session_auth_invalid session_id={}",
                    truncateSessionId(sessionId));
        }

        filterChain.doFilter(request, response);
    }

    private void refreshSessionCookie(HttpServletResponse response, String sessionId) {
        Cookie cookie = new Cookie(SESSION_COOKIE_NAME, sessionId);
        cookie.setHttpOnly(true);
        cookie.setSecure(true);
        cookie.setPath("/");
        cookie.setMaxAge(SESSION_MAX_AGE);
        cookie.setAttribute("SameSite", "Strict");
        response.addCookie(cookie);
    }

    private String extractSessionCookie(HttpServletRequest request) {
        if (request.getCookies() == null) {
            return null;
        }
        // Among duplicate cookies, the first non-blank value wins, so a blank cookie ahead of a
        // real one does not hide it.
        return Arrays.stream(request.getCookies())
                .filter(c -> SESSION_COOKIE_NAME.equals(c.getName()))
                .map(Cookie::getValue)
                .filter(v -> !v.isBlank())
                .findFirst()
                .orElse(null);
    }

    private boolean isProtectedPath(String path) {
        return PathPrefixMatcher.matchesAny(path, protectedPaths);
    }

    /**
     * A 64-character key is logged as its first 8 characters plus "...". Keys of 16 characters or
     * fewer are logged whole.
     */
    private static String truncate(String pubkey) {
        return (pubkey != null && pubkey.length() > 16)
                ? pubkey.substring(0, 8) + "..."
                : pubkey;
    }

    /**
     * IDs longer than 12 characters are logged as their first 6 characters plus "...".
     */
    private static String truncateSessionId(String sessionId) {
        if (sessionId != null && sessionId.length() > 12) {
            return sessionId.substring(0, 6) + "...";
        }
        return sessionId;
    }

    private static String createSessionEventId(String sessionId) {
        // Use SHA-256 truncated to 16 bytes (32 hex chars) for a compact ID
        byte[] hash = DigestPool.sha256(sessionId.getBytes(StandardCharsets.UTF_8));
        // SHA-256 yields 32 bytes. Only the first 16 are hex-encoded, giving "session:" followed
        // by 32 hex characters.
        return "session:" + HEX.formatHex(hash, 0, 16);
    }

    /** Spring Security authentication token representing an authenticated merchant session. */
    private static class SessionAuthenticationToken extends AbstractAuthenticationToken {

        private final NostrAuthentication auth;

        SessionAuthenticationToken(NostrAuthentication auth) {
            // The only authority granted is ROLE_NOSTR_USER; sessions carry no extra permissions.
            super(List.of(new SimpleGrantedAuthority("ROLE_NOSTR_USER")));
            this.auth = auth;
            setAuthenticated(true);
        }

        @Override
        public Object getCredentials() {
            return null;
        }

        @Override
        public Object getPrincipal() {
            return auth.pubkey();
        }
    }

    /**
     * Headers are attacker-controlled. Cap their size and replace control characters
     * before anything reaches a structured-log field.
     */
    private static String sanitizeHeader(String value) {
        if (value == null) {
            return "(none)";
        }
        // A 200-character header becomes its first 128 characters plus "...", with control
        // characters then replaced by "?".
        String bounded = value.length() > 128 ? value.substring(0, 128) + "..." : value;
        return bounded.replaceAll("[\\r\\n\\p{Cntrl}]", "?");
    }
}
