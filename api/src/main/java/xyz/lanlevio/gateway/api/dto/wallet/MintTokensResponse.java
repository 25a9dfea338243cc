/*
 * Reports the result of minting tokens from a quote as an immutable record serialized with
 * NON_NULL. amount and proofCount are primitives and always appear, as 0 if unset. unit, mintUrl
 * and mintedAt are omitted when null.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for token minting.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record MintTokensResponse(
    @JsonProperty("amount") long amount,
    @JsonProperty("unit") String unit,
    @JsonProperty("mint_url") String mintUrl,
    @JsonProperty("proof_count") int proofCount,
    @JsonProperty("minted_at") Instant mintedAt
) {
    /**
     * Builder for MintTokensResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites its field and returns this for chaining. Nothing is checked, so a
     * builder used with no setters yields amount 0 and proof_count 0 with the other fields absent
     * from the JSON.
     */
    public static class Builder {
        private long amount;
        private String unit;
        private String mintUrl;
        private int proofCount;
        private Instant mintedAt;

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

        public Builder proofCount(int proofCount) {
            this.proofCount = proofCount;
            return this;
        }

        public Builder mintedAt(Instant mintedAt) {
            this.mintedAt = mintedAt;
            return this;
        }

        /**
         * Builds a new record from the current values; the builder can be reused for further
         * builds.
         */
        public MintTokensResponse build() {
            return new MintTokensResponse(amount, unit, mintUrl, proofCount, mintedAt);
        }
    }
}
