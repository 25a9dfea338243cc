package xyz.lanlevio.gateway.atomic.rest.send;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for voucher send records.
 */
@Repository
public interface VoucherSendRepository extends JpaRepository<VoucherSendEntity, Long> {

    /**
     * Find send by send ID.
     *
     * @param sendId the send ID
     * @return the send entity
     */
    Optional<VoucherSendEntity> findBySendId(String sendId);

    /**
     * Find send by idempotency key.
     *
     * @param idempotencyKey the idempotency key
     * @return the send entity
     */
    Optional<VoucherSendEntity> findByIdempotencyKey(String idempotencyKey);

    /**
     * Find all sends by a sender, newest first.
     *
     * @param senderPubkey the sender's pubkey
     * @return list of sends
     */
    List<VoucherSendEntity> findBySenderPubkeyOrderByCreatedAtDesc(String senderPubkey);

    /**
     * Check if a send with this ID exists.
     *
     * @param sendId the send ID
     * @return true if it exists
     */
    boolean existsBySendId(String sendId);
}
