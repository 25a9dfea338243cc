/*
 * Reads the merchant denomination fields of a voucher creation request to decide whether they are
 * usable, turn a face value into whole denomination units, and pick the unit and decimals to use.
 * The backing calculation runs the configuration check first, and the face decimals fall back to a
 * default derived from the effective unit.
 */
package xyz.lanlevio.gateway.api.service.voucher;

import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;

/**
 * Utility helpers for merchant denomination configuration.
 */
public final class MerchantDenominationUtil {

    private MerchantDenominationUtil() {
    }

    /**
     * True only when denominationCents is positive, voucherUnit is non-blank and voucherDecimals
     * is zero or more.
     */
    public static boolean hasMerchantDenominationConfig(CreateVoucherRequest request) {
        return request.denominationCents() != null
                && request.denominationCents() > 0
                && request.voucherUnit() != null
                && !request.voucherUnit().isBlank()
                && request.voucherDecimals() != null
                && request.voucherDecimals() >= 0;
    }

    public static double getMerchantIssuanceRatio(CreateVoucherRequest request) {
        if (request.denominationCents() == null) {
            return 0.0;
        }
        return request.denominationCents();
    }

    /**
     * Returns how many whole denominations fit the face value: 500 cents with a 25-cent
     * denomination gives 20, while 510 throws because 510 % 25 is 10.
     */
    public static long calculateBackingSatsFromMerchantConfig(CreateVoucherRequest request, long faceValueCents) {
        if (!hasMerchantDenominationConfig(request)) {
            throw new IllegalStateException("Merchant denomination not configured");
        }
        if (faceValueCents <= 0) {
            throw new IllegalArgumentException("Face value must be positive");
        }

        // Unboxing cannot fail here because the configuration check already rejected a null
        // denomination.
        int denomCents = request.denominationCents();
        if (faceValueCents % denomCents != 0) {
            throw new IllegalArgumentException(
                    "Face value " + faceValueCents + " not divisible by denomination " + denomCents +
                            ". Valid increments: " + denomCents + " cents."
            );
        }
        return faceValueCents / denomCents;
    }

    public static String getEffectiveUnit(CreateVoucherRequest request) {
        return request.faceUnit() != null ? request.faceUnit() : request.unit();
    }

    /**
     * Without explicit faceDecimals, a unit of "SATS" (any case) gives 0 and "usd" gives 2.
     */
    public static int getEffectiveFaceDecimals(CreateVoucherRequest request) {
        if (request.faceDecimals() != null) {
            return request.faceDecimals();
        }
        String effectiveUnit = getEffectiveUnit(request);
        return ("sat".equalsIgnoreCase(effectiveUnit) || "sats".equalsIgnoreCase(effectiveUnit)) ? 0 : 2;
    }
}
