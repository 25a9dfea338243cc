/*
 * Pins the voucher value calculators to fixed numbers: TokenBackingCalculator for split-token
 * rounding and the platform fee, VoucherValueCalculator for face values and split allocation. Each
 * calculator is built from an anonymous VoucherBackingConfig with constant values in which only
 * the rounding mode varies.
 */
package xyz.lanlevio.gateway.api.service.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.gateway.api.dto.voucher.RoundingMode;

class VoucherValueCalculatorsTest {

    @Test
    void splitTokenAmountFollowsTheConfiguredRoundingMode() {
        // 1001 minor units at 2 units per sat is 500.5 sats.
        assertEquals(500, calculator(RoundingMode.FLOOR).calculateSplitTokenAmount(1001, 2.0));
        // CEIL lifts 500.5 to 501.
        assertEquals(501, calculator(RoundingMode.CEIL).calculateSplitTokenAmount(1001, 2.0));
        // ROUND sends the exact half 500.5 up to 501.
        assertEquals(501, calculator(RoundingMode.ROUND).calculateSplitTokenAmount(1001, 2.0));

        // A NaN rate is rejected instead of yielding a meaningless amount.
        assertThrows(IllegalArgumentException.class,
                () -> calculator(RoundingMode.FLOOR).calculateSplitTokenAmount(1001, Double.NaN));
        // A zero rate is rejected as well.
        assertThrows(IllegalArgumentException.class,
                () -> calculator(RoundingMode.FLOOR).calculateSplitTokenAmount(1001, 0.0));
    }

    @Test
    void faceValuesRoundHalfUpAndSplitsConserveTheParent() {
        // 247 at 0.5 is 123.5, which rounds half up to 124.
        assertEquals(124, VoucherValueCalculator.currentFaceValue(247, 0.5));
        // 246 at 0.5 is exactly 123, so no rounding applies.
        assertEquals(123, VoucherValueCalculator.currentFaceValue(246, 0.5));

        // Parent 10 sats at 0.5 is 5; send 3 sats rounds to 2, so keep gets the remaining 3.
        var split = VoucherValueCalculator.allocateSplit(10, 3, 7, 0.5);
        assertEquals(5, split.parentFaceValue());
        assertEquals(2, split.sendFaceValue());
        assertEquals(3, split.keepFaceValue());
        // Send 6 plus keep 5 is 11 sats, more than the parent's 10, so the split is refused.
        assertThrows(IllegalArgumentException.class, () -> VoucherValueCalculator.allocateSplit(10, 6, 5, 0.5));
    }

    @Test
    void platformFeeRoundsToTheNearestSat() {
        TokenBackingCalculator calculator = calculator(RoundingMode.FLOOR);
        // 1234 at the config's 0.01 rate is 12.34, which becomes 12.
        assertEquals(12, calculator.calculatePlatformFee(1234));
        // Cost is the amount plus its fee: 1234 + 12 = 1246.
        assertEquals(1246, calculator.calculateCost(1234));
    }

    /**
     * The fee assertions rely on the 0.01 rate, and the split tests on the mode passed in.
     */
    private static TokenBackingCalculator calculator(RoundingMode mode) {
        return new TokenBackingCalculator(new VoucherBackingConfig() {
            @Override public long getFixedBackingSats() { return 100; }
            @Override public long getMinimalBackingSats() { return 1; }
            @Override public int getSatsPerMinorUnit() { return 1; }
            @Override public double getPlatformFeeRate() { return 0.01; }
            @Override public RoundingMode getRoundingMode() { return mode; }
            @Override public boolean isAutopay() { return false; }
            @Override public int getTargetGranularityCents() { return 1; }
            @Override public boolean isSwapEnabled() { return false; }
        });
    }
}
