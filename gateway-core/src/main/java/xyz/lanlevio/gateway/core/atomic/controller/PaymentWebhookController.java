package xyz.lanlevio.gateway.core.atomic.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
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
import xyz.lanlevio.gateway.core.atomic.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.core.atomic.webhook.PaymentWebhookValidator;
import xyz.lanlevio.gateway.core.atomic.webhook.QuoteStatusService;

/**
 * Internal webhook controller for payment notifications.
 *
 * <p>This controller receives payment confirmation webhooks. It validates
 * signatures and either starts the cash payment saga or marks quotes as PAID
 * via the {@link QuoteStatusService} and broadcasts the confirmation over SSE.
 *
 * <p>Security:
 * <ul>
 *   <li>Signature validation via {@link PaymentWebhookValidator}</li>
 *   <li>Idempotent processing via {@link QuoteStatusService}</li>
 * </ul>
 */
@RestController
@RequestMapping("/internal/webhook")
public class PaymentWebhookController {

    /**
     * Every log line in this class uses a fixed event name followed by key=value pairs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentWebhookController.class);

    private final QuoteStatusService quoteStatusService;
    private final PaymentWebhookValidator validator;
    private final PaymentStatusBroadcaster broadcaster;
    private final CashPaymentSagaPort cashPaymentSagaPort;
    private final CashInvoicePort cashInvoicePort;
    private final ObjectMapper objectMapper;

    /**
     * Creates the payment webhook controller.
     *
     * @param quoteStatusService service for quote status tracking
     * @param validator webhook signature validator
     * @param broadcaster SSE broadcaster for payment confirmations
     * @param cashPaymentSagaPort port for starting cash payment sagas
     * @param cashInvoicePort port for resolving cash invoice details (merchant pubkey)
     * @param objectMapper Jackson ObjectMapper for JSON deserialization
     */
    public PaymentWebhookController(
            QuoteStatusService quoteStatusService,
            PaymentWebhookValidator validator,
            PaymentStatusBroadcaster broadcaster,
            CashPaymentSagaPort cashPaymentSagaPort,
            CashInvoicePort cashInvoicePort,
            ObjectMapper objectMapper) {
        this.quoteStatusService = quoteStatusService;
        this.validator = validator;
        this.broadcaster = broadcaster;
        this.cashPaymentSagaPort = cashPaymentSagaPort;
        this.cashInvoicePort = cashInvoicePort;
        this.objectMapper = objectMapper;
    }

