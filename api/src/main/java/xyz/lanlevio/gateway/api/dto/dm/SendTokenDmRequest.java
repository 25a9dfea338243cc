package xyz.lanlevio.gateway.api.dto.dm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request DTO for sending a token via DM.
 *
 * <p>Required fields:
 * <ul>
 *   <li>recipientPubkey - Nostr public key of the recipient</li>
 *   <li>token - Cashu eCash token string to send</li>
 * </ul>
 *
 * <p>Voucher fields:
 * <ul>
 *   <li>voucherId - Voucher identifier</li>
 *   <li>faceValue - Voucher's face value, e.g., 1000</li>
 *   <li>faceUnit - Currency unit for faceValue, e.g., "usd"</li>
 *   <li>faceDecimals - Decimal places for faceValue, e.g., 2 for cents</li>
 *   <li>tokenAmount - Actual eCash token amount in eCash units</li>
 *   <li>backingStrategy - How the voucher is backed</li>
 *   <li>issuerId - Authorized issuer identifier</li>
 * </ul>
 *
 * @param recipientPubkey The recipient's Nostr public key (at most 64 chars)
 * @param token           The Cashu eCash token string
 * @param memo            Optional memo/note to include with the token
 * @param voucherId       Voucher identifier (optional)
 * @param faceValue       Face value to attest (optional)
 * @param faceUnit        Currency unit for face value (optional)
 * @param faceDecimals    Decimal places for faceValue (optional)
 * @param tokenAmount     eCash token amount (optional)
 * @param backingStrategy Backing strategy identifier (optional)
 * @param issuerId        Authorized issuer identifier (optional)
 * @param senderPubkey    Sender's public key (optional)
 * @param paymentRequestId Payment request identifier (optional)
 * @param expiresAt       Optional expiration timestamp
 * @param relayUrls       Optional specific relay URLs to use for delivery
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SendTokenDmRequest(
        @Size(max = 64, message = "recipientPubkey cannot exceed 64 characters")
        @JsonProperty("recipient_pubkey")
        @NotBlank(message = "Recipient pubkey is required")
        String recipientPubkey,

        @Size(max = 65536, message = "token cannot exceed 65536 characters")
        @JsonProperty("token")
        @NotBlank(message = "Token is required")
        String token,

        @JsonProperty("memo")
        String memo,

        @JsonProperty("voucher_id")
        String voucherId,

        @JsonProperty("face_value")
        Long faceValue,

        @JsonProperty("face_unit")
        String faceUnit,

        @JsonProperty("face_decimals")
        Integer faceDecimals,

        @JsonProperty("token_amount")
        Long tokenAmount,

        @JsonProperty("backing_strategy")
        String backingStrategy,

        @JsonProperty("issuer_id")
        String issuerId,

        @JsonProperty("sender_pubkey")
        String senderPubkey,

        @JsonProperty("payment_request_id")
        String paymentRequestId,

        @JsonProperty("expires_at")
        Long expiresAt,

        @JsonProperty("relay_urls")
        List<String> relayUrls,

        @JsonProperty("bundle_id")
        String bundleId,

        @JsonProperty("bundle_total")
        Long bundleTotal,

        @JsonProperty("bundle_part_index")
        Integer bundlePartIndex,

        @JsonProperty("bundle_part_count")
        Integer bundlePartCount,

        @JsonProperty("bundle_part_id")
        String bundlePartId,

        @JsonProperty("bundle_attempt")
        Integer bundleAttempt
) {

    // Compact constructor. It runs for every construction path, so relayUrls is never null on an
    // instance.
    public SendTokenDmRequest {
        // A null list becomes an empty list, which stands for "no specific relays". The copy is
        // unmodifiable, and a null element makes List.copyOf throw NullPointerException.
        relayUrls = relayUrls != null ? List.copyOf(relayUrls) : List.of();
    }

    // The builder runs no Bean Validation. @NotBlank and @Size are checked only where a validator
    // is applied to the record, so build() accepts a null or blank recipientPubkey or token.
    public static Builder builder() {
        return new Builder();
    }

    // A mutable builder. Unset fields become null in the record, and relayUrls becomes an empty
    // list.
    public static class Builder {
        private String recipientPubkey;
        private String token;
        private String memo;
        private String voucherId;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        private String backingStrategy;
        private String issuerId;
        private String senderPubkey;
        private String paymentRequestId;
        private Long expiresAt;
        private List<String> relayUrls;
        private String bundleId;
        private Long bundleTotal;
        private Integer bundlePartIndex;
        private Integer bundlePartCount;
        private String bundlePartId;
        private Integer bundleAttempt;

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }

        public Builder faceDecimals(Integer faceDecimals) {
            this.faceDecimals = faceDecimals;
            return this;
        }

        public Builder tokenAmount(Long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }

        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder senderPubkey(String senderPubkey) {
            this.senderPubkey = senderPubkey;
            return this;
        }

        public Builder paymentRequestId(String paymentRequestId) {
            this.paymentRequestId = paymentRequestId;
            return this;
        }

        /**
         * expiresAt is a Long here but an Instant in ReceivedTokenDm, so the two are not
         * interchangeable without conversion.
         */
        public Builder expiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        /**
         * The list is held by reference until build(). Changes to it before build() are picked up;
         * changes after build() are not.
         */
        public Builder relayUrls(List<String> relayUrls) {
            this.relayUrls = relayUrls;
            return this;
        }

        public Builder bundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public Builder bundleTotal(Long bundleTotal) {
            this.bundleTotal = bundleTotal;
            return this;
        }

        public Builder bundlePartIndex(Integer bundlePartIndex) {
            this.bundlePartIndex = bundlePartIndex;
            return this;
        }

        public Builder bundlePartCount(Integer bundlePartCount) {
            this.bundlePartCount = bundlePartCount;
            return this;
        }

        public Builder bundlePartId(String bundlePartId) {
            this.bundlePartId = bundlePartId;
            return this;
        }

        public Builder bundleAttempt(Integer bundleAttempt) {
            this.bundleAttempt = bundleAttempt;
            return this;
        }

        public SendTokenDmRequest build() {
            // Positional arguments must follow the component order exactly. Runs of same-typed
            // String and Long fields mean a swapped pair still compiles.
            return new SendTokenDmRequest(recipientPubkey, token, memo, voucherId, faceValue,
                    faceUnit, faceDecimals, tokenAmount, backingStrategy, issuerId,
                    senderPubkey, paymentRequestId, expiresAt, relayUrls,
                    bundleId, bundleTotal, bundlePartIndex, bundlePartCount, bundlePartId, bundleAttempt);
        }
    }
}
