package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Expiring vouchers response for portal dashboards.
 *
 * @param vouchers list of expiring vouchers
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalExpiringResponse(
    @JsonProperty("vouchers")
    List<PortalVoucherItem> vouchers
) {
}
