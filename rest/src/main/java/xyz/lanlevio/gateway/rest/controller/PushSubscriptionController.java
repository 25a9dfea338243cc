package xyz.lanlevio.gateway.rest.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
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
import xyz.lanlevio.gateway.rest.push.PushSubscriptionEntity;
import xyz.lanlevio.gateway.rest.push.PushSubscriptionRepository;

/**
 * REST controller for Web Push subscription management.
 *
 * <p>Provides endpoints for:
 * <ul>
 *   <li>Getting the VAPID public key for push subscription</li>
 *   <li>Creating push subscriptions</li>
 *   <li>Listing push subscriptions</li>
 *   <li>Updating subscription notification preferences</li>
 *   <li>Deleting push subscriptions</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/push")
public class PushSubscriptionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PushSubscriptionController.class);
    private static final int MAX_SUBSCRIPTIONS_PER_USER = 10;

    private final PushSubscriptionRepository repository;
    private final String vapidPublicKey;

    public PushSubscriptionController(
            PushSubscriptionRepository repository,
            @Value("${push.vapid.public-key:}") String vapidPublicKey) {
        this.repository = repository;
        this.vapidPublicKey = vapidPublicKey;
    }

    /**
     * Get the VAPID public key for push subscription.
     */
    @GetMapping("/vapid-key")
    public ResponseEntity<VapidKeysResponse> getVapidKey() {
        if (vapidPublicKey == null || vapidPublicKey.isBlank()) {
            LOGGER.warn("VAPID public key not configured");
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
        return ResponseEntity.ok(new VapidKeysResponse(vapidPublicKey));
    }

    /**
     * Create a new push subscription or update existing one.
     *
     * @param pubkey Hex-encoded Nostr public key
     * @param request Push subscription request from browser
     * @param requestId Optional request ID for tracing
     * @param httpRequest HTTP servlet request
     * @return Created or updated push subscription
     */
    @PostMapping("/subscriptions/{pubkey}")
    public ResponseEntity<PushSubscriptionResponse> createSubscription(
            @PathVariable String pubkey,
            @Valid @RequestBody PushSubscriptionRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId,
            HttpServletRequest httpRequest) {

        validatePubkey(pubkey);
        String endpointHash = hashEndpoint(request.endpoint());

        LOGGER.info("create_push_subscription pubkey={} endpoint_hash={} device={} request_id={}",
                truncatePubkey(pubkey), endpointHash.substring(0, 16), request.deviceName(), requestId);

        // Check if subscription already exists (same endpoint)
        Optional<PushSubscriptionEntity> existing = repository.findByPubkeyAndEndpointHash(pubkey, endpointHash);

        // Check subscription limit
        long existingCount = repository.countByPubkeyAndActiveTrue(pubkey);
        if (existingCount >= MAX_SUBSCRIPTIONS_PER_USER
                && (existing.isEmpty() || !existing.get().isActive())) {
            LOGGER.warn("push_subscription_limit_exceeded pubkey={} count={}",
                    truncatePubkey(pubkey), existingCount);
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
        }

        if (existing.isPresent()) {
            // Update existing subscription
            PushSubscriptionEntity entity = existing.get();
            entity.setP256dh(request.p256dh());
            entity.setAuth(request.auth());
            entity.setDeviceName(request.deviceName());
            entity.setActive(true);
            entity.setDeactivationReason(null);

            if (httpRequest != null) {
                entity.setUserAgent(httpRequest.getHeader("User-Agent"));
            }

            repository.save(entity);
            LOGGER.info("push_subscription_updated pubkey={} id={}",
                    truncatePubkey(pubkey), entity.getId());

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

        entity = repository.save(entity);
        LOGGER.info("push_subscription_created pubkey={} id={}",
                truncatePubkey(pubkey), entity.getId());

        return ResponseEntity.status(HttpStatus.CREATED).body(toResponse(entity));
    }

    /**
     * List push subscriptions for a pubkey.
     *
     * @param pubkey Hex-encoded Nostr public key
     * @param includeInactive Whether to include inactive subscriptions
     * @param requestId Optional request ID for tracing
     * @return List of push subscriptions
     */
    @GetMapping("/subscriptions/{pubkey}")
    public ResponseEntity<PushSubscriptionListResponse> listSubscriptions(
            @PathVariable String pubkey,
            @RequestParam(defaultValue = "false") boolean includeInactive,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);

        LOGGER.debug("list_push_subscriptions pubkey={} include_inactive={} request_id={}",
                truncatePubkey(pubkey), includeInactive, requestId);

        List<PushSubscriptionEntity> entities;
        if (includeInactive) {
            entities = repository.findByPubkey(pubkey);
        } else {
            entities = repository.findByPubkeyAndActiveTrue(pubkey);
        }

        List<PushSubscriptionResponse> responses = entities.stream()
                .map(this::toResponse)
                .toList();

        return ResponseEntity.ok(new PushSubscriptionListResponse(responses, responses.size()));
    }

    /**
     * Update notification preferences for a subscription.
     *
     * @param pubkey Hex-encoded Nostr public key
     * @param id Subscription ID
     * @param request Preferences update request
     * @param requestId Optional request ID for tracing
     * @return Updated subscription
     */
    @PatchMapping("/subscriptions/{pubkey}/{id}/preferences")
    public ResponseEntity<PushSubscriptionResponse> updatePreferences(
            @PathVariable String pubkey,
            @PathVariable Long id,
            @Valid @RequestBody PushPreferencesRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);

        LOGGER.info("update_push_preferences pubkey={} id={} request_id={}",
                truncatePubkey(pubkey), id, requestId);

        Optional<PushSubscriptionEntity> existing = repository.findById(id);
        if (existing.isEmpty() || !existing.get().getPubkey().equals(pubkey)) {
            return ResponseEntity.notFound().build();
        }

        PushSubscriptionEntity entity = existing.get();

        if (request.notifyVoucherReceived() != null) {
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
     * Delete a push subscription by ID.
     *
     * @param pubkey Hex-encoded Nostr public key
     * @param id Subscription ID
     * @param requestId Optional request ID for tracing
     * @return Success response
     */
    @DeleteMapping("/subscriptions/{pubkey}/{id}")
    public ResponseEntity<Void> deleteSubscription(
            @PathVariable String pubkey,
            @PathVariable Long id,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);

        LOGGER.info("delete_push_subscription pubkey={} id={} request_id={}",
                truncatePubkey(pubkey), id, requestId);

        Optional<PushSubscriptionEntity> existing = repository.findById(id);
        if (existing.isEmpty() || !existing.get().getPubkey().equals(pubkey)) {
            return ResponseEntity.notFound().build();
        }

        repository.deleteById(id);
        return ResponseEntity.noContent().build();
    }

    /**
     * Delete a push subscription by endpoint.
     *
     * @param pubkey Hex-encoded Nostr public key
     * @param endpoint The push endpoint URL
     * @param requestId Optional request ID for tracing
     * @return Success response
     */
    @DeleteMapping("/subscriptions/{pubkey}")
    public ResponseEntity<Void> deleteSubscriptionByEndpoint(
            @PathVariable String pubkey,
            @RequestParam String endpoint,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        validatePubkey(pubkey);
        String endpointHash = hashEndpoint(endpoint);

        LOGGER.info("delete_push_subscription_by_endpoint pubkey={} endpoint_hash={} request_id={}",
                truncatePubkey(pubkey), endpointHash.substring(0, 16), requestId);

        repository.deleteByPubkeyAndEndpointHash(pubkey, endpointHash);
        return ResponseEntity.noContent().build();
    }

    /**
     * Validate pubkey format.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid pubkey: must be 64 hex characters");
        }
    }

    /**
     * Hash a push endpoint (for privacy in logs/storage).
     */
    private String hashEndpoint(String endpoint) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(endpoint.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    private String truncatePubkey(String pubkey) {
        return pubkey.substring(0, 8) + "...";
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
