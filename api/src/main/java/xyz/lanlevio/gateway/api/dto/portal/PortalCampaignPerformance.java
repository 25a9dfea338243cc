package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Per-campaign performance metrics for the merchant portal.
 *
 * @param campaignId          campaign identifier
 * @param campaignName        campaign name
 * @param vouchersIssued      number of vouchers issued
 * @param vouchersRedeemed    number of vouchers redeemed
 * @param redemptionRate      redemption rate
 * @param valueIssuedMinor    total value issued in minor units
 * @param valueRedeemedMinor  total value redeemed in minor units
 * @param currency            ISO currency code
 * @param avgDaysToRedemption average days from issuance to redemption
 * @param series              daily activity series for the campaign
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalCampaignPerformance(
    @JsonProperty("campaign_id")
    String campaignId,

    @JsonProperty("campaign_name")
    String campaignName,

    @JsonProperty("vouchers_issued")
    int vouchersIssued,

    @JsonProperty("vouchers_redeemed")
    int vouchersRedeemed,

    @JsonProperty("redemption_rate")
    double redemptionRate,

    @JsonProperty("value_issued_minor")
    long valueIssuedMinor,

    @JsonProperty("value_redeemed_minor")
    long valueRedeemedMinor,

    @JsonProperty("currency")
    String currency,

    @JsonProperty("avg_days_to_redemption")
    Double avgDaysToRedemption,

    @JsonProperty("series")
    List<PortalActivityResponse.DayActivity> series
) {
}
