/*
 * Holds the result of merging vouchers into one new voucher, serialized by Jackson under
 * snake_case names. Because of NON_NULL, null reference fields are left out of the JSON, while the
 * primitive face_value and consolidated_count are always written. The Builder collects values in
 * its own fields, and build() hands them to the canonical constructor, which copies the metadata
 * map before the record stores it.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Map;

/**
 * Response DTO for a consolidated voucher.
 *
 * <p>Contains the details of the newly created voucher after consolidating
 * multiple vouchers, including the new token and combined face value.</p>
 *
 * <p>Includes a consolidation count indicating how many
 * vouchers were merged into this one.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record ConsolidateVouchersResponse(
        @JsonProperty("voucher_id")
        String voucherId,

        @JsonProperty("token")
        String token,

        @JsonProperty("face_value")
        long faceValue,

        @JsonProperty("face_unit")
        String faceUnit,

        @JsonProperty("face_decimals")
        Integer faceDecimals,

        @JsonProperty("display_face_value")
        String displayFaceValue,

        @JsonProperty("token_amount")
        Long tokenAmount,

        @JsonProperty("token_unit")
        String tokenUnit,

        @JsonProperty("issuance_ratio")
        Double issuanceRatio,

        @JsonProperty("backing_strategy")
        BackingStrategy backingStrategy,

        @JsonProperty("issuer_id")
        String issuerId,

        @JsonProperty("issuer_public_key")
        String issuerPublicKey,

        @JsonProperty("expires_at")
        Instant expiresAt,

        @JsonProperty("memo")
        String memo,

        @JsonProperty("merchant_metadata")
        Map<String, Object> merchantMetadata,

        @JsonProperty("consolidated_count")
        int consolidatedCount
) {
    /**
     * Canonical constructor with null-safe defensive copy.
     */
    public ConsolidateVouchersResponse {
        // Map.copyOf gives an unmodifiable snapshot, so later changes to the caller's map do not
        // reach the record. It throws NullPointerException if any key or value is null. A null map
        // stays null, so merchant_metadata is omitted from the JSON.
        merchantMetadata = merchantMetadata == null ? null : Map.copyOf(merchantMetadata);
    }

    /**
     * Creates a new builder for ConsolidateVouchersResponse.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh, independent builder, so state set on one builder never leaks
        // into another.
        return new Builder();
    }

    /**
     * Builder for ConsolidateVouchersResponse.
     */
    public static class Builder {
        /**
         * The fields mirror the record components one-to-one. Any reference field left unset stays
         * null and is therefore dropped from the serialized response.
         */
        private String voucherId;
        private String token;
        /**
         * A primitive that defaults to 0, so a builder that never calls faceValue still yields
         * face_value 0 in the JSON rather than omitting it.
         */
        private long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private String displayFaceValue;
        private Long tokenAmount;
        private String tokenUnit;
        private Double issuanceRatio;
        private BackingStrategy backingStrategy;
        private String issuerId;
        private String issuerPublicKey;
        private Instant expiresAt;
        private String memo;
        /**
         * Only the reference is kept here; the copy happens at build(). Edits made to the same map
         * between merchantMetadata(...) and build() are therefore captured.
         */
        private Map<String, Object> merchantMetadata;
        /**
         * Also defaults to 0 when unset, and like faceValue it always appears in the output
         * because an int cannot be null.
         */
        private int consolidatedCount;

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder faceValue(long faceValue) {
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

        public Builder displayFaceValue(String displayFaceValue) {
            this.displayFaceValue = displayFaceValue;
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

        public Builder backingStrategy(BackingStrategy backingStrategy) {
            this.backingStrategy = backingStrategy;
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

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder merchantMetadata(Map<String, Object> merchantMetadata) {
            this.merchantMetadata = merchantMetadata;
            return this;
        }

        public Builder consolidatedCount(int consolidatedCount) {
            this.consolidatedCount = consolidatedCount;
            return this;
        }

        /**
         * The builder stays usable after build(). A second call returns another record built from
         * the current field values, including anything changed since the first call.
         */
        public ConsolidateVouchersResponse build() {
            // Arguments are positional and must follow the record's component order. Several
            // neighbouring components are Strings, such as faceUnit and displayFaceValue, so
            // swapping two of them would compile without error yet put values under the wrong JSON
            // names.
            return new ConsolidateVouchersResponse(
                    voucherId, token, faceValue, faceUnit, faceDecimals, displayFaceValue,
                    tokenAmount, tokenUnit, issuanceRatio,
                    backingStrategy, issuerId, issuerPublicKey, expiresAt, memo,
                    merchantMetadata, consolidatedCount
            );
        }
    }
}
