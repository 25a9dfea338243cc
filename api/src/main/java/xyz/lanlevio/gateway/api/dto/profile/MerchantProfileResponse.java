package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

/**
 * Response DTO for a merchant profile.
 *
 * <p>When a subject has no merchant profile, this response
 * contains default values with an informational message indicating that
 * no merchant profile exists.
 *
 * @param pubkey              the subject's 64-character lowercase hex-encoded public key
 * @param active              whether the merchant is currently active and accepting orders
 * @param categories          list of product category identifiers
 * @param storeDescription    extended store description for merchants
 * @param location            merchant location
 * @param operatingHours      business operating hours
 * @param paymentMethods      set of accepted payment method identifiers
 * @param issuanceCurrency    currency code for issuance (if applicable)
 * @param issuanceRatio       issuance ratio (if applicable)
 * @param voucherValidityDays how many days vouchers issued by this merchant remain valid
 * @param message             optional informational message
 * @see MerchantProfileRequest
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record MerchantProfileResponse(
        @JsonProperty("pubkey") String pubkey,
        @JsonProperty("active") boolean active,
        @JsonProperty("categories") List<String> categories,
        @JsonProperty("store_description") String storeDescription,
        @JsonProperty("location") String location,
        @JsonProperty("operating_hours") String operatingHours,
        @JsonProperty("payment_methods") Set<String> paymentMethods,
        @JsonProperty("issuanceCurrency") String issuanceCurrency,
        @JsonProperty("issuanceRatio") Integer issuanceRatio,
        @JsonProperty("voucher_validity_days") Integer voucherValidityDays,
        @JsonProperty("message") String message
) {

    /**
     * Compact constructor that makes the categories and payment methods immutable.
     */
    public MerchantProfileResponse {
        // Null stays null, and NON_NULL then leaves "categories" out of the JSON. An empty list is
        // written as []. A null entry throws NullPointerException.
        categories = categories == null ? null : List.copyOf(categories);
        // This follows the same rule as categories. Set.copyOf also removes duplicates, and its
        // iteration order, and so the JSON array order, is unspecified.
        paymentMethods = paymentMethods == null ? null : Set.copyOf(paymentMethods);
    }

    /**
     * Constructor without message.
     */
    public MerchantProfileResponse(
            String pubkey,
            boolean active,
            List<String> categories,
            String storeDescription,
            String location,
            String operatingHours,
            Set<String> paymentMethods,
            String issuanceCurrency,
            Integer issuanceRatio,
            Integer voucherValidityDays
    ) {
        // The message is passed as null, and NON_NULL then leaves "message" out of the JSON. A
        // profile built this way has no informational message.
        this(pubkey, active, categories, storeDescription, location, operatingHours,
                paymentMethods, issuanceCurrency, issuanceRatio, voucherValidityDays, null);
    }

    /**
     * Creates an empty merchant profile response indicating the subject is not a merchant.
     *
     * @param pubkey the subject's public key
     * @return a response indicating no merchant profile exists
     */
    public static MerchantProfileResponse notMerchant(String pubkey) {
        // Categories and payment methods are given as empty collections rather than null, so they
        // still appear as [] under NON_NULL. The other null fields are left out. The message tells
        // the client that a PUT creates the profile. The active flag is false.
        return new MerchantProfileResponse(pubkey, false, List.of(), null, null, null,
                Set.of(), null, null, null,
                "No merchant profile exists for this identity. Use PUT to create one.");
    }
}
