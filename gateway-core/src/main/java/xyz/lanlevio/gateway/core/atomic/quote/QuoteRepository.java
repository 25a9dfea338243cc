/*
 * Spring Data JPA repository for QuoteEntity rows keyed by Long, with optional single-row lookups
 * by quote ID or invoice ID.
 */
package xyz.lanlevio.gateway.core.atomic.quote;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface QuoteRepository extends JpaRepository<QuoteEntity, Long> {

    Optional<QuoteEntity> findByQuoteId(String quoteId);

    Optional<QuoteEntity> findByInvoiceId(String invoiceId);
}
