package xyz.lanlevio.gateway.api.service.voucher;

import java.math.BigDecimal;
import java.math.RoundingMode;

import xyz.lanlevio.gateway.api.validation.NumberValidation;

import xyz.lanlevio.gateway.api.validation.NumberValidation;

/**
 * Calculates voucher face values from token amounts using the issuer's ratio.
 * <p>
 * All values calculated here are rounded to whole minor units. Split children are
 * bounded by the parent's face value ({@link #allocateSplit}), so no rounding of
 * the divided outputs can create value.
 */
public final class VoucherValueCalculator {

    private VoucherValueCalculator() {
        // utility class
    }

    /**
     * Computes the face value (minor units) from token amount and ratio.
     * <p>
     * <b>Algorithm:</b> {@code round_half_up(tokenAmountSats * issuanceRatio)}
     * <p>
     * Uses {@link RoundingMode#HALF_UP} so a fractional product rounds to the nearest
     * unit (e.g. {@code 100_000 * 0.001234 = 123.4} → {@code 123}).
     *
     * @param tokenAmountSats token amount (smallest crypto unit)
     * @param issuanceRatio   issuance ratio
     * @return the face value in minor units
     * @throws IllegalArgumentException if {@code tokenAmountSats} is negative, {@code issuanceRatio}
     *                                  is non-positive/non-finite, or the result overflows a long
     */
    public static long currentFaceValue(long tokenAmountSats, double issuanceRatio) {
        // Zero is allowed and yields a face value of 0 for any valid ratio.
        if (tokenAmountSats < 0) {
            throw new IllegalArgumentException(
                    "tokenAmountSats must be non-negative, got: " + tokenAmountSats);
        }
        double validatedRatio = NumberValidation.requirePositiveFinite(issuanceRatio, "issuanceRatio");

        // BigDecimal.valueOf(double) works from the double's shortest decimal text, so 0.001234
        // multiplies as exactly 0.001234. HALF_UP rounds 123.5 to 124 and 123.4 to 123.
        BigDecimal faceValue = BigDecimal.valueOf(tokenAmountSats)
                .multiply(BigDecimal.valueOf(validatedRatio))
                .setScale(0, RoundingMode.HALF_UP);
        try {
            // With scale 0 there is no fraction left, so this fails only when the value is outside
            // the long range.
            return faceValue.longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                    "computed face value overflows long: tokenAmountSats=" + tokenAmountSats
                            + ", issuanceRatio=" + issuanceRatio, e);
        }
    }

    /**
     * Split allocation of one parent value between send and keep children.
     *
     * @param parentTokenAmountSats parent token amount before the swap
     * @param sendTokenAmountSats child token amount selected for the recipient
     * @param keepTokenAmountSats child token amount returned to the issuer
     * @param issuanceRatio issuance ratio used to compute the face values
     * @return face-value allocation where send + keep never exceeds parent
     */
    public static SplitFaceAllocation allocateSplit(long parentTokenAmountSats,
                                                    long sendTokenAmountSats,
                                                    long keepTokenAmountSats,
                                                    double issuanceRatio) {
        if (parentTokenAmountSats < 0 || sendTokenAmountSats < 0 || keepTokenAmountSats < 0) {
            throw new IllegalArgumentException(
                    "token amounts must be non-negative (parent=" + parentTokenAmountSats
                            + ", send=" + sendTokenAmountSats
                            + ", keep=" + keepTokenAmountSats + ")");
        }
        final long childSum;
        try {
            // Adding with overflow checking first keeps the parent comparison meaningful, because
            // a wrapped sum could go negative and slip past it.
            childSum = Math.addExact(sendTokenAmountSats, keepTokenAmountSats);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                    "child token amounts overflow long (parent=" + parentTokenAmountSats
                            + ", send=" + sendTokenAmountSats + ", keep=" + keepTokenAmountSats + ")", e);
        }
        // The children may sum to less than the parent. In that case the token gap still counts
        // toward the parent's face value.
        if (childSum > parentTokenAmountSats) {
            throw new IllegalArgumentException(
                    "child token amounts exceed parent: send=" + sendTokenAmountSats
                            + " + keep=" + keepTokenAmountSats + " = " + childSum
                            + " > parent=" + parentTokenAmountSats);
        }

        // This also validates the ratio, so a bad ratio fails here even on the full-send path.
        long parentFaceValue = currentFaceValue(parentTokenAmountSats, issuanceRatio);
        // Since send + keep never exceeds parent, equal send and parent means keep is 0, so send
        // takes the whole parent value.
        if (sendTokenAmountSats == parentTokenAmountSats) {
            return new SplitFaceAllocation(parentFaceValue, parentFaceValue, 0L);
        }

        // Rounding each child separately could exceed the parent, so send is capped at the
        // parent's face value and keep takes what remains (nothing when keep is empty).
        long sendFaceValue = Math.min(currentFaceValue(sendTokenAmountSats, issuanceRatio), parentFaceValue);
        // Keep takes whatever parent value send did not claim, including the value of any token
        // gap. Example: parent 10, send 4, keep 5, ratio 1 gives keep 6. When keep is 0, that
        // leftover goes to no child.
        long keepFaceValue = keepTokenAmountSats == 0L
                ? 0L
                : Math.max(0L, parentFaceValue - sendFaceValue);
        return new SplitFaceAllocation(parentFaceValue, sendFaceValue, keepFaceValue);
    }

    /** Send/keep value allocation from one parent, with send + keep never exceeding parent. */
    public record SplitFaceAllocation(long parentFaceValue, long sendFaceValue, long keepFaceValue) {}
}
