/*
 * Request to create a mint quote. amount and unit are required by Bean Validation, with @Min(1)
 * rejecting 0 and negatives. mintUrl and description carry no constraints, so they may arrive null
 * or blank, and the record does not default them. The Builder offers a fluent way to build the
 * same record.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request DTO for creating a mint quote.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MintQuoteRequest(
    @JsonProperty("amount") @NotNull(message = "Amount is required") @Min(value = 1, message = "Amount must be positive") Long amount,
    @JsonProperty("unit") @NotBlank(message = "Unit is required") String unit,
    @JsonProperty("mint_url") String mintUrl,
    @JsonProperty("description") String description
) {
    /**
     * Builder for MintQuoteRequest.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Assigns values without checks, so constraint failures appear only when the built request is
     * validated.
     */
    public static class Builder {
        private Long amount;
        private String unit;
        private String mintUrl;
        private String description;

        public Builder amount(Long amount) {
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

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public MintQuoteRequest build() {
            return new MintQuoteRequest(amount, unit, mintUrl, description);
        }
    }
}
