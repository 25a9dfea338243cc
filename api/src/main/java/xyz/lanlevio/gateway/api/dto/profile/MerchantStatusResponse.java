package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

/**
 * Response DTO for merchant status check endpoint.
 *
 * <p>This DTO provides a lightweight response for merchant status queries,
 * containing the merchant flag, active status, categories and payment methods.
 *
 * @param pubkey          the subject's 64-character lowercase hex-encoded public key
 * @param isMerchant      whether the subject has a merchant profile
 * @param isActive        whether the merchant is currently active and accepting orders
 * @param categories      list of product category identifiers (empty if not a merchant)
 * @param paymentMethods  set of accepted payment method identifiers (empty if not a merchant)
 * @see MerchantProfileResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MerchantStatusResponse(
        @JsonProperty("pubkey") String pubkey,
        @JsonProperty("is_merchant") boolean isMerchant,
        @JsonProperty("is_active") boolean isActive,
        @JsonProperty("categories") List<String> categories,
        @JsonProperty("payment_methods") Set<String> paymentMethods
) {

    /**
     * Compact constructor that makes the categories and paymentMethods collections immutable.
     */
    public MerchantStatusResponse {
        // This record has no NON_NULL rule, so a null list is written as "categories": null rather
        // than left out. A null entry throws NullPointerException.
        categories = categories == null ? null : List.copyOf(categories);
        // Duplicates collapse to one entry, and the iteration order of the copy is unspecified. A
        // null entry throws NullPointerException, and a null set is written as JSON null.
        paymentMethods = paymentMethods == null ? null : Set.copyOf(paymentMethods);
    }

    /**
     * Creates a response indicating the subject is not a merchant.
     *
     * @param pubkey the subject's public key
     * @return a response with isMerchant=false and empty collections
     */
    public static MerchantStatusResponse notMerchant(String pubkey) {
        // Both flags are false, and the collections are empty rather than null. This way a
        // non-merchant gives [] for categories and payment methods, not JSON null.
        return new MerchantStatusResponse(pubkey, false, false, List.of(), Set.of());
    }
}
