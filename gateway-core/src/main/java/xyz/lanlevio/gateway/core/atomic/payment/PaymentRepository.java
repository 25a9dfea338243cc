/*
 * Spring Data JPA repository for PaymentEntity rows keyed by Long, adding single-result lookups by
 * quote ID, payment hash and payment ID.
 */
package xyz.lanlevio.gateway.core.atomic.payment;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PaymentRepository extends JpaRepository<PaymentEntity, Long> {

    Optional<PaymentEntity> findByQuoteId(String quoteId);

    Optional<PaymentEntity> findByPaymentHash(String paymentHash);

    Optional<PaymentEntity> findByPaymentId(String paymentId);
}
