package xyz.lanlevio.gateway.core.atomic.purchase;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for voucher purchase records.
 *
 * Provides CRUD operations and lookups by purchase ID and idempotency key.
 */
@Repository
public interface VoucherPurchaseRepository extends JpaRepository<VoucherPurchaseEntity, Long> {

    /**
     * Finds a purchase by its unique purchase ID.
     *
     * @param purchaseId the purchase identifier
     * @return optional containing the purchase if found, empty otherwise
     */
    Optional<VoucherPurchaseEntity> findByPurchaseId(String purchaseId);

    /**
     * Finds a purchase by its idempotency key.
     *
     * @param idempotencyKey the idempotency key
     * @return optional containing the purchase if found, empty otherwise
     */
    Optional<VoucherPurchaseEntity> findByIdempotencyKey(String idempotencyKey);

    /**
     * Checks if a purchase ID already exists.
     *
     * @param purchaseId the purchase identifier to check
     * @return true if the purchase ID exists, false otherwise
     */
    boolean existsByPurchaseId(String purchaseId);
}
