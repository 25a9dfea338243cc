/*
 * Spring Data JPA repository for quote entities keyed by a Long id, with single-result lookups
 * derived from the quoteId and invoiceId properties and a transactional bulk delete of quotes
 * whose expiresAt is before a cutoff, returning how many were removed.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface QuoteRepository extends JpaRepository<QuoteEntity, Long> {

    Optional<QuoteEntity> findByQuoteId(String quoteId);

    Optional<QuoteEntity> findByInvoiceId(String invoiceId);

    @Transactional
    long deleteByExpiresAtBefore(Instant expiresAt);
}
