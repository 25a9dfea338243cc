package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

/**
 * Request body for creating a marketing campaign.
 *
 * @param name                  campaign name
 * @param description           optional description
 * @param startDate             campaign start date
 * @param endDate               campaign end date
 * @param defaultFaceValueMinor default face value in minor units
 * @param defaultExpiryDays     default voucher expiry in days
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalCampaignRequest(
    @JsonProperty("name")
    @NotBlank(message = "Campaign name is required")
    @Size(max = 255, message = "Campaign name must be at most 255 characters")
    String name,

    @JsonProperty("description")
    String description,

    @JsonProperty("start_date")
    @NotNull(message = "Start date is required")
    LocalDate startDate,

    @JsonProperty("end_date")
    @NotNull(message = "End date is required")
    LocalDate endDate,

    @JsonProperty("default_face_value_minor")
    @Min(value = 1, message = "Default face value must be positive")
    Long defaultFaceValueMinor,

    @JsonProperty("default_expiry_days")
    @Min(value = 1, message = "Default expiry days must be at least 1")
    @Max(value = 365, message = "Default expiry days must be at most 365")
    Integer defaultExpiryDays
) {
}
