package xyz.lanlevio.gateway.rest.controller;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.rest.payment.PaymentEntity;
import xyz.lanlevio.gateway.rest.payment.PaymentRepository;

/**
 * REST controller for Payment resource endpoints.
 * Provides basic CRUD operations for payments.
 */
@RestController
@RequestMapping("/payment")
public class PaymentController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentController.class);

    private final PaymentRepository paymentRepository;

    public PaymentController(PaymentRepository paymentRepository) {
        this.paymentRepository = paymentRepository;
    }

    /**
     * Create a new payment.
     *
     * @param payment the payment to create
     * @return the created payment with 201 status
     */
    @PostMapping
    public ResponseEntity<PaymentEntity> createPayment(@RequestBody PaymentEntity payment) {
        LOGGER.info("payment_create_request quote_id={} amount={}", payment.getQuoteId(), payment.getAmount());

        try {
            PaymentEntity saved = paymentRepository.save(payment);
            LOGGER.info("payment_create_success id={} quote_id={}", saved.getId(), saved.getQuoteId());
            return ResponseEntity.status(HttpStatus.CREATED).body(saved);
        } catch (Exception e) {
            LOGGER.error("payment_create_failed quote_id={} error={}", payment.getQuoteId(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Get payment by ID.
     *
     * @param id the payment ID
     * @return the payment with 200 status, or 404 if not found
     */
    @GetMapping("/{id}")
    public ResponseEntity<PaymentEntity> getPayment(@PathVariable Long id) {
        LOGGER.debug("payment_get_request id={}", id);

        return paymentRepository.findById(id)
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Find payment by quote ID.
     *
     * @param quoteId the quote ID
     * @return the payment with 200 status, or 404 if not found
     */
    @GetMapping("/search/findByQuoteId")
    public ResponseEntity<PaymentEntity> findByQuoteId(@RequestParam String quoteId) {
        LOGGER.debug("payment_search_by_quote_id quote_id={}", quoteId);

        return paymentRepository.findByQuoteId(quoteId)
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Find payment by payment hash.
     *
     * @param paymentHash the payment hash
     * @return the payment with 200 status, or 404 if not found
     */
    @GetMapping("/search/findByPaymentHash")
    public ResponseEntity<PaymentEntity> findByPaymentHash(@RequestParam String paymentHash) {
        LOGGER.debug("payment_search_by_payment_hash payment_hash={}", paymentHash);

        return paymentRepository.findByPaymentHash(paymentHash)
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Find payment by payment ID.
     *
     * @param paymentId the payment ID string
     * @return the payment with 200 status, or 404 if not found
     */
    @GetMapping("/search/findByPaymentId")
    public ResponseEntity<PaymentEntity> findByPaymentId(@RequestParam String paymentId) {
        LOGGER.debug("payment_search_by_payment_id payment_id={}", paymentId);

        return paymentRepository.findByPaymentId(paymentId)
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Delete a payment by ID.
     *
     * @param id the payment ID
     * @return 204 No Content if deleted, or 404 if not found
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deletePayment(@PathVariable Long id) {
        LOGGER.info("payment_delete_request id={}", id);

        if (paymentRepository.existsById(id)) {
            paymentRepository.deleteById(id);
            LOGGER.info("payment_delete_success id={}", id);
            return ResponseEntity.noContent().build();
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Update payment state and details.
     *
     * @param id the payment ID
     * @param payment the payment with updated fields
     * @return the updated payment with 200 status, or 404 if not found
     */
    @PutMapping("/{id}")
    public ResponseEntity<PaymentEntity> updatePayment(
            @PathVariable Long id,
            @RequestBody PaymentEntity payment) {

        LOGGER.info("payment_update_request id={} state={}", id, payment.getState());

        Optional<PaymentEntity> existing = paymentRepository.findById(id);
        if (existing.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        PaymentEntity toUpdate = existing.get();
        // Update allowed fields
        if (payment.getState() != null) {
            toUpdate.setState(payment.getState());
        }
        if (payment.getPaymentPreimage() != null) {
            toUpdate.setPaymentPreimage(payment.getPaymentPreimage());
        }
        if (payment.getPaidAt() != null) {
            toUpdate.setPaidAt(payment.getPaidAt());
        }

        PaymentEntity saved = paymentRepository.save(toUpdate);
        LOGGER.info("payment_update_success id={} state={}", id, saved.getState());
        return ResponseEntity.ok(saved);
    }
}
