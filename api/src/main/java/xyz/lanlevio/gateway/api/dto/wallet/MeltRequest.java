/*
 * Request body for paying an invoice by melting tokens at a given mint. All four fields carry Bean
 * Validation constraints, which take effect only when a validator checks the object. Because
 * amount is a boxed Long, a missing JSON amount becomes null and fails @NotNull instead of quietly
 * becoming 0, while @Min(1) rejects both 0 and negatives.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request DTO for melting tokens to pay an invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MeltRequest(
    @JsonProperty("invoice") @NotBlank(message = "Invoice is required") String invoice,
    @JsonProperty("amount") @NotNull(message = "Amount is required") @Min(value = 1, message = "Amount must be positive") Long amount,
    @JsonProperty("unit") @NotBlank(message = "Unit is required") String unit,
    @JsonProperty("mint_url") @NotBlank(message = "Mint URL is required") String mintUrl
) {
    /**
     * Builder for MeltRequest.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Does no validation of its own, so build() can return a request with null or blank fields
     * that is rejected only when validated.
     */
    public static class Builder {
        private String invoice;
        private Long amount;
        private String unit;
        private String mintUrl;

        public Builder invoice(String invoice) {
            this.invoice = invoice;
            return this;
        }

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

        public MeltRequest build() {
            return new MeltRequest(invoice, amount, unit, mintUrl);
        }
    }
}
