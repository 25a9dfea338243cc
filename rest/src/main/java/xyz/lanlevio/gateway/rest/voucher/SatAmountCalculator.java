package xyz.lanlevio.gateway.rest.voucher;

import java.util.List;

/**
 * Calculates sat amounts for voucher face values.
 *
 * <p>Converts voucher face values to underlying sat amounts using the issuance ratio:
 * {@code sat_amount = face_value / issuance_ratio}</p>
 *
 * <p>Handles:</p>
 * <ul>
 *   <li>Rounding: FLOOR, CEIL, ROUND, REJECT</li>
 *   <li>Transferability checks</li>
 * </ul>
 */
public interface SatAmountCalculator {

    /**
     * Rounding mode for face value to sat conversion.
     */
    enum RoundingMode {
        /**
         * Worked example of face_value / issuance_ratio: a face value of 1000 at ratio 3.0 gives
         * 333.33 sats. FLOOR yields 333, CEIL 334 and ROUND 333, while REJECT refuses it because
         * the division is not exact.
         */
        FLOOR,      // Round down
        CEIL,       // Round up
        ROUND,      // Round to nearest
        REJECT      // Reject if not exact
    }

    /**
     * Converts a face value to the underlying sat amount using the issuance ratio.
     *
     * @param faceValueCents Face value
     * @param issuanceRatio Issuance ratio
     * @param roundingMode Rounding mode
     * @return Sat amount
     */
    long faceValueToSats(long faceValueCents, double issuanceRatio, RoundingMode roundingMode);

    /**
     * Calculates the minimum sat amount for voucher underlying tokens.
     */
    long getMinimumDenomination(double issuanceRatio);

    /**
     * Converts sat amount back to face value.
     */
    long satsToFaceValue(long satAmount, double issuanceRatio);

    /**
     * Checks if sat amount is valid for transferable voucher.
     */
    boolean isTransferable(long satAmount, double issuanceRatio);

    /**
     * Gets the actual face value that a sat amount represents.
     */
    long getActualFaceValue(long satAmount, double issuanceRatio, RoundingMode roundingMode);

    /**
     * Gets all valid face values for split operations.
     */
    List<Long> getValidFaceValues(long maxFaceValue, double issuanceRatio);
}
