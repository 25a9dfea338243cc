package xyz.lanlevio.gateway.atomic.rest.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceResponse;
import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;
import xyz.lanlevio.gateway.api.port.CashInvoicePort;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;
import xyz.lanlevio.gateway.atomic.rest.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.atomic.rest.webhook.PaymentWebhookValidator;
import xyz.lanlevio.gateway.atomic.rest.webhook.QuoteStatusService;

/**
 * REST controller for receiving payment confirmation webhooks.
 *
 * <p><strong>Flow:</strong></p>
 * <ol>
 *   <li>A POST arrives at /internal/webhook/payment</li>
 *   <li>This controller validates the request signature</li>
 *   <li>Cash payments start the cash payment saga</li>
 *   <li>Other payments mark the quote as paid and broadcast an SSE event to waiting clients</li>
 * </ol>
 */
@RestController
@RequestMapping("/internal/webhook")
public class PaymentWebhookController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentWebhookController.class);

    private final QuoteStatusService quoteStatusService;
    private final PaymentWebhookValidator validator;
    private final PaymentStatusBroadcaster broadcaster;
    private final CashPaymentSagaPort cashPaymentSagaPort;
    private final CashInvoicePort cashInvoicePort;

    /**
     * Constructs a new PaymentWebhookController.
     *
     * @param quoteStatusService the service for updating quote status
     * @param validator the webhook validator for signature verification
     * @param broadcaster the SSE broadcaster for client notifications
     * @param cashPaymentSagaPort the cash payment saga port for cash mint flows
     * @param cashInvoicePort the cash invoice port for merchant lookup
     */
    public PaymentWebhookController(QuoteStatusService quoteStatusService,
                                    PaymentWebhookValidator validator,
                                    PaymentStatusBroadcaster broadcaster,
                                    CashPaymentSagaPort cashPaymentSagaPort,
                                    CashInvoicePort cashInvoicePort) {
        this.quoteStatusService = quoteStatusService;
        this.validator = validator;
        this.broadcaster = broadcaster;
        this.cashPaymentSagaPort = cashPaymentSagaPort;
        this.cashInvoicePort = cashInvoicePort;
    }

    /**
     * Receives a payment confirmation webhook.
     *
     * <p>For cash payments, starts the cash payment saga. Otherwise updates the quote
     * status to PAID and broadcasts an SSE event to any clients watching the quote.</p>
     *
     * @param signature the X-Webhook-Signature header for validation (may be null)
     * @param payload the webhook payload
     * @return 200 OK on success, 401 Unauthorized if signature invalid, 400 Bad Request for
     *         an invalid cash payload, 500 on processing errors
     */
    @PostMapping("/payment")
    public ResponseEntity<Void> handlePaymentWebhook(
            @RequestHeader(value = "X-Webhook-Signature", required = false) String signature,
            @RequestBody PaymentWebhookPayload payload) {

        LOGGER.info("payment_webhook_received quote_id={} method={} amount={}",
                payload.quoteId(), payload.paymentMethod(), payload.amount());

        // Validate the webhook signature
        if (!validator.validate(payload, signature)) {
            LOGGER.warn("payment_webhook_rejected quote_id={} reason=invalid_signature",
                    payload.quoteId());
            return ResponseEntity.status(401).build();
        }

        try {
            if (payload.isCash()) {
                if (payload.quoteId() == null || payload.quoteId().isBlank()) {
                    LOGGER.warn("payment_webhook_rejected reason=missing_quote_id");
                    return ResponseEntity.badRequest().build();
                }

                if (payload.amount() == null || payload.amount() <= 0) {
                    LOGGER.warn("payment_webhook_rejected ref={} reason=invalid_amount amount={}",
                            payload.quoteId(), payload.amount());
                    return ResponseEntity.badRequest().build();
                }

                String merchantPubkey = null;
                try {
                    CashInvoiceResponse invoice = cashInvoicePort.getInvoice(payload.quoteId());
                    if (invoice != null) {
                        merchantPubkey = invoice.merchantPubkey();
                    }
                } catch (Exception e) {
                    LOGGER.warn("payment_webhook_merchant_resolve_failed ref={} error={}",
                            payload.quoteId(), e.getMessage());
                    // Continue without merchant pubkey - it may be missing but not fatal
                }

                LOGGER.info("payment_webhook_cash ref={} amount={} unit={} customer={} merchant={}",
                        payload.quoteId(), payload.amount(), payload.unit(),
                        truncatePubkey(payload.customerPubkey()), truncatePubkey(merchantPubkey));

                // Trigger cash saga with merchant pubkey resolved from invoice
                cashPaymentSagaPort.processAfterCashConfirmation(
                        payload.quoteId(),
                        payload.amount(),
                        payload.unit(),
                        payload.customerPubkey(),
                        merchantPubkey
                );

                LOGGER.info("payment_webhook_cash_saga_started ref={}", payload.quoteId());
            } else {
                // Non-cash payment flow
                boolean isNew = quoteStatusService.markAsPaid(payload);

                if (isNew) {
                    // Broadcast SSE event to waiting clients
                    broadcaster.broadcastPaymentConfirmed(payload);
                    LOGGER.info("payment_webhook_processed quote_id={} broadcast=true", payload.quoteId());
                } else {
                    LOGGER.debug("payment_webhook_processed quote_id={} broadcast=false reason=duplicate",
                            payload.quoteId());
                }
            }

            return ResponseEntity.ok().build();
        } catch (Exception e) {
            LOGGER.error("payment_webhook_error quote_id={} method={} error={}",
                    payload.quoteId(), payload.paymentMethod(), e.getMessage(), e);
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Health check endpoint for webhook connectivity testing.
     *
     * @return 200 OK
     */
    @GetMapping("/health")
    public ResponseEntity<String> health() {
        return ResponseEntity.ok("OK");
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 8) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
