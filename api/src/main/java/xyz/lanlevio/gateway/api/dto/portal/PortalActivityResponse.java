/*
 * Holds a merchant dashboard's activity as a list of DayActivity entries, each giving one date's
 * counts of issued, redeemed and burned vouchers.
 */
package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Activity response for a merchant portal dashboard.
 *
 * @param series daily activity points
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalActivityResponse(
    @JsonProperty("series")
    List<DayActivity> series
) {

    /**
     * Also used for the per-campaign series in PortalCampaignPerformance; the date is a plain
     * string with no format check here.
     */
    public record DayActivity(
        @JsonProperty("date")
        String date,
        @JsonProperty("issued")
        int issued,
        @JsonProperty("redeemed")
        int redeemed,
        @JsonProperty("burned")
        int burned
    ) {
    }
}
