package xyz.lanlevio.gateway.core.atomic.service;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.atomic.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.core.atomic.delivery.DeliveryPublisher;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

/**
 * Service that coordinates the delivery phase of a purchase.
 *
 * <p>{@link #ensurePendingDelivery(String)} lays down a {@code purchase_delivery} row,
 * and {@link #processDeliveryWork(String)} hands the purchase to the configured
 * {@link DeliveryPublisher}, records the outcome and moves the purchase state
 * machine on.</p>
 */
@Service
public class PurchaseDeliveryService {

    private static final Logger log = LoggerFactory.getLogger(PurchaseDeliveryService.class);

    private final PurchaseStateMachine stateMachine;
    private final AtomicPurchaseMetrics metrics;
    private final AtomicPurchaseProperties properties;
    private final PurchaseDeliveryJdbcRepository deliveryRepository;
    private final DeliveryPublisher publisher;

    @Autowired
    public PurchaseDeliveryService(
        PurchaseStateMachine stateMachine,
        AtomicPurchaseMetrics metrics,
        AtomicPurchaseProperties properties,
        PurchaseDeliveryJdbcRepository deliveryRepository,
        DeliveryPublisher publisher
    ) {
        this.stateMachine = stateMachine;
        this.metrics = metrics;
        this.properties = properties;
        this.deliveryRepository = deliveryRepository;
        this.publisher = publisher;

        log.info("purchase_delivery_service_created publisher_type={}", publisher.getClass().getSimpleName());
    }

    /**
     * Ensure a {@code purchase_delivery} row exists for {@code purchaseId}.
     *
     * <p>Creates the row with {@code status=CREATED}, {@code channel=api_claim}, and a
     * {@code claim_expires_at} taken from {@link AtomicPurchaseProperties#getClaimExpiry()}.</p>
     *
     * <p>If a row already exists this is a no-op.</p>
     *
     * @param purchaseId the purchase UUID
     */
    public void ensurePendingDelivery(String purchaseId) {
        // A row in any status counts as existing, so a DELIVERED, ERROR or CLAIMED row is never
        // replaced here.
        Optional<PurchaseDeliveryJdbcRepository.PurchaseDelivery> existing =
            deliveryRepository.findByPurchaseId(purchaseId);
        if (existing.isPresent()) {
            log.debug("purchase_delivery_ensure_noop purchase_id={} status={}",
                purchaseId, existing.get().status());
            return;
        }

        // For example, a 24 hour expiry at 10:00 UTC gives 10:00 UTC the next day.
        Instant claimExpiresAt = Instant.now().plus(properties.getClaimExpiry());
        // The same constant is written to both channel and delivery_type.
        deliveryRepository.insertCreating(purchaseId, PurchaseDeliveryJdbcRepository.CHANNEL_API_CLAIM,
            PurchaseDeliveryJdbcRepository.CHANNEL_API_CLAIM, claimExpiresAt);
        log.info("purchase_delivery_created purchase_id={} claim_expires_at={}",
            purchaseId, claimExpiresAt);
    }

    /**
     * Publish the delivery for {@code purchaseId} and update the row's status.
     *
     * <p>A delivered outcome moves the purchase to {@code DELIVERED}; a claim-required
     * outcome, an error or a publisher exception falls back to {@code DELIVERY_PENDING}.</p>
     *
     * @param purchaseId the purchase UUID
     */
    public void processDeliveryWork(String purchaseId) {
        log.info("purchase_delivery_process purchase_id={}", purchaseId);

        // Only the purchase id is supplied; the other three fields are null.
        DeliveryPublisher.PublishRequest request = new DeliveryPublisher.PublishRequest(
            purchaseId, null, null, null);

        DeliveryPublisher.PublishResult result;
        // Only RuntimeException is caught. A throwing publisher is recorded as an ERROR attempt
        // with code PUBLISHER_THREW and still takes the claim fallback.
        try {
            result = publisher.publish(request);
        } catch (RuntimeException e) {
            log.error("purchase_delivery_publisher_threw purchase_id={} error={}",
                purchaseId, e.getMessage(), e);
            deliveryRepository.recordAttempt(purchaseId, "PUBLISHER_THREW");
            transitionToClaimFallback(purchaseId, "publisher_threw");
            return;
        }

        // The row is updated before the state transition, so a repository exception skips both the
        // transition and the metric. Transition failures are swallowed, so the metric is still
        // recorded after them.
        switch (result.outcome()) {
            case DELIVERED -> {
                deliveryRepository.markDelivered(purchaseId, result.dmEventId(), result.relayUrls());
                transitionToDelivered(purchaseId);
                metrics.recordVoucher("delivery", "delivered");
            }
            case CLAIM_REQUIRED -> {
                deliveryRepository.markClaimRequired(purchaseId);
                transitionToClaimFallback(purchaseId, "claim_required");
                metrics.recordVoucher("delivery", "claim_fallback");
            }
            case ERROR -> {
                // A missing error code becomes UNKNOWN, so this path never leaves last_error_code
                // null.
                deliveryRepository.recordAttempt(purchaseId,
                    result.errorCode() != null ? result.errorCode() : "UNKNOWN");
                transitionToClaimFallback(purchaseId, "delivery_error");
                metrics.recordVoucher("delivery", "error_fallback");
            }
            default -> {
                // Other outcomes leave the row unchanged.
            }
        }
    }

