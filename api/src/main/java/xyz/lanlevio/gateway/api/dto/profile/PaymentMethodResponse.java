package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * DTO for a single payment method entry with its code and display name.
 *
 * @param code        the payment method identifier (e.g., "cashu", "lightning")
 * @param displayName the human-readable display name (e.g., "Cashu", "Lightning")
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PaymentMethodResponse(
        String code,
        String displayName
) {
}
