package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.push.PushPreferencesRequest;
import xyz.lanlevio.gateway.api.dto.push.PushSubscriptionListResponse;
import xyz.lanlevio.gateway.api.dto.push.PushSubscriptionRequest;
import xyz.lanlevio.gateway.api.dto.push.PushSubscriptionResponse;
import xyz.lanlevio.gateway.api.dto.push.VapidKeysResponse;
import xyz.lanlevio.gateway.core.push.PushSubscriptionEntity;
import xyz.lanlevio.gateway.core.push.PushSubscriptionRepository;
import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

/**
 * REST controller for push notification subscription management.
 *
 * <p>Manages Web Push subscriptions for vouchers. These endpoints
 * handle CRUD operations for push subscriptions and preferences.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>GET /api/v1/push/vapid-key - Get VAPID public key for Web Push</li>
 *   <li>POST /api/v1/push/subscriptions/{pubkey} - Subscribe to push notifications</li>
 *   <li>GET /api/v1/push/subscriptions/{pubkey} - List all subscriptions for a pubkey</li>
 *   <li>PUT /api/v1/push/subscriptions/{pubkey}/{endpointHash}/preferences - Update preferences</li>
 *   <li>DELETE /api/v1/push/subscriptions/{pubkey}/{endpointHash} - Unsubscribe</li>
 *   <li>DELETE /api/v1/push/subscriptions/{pubkey}?endpoint=... - Unsubscribe by endpoint URL</li>
 * </ul>
 *
 * @see PushSubscriptionRepository
 * @see xyz.lanlevio.gateway.security.auth.SecurityContext
 */
