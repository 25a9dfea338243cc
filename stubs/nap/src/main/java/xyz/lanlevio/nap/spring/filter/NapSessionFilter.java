// Stand-in for the NAP library (xyz.lanlevio.nap.spring.filter): see the README's stubs section.
package xyz.lanlevio.nap.spring.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.nap.core.AclDecision;
import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;
import xyz.lanlevio.nap.server.AclResolver;

/**
 * Authenticates requests on the protected paths by their session cookie. A live session puts a
 * {@link NapAuthenticationToken} (authorities: its permissions and roles) in the security
 * context; a missing, revoked or expired session, or one whose re-resolved access is denied,
 * leaves the request unauthenticated. Roles and permissions are re-resolved once they are older
 * than the refresh interval.
 */
public class NapSessionFilter extends OncePerRequestFilter {

    /** A NAP session's authentication; the principal is the pubkey. */
    public static class NapAuthenticationToken extends AbstractAuthenticationToken {

        private final String pubkey;
        private final String npub;
        private final String sessionId;

        public NapAuthenticationToken(String pubkey, String npub, String sessionId, List<String> authorities) {
            super(authorities.stream().map(SimpleGrantedAuthority::new).toList());
            this.pubkey = pubkey;
            this.npub = npub;
            this.sessionId = sessionId;
            setAuthenticated(true);
        }

        @Override
        public Object getCredentials() {
            return null;
        }

        @Override
        public Object getPrincipal() {
            return pubkey;
        }

        public String getNpub() {
            return npub;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    private final SessionStore sessionStore;
    private final AclResolver aclResolver;
    private final String cookieName;
    private final List<String> protectedPathPrefixes;
    private final Duration aclRefreshInterval;

    public NapSessionFilter(SessionStore sessionStore, AclResolver aclResolver, String cookieName,
                            List<String> protectedPathPrefixes, Duration aclRefreshInterval) {
        this.sessionStore = sessionStore;
        this.aclResolver = aclResolver;
        this.cookieName = cookieName;
        this.protectedPathPrefixes = List.copyOf(protectedPathPrefixes);
        this.aclRefreshInterval = aclRefreshInterval;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return protectedPathPrefixes.stream().noneMatch(path::startsWith);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        sessionOf(request).flatMap(this::liveAccess)
                .ifPresent(token -> SecurityContextHolder.getContext().setAuthentication(token));
        chain.doFilter(request, response);
    }

    private Optional<SessionRecord> sessionOf(HttpServletRequest request) {
        if (request.getCookies() == null) {
            return Optional.empty();
        }
        for (Cookie cookie : request.getCookies()) {
            if (cookieName.equals(cookie.getName()) && !cookie.getValue().isBlank()) {
                return sessionStore.getByAccessToken(cookie.getValue());
            }
        }
        return Optional.empty();
    }

    private Optional<NapAuthenticationToken> liveAccess(SessionRecord session) {
        long now = Instant.now().getEpochSecond();
        if (session.revokedAt() != null || session.expiresAt() <= now || session.absoluteExpiryAt() <= now) {
            return Optional.empty();
        }
        List<String> roles = session.roles();
        List<String> permissions = session.permissions();
        if (now - session.aclRefreshedAt() >= aclRefreshInterval.toSeconds()) {
            AclDecision decision = aclResolver.resolve(session.principalNpub(), session.principalPubkey());
            if (decision == null || !decision.allowed()) {
                return Optional.empty();
            }
            roles = decision.roles() == null ? List.of() : decision.roles();
            permissions = decision.permissions() == null ? List.of() : decision.permissions();
            sessionStore.updateAcl(session.sessionId(), roles, permissions, now);
        }
        List<String> authorities = new ArrayList<>(permissions);
        authorities.addAll(roles);
        return Optional.of(new NapAuthenticationToken(session.principalPubkey(), session.principalNpub(),
                session.sessionId(), authorities));
    }
}
