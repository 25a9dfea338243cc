/*
 * Runs one forward-auth check per request as a fixed sequence: find the cookie, look up the
 * session, check revocation and then expiry, extend the idle deadline, and resolve the ACL. The
 * sequence stops at the first failure. Failures before the ACL step return 401 with an
 * X-Auth-Reason of invalid or expired; an ACL denial returns 403 with the reason denied. The
 * cookie name and idle TTL are copied from NapProperties at construction and stay fixed afterward.
 */
package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.nap.core.AclDecision;
import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;
import xyz.lanlevio.nap.server.AclResolver;
import xyz.lanlevio.nap.spring.config.NapProperties;

/**
 * Forward-auth endpoint.
 *
 * Reads the configured session cookie, validates it, sliding-touches the session,
 * resolves the ACL decision, and returns authorization headers
 * ({@code X-Auth-Pubkey}, {@code X-Auth-Permissions}).
 */
@RestController
@RequestMapping("/api/v1/auth")
public class SessionValidateController {

    private static final Logger log = LoggerFactory.getLogger(SessionValidateController.class);

    private final SessionStore sessionStore;
    private final AclResolver aclResolver;
    private final String cookieName;
    private final int idleTtlSeconds;

    public SessionValidateController(SessionStore sessionStore, AclResolver aclResolver,
                                     NapProperties napProperties) {
        this.sessionStore = sessionStore;
        this.aclResolver = aclResolver;
        this.cookieName = napProperties.cookie().name();
        this.idleTtlSeconds = napProperties.sessionIdleTtlSeconds();
    }

    @GetMapping("/validate")
    public ResponseEntity<?> validate(HttpServletRequest request) {
        String accessToken = extractCookie(request);
        if (accessToken == null) {
            return sessionEnded("invalid", "No session cookie");
        }

        Optional<SessionRecord> recordOpt = sessionStore.getByAccessToken(accessToken);
        if (recordOpt.isEmpty()) {
            return sessionEnded("invalid", "Session not found");
        }

        SessionRecord record = recordOpt.get();
        // Revocation is checked before expiry, so a session that is both revoked and expired
        // reports invalid.
        if (record.revokedAt() != null) {
            return sessionEnded("invalid", "Session revoked");
        }
        long nowSeconds = Instant.now().getEpochSecond();
        // Because the test is <=, a session whose idle or absolute deadline equals the current
        // second already counts as expired.
        if (record.expiresAt() <= nowSeconds || record.absoluteExpiryAt() <= nowSeconds) {
            return sessionEnded("expired", "Session expired");
        }

        // Sliding touch — extend idle TTL, never absolute
        long newExpiresAt = Math.min(nowSeconds + idleTtlSeconds, record.absoluteExpiryAt());
        // The new deadline is capped at the absolute expiry. With now 1000 and idle 900, an
        // absolute expiry of 3000 gives 1900, while 1500 gives 1500. The touch happens before the
        // ACL check, so a denied caller's session is still extended.
        sessionStore.touch(record.sessionId(), nowSeconds, newExpiresAt);

        // ACL resolution
        AclDecision decision = aclResolver.resolve(record.principalNpub(), record.principalPubkey());
        if (!decision.allowed()) {
            log.warn("session_validate_denied pubkey={}", truncate(record.principalPubkey()));
            // The 403 body uses status and reason keys, unlike the error, reason and message keys
            // in the 401 body from sessionEnded.
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .header("X-Auth-Reason", "denied")
                    .body(Map.of("status", "error", "reason", "denied"));
        }

        // Null permissions become an empty list, so the X-Auth-Permissions header is sent as an
        // empty string.
        List<String> permissions = decision.permissions() == null ? List.of() : decision.permissions();
        log.debug("session_validate_ok pubkey={} expires_at={} permissions={}",
                truncate(record.principalPubkey()), newExpiresAt, permissions.size());

        return ResponseEntity.ok()
                .header("X-Auth-Pubkey", record.principalPubkey())
                .header("X-Auth-Permissions", String.join(",", permissions))
                .body(Map.of(
                        "status", "ok",
                        "pubkey", record.principalPubkey(),
                        "permissions", permissions,
                        "expires_at", newExpiresAt,
                        "absolute_expiry_at", record.absoluteExpiryAt()
                ));
    }

    private ResponseEntity<Map<String, Object>> sessionEnded(String reason, String message) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .header("X-Auth-Reason", reason)
                .body(Map.of("error", "session_ended", "reason", reason, "message", message));
    }

    /**
     * getCookies returns null when the request has no cookies. Blank values are skipped, so a
     * later cookie with the same name and a non-blank value wins.
     */
    private String extractCookie(HttpServletRequest request) {
        if (request.getCookies() == null) return null;
        return Arrays.stream(request.getCookies())
                .filter(c -> cookieName.equals(c.getName()))
                .map(Cookie::getValue)
                .filter(v -> !v.isBlank())
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike truncatePubkey in ProfileController, this keeps only the first 8 characters followed
     * by "...".
     */
    private static String truncate(String pubkey) {
        return pubkey != null && pubkey.length() > 16
                ? pubkey.substring(0, 8) + "..."
                : pubkey;
    }
}
