package xyz.lanlevio.gateway.atomic.rest.payment;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for payment entity operations.
 */
@Repository
public interface PaymentRepository extends JpaRepository<PaymentEntity, Long> {

    /**
     * Finds a payment by its associated quote ID.
     *
     * @param quoteId the associated quote identifier
     * @return the payment, or empty if not found
     */
    Optional<PaymentEntity> findByQuoteId(String quoteId);

    /**
     * Finds a payment by its payment hash.
     *
     * @param paymentHash the payment hash
     * @return the payment, or empty if not found
     */
    Optional<PaymentEntity> findByPaymentHash(String paymentHash);

    /**
     * Finds a payment by its unique payment ID.
     *
     * @param paymentId the payment identifier
     * @return the payment, or empty if not found
     */
    Optional<PaymentEntity> findByPaymentId(String paymentId);
}
