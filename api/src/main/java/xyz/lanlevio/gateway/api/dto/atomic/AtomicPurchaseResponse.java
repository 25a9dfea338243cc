package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for atomic purchase operations.
 *
 * <pre>{@code
 * // Create via builder:
 * AtomicPurchaseResponse response = AtomicPurchaseResponse.builder()
 *     .purchaseId("ap_1234567890abcdef")
 *     .status("completed")
 *     .quote(quoteInfo)
 *     .merchant(merchantInfo)
 *     .voucher(voucherInfo)
 *     .delivery(deliveryInfo)
 *     .createdAt(Instant.now().minusSeconds(300))
 *     .expiresAt(Instant.now().plusSeconds(1500))
 *     .canCancel(false)
 *     .canClaim(true)
 *     .build();
 *
 * // JSON response (completed purchase with voucher)
 * {
 *   "purchase_id": "ap_1234567890abcdef",
 *   "status": "completed",
 *   "quote": {
 *     "quote_id": "qt_a1b2c3d4e5f6a7b8",
 *     "amount_sats": 47250,
 *     "face_value": 2500,
 *     "face_unit": "usd"
 *   },
 *   "merchant": {
 *     "pubkey": "npub1xyz...",
 *     "lud16": "merchant@shop.example",
 *     "name": "TechStore Inc"
 *   },
 *   "escrow": {
 *     "escrow_id": "es_999888777666",
 *     "status": "released",
 *     "amount_sats": 47250
 *   },
 *   "progress": {
 *     "current_step": 6,
 *     "total_steps": 6,
 *     "step_name": "claim",
 *     "percent_complete": 100
 *   },
 *   "voucher": {
 *     "voucher_id": "vc_abc123def456",
 *     "face_value": 2500,
 *     "face_unit": "USD",
 *     "status": "claimed",
 *     "token": "cashuB...",
 *     "backing_strategy": "none",
 *     "expires_at": "2026-01-16T08:00:00Z"
 *   },
 *   "delivery": {
 *     "channel": "nostr_dm",
 *     "status": "sent",
 *     "event_id": "abc123...",
 *     "relays_published": ["wss://relay1.example.com"],
 *     "sent_at": "2026-01-09T08:05:01Z",
 *     "attempt_count": 1,
 *     "claim_expires_at": "2026-01-16T08:00:00Z"
 *   },
 *   "created_at": "2026-01-09T08:00:00Z",
 *   "expires_at": "2026-01-09T08:30:00Z",
 *   "can_cancel": false,
 *   "can_claim": true
 * }
 * }</pre>
 *
 * @param purchaseId Unique purchase identifier
 * @param status Current purchase status
 * @param quote Quote information (may be null if not yet fetched)
 * @param merchant Merchant information
 * @param escrow Escrow information (may be null if not yet created)
 * @param progress Workflow progress information
 * @param voucher Voucher information (null if not yet minted)
 * @param delivery Delivery information (null if not yet delivered)
 * @param refund Refund information (null if no refund)
 * @param createdAt Purchase creation timestamp
 * @param expiresAt Purchase expiration timestamp
 * @param canCancel Whether the purchase can still be cancelled
 * @param canClaim Whether the voucher can still be claimed
 * @param message Status message
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AtomicPurchaseResponse(
        @JsonProperty("purchase_id") String purchaseId,
        @JsonProperty("status") String status,
        @JsonProperty("quote") QuoteInfo quote,
        @JsonProperty("merchant") MerchantInfo merchant,
        @JsonProperty("escrow") EscrowInfo escrow,
        @JsonProperty("progress") ProgressInfo progress,
        @JsonProperty("voucher") VoucherInfo voucher,
        @JsonProperty("delivery") DeliveryInfo delivery,
        @JsonProperty("refund") RefundInfo refund,
        @JsonProperty("created_at") Instant createdAt,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("can_cancel") Boolean canCancel,
        @JsonProperty("can_claim") Boolean canClaim,
        @JsonProperty("message") String message
) {

    /**
     * Creates a new builder.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Quote information.
     */
    public record QuoteInfo(
            @JsonProperty("quote_id") String quoteId,
            @JsonProperty("merchant_id") String merchantId,
            @JsonProperty("amount_sats") Long amountSats,
            @JsonProperty("face_value") Long faceValue,
            @JsonProperty("face_unit") String faceUnit,
            @JsonProperty("payment_method") String paymentMethod,
            @JsonProperty("expires_at") Instant expiresAt
    ) {}

    /**
     * Merchant information.
     */
    public record MerchantInfo(
            @JsonProperty("pubkey") String pubkey,
            @JsonProperty("lud16") String lud16,
            @JsonProperty("name") String name
    ) {}

    /**
     * Escrow information.
     */
    public record EscrowInfo(
            @JsonProperty("escrow_id") String escrowId,
            @JsonProperty("status") String status,
            @JsonProperty("amount_sats") Long amountSats,
            @JsonProperty("invoice") String invoice,
            @JsonProperty("held_at") Instant heldAt,
            @JsonProperty("expires_at") Instant expiresAt
    ) {}

    /**
     * Progress information.
     *
     * @param currentStep Current step number
     * @param totalSteps Total number of steps
     * @param stepName Current step name
     * @param percentComplete Completion percentage
     */
    public record ProgressInfo(
            @JsonProperty("current_step") Integer currentStep,
            @JsonProperty("total_steps") Integer totalSteps,
            @JsonProperty("step_name") String stepName,
            @JsonProperty("percent_complete") Integer percentComplete
    ) {}

    /**
     * Voucher information.
     */
    public record VoucherInfo(
            @JsonProperty("voucher_id") String voucherId,
            @JsonProperty("face_value") Long faceValue,
            @JsonProperty("face_unit") String faceUnit,
            @JsonProperty("status") String status,
            @JsonProperty("token") String token,
            @JsonProperty("backing_strategy") String backingStrategy,
            @JsonProperty("issuance_ratio") Double issuanceRatio,
            @JsonProperty("expires_at") Instant expiresAt
    ) {}

    /**
     * Delivery information.
     *
     * @param channel Delivery channel
     * @param status Delivery status
     * @param eventId Nostr event ID
     * @param relaysPublished List of relay URLs where event was published
     * @param sentAt Delivery timestamp
     * @param attemptCount Number of delivery attempts
     * @param lastErrorCode Last error code (null if no errors)
     * @param claimExpiresAt Claim expiration timestamp
     */
    public record DeliveryInfo(
            @JsonProperty("channel") String channel,
            @JsonProperty("status") String status,
            @JsonProperty("event_id") String eventId,
            @JsonProperty("relays_published") List<String> relaysPublished,
            @JsonProperty("sent_at") Instant sentAt,
            @JsonProperty("attempt_count") Integer attemptCount,
            @JsonProperty("last_error_code") String lastErrorCode,
            @JsonProperty("claim_expires_at") Instant claimExpiresAt
    ) {}

    /**
     * Refund information (populated when a refund was executed for this purchase).
     *
     * @param amountSats Refund amount in satoshis
     * @param paymentHash Payment hash of the refund
     * @param refundedAt Timestamp when refund was executed
     */
    public record RefundInfo(
            @JsonProperty("amount_sats") Long amountSats,
            @JsonProperty("payment_hash") String paymentHash,
            @JsonProperty("refunded_at") Instant refundedAt
    ) {}

    /**
     * Every field starts null, and the record's class-level NON_NULL drops null properties from
     * JSON. An unset section such as escrow, voucher or refund is therefore absent from the output
     * rather than written as null.
     */
    public static class Builder {
        private String purchaseId;
        private String status;
        private QuoteInfo quote;
        private MerchantInfo merchant;
        private EscrowInfo escrow;
        /**
         * Nothing ties currentStep, totalSteps and percentComplete together, so the caller must
         * keep them consistent, e.g. step 3 of 6 with 50, or step 6 of 6 with 100.
         */
        private ProgressInfo progress;
        private VoucherInfo voucher;
        /**
         * DeliveryInfo has no compact constructor, so it holds the same relaysPublished list it
         * was given. Changing that list afterwards changes what is serialized.
         */
        private DeliveryInfo delivery;
        /**
         * Leave unset unless a refund was executed; when null the refund key is omitted entirely.
         */
        private RefundInfo refund;
        private Instant createdAt;
        private Instant expiresAt;
        /**
         * canCancel and canClaim are boxed. Left unset they are null and their keys are omitted,
         * which a client sees differently from an explicit false.
         */
        private Boolean canCancel;
        private Boolean canClaim;
        private String message;

        public Builder purchaseId(String purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder quote(QuoteInfo quote) {
            this.quote = quote;
            return this;
        }

        public Builder merchant(MerchantInfo merchant) {
            this.merchant = merchant;
            return this;
        }

        public Builder escrow(EscrowInfo escrow) {
            this.escrow = escrow;
            return this;
        }

        public Builder progress(ProgressInfo progress) {
            this.progress = progress;
            return this;
        }

        public Builder voucher(VoucherInfo voucher) {
            this.voucher = voucher;
            return this;
        }

        public Builder delivery(DeliveryInfo delivery) {
            this.delivery = delivery;
            return this;
        }

        public Builder refund(RefundInfo refund) {
            this.refund = refund;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder canCancel(Boolean canCancel) {
            this.canCancel = canCancel;
            return this;
        }

        public Builder canClaim(Boolean canClaim) {
            this.canClaim = canClaim;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public AtomicPurchaseResponse build() {
            // Arguments are positional in component order. createdAt/expiresAt and
            // canCancel/canClaim share a type, so a swap within either pair still compiles.
            return new AtomicPurchaseResponse(
                    purchaseId, status, quote, merchant, escrow, progress, voucher, delivery,
                    refund, createdAt, expiresAt, canCancel, canClaim, message
            );
        }
    }
}
