package xyz.lanlevio.gateway.customer.voucher;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * Static utility methods for common voucher operations.
 */
public final class VoucherAdapterHelpers {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherAdapterHelpers.class);

    public static final long FINALIZATION_LOCK_TIMEOUT_MS = 60_000L;
    /**
     * cleanupSwapAttemptCache removes entries older than this.
     */
    public static final long SWAP_ATTEMPT_CACHE_TTL_MS = 30_000L;

    private VoucherAdapterHelpers() {
        // Static utility class
    }

    /**
     * Check if a unit string represents a fiat currency.
     *
     * @param unit the unit string
     * @return true if it is a fiat unit
     */
    public static boolean isFiatUnit(String unit) {
        if (unit == null || unit.isBlank()) {
            return false;
        }
        // Every unit outside these four counts as fiat, including units this code does not know.
        String lower = unit.toLowerCase();
        return !lower.equals("sat") && !lower.equals("sats") &&
               !lower.equals("msat") && !lower.equals("btc");
    }

    /**
     * Format face value for display with the correct unit prefix.
     *
     * @param faceValue    the raw face value in minor units
     * @param faceUnit     the face unit (e.g. "EUR", "USD", "sat")
     * @param faceDecimals the number of decimal places
     * @return formatted display string
     */
    public static String formatFaceValue(long faceValue, String faceUnit, int faceDecimals) {
        // With no decimals the raw value is printed with its unit and no symbol, e.g. 500 and
        // "sat" give "500 sat".
        if (faceDecimals == 0) {
            return faceValue + " " + faceUnit;
        }

        // 1234 with 2 decimals becomes 12.34 and prints as "€12.34". An unknown unit is prefixed
        // with its code and a space, as in "CHF 12.34". The output always shows two decimals.
        double value = faceValue / Math.pow(10.0, faceDecimals);
        String symbol = switch (faceUnit.toUpperCase()) {
            case "EUR" -> "\u20ac";
            case "USD" -> "$";
            case "GBP" -> "\u00a3";
            default -> faceUnit + " ";
        };
        return String.format("%s%.2f", symbol, value);
    }

    /**
     * Parse merchant metadata JSON string into a Map.
     *
     * @param merchantMetadataJson JSON string belonging to the metadata field
     * @return the parsed metadata map, or null if the input is blank or parsing fails
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseMerchantMetadata(String merchantMetadataJson) {
        // Blank input and unparseable input both yield null, so callers cannot tell them apart.
        if (merchantMetadataJson == null || merchantMetadataJson.isBlank()) {
            return null;
        }
        try {
            return JsonUtils.JSON_MAPPER.readValue(merchantMetadataJson, Map.class);
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter parse_merchant_metadata_failed error={}", e.getMessage());
            return null;
        }
    }

    /**
     * Truncate voucher token for safe logging (max 20 chars plus ellipsis).
     *
     * @param token the voucher token to truncate
     * @return truncated token, or "(null)" if token is null
     */
    public static String truncateToken(String token) {
        if (token == null) {
            return "(null)";
        }
        return token.length() <= 20 ? token : token.substring(0, 20) + "...";
    }

    /**
     * Calculate the total cost in sats for a given face value voucher.
     *
     * @param faceValue            denomination in sats
     * @param voucherDiscountRate  voucher discount rate (e.g. 0.10 = 10%)
     * @param voucherPlatformFee   voucher platform fee rate (e.g. 0.01 = 1%)
     * @return total cost in sats
     */
    public static long calculateVoucherCost(long faceValue, double voucherDiscountRate, double voucherPlatformFee) {
        // The fee is applied to the discounted cost. For example, 1000 sats with a 0.10 discount
        // and a 0.01 fee gives 900, then 909.
        double baseCost = faceValue * (1.0 - voucherDiscountRate);
        double totalCost = baseCost * (1.0 + voucherPlatformFee);
        return Math.round(totalCost);
    }

    /**
     * Compute a short hash over the proofs' secret prefixes and amounts.
     *
     * @param proofs the swap proofs list
     * @return a hash string, or "empty" for no proofs
     */
    public static String computeProofHash(List<ProofRecord> proofs) {
        // Null and empty lists share the fixed result "empty".
        if (proofs == null || proofs.isEmpty()) {
            return "empty";
        }
        StringBuilder sb = new StringBuilder();
        for (var proof : proofs) {
            if (proof.secret() != null) {
                // Only the first 16 secret bytes are used, and a null secret contributes only its
                // amount. The result is a 32-bit String hash in hex, so different lists can map to
                // the same value.
                int len = Math.min(16, proof.secret().length);
                sb.append(HexFormat.of().formatHex(Arrays.copyOf(proof.secret(), len)));
            }
            sb.append(":").append(proof.amount()).append(";");
        }
        return Integer.toHexString(sb.toString().hashCode());
    }

    /**
     * Remove stale swap attempt records from the cache.
     */
    public static void cleanupSwapAttemptCache(Map<String, VoucherRecords.SwapAttemptRecord> swapAttemptCache) {
        // Entries are removed from the given map in place. An entry exactly 30,000 ms old is kept,
        // since the comparison is strict.
        long now = System.currentTimeMillis();
        swapAttemptCache.entrySet().removeIf(
            entry -> (now - entry.getValue().startedAt()) > SWAP_ATTEMPT_CACHE_TTL_MS
        );
    }

    /**
     * Get the effective unit from a request, preferring {@code faceUnit} over {@code unit}.
     */
    public static String getEffectiveUnit(CreateVoucherRequest request) {
        // Only a null faceUnit falls back. A blank faceUnit is still returned.
        return request.faceUnit() != null ? request.faceUnit() : request.unit();
    }

    /**
     * Get the effective face decimals as a primitive int.
     */
    public static int getEffectiveFaceDecimals(CreateVoucherRequest request) {
        if (request.faceDecimals() != null) {
            return request.faceDecimals();
        }
        String effectiveUnit = getEffectiveUnit(request);
        // Without explicit decimals, "sat" or "sats" in any case gives 0 and any other unit gives
        // 2.
        return ("sat".equalsIgnoreCase(effectiveUnit) || "sats".equalsIgnoreCase(effectiveUnit)) ? 0 : 2;
    }

    /**
     * Check if merchant denomination config is available.
     */
    public static boolean hasMerchantDenominationConfig(CreateVoucherRequest request) {
        // All three settings must be present. Zero decimals are allowed, but a zero denomination
        // is not.
        return request.denominationCents() != null && request.denominationCents() > 0
                && request.voucherUnit() != null && !request.voucherUnit().isBlank()
                && request.voucherDecimals() != null && request.voucherDecimals() >= 0;
    }

    /**
     * Get issuance ratio for merchant vouchers: the denomination in cents, or 0 if unset.
     */
    public static double getMerchantIssuanceRatio(CreateVoucherRequest request) {
        // The denomination in cents is used directly as the ratio, so 250 gives 250.0.
        return request.denominationCents() != null
                ? request.denominationCents().doubleValue()
                : 0;
    }

    /**
     * Calculate backing sats from explicit cents using merchant denomination config.
     */
    public static long calculateBackingSatsFromMerchantConfig(CreateVoucherRequest request, long faceValueCents) {
        if (!hasMerchantDenominationConfig(request)) {
            throw new IllegalStateException("Merchant denomination not configured");
        }
        if (faceValueCents <= 0) {
            throw new IllegalArgumentException("Face value must be positive");
        }

        // The check above ensures this is non-null and positive, so the division below never
        // divides by zero.
        int denominationCents = request.denominationCents();

        // Verify that faceValueCents is a multiple of denominationCents
        if (faceValueCents % denominationCents != 0) {
            throw new IllegalArgumentException(
                "Face value " + faceValueCents + " not divisible by denomination " + denominationCents +
                ". Valid increments: " + denominationCents + " cents."
            );
        }

        // Calculate backing sats: explicit face value ÷ denomination
        return faceValueCents / denominationCents;
    }
}
