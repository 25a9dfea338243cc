/*
 * Carries a voucher's state to API clients as JSON with snake_case names. Null components are left
 * out on output, and unknown properties are ignored on input. Callers fill it through the
 * canonical constructor or through the mutable Builder, whose setters copy values straight into
 * fields. build() passes every field to the compact constructor, which freezes the metadata map.
 * Two setters do more: faceUnit and the deprecated unit each fill the other while it is still
 * null, and backingStrategy copies the strategy's splittability and granularity into their own
 * fields, so the order of setter calls decides what ends up in the record.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Map;

/**
 * Response DTO for voucher information.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherResponse(
        @JsonProperty("voucher_id") String voucherId,
        @JsonProperty("face_value") long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("face_decimals") Integer faceDecimals,
        @JsonProperty("display_face_value") String displayFaceValue,
        @JsonProperty("backing_strategy") BackingStrategy backingStrategy,
        @JsonProperty("splittable") Boolean splittable,
        @JsonProperty("split_granularity") String splitGranularity,
        @JsonProperty("token_amount") Long tokenAmount,
        @JsonProperty("token_unit") String tokenUnit,
        @JsonProperty("issuance_ratio") Double issuanceRatio,
        @JsonProperty("cost") Long cost,
        @JsonProperty("fee") Long fee,
        @JsonProperty("issuer_id") String issuerId,
        @JsonProperty("issuer_public_key") String issuerPublicKey,
        @JsonProperty("status") String status,
        @JsonProperty("memo") String memo,
        @JsonProperty("merchant_metadata") Map<String, Object> merchantMetadata,
        @JsonProperty("issued_at") Instant issuedAt,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("redeemed_at") Instant redeemedAt,
        @JsonProperty("payment_request") String paymentRequest,
        @JsonProperty("payment_state") String paymentState,
        @JsonProperty("payment_hash") String paymentHash,
        @JsonProperty("quote_id") String quoteId,
        @JsonProperty("token") String token,
        @JsonProperty("is_split") Boolean isSplit,
        @JsonProperty("original_face_value") Long originalFaceValue,
        @Deprecated(since = "5.10", forRemoval = true) @JsonProperty("unit") String unit
) {

    // Map.copyOf gives the record its own unmodifiable map, so later changes to the caller's map
    // do not show through and serialization sees a fixed snapshot. It throws NullPointerException
    // when any key or value is null, so metadata with null entries fails here rather than later. A
    // null map stays null and is then omitted from the JSON.
    public VoucherResponse {
        merchantMetadata = merchantMetadata == null ? null : Map.copyOf(merchantMetadata);
    }

    public static Builder builder() {
        return new Builder();
    }

    // Mutable and unsynchronized, so one instance should be filled by one thread. Each setter
    // returns the same instance for chaining, and build() may be called repeatedly, each call
    // producing a new record from the current fields.
    public static class Builder {
        private String voucherId;
        /**
         * Primitive, so an unset face value builds as 0. NON_NULL never drops it from the JSON
         * because only null references are omitted.
         */
        private long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private String displayFaceValue;
        private BackingStrategy backingStrategy;
        private Boolean splittable;
        private String splitGranularity;
        private Long tokenAmount;
        private String tokenUnit;
        private Double issuanceRatio;
        private Long cost;
        private Long fee;
        private String issuerId;
        private String issuerPublicKey;
        private String status;
        private String memo;
        private Map<String, Object> merchantMetadata;
        private Instant issuedAt;
        private Instant expiresAt;
        private Instant redeemedAt;
        private String paymentRequest;
        private String paymentState;
        private String paymentHash;
        private String quoteId;
        private String token;
        private Boolean isSplit;
        private Long originalFaceValue;
        private String unit;

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder faceValue(long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        /**
         * Mirrors into the deprecated unit only while unit is still null, so the first
         * unit-bearing call wins there. For example, faceUnit("A") then faceUnit("C") leaves
         * faceUnit C but unit A, and unit("B") before faceUnit("A") keeps unit B.
         */
        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            if (this.unit == null) {
                this.unit = faceUnit;
            }
            return this;
        }

        public Builder faceDecimals(Integer faceDecimals) {
            this.faceDecimals = faceDecimals;
            return this;
        }

        public Builder displayFaceValue(String displayFaceValue) {
            this.displayFaceValue = displayFaceValue;
            return this;
        }

        /**
         * Overwrites splittable and splitGranularity from the strategy's isSplittable() and
         * getGranularity(). Explicit splittable or splitGranularity calls made before this are
         * lost, and those made after it win. A null strategy clears backingStrategy but leaves
         * both derived fields as they were.
         */
        public Builder backingStrategy(BackingStrategy backingStrategy) {
            this.backingStrategy = backingStrategy;
            if (backingStrategy != null) {
                this.splittable = backingStrategy.isSplittable();
                this.splitGranularity = backingStrategy.getGranularity();
            }
            return this;
        }

        public Builder splittable(Boolean splittable) {
            this.splittable = splittable;
            return this;
        }

        public Builder splitGranularity(String splitGranularity) {
            this.splitGranularity = splitGranularity;
            return this;
        }

        public Builder tokenAmount(Long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }

        public Builder tokenUnit(String tokenUnit) {
            this.tokenUnit = tokenUnit;
            return this;
        }

        public Builder issuanceRatio(Double issuanceRatio) {
            this.issuanceRatio = issuanceRatio;
            return this;
        }

        public Builder cost(Long cost) {
            this.cost = cost;
            return this;
        }

        public Builder fee(Long fee) {
            this.fee = fee;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder issuerPublicKey(String issuerPublicKey) {
            this.issuerPublicKey = issuerPublicKey;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        /**
         * Stores the caller's map reference; the copy is taken only when build() runs, so changes
         * made to the map before build() are included.
         */
        public Builder merchantMetadata(Map<String, Object> merchantMetadata) {
            this.merchantMetadata = merchantMetadata;
            return this;
        }

        public Builder issuedAt(Instant issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder redeemedAt(Instant redeemedAt) {
            this.redeemedAt = redeemedAt;
            return this;
        }

        public Builder paymentRequest(String paymentRequest) {
            this.paymentRequest = paymentRequest;
            return this;
        }

        public Builder paymentState(String paymentState) {
            this.paymentState = paymentState;
            return this;
        }

        public Builder paymentHash(String paymentHash) {
            this.paymentHash = paymentHash;
            return this;
        }

        public Builder quoteId(String quoteId) {
            this.quoteId = quoteId;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder isSplit(Boolean isSplit) {
            this.isSplit = isSplit;
            return this;
        }

        public Builder originalFaceValue(Long originalFaceValue) {
            this.originalFaceValue = originalFaceValue;
            return this;
        }

        /**
         * Mirror of faceUnit: it also sets faceUnit while that is still null, so a caller using
         * only this setter still gets face_unit in the JSON, while a face unit set earlier is kept
         * as is.
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public Builder unit(String unit) {
            this.unit = unit;
            if (this.faceUnit == null) {
                this.faceUnit = unit;
            }
            return this;
        }

        /**
         * Performs no checks of its own; every field, including a missing voucher id or a zero
         * face value, goes into the record as set. The record's constructor only copies the
         * metadata map.
         */
        public VoucherResponse build() {
            return new VoucherResponse(
                    voucherId,
                    faceValue,
                    faceUnit,
                    faceDecimals,
                    displayFaceValue,
                    backingStrategy,
                    splittable,
                    splitGranularity,
                    tokenAmount,
                    tokenUnit,
                    issuanceRatio,
                    cost,
                    fee,
                    issuerId,
                    issuerPublicKey,
                    status,
                    memo,
                    merchantMetadata,
                    issuedAt,
                    expiresAt,
                    redeemedAt,
                    paymentRequest,
                    paymentState,
                    paymentHash,
                    quoteId,
                    token,
                    isSplit,
                    originalFaceValue,
                    unit
            );
        }
    }
}
