package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Incoming webhook on payment completion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PaymentWebhookPayload(
    @JsonProperty("quote_id")
    String quoteId,

    /**
     * Payment method: "bolt11" for Lightning, "cash" for cash payment.
     */
    @JsonProperty("payment_method")
    String paymentMethod,

    @JsonProperty("amount")
    Long amount,

    @JsonProperty("unit")
    String unit,

    /**
     * Lightning payment preimage (proof of payment).
     */
    @JsonProperty("preimage")
    String preimage,

    /**
     * Receipt ID for cash payments.
     */
    @JsonProperty("receipt_id")
    String receiptId,

    /**
     * Customer's Nostr public key (if known).
     */
    @JsonProperty("customer_pubkey")
    String customerPubkey,

    @JsonProperty("paid_at")
    Instant paidAt
) {
    /**
     * Returns the idempotency key for this payment.
     */
    public String idempotencyKey() {
        // Java string concatenation renders null as "null". A payload with neither field set gives
        // the key "null:null", so all such payloads collide on one key. Example: "bolt11:q1".
        return paymentMethod + ":" + quoteId;
    }

    /**
     * Checks if this is a Lightning payment.
     */
    public boolean isLightning() {
        // Calling equals on the literal makes this null-safe. The match is case-sensitive, so
        // "BOLT11" is not Lightning.
        return "bolt11".equals(paymentMethod);
    }

    /**
     * Checks if this is a cash payment.
     */
    public boolean isCash() {
        // Both checks can be false for the same payload, for example when the method is null or
        // unrecognised.
        return "cash".equals(paymentMethod);
    }
}
