package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.time.Instant;
import java.util.Map;

/**
 * Request to initialize an atomic purchase with authenticated customer identity.
 *
 * @param quoteId              ID of the quote to purchase
 * @param customerPubkey       64 char hex Nostr public key of the customer
 * @param customerLnbitsAdminKey LNbits admin key of the customer
 * @param metadata             Optional metadata to attach to the purchase
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AtomicPurchaseInitRequest(
    @JsonProperty("quote_id")
    @NotBlank(message = "Quote ID is required")
    String quoteId,

    @JsonProperty("customer_pubkey")
    @NotBlank(message = "Customer pubkey is required")
    @Pattern(regexp = "^[a-fA-F0-9]{64}$", message = "Customer pubkey must be a 64 character hex string")
    String customerPubkey,

    @JsonProperty("customer_lnbits_admin_key")
    String customerLnbitsAdminKey,

    @JsonProperty("metadata")
    Map<String, Object> metadata,

    /**
     * Optional payment request; omitted from JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) @JsonProperty("payment_request")
    String paymentRequest,

    /**
     * Optional number of blinded messages; omitted from JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) @JsonProperty("blinded_message_count")
    Integer blindedMessageCount,

    /**
     * Optional client-chosen identifier for mint attempts; omitted from JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) @JsonProperty("client_mint_attempt_id")
    String clientMintAttemptId,

    /**
     * Optional expiry timestamp of the mint quote; omitted from JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) @JsonProperty("mint_quote_expires_at")
    Instant mintQuoteExpiresAt
) {

    /**
     * Creates a new Builder for AtomicPurchaseInitRequest.
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Every component has a setter here and an argument in build, so adding a component needs
        // both.
        return new Builder();
    }

    /**
     * Mutable builder. Each build call makes a new record from the current state, so one builder
     * can produce several requests.
     */
    public static class Builder {
        /**
         * There are no defaults, so unset fields stay null. The quoteId and customerPubkey
         * constraints are checked only when Bean Validation runs, never in build.
         */
        private String quoteId;
        private String customerPubkey;
        private String customerLnbitsAdminKey;
        /**
         * Stored by reference. The record has no compact constructor, so later changes to the
         * caller's map show in the built request.
         */
        private Map<String, Object> metadata;
        private String paymentRequest;
        private Integer blindedMessageCount;
        private String clientMintAttemptId;
        private Instant mintQuoteExpiresAt;

        public Builder quoteId(String quoteId) {
            this.quoteId = quoteId;
            return this;
        }

        public Builder customerPubkey(String customerPubkey) {
            this.customerPubkey = customerPubkey;
            return this;
        }

        public Builder customerLnbitsAdminKey(String customerLnbitsAdminKey) {
            this.customerLnbitsAdminKey = customerLnbitsAdminKey;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder paymentRequest(String paymentRequest) {
            this.paymentRequest = paymentRequest;
            return this;
        }

        public Builder blindedMessageCount(Integer blindedMessageCount) {
            this.blindedMessageCount = blindedMessageCount;
            return this;
        }

        public Builder clientMintAttemptId(String clientMintAttemptId) {
            this.clientMintAttemptId = clientMintAttemptId;
            return this;
        }

        public Builder mintQuoteExpiresAt(Instant mintQuoteExpiresAt) {
            this.mintQuoteExpiresAt = mintQuoteExpiresAt;
            return this;
        }

        /**
         * Arguments must follow the record's component order. paymentRequest and
         * clientMintAttemptId are both Strings, so a swap between them compiles unnoticed.
         */
        public AtomicPurchaseInitRequest build() {
            return new AtomicPurchaseInitRequest(quoteId, customerPubkey, customerLnbitsAdminKey, metadata,
                    paymentRequest, blindedMessageCount, clientMintAttemptId, mintQuoteExpiresAt);
        }
    }
}
