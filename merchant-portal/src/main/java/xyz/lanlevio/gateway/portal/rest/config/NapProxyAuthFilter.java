package xyz.lanlevio.gateway.portal.rest.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Reads the {@code X-Auth-Pubkey} header set by the upstream NAP proxy
 * and creates a NostrAuthentication + Spring Security principal, so requests
 * coming through the proxy are authenticated without NIP-98 signing.
 *
 * <p>Security: the {@code X-Auth-Pubkey} header is a trust assertion by the upstream
 * proxy. This filter therefore only honours it when the request also presents
 * a matching {@code X-Edge-Auth} header (a shared secret configured via
 * {@code gateway.portal.edge-shared-secret}). Without that check, any direct
 * caller could forge {@code X-Auth-Pubkey} and impersonate arbitrary pubkeys.
 *
 * <p>If the secret is unset, this filter logs a warning at construction
 * and ignores {@code X-Auth-Pubkey} unconditionally.
 */
public class NapProxyAuthFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(NapProxyAuthFilter.class);

    private static final String PUBKEY_HEADER = "X-Auth-Pubkey";
    private static final String EDGE_AUTH_HEADER = "X-Edge-Auth";

    private final byte[] edgeSharedSecretBytes;
    private final boolean edgeAuthConfigured;

    public NapProxyAuthFilter(String edgeSharedSecret) {
        // A null or blank secret disables the feature. The empty array is then never compared,
        // because isFromTrustedEdge returns early.
        this.edgeAuthConfigured = edgeSharedSecret != null && !edgeSharedSecret.isBlank();
        this.edgeSharedSecretBytes = edgeAuthConfigured
                ? edgeSharedSecret.getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        if (!edgeAuthConfigured) {
            log.warn("nap_proxy_auth_disabled reason=edge_shared_secret_unconfigured "
                    + "property=gateway.portal.edge-shared-secret "
                    + "env=GATEWAY_PORTAL_EDGE_SHARED_SECRET "
                    + "effect=X-Auth-Pubkey_will_be_IGNORED_for_all_requests");
        }
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String pubkey = request.getHeader(PUBKEY_HEADER);

        // All three checks must pass. A failed check does not reject the request; it only leaves
        // it unauthenticated.
        if (pubkey != null && !pubkey.isBlank() && isFromTrustedEdge(request)) {
            NostrAuthentication auth = new NostrAuthentication(
                    pubkey, "nap-session",
                    request.getMethod(),
                    request.getRequestURL().toString(),
                    Instant.now());

            SecurityContext.setNostrAuthentication(auth);
            NapProxyAuthToken springAuth = new NapProxyAuthToken(auth);
            SecurityContextHolder.getContext().setAuthentication(springAuth);

            // Pubkeys longer than 16 characters are cut to their first 8 in the log. Shorter
            // values are logged whole.
            log.debug("nap_proxy_auth pubkey={}", pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey);
            // Both contexts are cleared in finally, even if the chain throws, so a pooled thread
            // never carries this pubkey into a later request.
            try {
                filterChain.doFilter(request, response);
            } finally {
                SecurityContext.clear();
                SecurityContextHolder.clearContext();
            }
        } else {
            if (pubkey != null && !pubkey.isBlank()) {
                // Header present but rejected.
                log.debug("nap_proxy_auth_rejected reason={} pubkey_present=true",
                        edgeAuthConfigured ? "missing_or_invalid_X-Edge-Auth"
                                           : "edge_shared_secret_unconfigured");
            }
            // No context is set on this path, so downstream authorization sees an anonymous
            // request.
            filterChain.doFilter(request, response);
        }
    }

    private boolean isFromTrustedEdge(HttpServletRequest request) {
        if (!edgeAuthConfigured) {
            return false;
        }
        String provided = request.getHeader(EDGE_AUTH_HEADER);
        if (provided == null || provided.isBlank()) {
            return false;
        }
        // Constant-time comparison, so response timing does not reveal how many leading bytes of
        // the secret matched. A length mismatch simply returns false.
        return MessageDigest.isEqual(edgeSharedSecretBytes, provided.getBytes(StandardCharsets.UTF_8));
    }

    private static class NapProxyAuthToken extends AbstractAuthenticationToken {
        private final NostrAuthentication auth;

        NapProxyAuthToken(NostrAuthentication auth) {
            super(List.of(new SimpleGrantedAuthority("ROLE_NOSTR_USER")));
            this.auth = auth;
            // Marked authenticated at once, because trust comes from the edge header check rather
            // than from credentials.
            setAuthenticated(true);
        }

        @Override
        public Object getCredentials() { return null; }

        @Override
        public Object getPrincipal() { return auth.pubkey(); }
    }
}
