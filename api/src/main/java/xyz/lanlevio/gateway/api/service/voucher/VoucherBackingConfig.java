package xyz.lanlevio.gateway.api.service.voucher;

import xyz.lanlevio.gateway.api.dto.voucher.RoundingMode;

/**
 * Interface for voucher backing configuration.
 *
 * <p>Backing configuration determines how many satoshis back a voucher,
 * based on its face value.</p>
 */
public interface VoucherBackingConfig {

    /**
     * Fixed backing: constant amount regardless of face value.
     *
     * @return fixed backing in satoshis
     */
    long getFixedBackingSats();

    /**
     * Minimal backing: minimum sats even for zero-value vouchers.
     *
     * @return minimum satoshis (0 for none)
     */
    long getMinimalBackingSats();

    /**
     * Ratio-based backing: sats per minor unit (e.g. cent) of face value.
     *
     * @return satoshis per minor currency unit (0 if unused)
     */
    int getSatsPerMinorUnit();

    /**
     * Platform fee rate (e.g., 0.01 for 1%).
     *
     * @return fee rate as decimal (0.0 for no platform fee)
     */
    double getPlatformFeeRate();

    /**
     * Rounding mode for fractional sats.
     *
     * @return rounding strategy
     */
    RoundingMode getRoundingMode();

    /**
     * Check if autopay is enabled for this configuration.
     *
     * @return true if autopay should be enabled by default
     */
    boolean isAutopay();

    /**
     * Target granularity in cents.
     *
     * @return granularity in cents, 0 if not applicable
     */
    int getTargetGranularityCents();

    /**
     * Whether VCH swap should be enabled for authorize-mode redemptions.
     *
     * @return true if swap is enabled
     */
    boolean isSwapEnabled();

    /**
     * Calculate total cost including platform fee.
     *
     * @param tokenAmount the face value of tokens
     * @return total cost (token amount + platform fee)
     */
    default long calculateCostWithFee(long tokenAmount) {
        // For example, 1234 at rate 0.01 gives 1234 + 12 = 1246.
        return tokenAmount + calculatePlatformFee(tokenAmount);
    }

    /**
     * Calculate platform fee component.
     *
     * @param tokenAmount the face value of tokens
     * @return platform fee amount
     */
    default long calculatePlatformFee(long tokenAmount) {
        // Math.round rounds to the nearest long, with halves going up, whatever getRoundingMode()
        // returns. A rate of 0.0 gives no fee, and 1234 * 0.01 = 12.34 rounds to 12.
        return Math.round(tokenAmount * getPlatformFeeRate());
    }

}
