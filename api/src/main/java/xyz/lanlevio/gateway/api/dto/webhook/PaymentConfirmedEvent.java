/*
 * Immutable event record for a confirmed payment, serialized by Jackson under snake_case keys;
 * unknown keys are ignored on reading, and instances are built by copying a webhook payload field
 * for field.
 */
package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PaymentConfirmedEvent(
        @JsonProperty("quote_id") String quoteId,
        @JsonProperty("payment_method") String paymentMethod,
        @JsonProperty("amount") Long amount,
        @JsonProperty("unit") String unit,
        @JsonProperty("preimage") String preimage,
        @JsonProperty("paid_at") Instant paidAt
) {
    /**
     * Copies the six payload accessors in the record's component order; a null payload throws
     * NullPointerException before any field is read.
     */
    public static PaymentConfirmedEvent fromPayload(PaymentWebhookPayload payload) {
        return new PaymentConfirmedEvent(
                payload.quoteId(),
                payload.paymentMethod(),
                payload.amount(),
                payload.unit(),
                payload.preimage(),
                payload.paidAt()
        );
    }
}
