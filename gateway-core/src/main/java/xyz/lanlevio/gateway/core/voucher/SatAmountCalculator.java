package xyz.lanlevio.gateway.core.voucher;

import java.util.List;

/**
 * Converts between face value units (CLNKGWT) and satoshi denominations.
 *
 * <p>Implementations handle rounding modes and validate transferability based on
 * the minimum denomination rules.</p>
 */
public interface SatAmountCalculator {

    /**
     * Converts face value to satoshis using the given ratio.
     *
     * @param faceValue     the amount in face value units (CLNKGWT)
     * @param issuanceRatio the voucher's issuance ratio
     * @param roundingMode  how to handle fractional sat results
     * @return the equivalent amount in satoshis
     */
    long faceValueToSats(long faceValue, double issuanceRatio, RoundingMode roundingMode);

    /**
     * Converts satoshis to face value using the given ratio.
     *
     * @param sats          the amount in satoshis
     * @param issuanceRatio the voucher's issuance ratio
     * @return the equivalent amount in face value units (will be a multiple of minDenomination)
     */
    long satsToFaceValue(long sats, double issuanceRatio);

    /**
     * Computes the minimum denomination from the issuance ratio.
     * The minimum denomination is the smallest face value that maps to a whole number of sats.
     *
     * @param issuanceRatio the voucher's issuance ratio
     * @return the minimum denomination in face value units
     */
    long getMinimumDenomination(double issuanceRatio);

    /**
     * Checks if a face value can be transferred as an integer number of sats.
     *
     * @param faceValue     the face value to check
     * @param issuanceRatio the voucher's issuance ratio
     * @return true if the face value is transferable
     */
    boolean isTransferable(long faceValue, double issuanceRatio);

    /**
     * Gets the actual (transferable) face value for a given amount.
     * May round to nearest valid denomination based on rounding mode.
     *
     * @param requestedFaceValue the requested face value
     * @param issuanceRatio      the voucher's issuance ratio
     * @param roundingMode       how to handle non-transferable amounts
     * @return the actual transferable face value
     */
    long getActualFaceValue(long requestedFaceValue, double issuanceRatio, RoundingMode roundingMode);

    /**
     * Generates list of valid (transferable) face values from a total.
     *
     * @param totalFaceValue the total face value to distribute
     * @param issuanceRatio  the voucher's issuance ratio
     * @return list of valid face values that sum to approximately totalFaceValue
     */
    List<Long> getValidFaceValues(long totalFaceValue, double issuanceRatio);

    /**
     * Rounding mode for sat amount calculations.
     */
    enum RoundingMode {
        /** Round down to nearest valid denomination */
        FLOOR,
        /** Round up to nearest valid denomination */
        CEIL,
        /** Round to nearest valid denomination */
        ROUND,
        /** Reject non-transferable amounts */
        REJECT
    }
}
