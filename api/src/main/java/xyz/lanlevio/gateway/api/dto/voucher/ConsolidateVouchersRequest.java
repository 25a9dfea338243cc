package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request DTO for consolidating multiple vouchers into one.
 *
 * <p>Carries the voucher tokens that are to be combined into a single voucher.</p>
 *
 * @param tokens list of voucher tokens to consolidate (minimum 2)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ConsolidateVouchersRequest(
        @JsonProperty("tokens")
        @NotNull(message = "Tokens list is required")
        @Size(min = 2, message = "At least two tokens are required for consolidation")
        List<String> tokens
) {
    /**
     * Canonical constructor with null-safe defensive copy.
     */
    public ConsolidateVouchersRequest {
        // A null list is passed through so that @NotNull can report it. A non-null list becomes an
        // unmodifiable copy, and a null element throws NullPointerException here, before
        // validation runs.
        tokens = tokens == null ? null : List.copyOf(tokens);
    }

    /**
     * Creates a new builder for ConsolidateVouchersRequest.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for ConsolidateVouchersRequest.
     */
    public static final class Builder {
        private List<String> tokens;

        /**
         * Sets the list of voucher tokens to consolidate.
         *
         * @param tokens the tokens (minimum 2 required)
         * @return this builder for fluent chaining
         */
        public Builder tokens(List<String> tokens) {
            this.tokens = tokens;
            return this;
        }

        /**
         * Builds the ConsolidateVouchersRequest.
         *
         * @return the new ConsolidateVouchersRequest instance
         */
        public ConsolidateVouchersRequest build() {
            // build() does not check the two-token minimum. Only Bean Validation enforces @Size,
            // so a built request can hold fewer than two tokens.
            return new ConsolidateVouchersRequest(tokens);
        }
    }
}
