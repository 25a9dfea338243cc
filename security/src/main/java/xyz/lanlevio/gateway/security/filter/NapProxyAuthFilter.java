package xyz.lanlevio.gateway.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Accepts Nostr identity forwarding from a trusted edge proxy.
 *
 * <p>When a request carries {@code X-Auth-Pubkey} together with a valid {@code X-Edge-Auth}
 * shared secret, it is treated as an authenticated user session. Permissions listed in
 * {@code X-Auth-Permissions} are granted as additional authorities.
 */
public class NapProxyAuthFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(NapProxyAuthFilter.class);

    private static final String PUBKEY_HEADER = "X-Auth-Pubkey";
    private static final String EDGE_AUTH_HEADER = "X-Edge-Auth";
    private static final String PERMISSIONS_HEADER = "X-Auth-Permissions";
    private static final int MAX_PERMISSIONS = 32;

    private final byte[] edgeSharedSecretBytes;
    private final boolean edgeAuthConfigured;

    /** Name of the environment variable that should hold the shared secret — used in startup diagnostics. */
    private final String envVarName;

    /**
     * Minimum accepted length of the shared secret.
     *
     * <p>The secret guards whether a bare {@code X-Auth-Pubkey} header is believed at all, so a
     * weak one converts a header anyone can set into authentication.
     */
    static final int MIN_EDGE_SECRET_LENGTH = 32;

    @Deprecated
    public NapProxyAuthFilter(String edgeSharedSecret) {
        this(edgeSharedSecret, "GATEWAY_PORTAL_EDGE_SHARED_SECRET");
    }

    /**
     * @param edgeSharedSecret          shared secret value; must be {@code >= MIN_EDGE_SECRET_LENGTH}
     *                                  chars to enable the filter
     * @param envVarName                env var name to surface in the unset/too-weak log messages
     */
    public NapProxyAuthFilter(String edgeSharedSecret, String envVarName) {
        boolean present = edgeSharedSecret != null && !edgeSharedSecret.isBlank();
        // Strength is measured on the trimmed value, but the untrimmed value is stored and
        // compared. The header must therefore match any surrounding whitespace exactly.
        boolean strongEnough = present && edgeSharedSecret.trim().length() >= MIN_EDGE_SECRET_LENGTH;
        // A weak secret is logged as an error here; a missing one is only warned about below. Both
        // leave the filter disabled.
        if (present && !strongEnough) {
            // A weak secret disables the filter just like a missing one, but is logged as an error.
            log.error("nap_proxy_auth_disabled reason=edge_shared_secret_too_weak"
                            + " env={} length={} minimum={}"
                            + " effect=X-Auth-Pubkey_will_be_IGNORED_for_all_requests"
                            + " action=generate_one_with_openssl_rand_-base64_32",
                    envVarName, edgeSharedSecret.trim().length(), MIN_EDGE_SECRET_LENGTH);
        }
        this.edgeAuthConfigured = strongEnough;
        // When disabled, the empty array is never compared, because isFromTrustedEdge returns
        // false before reaching the comparison.
        this.edgeSharedSecretBytes = edgeAuthConfigured
                ? edgeSharedSecret.getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        this.envVarName = envVarName;

        if (!present) {
            log.warn("nap_proxy_auth_disabled reason=edge_shared_secret_unconfigured"
                    + " env={} effect=X-Auth-Pubkey_will_be_IGNORED_for_all_requests", envVarName);
        }
    }

    /**
     * Environment variable to report when this filter is disabled, or {@code null} when it is
     * enabled.
     */
    public String unconfiguredVariableName() {
        return edgeAuthConfigured ? null : envVarName;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {

        String pubkey = request.getHeader(PUBKEY_HEADER);
        // Without a valid edge secret, the pubkey header is ignored rather than refused. The
        // request continues unauthenticated, and the permissions header is never read.
        if (pubkey == null || pubkey.isBlank() || !isFromTrustedEdge(request)) {
            if (pubkey != null && !pubkey.isBlank()) {
                log.debug("nap_proxy_auth_rejected reason={} pubkey_present=true",
                        edgeAuthConfigured ? "missing_or_invalid_X-Edge-Auth" : "edge_shared_secret_unconfigured");
            }
            filterChain.doFilter(request, response);
            return;
        }

        // Every proxied request uses the same fixed eventId, unlike the per-session value built by
        // the merchant session filter.
        NostrAuthentication auth = new NostrAuthentication(
                pubkey,
                "nap-session",
                request.getMethod(),
                request.getRequestURL().toString(),
                Instant.now()
        );

        SecurityContext.setNostrAuthentication(auth);
        NapProxyAuthToken springAuth = new NapProxyAuthToken(auth, parsePermissions(request));
        SecurityContextHolder.getContext().setAuthentication(springAuth);

        log.debug("nap_proxy_auth pubkey={}", pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey);

        // Clearing in finally keeps the forwarded identity from leaking to the next request served
        // on this thread.
        try {
            filterChain.doFilter(request, response);
        } finally {
            SecurityContext.clear();
            SecurityContextHolder.clearContext();
        }
    }

    private boolean isFromTrustedEdge(HttpServletRequest request) {
        if (!edgeAuthConfigured) {
            // Fail-closed: with no (sufficiently strong) edge shared secret the
            // X-Auth-Pubkey header is refused entirely.
            return false;
        }
        // The header value is compared exactly as received, with no trimming.
        String provided = request.getHeader(EDGE_AUTH_HEADER);
        if (provided == null || provided.isBlank()) {
            return false;
        }
        // Constant-time comparison so the secret is not recoverable by timing the filter.
        return MessageDigest.isEqual(
                edgeSharedSecretBytes,
                provided.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> parsePermissions(HttpServletRequest request) {
        String raw = request.getHeader(PERMISSIONS_HEADER);
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        // For example, "read, write,,read" yields [read, write]. The limit is applied after
        // de-duplication, so up to 32 distinct permissions survive and any beyond that are dropped
        // without notice.
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .distinct()
                .limit(MAX_PERMISSIONS)
                .toList();
    }

    private static class NapProxyAuthToken extends AbstractAuthenticationToken {
        private final NostrAuthentication auth;

        NapProxyAuthToken(NostrAuthentication auth, List<String> permissions) {
            // ROLE_NOSTR_USER always comes first. Header permissions are granted exactly as sent,
            // with no prefix added.
            super(Stream.concat(Stream.of("ROLE_NOSTR_USER"), permissions.stream())
                    .map(SimpleGrantedAuthority::new)
                    .toList());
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
}
