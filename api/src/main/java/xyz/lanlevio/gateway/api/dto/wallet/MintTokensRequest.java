package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for minting tokens from a quote.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MintTokensRequest(
    @JsonProperty("quote_id") @NotBlank(message = "Quote ID is required") String quoteId
) {
    /**
     * Factory method for creating request with just quote ID.
     */
    public static MintTokensRequest of(String quoteId) {
        // No check happens here. A null or blank quoteId is rejected only by @NotBlank when the
        // request is validated.
        return new MintTokensRequest(quoteId);
    }
}
