package xyz.lanlevio.gateway.api.dto.apikey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

/**
 * Request for rotating an API key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RotateKeyRequest(
    @Min(value = 0, message = "gracePeriodMinutes must be at least 0")
    @Max(value = 10080, message = "gracePeriodMinutes cannot exceed 10080 (7 days)")
    Integer gracePeriodMinutes
) {
    /**
     * Default grace period: 60 minutes.
     */
    public static final int DEFAULT_GRACE_PERIOD_MINUTES = 60;

    /**
     * Gets the grace period in minutes, with default fallback.
     *
     * @return the grace period
     */
    @JsonIgnore
    public int getGracePeriodMinutesOrDefault() {
        // An absent value falls back to 60 minutes. The 0 to 10080 bound (7 × 24 × 60) applies
        // only to a supplied value. @JsonIgnore keeps this getter out of the JSON.
        return gracePeriodMinutes != null ? gracePeriodMinutes : DEFAULT_GRACE_PERIOD_MINUTES;
    }
}
