package xyz.lanlevio.gateway.atomic.rest.purchase;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for voucher purchase entity operations.
 */
@Repository
public interface VoucherPurchaseRepository extends JpaRepository<VoucherPurchaseEntity, Long> {

    /**
     * Find purchase by its unique ID.
     */
    Optional<VoucherPurchaseEntity> findByPurchaseId(String purchaseId);

    /**
     * Find purchase by idempotency key.
     */
    Optional<VoucherPurchaseEntity> findByIdempotencyKey(String idempotencyKey);

    /**
     * Check if a purchase with the given ID exists.
     */
    boolean existsByPurchaseId(String purchaseId);
}