@RestController
@RequestMapping("/api/v1/push")
public class PushSubscriptionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PushSubscriptionController.class);

    /**
     * HexFormat.of() writes lowercase hex with no separators, so every hash from hashEndpoint is
     * 64 lowercase characters.
     */
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Maximum active subscriptions allowed per pubkey.
     */
    private static final int MAX_SUBSCRIPTIONS_PER_USER = 10;

    private final PushSubscriptionRepository repository;

    /**
     * VAPID public key for Web Push authentication.
     * Configured via the push.vapid.public-key property.
     */
    private final String vapidPublicKey;

    /**
     * Creates a new push subscription controller.
     *
     * @param repository the push subscription repository
     * @param vapidPublicKey the VAPID public key for Web Push
     */
    public PushSubscriptionController(
            PushSubscriptionRepository repository,
            @Value("${push.vapid.public-key:}") String vapidPublicKey) {
        this.repository = repository;
        // The property defaults to an empty string when unset, and getVapidKey then answers 503.
        this.vapidPublicKey = vapidPublicKey;
    }

    /**
     * Gets the VAPID public key for Web Push subscription.
     */
    @GetMapping("/vapid-key")
    public ResponseEntity<VapidKeysResponse> getVapidKey() {
        // A blank or missing key gives 503 rather than a 200 with an empty key.
        if (vapidPublicKey == null || vapidPublicKey.isBlank()) {
            LOGGER.warn("VAPID public key not configured");
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
        return ResponseEntity.ok(new VapidKeysResponse(vapidPublicKey));
    }

    /**
     * Creates a new push subscription.
     *
     * @param pubkey the user's Nostr pubkey
     * @param request the subscription details from browser PushManager
     * @param requestId optional request ID for tracing
     * @param httpRequest the HTTP request for User-Agent
     * @return the created subscription
     */
    @PostMapping("/subscriptions/{pubkey}")
    public ResponseEntity<PushSubscriptionResponse> createSubscription(
            @PathVariable String pubkey,
            @Valid @RequestBody PushSubscriptionRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId,
            HttpServletRequest httpRequest) {

        // Validation runs before the auth check so that truncatePubkey, which takes the first 8
        // characters, sees a 64-character path key in the log calls.
        validatePubkey(pubkey);
        // The auth comparison ignores case. Lowercasing comes after it so that stored rows and
        // every repository lookup use the lowercase form.
        if (!isAuthedFor(pubkey)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        pubkey = pubkey.toLowerCase();

        // The endpoint is keyed by the SHA-256 of its UTF-8 URL, always 64 hex characters, so the
        // 16-character prefix in the log below is always in range.
        String endpointHash = hashEndpoint(request.endpoint());

        LOGGER.info("create_push_subscription pubkey={} endpoint_hash={} device={} request_id={}",
                truncatePubkey(pubkey), endpointHash.substring(0, 16),
                request.deviceName(), requestId);

        // Normalize endpointHash to lowercase before lookup
        endpointHash = endpointHash.toLowerCase();

        // Check if subscription already exists
        Optional<PushSubscriptionEntity> existing = repository.findByPubkeyAndEndpointHash(pubkey, endpointHash);

        // Check subscription limit
        long existingCount = repository.countByPubkeyAndActiveTrue(pubkey);
        // Only active rows count toward the limit of 10. A request that refreshes an existing
        // active row adds no subscription, so the limit does not apply to it.
        if (existingCount >= MAX_SUBSCRIPTIONS_PER_USER
                && (existing.isEmpty() || !existing.get().isActive())) {
            LOGGER.warn("push_subscription_limit_exceeded pubkey={} count={}",
                    truncatePubkey(pubkey), existingCount);
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
        }
        // The same pubkey and endpoint refresh the row in place instead of adding a second one.
        // Keys and device name are replaced, the row is reactivated and its deactivation reason
        // cleared. Endpoint, hash and notification preferences are kept, and the answer is 200
        // rather than 201.
        if (existing.isPresent()) {
            // Update existing subscription
            PushSubscriptionEntity entity = existing.get();
            entity.setP256dh(request.p256dh());
            entity.setAuth(request.auth());
            entity.setDeviceName(request.deviceName());
            entity.setActive(true);
            entity.setDeactivationReason(null);

            // getHeader returns null when the header is absent, so a request without User-Agent
            // stores null.
            if (httpRequest != null) {
                entity.setUserAgent(httpRequest.getHeader("User-Agent"));
            }

            repository.save(entity);
            LOGGER.info("push_subscription_updated pubkey={} id={}", truncatePubkey(pubkey), entity.getId());
            return ResponseEntity.ok(toResponse(entity));
        }

        // Create new subscription
        PushSubscriptionEntity entity = new PushSubscriptionEntity();
        entity.setPubkey(pubkey);
        entity.setEndpoint(request.endpoint());
        entity.setEndpointHash(endpointHash);
        entity.setP256dh(request.p256dh());
        entity.setAuth(request.auth());
        entity.setDeviceName(request.deviceName());

        if (httpRequest != null) {
            entity.setUserAgent(httpRequest.getHeader("User-Agent"));
        }

        // The instance returned by save is used for the id in the log and the response.
        entity = repository.save(entity);
        LOGGER.info("push_subscription_created pubkey={} id={}", truncatePubkey(pubkey), entity.getId());

        return ResponseEntity.status(HttpStatus.CREATED).body(toResponse(entity));
    }

    /**
     * Lists all push subscriptions for a pubkey.
     *
     * @param pubkey the user's Nostr pubkey
     * @param includeInactive include deactivated subscriptions
     * @param requestId optional request ID for tracing
     * @return list of subscriptions
     */
    @GetMapping("/subscriptions/{pubkey}")
    public ResponseEntity<PushSubscriptionListResponse> listSubscriptions(
            @PathVariable String pubkey,
            @RequestParam(defaultValue = "false") boolean includeInactive,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);
        if (!isAuthedFor(pubkey)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        pubkey = pubkey.toLowerCase();

        LOGGER.debug("list_push_subscriptions pubkey={} include_inactive={} request_id={}",
                truncatePubkey(pubkey), includeInactive, requestId);

        List<PushSubscriptionEntity> entities;
        // Inactive rows are returned only on request; by default only active subscriptions are
        // listed.
        if (includeInactive) {
            entities = repository.findByPubkey(pubkey);
        } else {
            entities = repository.findByPubkeyAndActiveTrue(pubkey);
        }

        List<PushSubscriptionResponse> responses = entities.stream()
                .map(this::toResponse)
                .toList();

        // The count is always the size of the returned list; there is no paging.
        return ResponseEntity.ok(new PushSubscriptionListResponse(responses, responses.size()));
    }

    /**
     * Updates notification preferences for a subscription.
     *
     * @param pubkey the user's Nostr pubkey
     * @param endpointHash the SHA-256 hash of the subscription endpoint
     * @param request the preference updates
     * @param requestId optional request ID for tracing
     * @return the updated subscription
     */
    @PutMapping("/subscriptions/{pubkey}/{endpointHash}/preferences")
    public ResponseEntity<PushSubscriptionResponse> updatePreferences(
            @PathVariable String pubkey,
            @PathVariable String endpointHash,
            @Valid @RequestBody PushPreferencesRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);
        if (!isAuthedFor(pubkey)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        pubkey = pubkey.toLowerCase();

        // shortHash is used because this hash comes from the path and may have any length, where
        // substring(0, 16) could throw.
        LOGGER.info("update_push_preferences pubkey={} endpoint_hash={} request_id={}",
                truncatePubkey(pubkey), shortHash(endpointHash), requestId);

        // Normalize endpointHash to lowercase before lookup
        endpointHash = endpointHash.toLowerCase();

        Optional<PushSubscriptionEntity> existing = repository.findByPubkeyAndEndpointHash(pubkey, endpointHash);
        if (existing.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        PushSubscriptionEntity entity = existing.get();

        // Apply only non-null updates
        if (request.notifyVoucherReceived() != null) {
            // A null field leaves the stored flag unchanged, so a body with all fields null just
            // re-saves the row as it was.
            entity.setNotifyVoucherReceived(request.notifyVoucherReceived());
        }
        if (request.notifyVoucherClaimed() != null) {
            entity.setNotifyVoucherClaimed(request.notifyVoucherClaimed());
        }
        if (request.notifyVoucherExpired() != null) {
            entity.setNotifyVoucherExpired(request.notifyVoucherExpired());
        }

        entity = repository.save(entity);
        return ResponseEntity.ok(toResponse(entity));
    }

    /**
     * Deletes a push subscription.
     *
     * @param pubkey the user's Nostr pubkey
     * @param endpointHash the SHA-256 hash of the subscription endpoint
     * @param requestId optional request ID for tracing
     * @return no content on success
     */
    @DeleteMapping("/subscriptions/{pubkey}/{endpointHash}")
    public ResponseEntity<Void> deleteSubscription(
            @PathVariable String pubkey,
            @PathVariable String endpointHash,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);
        if (!isAuthedFor(pubkey)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        pubkey = pubkey.toLowerCase();

        LOGGER.info("delete_push_subscription pubkey={} endpoint_hash={} request_id={}",
                truncatePubkey(pubkey), shortHash(endpointHash), requestId);

        // Normalize endpointHash to lowercase before lookup
        endpointHash = endpointHash.toLowerCase();

        // The lookup comes first so that a missing row yields 404 instead of a silent 204.
        Optional<PushSubscriptionEntity> existing = repository.findByPubkeyAndEndpointHash(pubkey, endpointHash);
        if (existing.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        repository.deleteByPubkeyAndEndpointHash(pubkey, endpointHash);
        return ResponseEntity.noContent().build();
    }

    /**
     * Deletes a push subscription by looking up the endpoint URL.
     *
     * @param pubkey the user's Nostr pubkey
     * @param endpoint the push service endpoint URL
     * @param requestId optional request ID for tracing
     * @return no content on success
     */
    @DeleteMapping("/subscriptions/{pubkey}")
    public ResponseEntity<Void> deleteSubscriptionByEndpoint(
            @PathVariable String pubkey,
            @RequestParam String endpoint,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);
        if (!isAuthedFor(pubkey)) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        pubkey = pubkey.toLowerCase();

        String endpointHash = hashEndpoint(endpoint);

        LOGGER.info("delete_push_subscription_by_endpoint pubkey={} endpoint_hash={} request_id={}",
                truncatePubkey(pubkey), endpointHash.substring(0, 16), requestId);

        // There is no existence check here. The answer is 204 whether or not a row matched, so
        // repeating the call gives the same result.
        repository.deleteByPubkeyAndEndpointHash(pubkey, endpointHash);
        return ResponseEntity.noContent().build();
    }

    // ==================== Helper Methods ====================

    /**
     * Verifies that the authenticated pubkey matches the requested pubkey.
     *
     * <p>Returns false (treated as 403) when no auth is present.
     */
    private boolean isAuthedFor(String pubkey) {
        Optional<NostrAuthentication> auth = SecurityContext.getNostrAuthentication();
        if (auth.isEmpty() || auth.get().pubkey() == null) {
            LOGGER.warn("[push] auth-missing pubkey={}", truncatePubkey(pubkey));
            return false;
        }
        // Case is ignored so that an authenticated key in either case matches the path key, which
        // is not yet lowercased at this point.
        boolean matches = auth.get().pubkey().equalsIgnoreCase(pubkey);
        if (!matches) {
            LOGGER.warn("[push] pubkey-binding-violation authed={} path={}",
                    truncatePubkey(auth.get().pubkey()),
                    truncatePubkey(pubkey));
        }
        return matches;
    }

    private void validatePubkey(String pubkey) {
        // A pubkey must be exactly 64 hex characters in any case. Null, shorter, longer or non-hex
        // input throws before any lookup or auth check.
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid pubkey: must be 64 hex characters");
        }
    }

    private String hashEndpoint(String endpoint) {
        byte[] hash = DigestPool.sha256(endpoint.getBytes(StandardCharsets.UTF_8));
        return HEX.formatHex(hash);
    }

    private String truncatePubkey(String pubkey) {
        // The input needs at least 8 characters, or substring throws.
        return pubkey.substring(0, 8) + "...";
    }

    private String shortHash(String hash) {
        if (hash == null) {
            return "null";
        }
        // For example, a 64-character hash is cut to its first 16 characters, while "abc" is
        // returned as is.
        return hash.length() > 16 ? hash.substring(0, 16) : hash;
    }

    private PushSubscriptionResponse toResponse(PushSubscriptionEntity entity) {
        return PushSubscriptionResponse.fromEntity(
                entity.getId(),
                entity.getEndpoint(),
                entity.getDeviceName(),
                entity.isNotifyVoucherReceived(),
                entity.isNotifyVoucherClaimed(),
                entity.isNotifyVoucherExpired(),
                entity.getCreatedAt(),
                entity.getLastUsedAt(),
                entity.isActive()
        );
    }
}
