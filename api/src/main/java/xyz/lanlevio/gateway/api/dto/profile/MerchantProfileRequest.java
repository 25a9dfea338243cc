package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Set;

/**
 * Request DTO for creating or updating a merchant profile.
 *
 * <p>Validation rules enforced via Bean Validation annotations:
 * <ul>
 *   <li>{@code active} - boolean flag indicating merchant availability</li>
 *   <li>{@code categories} - optional list up to 20 category identifiers</li>
 *   <li>{@code store_description} - optional extended store description (max 1000 chars)</li>
 *   <li>{@code location} - optional merchant location (max 200 chars)</li>
 *   <li>{@code operating_hours} - optional business hours (max 500 chars)</li>
 *   <li>{@code payment_methods} - optional set of up to 10 payment method identifiers</li>
 *   <li>{@code issuanceCurrency} - optional currency code (max 10 chars)</li>
 *   <li>{@code voucher_validity_days} - optional positive number of days</li>
 * </ul>
 *
 * @param active             whether the merchant is currently active and accepting orders
 * @param categories         optional list of product category identifiers
 * @param storeDescription   optional extended store description for merchants
 * @param location           optional merchant location
 * @param operatingHours     optional business operating hours
 * @param paymentMethods     optional set of accepted payment method identifiers
 * @param issuanceCurrency   currency code for issuance (if applicable)
 * @param issuanceRatio      issuance ratio (if applicable)
 * @param voucherValidityDays how many days vouchers issued by this merchant remain valid
 * @see MerchantProfileResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MerchantProfileRequest(
        @JsonProperty("active") boolean active,

        @Size(max = 20, message = "Categories list must have at most 20 entries")
        @JsonProperty("categories") List<String> categories,

        @Size(max = 1000, message = "Store description must be at most 1000 characters")
        @JsonProperty("store_description") String storeDescription,

        @Size(max = 200, message = "Location must be at most 200 characters")
        @JsonProperty("location") String location,

        @Size(max = 500, message = "Operating hours must be at most 500 characters")
        @JsonProperty("operating_hours") String operatingHours,

        @Size(max = 10, message = "Payment methods list must have at most 10 entries")
        @JsonProperty("payment_methods") Set<String> paymentMethods,

        @Size(max = 10, message = "Currency code must be at most 10 characters")
        @JsonProperty("issuanceCurrency") String issuanceCurrency,

        @JsonProperty("issuanceRatio") Integer issuanceRatio,

        @Positive(message = "Voucher validity days must be a positive integer")
        @JsonProperty("voucher_validity_days") Integer voucherValidityDays
) {

    /**
     * Compact constructor that makes the categories and payment methods immutable.
     */
    public MerchantProfileRequest {
        // A null list stays null, so "not sent" stays distinct from an empty list. A null entry
        // makes List.copyOf throw NullPointerException while the request is being built. That
        // happens before the @Size check can run. The copy keeps the order of the entries.
        categories = categories == null ? null : List.copyOf(categories);
        // Set.copyOf drops duplicate values and keeps only one of each, so @Size max 10 counts
        // distinct payment methods. A null entry throws NullPointerException. The iteration order
        // of the copy is unspecified, so the order sent by the client is not kept.
        paymentMethods = paymentMethods == null ? null : Set.copyOf(paymentMethods);
    }
}
