package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;

/**
 * Aggregated dashboard response for the merchant portal.
 *
 * @param dashboard       dashboard metrics
 * @param activity        activity series
 * @param status          system status
 * @param expiring        expiring vouchers
 * @param liability       outstanding liability summary
 * @param sync            sync status
 * @param alerts          system alerts
 * @param recentBurns     recent burn transactions
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalDashboardCompositeResponse(
    @JsonProperty("dashboard")
    PortalDashboardResponse dashboard,

    @JsonProperty("activity")
    PortalActivityResponse activity,

    @JsonProperty("status")
    PortalStatusResponse status,

    @JsonProperty("expiring")
    PortalExpiringResponse expiring,

    @JsonProperty("liability")
    LiabilitySection liability,

    @JsonProperty("sync")
    PortalSyncStatusResponse sync,

    @JsonProperty("alerts")
    List<AlertItem> alerts,

    @JsonProperty("recent_burns")
    List<BurnTransactionDto> recentBurns
) {

    /**
     * Outstanding voucher value in minor units, with its currency and the number of active
     * vouchers behind it.
     */
    public record LiabilitySection(
        @JsonProperty("outstanding_value_minor")
        long outstandingValueMinor,
        @JsonProperty("currency")
        String currency,
        @JsonProperty("active_vouchers")
        int activeVouchers
    ) {
    }

    /**
     * A dashboard alert that may be tied to a single voucher through voucherId.
     */
    public record AlertItem(
        @JsonProperty("type")
        String type,
        @JsonProperty("severity")
        String severity,
        @JsonProperty("message")
        String message,
        @JsonProperty("voucher_id")
        String voucherId
    ) {
        /**
         * Constructor for alerts not tied to a voucher; voucherId is set to null.
         */
        public AlertItem(String type, String severity, String message) {
            this(type, severity, message, null);
        }
    }
}
