package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for listing vouchers.
 *
 * <p>Contains a list of voucher details with summary information.
 *
 * @param vouchers list of voucher responses
 * @param total total number of vouchers
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherListResponse(
        @JsonProperty("vouchers")
        List<VoucherResponse> vouchers,

        @JsonProperty("total")
        int total
) {
    /**
     * Canonical constructor with null-safe defensive copy.
     */
    public VoucherListResponse {
        // List.copyOf throws NullPointerException if any element is null.
        vouchers = vouchers == null ? null : List.copyOf(vouchers);
    }

    /**
     * Creates a simple response with a list and calculated total.
     *
     * @param vouchers the list of vouchers
     * @return a new VoucherListResponse instance
     */
    public static VoucherListResponse of(List<VoucherResponse> vouchers) {
        // This throws NullPointerException on a null list. Here total always equals the list size,
        // while the canonical constructor accepts any total.
        return new VoucherListResponse(vouchers, vouchers.size());
    }
}
