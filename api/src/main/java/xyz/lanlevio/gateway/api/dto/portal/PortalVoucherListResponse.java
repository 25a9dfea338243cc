package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Portal voucher list response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalVoucherListResponse(
        @JsonProperty("items")
        List<PortalVoucherItem> items,
        @JsonProperty("snapshot_at")
        Instant snapshotAt,
        @JsonProperty("next_cursor")
        String nextCursor
) {
}
