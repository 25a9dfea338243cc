package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Server-sent event payload for portal activity updates.
 *
 * @param voucherId      voucher identifier
 * @param campaignId     campaign identifier, if applicable
 * @param faceValueMinor voucher face value in minor units
 * @param currency       ISO currency code
 * @param occurredAt     event timestamp
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalSseEvent(
    @JsonProperty("voucher_id")
    String voucherId,

    @JsonProperty("campaign_id")
    String campaignId,

    @JsonProperty("face_value_minor")
    long faceValueMinor,

    @JsonProperty("currency")
    String currency,

    @JsonProperty("occurred_at")
    Instant occurredAt
) {
}
