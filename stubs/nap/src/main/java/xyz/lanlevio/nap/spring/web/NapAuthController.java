// Stand-in for the NAP library (xyz.lanlevio.nap.spring.web): see the README's stubs section.
package xyz.lanlevio.nap.spring.web;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.impl.GenericEvent;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.nap.core.AclDecision;
import xyz.lanlevio.nap.core.ChallengeStore;
import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;
import xyz.lanlevio.nap.server.AclResolver;
import xyz.lanlevio.nap.server.EventReplayGuard;
import xyz.lanlevio.nap.spring.config.NapProperties;

/**
 * Nostr sign-in: POST /api/v1/auth/challenge issues a one-time challenge; POST
 * /api/v1/auth/complete takes a kind-27235 event signed by the user that carries the challenge in
 * a "challenge" tag, and answers with a session cookie; POST /api/v1/auth/logout revokes it.
 */
@RestController
public class NapAuthController {

    private static final int LOGIN_KIND = 27235;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    public record SignedEvent(String id, String pubkey, @JsonProperty("created_at") long createdAt, int kind,
                              List<List<String>> tags, String content, String sig) {
    }

    public record CompleteRequest(@JsonProperty("challenge_id") String challengeId, SignedEvent event) {
    }

    private final ChallengeStore challengeStore;
    private final SessionStore sessionStore;
    private final AclResolver aclResolver;
    private final EventReplayGuard replayGuard;
    private final NapProperties properties;

    public NapAuthController(ChallengeStore challengeStore, SessionStore sessionStore, AclResolver aclResolver,
                             EventReplayGuard replayGuard, NapProperties properties) {
        this.challengeStore = challengeStore;
        this.sessionStore = sessionStore;
        this.aclResolver = aclResolver;
        this.replayGuard = replayGuard;
        this.properties = properties;
    }

    @PostMapping("/api/v1/auth/challenge")
    public Map<String, Object> challenge() {
        String challengeId = UUID.randomUUID().toString();
        byte[] challenge = new byte[32];
        RANDOM.nextBytes(challenge);
        long expiresAt = Instant.now().getEpochSecond() + properties.challengeTtlSeconds();
        challengeStore.save(challengeId, HEX.formatHex(challenge), expiresAt);
        return Map.of("challenge_id", challengeId, "challenge", HEX.formatHex(challenge), "expires_at", expiresAt);
    }

    @PostMapping("/api/v1/auth/complete")
    public ResponseEntity<Map<String, Object>> complete(@RequestBody CompleteRequest request) {
        long now = Instant.now().getEpochSecond();
        SignedEvent event = request.event();
        String challenge = request.challengeId() == null ? null
                : challengeStore.consume(request.challengeId(), now).orElse(null);
        if (challenge == null || event == null) {
            return refused(HttpStatus.UNAUTHORIZED, "invalid_challenge");
        }
        if (event.kind() != LOGIN_KIND || Math.abs(now - event.createdAt()) > properties.challengeTtlSeconds()
                || event.tags() == null || !event.tags().contains(List.of("challenge", challenge))
                || !signed(event)) {
            return refused(HttpStatus.UNAUTHORIZED, "invalid_event");
        }
        if (!replayGuard.tryAcquire(event.id(), Duration.ofSeconds(properties.challengeTtlSeconds()))) {
            return refused(HttpStatus.UNAUTHORIZED, "replayed_event");
        }
        String pubkey = event.pubkey().toLowerCase();
        String npub = Bech32.toBech32(Bech32Prefix.NPUB, pubkey);
        AclDecision decision = aclResolver.resolve(npub, pubkey);
        if (decision == null || !decision.allowed()) {
            return refused(HttpStatus.FORBIDDEN, "denied");
        }
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        long absoluteExpiry = now + properties.sessionAbsoluteTtlSeconds();
        long expiresAt = Math.min(now + properties.sessionIdleTtlSeconds(), absoluteExpiry);
        sessionStore.create(new SessionRecord(UUID.randomUUID().toString(), pubkey, npub, decision.roles(),
                decision.permissions(), now, now, expiresAt, absoluteExpiry, now, null, null), accessToken);
        return ResponseEntity.ok()
                .header(HttpHeaders.SET_COOKIE, cookie(accessToken, properties.sessionAbsoluteTtlSeconds()))
                .body(Map.of("pubkey", pubkey, "npub", npub, "roles", decision.roles(),
                        "permissions", decision.permissions(), "expires_at", expiresAt));
    }

    @PostMapping("/api/v1/auth/logout")
    public ResponseEntity<Void> logout(@CookieValue(name = "${nap.cookie.name:session}", required = false)
                                       String accessToken) {
        if (accessToken != null && !accessToken.isBlank()) {
            sessionStore.getByAccessToken(accessToken)
                    .ifPresent(session -> sessionStore.revoke(session.sessionId(), Instant.now().getEpochSecond()));
        }
        return ResponseEntity.noContent().header(HttpHeaders.SET_COOKIE, cookie("", 0)).build();
    }

    private String cookie(String value, long maxAgeSeconds) {
        return ResponseCookie.from(properties.cookie().name(), value)
                .httpOnly(true).secure(properties.cookie().secure()).sameSite("Lax").path("/")
                .maxAge(maxAgeSeconds).build().toString();
    }

    private static ResponseEntity<Map<String, Object>> refused(HttpStatus status, String reason) {
        return ResponseEntity.status(status).body(Map.of("error", reason));
    }

    /** The id is the event's NIP-01 id and the signature is the author's BIP-340 signature of it. */
    private static boolean signed(SignedEvent event) {
        try {
            String id = GenericEvent.computeId(event.pubkey(), event.createdAt(), event.kind(), event.tags(),
                    event.content());
            return id.equalsIgnoreCase(event.id())
                    && Schnorr.verify(HEX.parseHex(id), HEX.parseHex(event.pubkey()), HEX.parseHex(event.sig()));
        } catch (Exception e) {
            return false;
        }
    }
}