    /**
     * Lookup the current delivery row for a purchase.
     *
     * @param purchaseId the purchase UUID
     * @return the delivery info, or empty if no row exists yet
     */
    public Optional<DeliveryInfo> getDelivery(String purchaseId) {
        // Older rows without a channel report their delivery_type instead.
        return deliveryRepository.findByPurchaseId(purchaseId)
            .map(row -> new DeliveryInfo(
                row.channel() != null ? row.channel() : row.deliveryType(),
                row.status(),
                row.dmEventId(),
                row.relayUrls(),
                row.deliveredAt(),
                row.attemptCount(),
                row.lastErrorCode(),
                row.claimExpiresAt()
            ));
    }

    /**
     * Mark a delivery row as claimed.
     *
     * @param purchaseId the purchase UUID
     * @param claimedAt  the claim timestamp
     */
    public void markClaimed(String purchaseId, Instant claimedAt) {
        // A purchase with no delivery row is only logged; the caller sees no error.
        int updated = deliveryRepository.markClaimed(purchaseId, claimedAt);
        if (updated == 0) {
            log.warn("purchase_delivery_mark_claimed_no_row purchase_id={} at={}", purchaseId, claimedAt);
        }
    }

    private void transitionToDelivered(String purchaseId) {
        // The transition only applies from PAYMENT_RELEASED. Any failure is logged without a stack
        // trace and swallowed, so the row stays DELIVERED even if the purchase state did not move.
        try {
            stateMachine.transition(purchaseId,
                PurchaseState.PAYMENT_RELEASED,
                PurchaseState.DELIVERED,
                PurchaseStateTransition.VOUCHER_DELIVERED,
                "PurchaseDeliveryService");
            log.info("purchase_delivery_transitioned_delivered purchase_id={}", purchaseId);
        } catch (Exception e) {
            log.warn("purchase_delivery_transition_failed_delivered purchase_id={} error={}",
                purchaseId, e.getMessage());
        }
    }

    private void transitionToClaimFallback(String purchaseId, String reason) {
        try {
            // The reason is appended to the actor, for example
            // "PurchaseDeliveryService:claim_required".
            stateMachine.transition(purchaseId,
                PurchaseState.PAYMENT_RELEASED,
                PurchaseState.DELIVERY_PENDING,
                PurchaseStateTransition.DELIVERY_FAILED,
                "PurchaseDeliveryService:" + reason);
            log.info("purchase_delivery_transitioned_claim_fallback purchase_id={} reason={}",
                purchaseId, reason);
        } catch (Exception e) {
            log.warn("purchase_delivery_transition_failed_claim_fallback purchase_id={} reason={} error={}",
                purchaseId, reason, e.getMessage());
        }
    }

    /**
     * Read-only snapshot of a delivery row.
     */
    public record DeliveryInfo(
        String channel,
        String status,
        String dmEventId,
        String relayUrls,
        Instant deliveredAt,
        int attemptCount,
        String lastErrorCode,
        Instant claimExpiresAt
    ) {
        /** True when the row's status is {@code CLAIM_REQUIRED}. */
        public boolean isClaimRequired() {
            // Comparing from the constant gives false for a null status instead of throwing.
            return PurchaseDeliveryJdbcRepository.STATUS_CLAIM_REQUIRED.equals(status);
        }

        /** True when the claim window has elapsed (regardless of last status). */
        public boolean isClaimExpired(Instant now) {
            // The comparison is strict, so at exactly claimExpiresAt the claim is not yet expired.
            // A null expiry never expires.
            return claimExpiresAt != null && now.isAfter(claimExpiresAt);
        }
    }
}
