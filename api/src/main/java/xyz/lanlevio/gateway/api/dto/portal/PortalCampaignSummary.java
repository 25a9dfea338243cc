package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDate;

/**
 * Summary representation of a marketing campaign.
 *
 * @param id                    campaign identifier
 * @param name                  campaign name
 * @param description           optional description
 * @param startDate             campaign start date
 * @param endDate               campaign end date
 * @param defaultFaceValueMinor default face value in minor units
 * @param defaultExpiryDays     default voucher expiry in days
 * @param status                campaign lifecycle status
 * @param vouchersIssued        number of vouchers issued
 * @param vouchersRedeemed      number of vouchers redeemed
 * @param redemptionRate        redemption rate
 * @param valueIssuedMinor      total value issued in minor units
 * @param valueRedeemedMinor    total value redeemed in minor units
 * @param currency              ISO currency code
 * @param createdAt             creation timestamp
 * @param updatedAt             last update timestamp
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalCampaignSummary(
    @JsonProperty("id")
    String id,

    @JsonProperty("name")
    String name,

    @JsonProperty("description")
    String description,

    @JsonProperty("start_date")
    LocalDate startDate,

    @JsonProperty("end_date")
    LocalDate endDate,

    @JsonProperty("default_face_value_minor")
    Long defaultFaceValueMinor,

    @JsonProperty("default_expiry_days")
    Integer defaultExpiryDays,

    @JsonProperty("status")
    PortalCampaignStatus status,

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

    @JsonProperty("created_at")
    Instant createdAt,

    @JsonProperty("updated_at")
    Instant updatedAt
) {
}
