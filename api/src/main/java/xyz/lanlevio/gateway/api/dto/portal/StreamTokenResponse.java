package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Portal stream token response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record StreamTokenResponse(
        @JsonProperty("stream_token")
        String streamToken,
        @JsonProperty("expires_at")
        Instant expiresAt,
        @JsonProperty("stream_url")
        String streamUrl
) {
}
