package xyz.lanlevio.gateway.atomic.rest.quote;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for quote entity operations.
 */
@Repository
public interface QuoteRepository extends JpaRepository<QuoteEntity, Long> {

    /**
     * Finds a quote by its unique quote identifier.
     *
     * @param quoteId the quote identifier
     * @return the quote, or empty if not found
     */
    Optional<QuoteEntity> findByQuoteId(String quoteId);

    /**
     * Finds a quote by its associated invoice identifier.
     *
     * @param invoiceId the invoice identifier
     * @return the quote, or empty if not found
     */
    Optional<QuoteEntity> findByInvoiceId(String invoiceId);

}
