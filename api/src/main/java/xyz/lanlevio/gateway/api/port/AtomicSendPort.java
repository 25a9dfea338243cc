package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendResponse;

/**
 * Hexagonal port for atomic send operations (sell flow).
 *
 * <p>Implementations bridge the orchestrator with HTTP-layer DTOs.
 *
 * <p>This is the counterpart of {@link VoucherPurchasePort} — where
 * {@code VoucherPurchasePort} handles buy-flow (payment → Cashu token),
 * {@code AtomicSendPort} handles sell-flow (Cashu token → payment).
 *
 * @see AtomicSendInitRequest for initiation parameters
 */
public interface AtomicSendPort {

    /**
     * Initiate an atomic send.
     *
     * @param request sell parameters
     * @param pubkey  seller's pubkey
     * @param idempotencyKey client-provided idempotency key (may be null)
     * @return initiation response
     */
    AtomicSendResponse initiate(AtomicSendInitRequest request, String pubkey, String idempotencyKey);

    /**
     * Get the current status of an atomic send.
     *
     * @param receiveId the opaque receive correlation ID
     * @return current status, or empty if unknown
     */
    Optional<AtomicSendResponse> getStatus(String receiveId);

    /**
     * Get the current status of an atomic send with seller access control.
     *
     * @param receiveId    the opaque receive correlation ID
     * @param sellerPubkey the caller's pubkey; must match the stored seller pubkey
     * @return current status, or empty if unknown or unauthorized
     */
    Optional<AtomicSendResponse> getStatus(String receiveId, String sellerPubkey);

    /**
     * Cancel a pending atomic send.
     *
     * @param receiveId    the opaque receive correlation ID
     * @param sellerPubkey the caller's pubkey
     * @param reason       optional cancellation reason
     * @return updated response
     */
    AtomicSendResponse cancel(String receiveId, String sellerPubkey, String reason);

    /**
     * Manually reclaim quota from an expired atomic send.
     *
     * @param receiveId    the opaque receive correlation ID
     * @param sellerPubkey the caller's pubkey
     * @param reason       optional reclaim reason
     * @return updated response
     */
    AtomicSendResponse reclaim(String receiveId, String sellerPubkey, String reason);

    /**
     * Mark a token as claimed/retained by the seller.
     *
     * @param receiveId    the opaque receive correlation ID
     * @param sellerPubkey the caller's pubkey (must match the token record)
     */
    void ackKeepToken(String receiveId, String sellerPubkey);

    /**
     * List atomic send history for a seller.
     *
     * @param sellerPubkey the seller's pubkey
     * @param limit        page size
     * @param offset       page offset
     * @return list of responses
     */
    List<AtomicSendResponse> history(String sellerPubkey, int limit, int offset);
}
