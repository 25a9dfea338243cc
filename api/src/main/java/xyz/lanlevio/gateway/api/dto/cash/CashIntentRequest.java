package xyz.lanlevio.gateway.api.dto.cash;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for submitting a payment intent to a cash invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CashIntentRequest(
    @JsonProperty("customer_pubkey")
    @NotBlank(message = "Customer pubkey is required")
    String customerPubkey
) {}
