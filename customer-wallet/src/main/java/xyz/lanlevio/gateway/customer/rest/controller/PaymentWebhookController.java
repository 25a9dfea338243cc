package xyz.lanlevio.gateway.customer.rest.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;
import xyz.lanlevio.gateway.customer.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.customer.sse.QuoteStatusService;
import xyz.lanlevio.gateway.customer.webhook.PaymentWebhookValidator;

/**
 * Webhook controller for receiving payment confirmations from external sources.
 *
 * <p>This endpoint is designed to be called by internal systems
 * when a payment has been confirmed. On successful validation, it:</p>
 * <ol>
 *   <li>Marks the quote as paid in the in-memory cache</li>
 *   <li>Broadcasts an SSE event to all subscribers waiting for that quote</li>
 * </ol>
 *
 * <p>Security:</p>
 * <ul>
 *   <li>Returns 401 Unauthorized if signature validation fails</li>
 *   <li>HMAC-SHA256 signature validation; without a webhook secret every request is refused</li>
 * </ul>
 */
@RestController
@RequestMapping("/internal/webhook")
public class PaymentWebhookController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentWebhookController.class);

    private final QuoteStatusService quoteStatusService;
    private final PaymentWebhookValidator validator;
    private final PaymentStatusBroadcaster broadcaster;
    private final ObjectMapper objectMapper;

    /**
     * Creates the webhook controller.
     *
     * @param quoteStatusService the quote status service
     * @param validator          the webhook validator
     * @param broadcaster        the SSE broadcaster
     * @param objectMapper       the JSON object mapper
     */
    public PaymentWebhookController(
            QuoteStatusService quoteStatusService,
            PaymentWebhookValidator validator,
            PaymentStatusBroadcaster broadcaster,
            ObjectMapper objectMapper) {
        this.quoteStatusService = quoteStatusService;
        this.validator = validator;
        this.broadcaster = broadcaster;
        this.objectMapper = objectMapper;
    }

    /**
     * Receives payment confirmation webhook and broadcasts to SSE subscribers.
     *
     * @param signature the X-Webhook-Signature header (optional)
     * @param rawBody   the payment confirmation payload, as the sender signed it
     * @return 200 OK on success, 400 on a malformed body, 401 Unauthorized if signature validation fails
     */
    @PostMapping("/payment")
    public ResponseEntity<Void> handlePaymentWebhook(
            @RequestHeader(value = "X-Webhook-Signature", required = false) String signature,
            @RequestBody String rawBody) {

        PaymentWebhookPayload payload;
        try {
            payload = objectMapper.readValue(rawBody, PaymentWebhookPayload.class);
        } catch (JsonProcessingException e) {
            LOGGER.warn("payment_webhook_rejected reason=malformed_body");
            return ResponseEntity.badRequest().build();
        }

        LOGGER.info("payment_webhook_received quote_id={} method={} amount={}",
                payload.quoteId(), payload.paymentMethod(), payload.amount());

        // Validate signature
        if (!validator.validate(rawBody, signature)) {
            LOGGER.warn("payment_webhook_rejected quote_id={} reason=invalid_signature",
                    payload.quoteId());
            return ResponseEntity.status(401).build();
        }

        try {
            // Update quote status
            boolean isNew = quoteStatusService.markAsPaid(payload);

            // Only broadcast for new confirmations
            if (isNew) {
                broadcaster.broadcastPaymentConfirmed(payload);
                LOGGER.info("payment_webhook_processed quote_id={} broadcast=true",
                        payload.quoteId());
            } else {
                LOGGER.debug("payment_webhook_processed quote_id={} broadcast=false reason=duplicate",
                        payload.quoteId());
            }

            return ResponseEntity.ok().build();

        } catch (Exception e) {
            LOGGER.error("payment_webhook_error quote_id={} error={}",
                    payload.quoteId(), e.getMessage(), e);
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Health check for the webhook endpoint.
     *
     * @return 200 OK
     */
    @GetMapping("/health")
    public ResponseEntity<String> health() {
        return ResponseEntity.ok("OK");
    }
}
