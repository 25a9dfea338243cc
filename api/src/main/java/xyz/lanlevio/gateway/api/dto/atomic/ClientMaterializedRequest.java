package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;

/**
 * Payload that notifies the Gateway that a Client has materialized Cashu proofs.
 *
 * @param proofSum total satoshis represented by the materialized proofs
 * @param keysetIds list of keyset identifiers referenced by the proofs
 * @param materializedAt timestamp when proofs were materialized
 * @param mintQuoteId the mint quote the proofs were minted against (checked with the mint)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ClientMaterializedRequest(
        @JsonProperty("proof_sum")
        @NotNull(message = "proof_sum is required")
        @Positive(message = "proof_sum must be positive")
        Long proofSum,

        @JsonProperty("keyset_ids")
        @NotEmpty(message = "keyset_ids must be non-empty")
        @Size(max = 100, message = "keysetIds cannot exceed 100 entries")
        List<String> keysetIds,

        @JsonProperty("materialized_at")
        @NotNull(message = "materialized_at is required")
        Instant materializedAt,

        @JsonProperty("mint_quote_id")
        String mintQuoteId
) {

    /**
     * Creates a new builder.
     *
     * @return Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link ClientMaterializedRequest}.
     */
    public static class Builder {
        private Long proofSum;
        /**
         * Validation requires 1 to 100 entries but never inspects them, so blank or repeated
         * keyset ids pass. The record keeps this same list reference rather than a copy.
         */
        private List<String> keysetIds;
        private Instant materializedAt;
        private String mintQuoteId;

        public Builder proofSum(Long proofSum) {
            this.proofSum = proofSum;
            return this;
        }

        public Builder keysetIds(List<String> keysetIds) {
            this.keysetIds = keysetIds;
            return this;
        }

        public Builder materializedAt(Instant materializedAt) {
            this.materializedAt = materializedAt;
            return this;
        }

        public Builder mintQuoteId(String mintQuoteId) {
            this.mintQuoteId = mintQuoteId;
            return this;
        }

        public ClientMaterializedRequest build() {
            return new ClientMaterializedRequest(proofSum, keysetIds, materializedAt, mintQuoteId);
        }
    }
}
