package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Summary response for the merchant portal dashboard.
 *
 * @param vouchersIssued       total vouchers issued
 * @param vouchersRedeemed     total vouchers redeemed
 * @param redemptionRate       redemption rate
 * @param valueIssuedMinor     total value issued in minor units
 * @param valueRedeemedMinor   total value redeemed in minor units
 * @param currency             ISO currency code
 * @param issuedTrend          trend in vouchers issued
 * @param redemptionRateTrend  trend in redemption rate
 * @param valueIssuedTrend     trend in value issued
 * @param avgDaysToRedemption  average days from issuance to redemption
 * @param valueRedeemedTrend   trend in value redeemed
 * @param valueBurnedMinor     total value burned in minor units
 * @param burnsPending         number of pending burns
 * @param burnsFailed          number of burns that failed
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalDashboardResponse(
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

    @JsonProperty("issued_trend")
    Double issuedTrend,

    @JsonProperty("redemption_rate_trend")
    Double redemptionRateTrend,

    @JsonProperty("value_issued_trend")
    Double valueIssuedTrend,

    @JsonProperty("avg_days_to_redemption")
    Double avgDaysToRedemption,

    @JsonProperty("value_redeemed_trend")
    Double valueRedeemedTrend,

    @JsonProperty("value_burned_minor")
    long valueBurnedMinor,

    @JsonProperty("burns_pending")
    int burnsPending,

    @JsonProperty("burns_failed")
    int burnsFailed
) {
}
