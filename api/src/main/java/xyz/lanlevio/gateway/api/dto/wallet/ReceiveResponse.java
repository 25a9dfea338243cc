/*
 * Carries the result of a wallet receive as a JSON-mapped record, with snake_case names set by
 * each @JsonProperty. Because the type is annotated NON_NULL, the boxed face, token-amount,
 * backing, issuer and receive-id fields disappear from output when null. The primitive amount and
 * the two counts are always written and default to 0. Callers fill a mutable Builder through
 * chained setters and call build(), which copies every buffered value into a new immutable record.
 * Unknown properties are ignored when the JSON is read back.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for wallet receive operations.
 *
 * <p>Optional metadata uses nullable boxed types; {@code null} values are
 * omitted from JSON.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record ReceiveResponse(
        @JsonProperty("amount")
        long amount,

        @JsonProperty("unit")
        String unit,

        @JsonProperty("mint_url")
        String mintUrl,

        @JsonProperty("imported_count")
        int importedCount,

        @JsonProperty("duplicate_count")
        int duplicateCount,

        @JsonProperty("received_at")
        Instant receivedAt,

        @JsonProperty("token")
        String token,

        @JsonProperty("face_value")
        Long faceValue,

        @JsonProperty("original_face_value")
        Long originalFaceValue,

        @JsonProperty("face_value_source")
        String faceValueSource,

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

        /**
         * Opaque identifier for the imported receive record. Omitted from JSON
         * when {@code null}.
         */
        @JsonProperty("receive_id")
        String receiveId
) {

    /**
     * Each call returns a fresh Builder, so values set on one builder never leak into another.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds one mutable slot per record component; each setter overwrites its slot and returns the
     * same builder, so a later call for the same field wins, and build() may be called more than
     * once, each time producing a new record from the current values.
     */
    public static class Builder {
        /**
         * Primitive slots start at 0, so an amount or count that is never set is serialized as 0
         * rather than omitted, unlike the boxed slots below.
         */
        private long amount;
        private String unit;
        private String mintUrl;
        private int importedCount;
        private int duplicateCount;
        private Instant receivedAt;
        private String token;
        /**
         * Boxed slots start at null; leaving one unset keeps it out of the JSON because of the
         * NON_NULL rule on the record.
         */
        private Long faceValue;
        private Long originalFaceValue;
        private String faceValueSource;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        private Long originalTokenAmount;
        private String backingStrategy;
        private Double issuanceRatio;
        private String issuerId;
        private String receiveId;

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        /**
         * importedCount and duplicateCount are independent values; nothing here checks that they
         * are non-negative or consistent with amount.
         */
        public Builder importedCount(int importedCount) {
            this.importedCount = importedCount;
            return this;
        }

        public Builder duplicateCount(int duplicateCount) {
            this.duplicateCount = duplicateCount;
            return this;
        }

        public Builder receivedAt(Instant receivedAt) {
            this.receivedAt = receivedAt;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        public Builder originalFaceValue(Long originalFaceValue) {
            this.originalFaceValue = originalFaceValue;
            return this;
        }

        public Builder faceValueSource(String faceValueSource) {
            this.faceValueSource = faceValueSource;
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

        public Builder receiveId(String receiveId) {
            this.receiveId = receiveId;
            return this;
        }

        /**
         * Arguments must follow the record's component order exactly; several neighbours share a
         * type (faceValue and originalFaceValue are both Long, faceValueSource and faceUnit both
         * String), so a swap would compile and silently put values under the wrong JSON names.
         */
        public ReceiveResponse build() {
            return new ReceiveResponse(amount, unit, mintUrl, importedCount, duplicateCount,
                    receivedAt, token, faceValue, originalFaceValue, faceValueSource, faceUnit,
                    faceDecimals, tokenAmount, originalTokenAmount, backingStrategy,
                    issuanceRatio, issuerId, receiveId);
        }
    }
}