    /**
     * Receive payment confirmation webhook.
     *
     * <p>Flow:
     * <ol>
     *   <li>Validates the signature against the raw body</li>
     *   <li>For cash payments, resolves the merchant and starts the cash payment saga</li>
     *   <li>Otherwise marks the quote as PAID (idempotent) and, if newly marked, broadcasts an SSE event</li>
     * </ol>
     *
     * @param signature the X-Webhook-Signature header value
     * @param timestamp the X-Webhook-Timestamp header value
     * @param rawBody the raw JSON request body (for signature validation)
     * @return 200 OK on success, 400 on a malformed or incomplete body,
     *         401 Unauthorized on invalid signature, 500 on error
     */
    @PostMapping("/payment")
    public ResponseEntity<Void> handlePaymentWebhook(
            @RequestHeader(value = "X-Webhook-Signature", required = false) String signature,
            @RequestHeader(value = "X-Webhook-Timestamp", required = false) String timestamp,
            @RequestBody String rawBody) {

        // 1. Validate signature using raw body (before deserialization)
        if (!validator.validateRaw(rawBody, timestamp, signature)) {
            // Missing signature or timestamp headers arrive as null, so rejecting them is left to
            // the validator. A failed check returns 401 before the body is parsed.
            LOGGER.warn("payment_webhook_rejected reason=invalid_signature");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        // 2. Deserialize validated payload
        PaymentWebhookPayload payload;
        try {
            // Parsing only after the check means an unsigned body never reaches Jackson. A signed
            // body that cannot be parsed gets 400, not 500.
            payload = objectMapper.readValue(rawBody, PaymentWebhookPayload.class);
        } catch (JsonProcessingException e) {
            LOGGER.warn("payment_webhook_rejected reason=malformed_body");
            return ResponseEntity.badRequest().build();
        }

        // This is logged after parsing but before the field checks, so cash payloads rejected
        // below also appear here.
        LOGGER.info("payment_webhook_received quote_id={} method={} amount={}",
                payload.quoteId(),
                payload.paymentMethod(),
                payload.amount());

        // 3. Process the webhook based on payment method
        try {
            // Cash and non-cash confirmations take separate paths. Cash starts a saga; everything
            // else goes through the quote service and SSE.
            if (payload.isCash()) {
                // Cash payments use the saga pattern
                // Validate required fields for cash saga
                if (payload.quoteId() == null || payload.quoteId().isBlank()) {
                    LOGGER.warn("payment_webhook_rejected reason=missing_quote_id");
                    return ResponseEntity.badRequest().build();
                }
                // A null, zero or negative amount is refused with 400, so 1 is the smallest amount
                // accepted. The non-cash path applies neither this check nor the quote id check.
                if (payload.amount() == null || payload.amount() <= 0) {
                    LOGGER.warn("payment_webhook_rejected ref={} reason=invalid_amount amount={}",
                            payload.quoteId(), payload.amount());
                    return ResponseEntity.badRequest().build();
                }

                // Resolve merchant pubkey from invoice
                String merchantPubkey = null;
                // A failed or empty invoice lookup is logged and swallowed. The saga still starts,
                // with a null merchant pubkey, instead of the webhook failing.
                try {
                    CashInvoiceResponse invoice = cashInvoicePort.getInvoice(payload.quoteId());
                    if (invoice != null) {
                        merchantPubkey = invoice.merchantPubkey();
                    }
                } catch (Exception e) {
                    LOGGER.warn("payment_webhook_merchant_resolve_failed ref={} error={}",
                            payload.quoteId(), e.getMessage());
                }

                // Pubkeys are shortened only in this log line. The saga call below receives them
                // in full.
                LOGGER.info("payment_webhook_cash ref={} amount={} unit={} customer={} merchant={}",
                        payload.quoteId(),
                        payload.amount(),
                        payload.unit(),
                        truncatePubkey(payload.customerPubkey()),
                        truncatePubkey(merchantPubkey));

                cashPaymentSagaPort.processAfterCashConfirmation(
                        payload.quoteId(),
                        payload.amount(),
                        payload.unit(),
                        payload.customerPubkey(),
                        merchantPubkey);

                LOGGER.info("payment_webhook_cash_saga_started ref={}", payload.quoteId());
            } else {
                // Non-cash payments use the quote state machine
                boolean isNew = quoteStatusService.markAsPaid(payload);

                // A false result is treated as a duplicate. The sender still gets 200, but no
                // second SSE event is sent.
                if (isNew) {
                    // 4. Broadcast SSE event (only for first processing)
                    broadcaster.broadcastPaymentConfirmed(payload);
                    LOGGER.info("payment_webhook_processed quote_id={} broadcast=true", payload.quoteId());
                } else {
                    LOGGER.debug("payment_webhook_processed quote_id={} broadcast=false reason=duplicate",
                            payload.quoteId());
                }
            }

            // 5. Return 200 OK (even for duplicates - webhook was successfully processed)
            return ResponseEntity.ok().build();

        } catch (Exception e) {
            // Any failure from the saga, the quote service or the broadcast becomes 500, including
            // failures after the quote was already marked.
            LOGGER.error("payment_webhook_error quote_id={} method={} error={}",
                    payload.quoteId(), payload.paymentMethod(), e.getMessage(), e);
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Keeps the first 8 characters and appends "...", so a 64-character key logs as 11 characters.
     * Null and keys of 8 or fewer characters are returned as they are.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 8) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    /**
     * Health check endpoint for webhook verification.
     *
     * @return 200 OK
     */
    @GetMapping("/health")
    public ResponseEntity<String> health() {
        // Returns a fixed body and calls no dependency, so it only shows that the endpoint is
        // reachable.
        return ResponseEntity.ok("OK");
    }
}
