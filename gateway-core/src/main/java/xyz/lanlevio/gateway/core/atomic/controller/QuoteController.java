/*
 * Exposes quote records over HTTP, with each handler delegating to the injected QuoteRepository to
 * save, look up by numeric id, quote id or invoice id, delete, or partially update. Every route
 * answers under both the /api/v1/quotes and /quote prefixes because the class mapping lists both
 * paths. Lookups return 200 with the entity, or 404 when the repository's Optional is empty, and
 * creation returns 201. The two update handlers load the stored entity first and copy only chosen
 * non-null fields onto it before saving, so fields that are not sent keep their stored values.
 */
package xyz.lanlevio.gateway.core.atomic.controller;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.atomic.quote.QuoteEntity;
import xyz.lanlevio.gateway.core.atomic.quote.QuoteRepository;

@RestController
@RequestMapping({"/api/v1/quotes", "/quote"})
public class QuoteController {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuoteController.class);

    private final QuoteRepository quoteRepository;

    public QuoteController(QuoteRepository quoteRepository) {
        this.quoteRepository = quoteRepository;
    }

    // Saves the body as given and returns the saved instance with 201, so any id the repository
    // assigns appears in the response. On failure the error is logged with the quote id and then
    // rethrown unchanged, so the HTTP response is left to handling above this controller.
    @PostMapping
    public ResponseEntity<QuoteEntity> createQuote(@RequestBody QuoteEntity quote) {
        LOGGER.info("quote_create_request quote_id={} amount={} unit={}",
                quote.getQuoteId(), quote.getAmount(), quote.getUnit());
        try {
            QuoteEntity saved = quoteRepository.save(quote);
            LOGGER.info("quote_create_success id={} quote_id={}", saved.getId(), saved.getQuoteId());
            return ResponseEntity.status(HttpStatus.CREATED).body(saved);
        } catch (Exception e) {
            LOGGER.error("quote_create_failed quote_id={} error={}",
                    quote.getQuoteId(), e.getMessage(), e);
            throw e;
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<QuoteEntity> getQuote(@PathVariable Long id) {
        LOGGER.debug("quote_get_request id={}", id);
        // An empty Optional from the repository becomes a 404 with no body.
        return quoteRepository.findById(id)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    // Looks up by the external quote identifier rather than the numeric key. The quoteId query
    // parameter is required by @RequestParam's default, so a request without it does not reach
    // this method.
    @GetMapping("/search/findByQuoteId")
    public ResponseEntity<QuoteEntity> findByQuoteId(@RequestParam String quoteId) {
        LOGGER.debug("quote_search_by_quote_id quote_id={}", quoteId);
        return quoteRepository.findByQuoteId(quoteId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    @GetMapping("/search/findByInvoiceId")
    public ResponseEntity<QuoteEntity> findByInvoiceId(@RequestParam String invoiceId) {
        LOGGER.debug("quote_search_by_invoice_id invoice_id={}", invoiceId);
        return quoteRepository.findByInvoiceId(invoiceId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteQuote(@PathVariable Long id) {
        LOGGER.info("quote_delete_request id={}", id);
        // Existence is checked first so that an unknown id yields 404 instead of reaching
        // deleteById, and a hit returns 204 with no body.
        if (quoteRepository.existsById(id)) {
            quoteRepository.deleteById(id);
            LOGGER.info("quote_delete_success id={}", id);
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.notFound().build();
    }

    @PutMapping("/{id}")
    public ResponseEntity<QuoteEntity> updateQuote(@PathVariable Long id, @RequestBody QuoteEntity quote) {
        LOGGER.info("quote_update_request id={} state={}", id, quote.getState());
        Optional<QuoteEntity> existing = quoteRepository.findById(id);
        if (existing.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        QuoteEntity toUpdate = existing.get();
        // Only state and description are taken from the body, and only when they are non-null. For
        // example, a body with state set and description null changes the state and keeps the
        // stored description. Other body fields, including any id, are ignored, so only the path
        // id selects the record.
        if (quote.getState() != null) {
            toUpdate.setState(quote.getState());
        }
        if (quote.getDescription() != null) {
            toUpdate.setDescription(quote.getDescription());
        }
        QuoteEntity saved = quoteRepository.save(toUpdate);
        LOGGER.info("quote_update_success id={} state={}", id, saved.getState());
        return ResponseEntity.ok(saved);
    }

    // Unlike updateQuote, this copies only the state and picks the record by the quoteId query
    // parameter. A missing record is logged at warn level before the 404.
    @PatchMapping("/search/updateByQuoteId")
    public ResponseEntity<QuoteEntity> updateByQuoteId(@RequestParam String quoteId, @RequestBody QuoteEntity quote) {
        LOGGER.info("quote_update_by_quote_id_request quote_id={} state={}", quoteId, quote.getState());
        Optional<QuoteEntity> existing = quoteRepository.findByQuoteId(quoteId);
        if (existing.isEmpty()) {
            LOGGER.warn("quote_update_by_quote_id_not_found quote_id={}", quoteId);
            return ResponseEntity.notFound().build();
        }
        QuoteEntity toUpdate = existing.get();
        if (quote.getState() != null) {
            toUpdate.setState(quote.getState());
        }
        QuoteEntity saved = quoteRepository.save(toUpdate);
        LOGGER.info("quote_update_by_quote_id_success quote_id={} state={}", quoteId, saved.getState());
        return ResponseEntity.ok(saved);
    }
}
