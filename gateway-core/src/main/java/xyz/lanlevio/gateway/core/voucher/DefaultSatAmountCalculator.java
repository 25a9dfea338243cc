package xyz.lanlevio.gateway.core.voucher;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.validation.NumberValidation;

/**
 * Default implementation of {@link SatAmountCalculator}.
 *
 * <h2>Ratio Semantics</h2>
 * <p>The issuance ratio is expressed as "face units per gateway sat":
 * <ul>
 *   <li>Ratio 0.75: 1 face unit = 1/0.75 ≈ 1.333 sats</li>
 *   <li>Ratio 1.0: 1 face unit = 1 sat (direct mapping)</li>
 *   <li>Ratio 1.5: 1 face unit = 1/1.5 ≈ 0.667 sats</li>
 * </ul>
 *
 * <h2>Conversion Formulas</h2>
 * <pre>
 * sats = faceValue / ratio         (face value to sats)
 * faceValue = sats * ratio         (sats to face value)
 * minDenom = smallest face value F with F / ratio whole   (minimum transferable amount)
 * </pre>
 *
 * <h2>Thread Safety</h2>
 * <p>This implementation is thread-safe as it has no mutable state.
 *
 */
public class DefaultSatAmountCalculator implements SatAmountCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSatAmountCalculator.class);

    /**
     * Epsilon for floating-point comparison.
     */
    private static final double EPSILON = 0.0001;

    @Override
    public long faceValueToSats(long faceValue, double issuanceRatio, RoundingMode roundingMode) {
        // Both checks run before the zero shortcut, so a bad ratio throws even for face value 0.
        validateFaceValue(faceValue);
        validateRatio(issuanceRatio);

        if (faceValue == 0) {
            return 0;
        }

        // sats = faceValue / ratio
        double exactSats = (double) faceValue / issuanceRatio;

        long roundedSats;
        switch (roundingMode) {
            case FLOOR:
                // For face 100 at ratio 0.75, the exact value is 133.33. FLOOR gives 133, CEIL
                // gives 134 and ROUND gives 133. A quotient within EPSILON of a whole number, such as
                // 99.99999999999999 for face 7 at ratio 0.07, is that number in both modes.
                roundedSats = isExact(exactSats) ? Math.round(exactSats) : (long) Math.floor(exactSats);
                break;
            case CEIL:
                roundedSats = isExact(exactSats) ? Math.round(exactSats) : (long) Math.ceil(exactSats);
                break;
            case ROUND:
                roundedSats = Math.round(exactSats);
                break;
            case REJECT:
                // REJECT accepts only results within 0.0001 of a whole number. Face 150 at 0.75
                // gives 200 and passes, while face 100 throws.
                if (!isExact(exactSats)) {
                    long minDenom = getMinimumDenomination(issuanceRatio);
                    throw new NonTransferableAmountException(faceValue, issuanceRatio, minDenom);
                }
                // Rounding strips floating-point noise such as 199.99999999 after the exactness
                // check.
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
        // There is no rounding mode here; the product is rounded to nearest, e.g. 133 sats at 0.75
        // is 99.75, which becomes 100.
        validateSats(sats);
        validateRatio(issuanceRatio);

        // faceValue = sats * ratio
        long faceValue = Math.round(sats * issuanceRatio);

        LOGGER.trace("sat_amount_calculator sats_to_face sats={} ratio={} result={}",
                sats, issuanceRatio, faceValue);

        return faceValue;
    }

    @Override
    public long getMinimumDenomination(double issuanceRatio) {
        // For example, ratio 0.75 gives 3 (4 sats) and ratio 1.5 gives 3 (2 sats).
        validateRatio(issuanceRatio);

        // Minimum transferable amount is the smallest face value, never below 1 unit, that converts
        // to a whole number of sats; the search starts at the whole part of the ratio
        long minDenom = Math.max(1L, (long) Math.floor(issuanceRatio));
        while (!isExact(minDenom / issuanceRatio)) {
            minDenom++;
        }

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

        if (faceValue == 0) {
            return true; // Zero is always transferable
        }

        // Check if faceValue is a multiple of ratio (approximately)
        double exactSats = faceValue / issuanceRatio;
        // This tests face / ratio directly and does not consult the minimum denomination.
        return isExact(exactSats);
    }

    @Override
    public long getActualFaceValue(long faceValue, double issuanceRatio, RoundingMode roundingMode) {
        // This is a round trip. Face 100 at ratio 0.75 gives 100 with FLOOR (133 sats) and 101
        // with CEIL (134 sats, 100.5 rounded up).
        long sats = faceValueToSats(faceValue, issuanceRatio, roundingMode);
        return satsToFaceValue(sats, issuanceRatio);
    }

    @Override
    public List<Long> getValidFaceValues(long maxFaceValue, double issuanceRatio) {
        validateRatio(issuanceRatio);

        // Non-positive limits return an immutable empty list; other limits return a mutable list.
        if (maxFaceValue <= 0) {
            return List.of();
        }

        // The list holds maxFaceValue / minDenom entries, e.g. max 10 at ratio 1.5 gives [3, 6, 9].
        long minDenom = Math.max(1, getMinimumDenomination(issuanceRatio));
        List<Long> validAmounts = new ArrayList<>();

        // Generate all minDenom multiples up to maxFaceValue
        for (long value = minDenom; value <= maxFaceValue; value += minDenom) {
            validAmounts.add(value);
        }

        LOGGER.trace("sat_amount_calculator valid_face_values max={} ratio={} count={}",
                maxFaceValue, issuanceRatio, validAmounts.size());

        return validAmounts;
    }

    /**
     * Checks if a double value is close to an integer.
     */
    private boolean isExact(double value) {
        double rounded = Math.round(value);
        // The tolerance is absolute, not relative to the size of the value.
        return Math.abs(value - rounded) < EPSILON;
    }

    /**
     * Validates face value is non-negative.
     */
    private void validateFaceValue(long faceValue) {
        if (faceValue < 0) {
            throw new IllegalArgumentException("Face value must be non-negative: " + faceValue);
        }
    }

    /**
     * Validates sats value is non-negative.
     */
    private void validateSats(long sats) {
        if (sats < 0) {
            throw new IllegalArgumentException("Sat amount must be non-negative: " + sats);
        }
    }

    /**
     * Validates ratio is positive and finite.
     */
    private void validateRatio(double ratio) {
        NumberValidation.requirePositiveFinite(ratio, "issuanceRatio");
    }
}
