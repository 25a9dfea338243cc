package xyz.lanlevio.gateway.api.dto.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request DTO for co-signing a Nostr event.
 *
 * @param keyName     Name of the signing key
 * @param accessToken Access token for authentication
 * @param eventJson   JSON string of the unsigned Nostr event
 * @param amountSats  Payment amount in satoshis
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CoSignRequest(
        @NotBlank(message = "keyName is required")
        @JsonProperty("keyName")
        String keyName,

        @NotBlank(message = "accessToken is required")
        @JsonProperty("accessToken")
        String accessToken,

        @NotBlank(message = "eventJson is required")
        @JsonProperty("eventJson")
        String eventJson,

        @Min(value = 1, message = "amountSats must be positive")
        @JsonProperty("amountSats")
        long amountSats
) {

    /**
     * Validates that keyName, accessToken and eventJson are not null or blank and amountSats is positive.
     */
    public CoSignRequest {
        // These checks match the validation annotations, so a record built in code fails at
        // construction. A record bound from JSON throws here before any validator runs.
        if (keyName == null || keyName.isBlank()) {
            throw new IllegalArgumentException("keyName cannot be null or blank");
        }
        if (accessToken == null || accessToken.isBlank()) {
            throw new IllegalArgumentException("accessToken cannot be null or blank");
        }
        if (eventJson == null || eventJson.isBlank()) {
            throw new IllegalArgumentException("eventJson cannot be null or blank");
        }
        // Zero is rejected along with negatives, matching @Min(1).
        if (amountSats <= 0) {
            throw new IllegalArgumentException("amountSats must be positive");
        }
    }

    /**
     * Only accessToken is masked; keyName and eventJson appear in full wherever this string is
     * logged.
     */
    @Override
    public String toString() {
        return "CoSignRequest[keyName=" + keyName + ", accessToken=" + Redacted.mask(accessToken)
                + ", eventJson=" + eventJson + ", amountSats=" + amountSats + "]";
    }
}
