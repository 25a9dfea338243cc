package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for webhook secret rotation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RotateSecretResponse(
        @JsonProperty("webhook_id") String webhookId,
        @JsonProperty("secret") String secret,
        @JsonProperty("rotated_at") Instant rotatedAt
) {
    /**
     * Creates a response with the current timestamp.
     *
     * @param webhookId the webhook ID
     * @param secret the new secret
     * @return the response
     */
    public static RotateSecretResponse of(String webhookId, String secret) {
        // The timestamp is read from the system clock when this is called, not when the secret
        // actually changed, so build it right after rotating.
        return new RotateSecretResponse(webhookId, secret, Instant.now());
    }
}
