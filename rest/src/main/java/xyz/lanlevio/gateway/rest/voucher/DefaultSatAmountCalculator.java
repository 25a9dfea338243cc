package xyz.lanlevio.gateway.rest.voucher;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link SatAmountCalculator}.
 *
 * <p>This implementation uses standard floating-point arithmetic for ratio
 * calculations and provides configurable rounding behavior.
 *
 * <p>This implementation is thread-safe as it maintains no mutable state.
 */
public class DefaultSatAmountCalculator implements SatAmountCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSatAmountCalculator.class);

    /** Small epsilon for floating-point comparison. */
    private static final double EPSILON = 0.0001;

    @Override
    public long faceValueToSats(long faceValue, double issuanceRatio, RoundingMode roundingMode) {
        validateFaceValue(faceValue);
        validateRatio(issuanceRatio);

        // Zero face value is always zero sats in every mode, including REJECT.
        if (faceValue == 0) {
            return 0;
        }

        // sats = face_value / issuance_ratio
        // For ratio 2.0: 100 units = 50 sats
        // For ratio 0.5: 100 units = 200 sats (inflation)
        double exactSats = faceValue / issuanceRatio;

        // For example, 5 units at ratio 2.0 is 2.5 sats: FLOOR gives 2, CEIL gives 3, ROUND gives
        // 3 (Math.round rounds halves up).
        long roundedSats;
        switch (roundingMode) {
            case FLOOR:
                roundedSats = isExact(exactSats) ? Math.round(exactSats) : (long) Math.floor(exactSats);
                break;
            case CEIL:
                roundedSats = isExact(exactSats) ? Math.round(exactSats) : (long) Math.ceil(exactSats);
                break;
            case ROUND:
                roundedSats = Math.round(exactSats);
                break;
            case REJECT:
                // A result within EPSILON of a whole number counts as exact. The exception carries
                // the minimum denomination so it can suggest nearby valid amounts.
                if (!isExact(exactSats)) {
                    long minDenom = getMinimumDenomination(issuanceRatio);
                    throw new NonTransferableAmountException(faceValue, issuanceRatio, minDenom);
                }
                roundedSats = Math.round(exactSats);
                break;
            default:
                throw new IllegalArgumentException("Unknown rounding mode: " + roundingMode);
        }

        LOGGER.trace("sat_amount_calculator face_to_sats faceValue={} ratio={} mode={} exactSats={} result={}",
                faceValue, issuanceRatio, roundingMode, exactSats, roundedSats);

        return roundedSats;
    }

    @Override
    public long satsToFaceValue(long sats, double issuanceRatio) {
        // The result is rounded to the nearest unit. For example, 3 sats at ratio 1.5 is 4.5,
        // which becomes 5.
        validateSats(sats);
        validateRatio(issuanceRatio);

        // face_value = sats * issuance_ratio
        // For ratio 2.0: 50 sats = 100 units (deflation)
        // For ratio 0.5: 200 sats = 100 units (inflation)
        long faceValue = Math.round(sats * issuanceRatio);

        LOGGER.trace("sat_amount_calculator sats_to_face sats={} ratio={} result={}",
                sats, issuanceRatio, faceValue);

        return faceValue;
    }

    @Override
    public long getMinimumDenomination(double issuanceRatio) {
        validateRatio(issuanceRatio);

        // Minimum denomination is ratio-aware, not fixed for every voucher
        // For ratio 1.0: min = 1 unit
        // For ratio 2.0: min = 2 units (since 1 unit = 0.5 sats, rounds to 0)
        // For ratio 0.5: min = 1 unit = 2 sats
        // For ratio 10.0: min = 10 units = 1 sat
        // For ratio 3.0: min = 3 units (to get exactly 1 sat)

        // The minimum transferable amount is the smallest face value, never below 1 unit,
        // that converts to a whole number of sats; the search starts at the whole part of the ratio
        long minDenom = Math.max(1L, (long) Math.floor(issuanceRatio));
        while (!isExact(minDenom / issuanceRatio)) {
            minDenom++;
        }

        // For example, ratio 2.5 gives 5 (2 sats), ratio 1.5 gives 3 (2 sats), and ratio 0.3
        // gives 3 (10 sats).
        LOGGER.trace("sat_amount_calculator min_denomination ratio={} result={}",
                issuanceRatio, minDenom);

        return minDenom;
    }

    @Override
    public boolean isTransferable(long faceValue, double issuanceRatio) {
        validateRatio(issuanceRatio);

        if (faceValue < 0) {
            return false;
        }

        // Zero is accepted without looking at the ratio, apart from the positivity check.
        if (faceValue == 0) {
            // 0 is transferable but results in 0 sats
            return true;
        }

        // Check if face_value / issuance_ratio is an integer
        double exactSats = faceValue / issuanceRatio;
        return isExact(exactSats);
    }

    @Override
    public long getActualFaceValue(long faceValue, double issuanceRatio, RoundingMode roundingMode) {
        // A round trip through sats shows the face value actually delivered. For example, 5 units
        // at ratio 2.0 with FLOOR gives 2 sats, then 4 units. REJECT throws instead.
        long sats = faceValueToSats(faceValue, issuanceRatio, roundingMode);
        return satsToFaceValue(sats, issuanceRatio);
    }

    @Override
    public List<Long> getValidFaceValues(long maxFaceValue, double issuanceRatio) {
        validateRatio(issuanceRatio);

        if (maxFaceValue <= 0) {
            return List.of();
        }

        long minDenom = getMinimumDenomination(issuanceRatio);
        // Holds every multiple of the minimum up to the maximum. For example, max 7 at ratio 2.0
        // gives [2, 4, 6]. The list grows with max / minDenom.
        List<Long> validAmounts = new ArrayList<>();

        // Generate valid amounts as multiples of minimum denomination
        for (long value = minDenom; value <= maxFaceValue; value += minDenom) {
            validAmounts.add(value);
        }

        LOGGER.trace("sat_amount_calculator valid_face_values max={} ratio={} count={}",
                maxFaceValue, issuanceRatio, validAmounts.size());

        return validAmounts;
    }

    /**
     * Check if a floating-point value is effectively an integer.
     *
     * @param value the value to check
     * @return true if value is within epsilon of an integer
     */
    private boolean isExact(double value) {
        // Values within 0.0001 of the nearest long count as whole.
        double rounded = Math.round(value);
        return Math.abs(value - rounded) < EPSILON;
    }

    private void validateFaceValue(long faceValue) {
        if (faceValue < 0) {
            throw new IllegalArgumentException("Face value must be non-negative: " + faceValue);
        }
    }

    private void validateSats(long sats) {
        if (sats < 0) {
            throw new IllegalArgumentException("Sat amount must be non-negative: " + sats);
        }
    }

    private void validateRatio(double ratio) {
        if (ratio <= 0) {
            throw new IllegalArgumentException("Issuance ratio must be positive: " + ratio);
        }
    }
}
