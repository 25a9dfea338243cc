package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Issuance limits for the merchant portal.
 *
 * @param currency            ISO currency code
 * @param maxSingleMinor      max per-item value in minor units
 * @param maxTotalMinor       max aggregate value in minor units
 * @param maxSingleSats       max per-item value in sats
 * @param maxTotalSats        max aggregate value in sats
 * @param maxCoupons          max number of vouchers
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalIssuanceLimitsResponse(
    @JsonProperty("currency")
    String currency,

    @JsonProperty("max_single_minor")
    long maxSingleMinor,

    @JsonProperty("max_total_minor")
    long maxTotalMinor,

    @JsonProperty("max_single_sats")
    long maxSingleSats,

    @JsonProperty("max_total_sats")
    long maxTotalSats,

    @JsonProperty("max_coupons")
    int maxCoupons
) {
}
