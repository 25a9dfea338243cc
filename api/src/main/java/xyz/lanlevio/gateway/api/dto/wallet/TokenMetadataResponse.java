/*
 * Reports what is known about a token as a JSON-mapped record: mint, unit, amount and proof count,
 * plus optional face-value, backing, issuer and expiry metadata. With NON_NULL inclusion, any null
 * component is left out of the output. unit, amount and memo carry no @JsonProperty, so they are
 * written under their component names. Two shorter constructors and a Builder all funnel into the
 * 14-component canonical constructor.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for token metadata operations.
 *
 * <p>Optional metadata fields are nullable and omitted from JSON when
 * {@code null}.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenMetadataResponse(

        @JsonProperty("mint_url")
        String mintUrl,

        String unit,

        long amount,

        @JsonProperty("proof_count")
        int proofCount,

        String memo,

        @JsonProperty("face_value")
        Long faceValue,

        @JsonProperty("face_unit")
        String faceUnit,

        @JsonProperty("face_decimals")
        Integer faceDecimals,

        @JsonProperty("token_amount")
        Long tokenAmount,

        @JsonProperty("original_token_amount")
        Long originalTokenAmount,

        @JsonProperty("backing_strategy")
        String backingStrategy,

        @JsonProperty("issuance_ratio")
        Double issuanceRatio,

        @JsonProperty("issuer_id")
        String issuerId,

        @JsonProperty("expires_at")
        Instant expiresAt
) {

    /**
     * 4-arg constructor that defaults memo and all further metadata to {@code null}.
     */
    public TokenMetadataResponse(String mintUrl, String unit, long amount, int proofCount) {
        // Passes ten nulls for memo through expiresAt so that all 14 components are supplied. For
        // example, new TokenMetadataResponse(url, unit, 100, 3) serializes to just mint_url, unit,
        // amount 100 and proof_count 3, and mint_url or unit is also dropped if null.
        this(mintUrl, unit, amount, proofCount, null, null, null,
             null, null, null, null, null, null, null);
    }

    /**
     * 5-arg constructor that keeps the memo field but defaults
     * all further metadata to {@code null}.
     */
    public TokenMetadataResponse(String mintUrl, String unit, long amount, int proofCount, String memo) {
        // Same as the 4-arg form but with memo in position five and nine nulls after it; a null
        // memo gives the same output as the 4-arg constructor.
        this(mintUrl, unit, amount, proofCount, memo, null, null,
             null, null, null, null, null, null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * One mutable slot per component; setters overwrite their slot and return this, and each
     * build() creates a new record from the current slots, so a builder can be reused.
     */
    public static class Builder {
        private String mintUrl;
        private String unit;
        /**
         * Primitive slots default to 0, so an unset amount or proofCount is written as 0 instead
         * of being omitted like the boxed slots.
         */
        private long amount;
        private int proofCount;
        private String memo;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        private Long originalTokenAmount;
        private String backingStrategy;
        private Double issuanceRatio;
        private String issuerId;
        private Instant expiresAt;

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder proofCount(int proofCount) {
            this.proofCount = proofCount;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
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

        public Builder originalTokenAmount(Long originalTokenAmount) {
            this.originalTokenAmount = originalTokenAmount;
            return this;
        }

        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder issuanceRatio(Double issuanceRatio) {
            this.issuanceRatio = issuanceRatio;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        /**
         * Argument order must match the component order; faceValue, tokenAmount and
         * originalTokenAmount are all Long, and faceUnit and backingStrategy are both String, so
         * reordering them would compile but mislabel values in the JSON.
         */
        public TokenMetadataResponse build() {
            return new TokenMetadataResponse(mintUrl, unit, amount, proofCount, memo,
                    faceValue, faceUnit, faceDecimals, tokenAmount, originalTokenAmount,
                    backingStrategy, issuanceRatio, issuerId, expiresAt);
        }
    }
}
