/*
 * Resolves a session token from a request body, looks it up in the SessionStore and returns the
 * principal's keys, roles, permissions, expiry and step-up state. On failure it returns a 401
 * error body with a specific code. resolveAccessToken picks the token, and introspect then rejects
 * missing, revoked and expired sessions in that order before building the response. All time
 * checks compare epoch seconds read once per request.
 */
package xyz.lanlevio.gateway.core.internal;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.internal.dto.IntrospectionDtos;
import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;

/**
 * Introspects a principal session by cookie value or access token.
 *
 * <p>The supplied cookie may be the whole {@code Cookie} header or any substring
 * carrying a {@code merchant_session=<token>} or {@code session=<token>} entry.
 * An explicit access token takes precedence over the cookie. The resolved token is
 * looked up in the session store and the principal context of an active session
 * is returned.</p>
 *
 * <p>Target: {@code POST /internal/v1/sessions/introspect}</p>
 */
@RestController
@RequestMapping("/internal/v1/sessions")
public class SessionIntrospectController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionIntrospectController.class);
    /**
     * Matches a merchant_session or session entry at the start of the string or after a semicolon,
     * so names such as my_session do not match. For "theme=dark; merchant_session=tok123; x=1",
     * group 1 is tok123. The token ends at the next semicolon or whitespace.
     */
    private static final Pattern SESSION_COOKIE_PATTERN =
            Pattern.compile("(?:^|;\\s*)(?:merchant_session|session)=([^;\\s]+)");

    private final SessionStore sessionStore;

    public SessionIntrospectController(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    @PostMapping("/introspect")
    public ResponseEntity<?> introspect(@RequestBody(required = false) IntrospectionDtos.SessionIntrospectRequest request) {
        if (request == null) {
            return unauthorized("INVALID_REQUEST", "Missing request body");
        }

        // Null here means neither source gave a usable token, including a cookie string with no
        // matching entry.
        String accessToken = resolveAccessToken(request);
        if (accessToken == null) {
            return unauthorized("INVALID_COOKIE", "Request must supply either 'cookie' or 'access_token'");
        }

        Optional<SessionRecord> sessionOpt = sessionStore.getByAccessToken(accessToken);
        if (sessionOpt.isEmpty()) {
            LOGGER.debug("session_introspect_not_found");
            return unauthorized("SESSION_NOT_FOUND", "No session matches the supplied token");
        }

        SessionRecord session = sessionOpt.get();
        long nowEpoch = Instant.now().getEpochSecond();
        // Revocation is checked first, so a session that is both revoked and expired reports
        // SESSION_REVOKED.
        if (session.revokedAt() != null) {
            LOGGER.debug("session_introspect_revoked session_id={}", session.sessionId());
            return unauthorized("SESSION_REVOKED", "Session has been revoked");
        }
        // An expiresAt of zero or below skips the expiry check, so such sessions never expire
        // here. A value equal to now already counts as expired.
        if (session.expiresAt() > 0L && session.expiresAt() <= nowEpoch) {
            LOGGER.debug("session_introspect_expired session_id={} expires_at={} now={}",
                    session.sessionId(), session.expiresAt(), nowEpoch);
            return unauthorized("SESSION_EXPIRED", "Session has expired");
        }

        // The store holds seconds while the response carries milliseconds: 1500 becomes 1500000,
        // and a non-expiring 0 stays 0.
        long expiresAtMillis = session.expiresAt() * 1000L;
        // Step-up is reported only while its end lies strictly after now, and a null end gives
        // false.
        boolean stepUpValidated = session.stepUpExpiresAt() != null && session.stepUpExpiresAt() > nowEpoch;
        IntrospectionDtos.SessionIntrospectResponse body = IntrospectionDtos.SessionIntrospectResponse.of(
                session.principalPubkey(),
                session.principalNpub(),
                session.roles() != null ? session.roles() : List.of(),
                session.permissions() != null ? session.permissions() : List.of(),
                expiresAtMillis,
                stepUpValidated);

        LOGGER.debug("session_introspect_active session_id={} pubkey={}",
                session.sessionId(), session.principalPubkey());
        return ResponseEntity.ok(body);
    }

    private String resolveAccessToken(IntrospectionDtos.SessionIntrospectRequest request) {
        // A blank access_token falls through to the cookie instead of failing. A non-blank one is
        // trimmed and wins even when a cookie is also given.
        if (request.accessToken() != null && !request.accessToken().isBlank()) {
            return request.accessToken().trim();
        }
        if (request.cookie() != null && !request.cookie().isBlank()) {
            Matcher matcher = SESSION_COOKIE_PATTERN.matcher(request.cookie());
            // Only the first matching entry is used, so when both names appear the one earlier in
            // the string wins.
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private ResponseEntity<IntrospectionDtos.SessionIntrospectError> unauthorized(String errorCode, String errorMessage) {
        return ResponseEntity.status(401).body(IntrospectionDtos.SessionIntrospectError.of(errorCode, errorMessage));
    }
}
