package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * Request body for creating one or more portal vouchers.
 *
 * @param faceValueMinor minor currency units per voucher
 * @param currency       ISO currency code
 * @param expiresAt      optional expiry timestamp
 * @param quantity       number of vouchers to create
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreatePortalVouchersRequest(
    @JsonProperty("face_value_minor")
    @NotNull(message = "Face value is required")
    @Min(value = 1, message = "Face value must be positive")
    Long faceValueMinor,

    @JsonProperty("currency")
    @NotBlank(message = "Currency is required")
    String currency,

    @JsonProperty("quantity")
    @NotNull(message = "Quantity is required")
    @Min(value = 1, message = "Quantity must be at least 1")
    @Max(value = 50, message = "Quantity must be at most 50")
    Integer quantity,

    @JsonProperty("expiry_days")
    @Min(value = 1, message = "Expiry days must be at least 1")
    @Max(value = 365, message = "Expiry days must be at most 365")
    Integer expiryDays,

    @JsonProperty("expires_at")
    Instant expiresAt,

    @JsonProperty("memo")
    String memo,

    @JsonProperty("campaign_id")
    String campaignId,

    /**
     * Optional issuance warrant; {@code null} when none is supplied.
     */
    @JsonProperty("issuance_warrant")
    String issuanceWarrant
) {

    /** Compact 7-arg constructor for callers without an issuance warrant. */
    public CreatePortalVouchersRequest(Long faceValueMinor, String currency, Integer quantity,
                                       Integer expiryDays, Instant expiresAt, String memo,
                                       String campaignId) {
        // Passes a null warrant, so the issuance_warrant field is left out of JSON output under
        // the NON_NULL inclusion.
        this(faceValueMinor, currency, quantity, expiryDays, expiresAt, memo, campaignId, null);
    }

    /**
     * Total sale value in minor units across every voucher in the request.
     */
    public long saleTotalMinor() {
        // A missing face value counts as 0, so the total becomes 0 instead of failing on unboxing.
        long unit = faceValueMinor == null ? 0L : faceValueMinor;
        // A missing quantity counts as a single voucher.
        int count = quantity == null ? 1 : quantity;
        // Multiplied in long arithmetic, e.g. face value 250 and quantity 4 give 1000.
        return unit * count;
    }
}
