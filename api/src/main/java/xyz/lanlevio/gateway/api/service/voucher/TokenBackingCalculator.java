package xyz.lanlevio.gateway.api.service.voucher;

import java.util.Objects;

import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.RoundingMode;
import xyz.lanlevio.gateway.api.validation.NumberValidation;

/**
 * Calculator for determining token amounts based on backing strategy.
 */
public class TokenBackingCalculator {
    
    private final VoucherBackingConfig config;
    
    /**
     * Creates a new TokenBackingCalculator with the given configuration.
     *
     * @param config the backing configuration (must not be null)
     */
    public TokenBackingCalculator(VoucherBackingConfig config) {
        // Failing at construction means later calls never meet a null config.
        this.config = Objects.requireNonNull(config, "config");
    }

    /**
     * Calculates the token amount for a given strategy and minor face value.
     *
     * @param strategy the backing strategy (must not be null)
     * @param faceValue the voucher face value in minor units (must be positive)
     * @return token amount in satoshis
     * @throws NullPointerException if strategy is null
     * @throws IllegalArgumentException if faceValue is not positive
     */
    public long calculateTokenAmount(BackingStrategy strategy, long faceValue) {
        Objects.requireNonNull(strategy, "backingStrategy is required");
        // Zero and negatives are rejected even for FIXED and MINIMAL, which ignore faceValue.
        if (faceValue <= 0L) {
            throw new IllegalArgumentException("faceValue must be positive, got: " + faceValue);
        }

        // With no default branch, adding a BackingStrategy constant stops this switch compiling
        // until it is handled.
        return switch (strategy) {
            case FIXED -> config.getFixedBackingSats();
            case MINIMAL -> config.getMinimalBackingSats();
            case PROPORTIONAL -> calculateProportionalBacking(faceValue);
        };
    }
    
    /**
     * Calculates proportional backing with overflow protection.
     */
    private long calculateProportionalBacking(long faceValue) {
        try {
            // multiplyExact throws instead of wrapping silently. For example, faceValue 1000 at 50
            // sats per minor unit gives 50000.
            return Math.multiplyExact(faceValue, config.getSatsPerMinorUnit());
        } catch (ArithmeticException e) {
            // The exception is rethrown as IllegalArgumentException, so callers handle a single
            // type for bad face values.
            throw new IllegalArgumentException(
                "tokenAmount overflow for faceValue=" + faceValue, e);
        }
    }
    
    /**
     * Checks if the given strategy allows token splitting.
     *
     * @param strategy the backing strategy
     * @return true if splitting is allowed
     */
    public boolean isSplittingAllowed(BackingStrategy strategy) {
        // A null strategy counts as not splittable instead of throwing.
        return strategy != null && strategy.isSplittable();
    }
    
    /**
     * Calculates the issuance ratio for the given amounts.
     *
     * <p>The issuance ratio represents the face value per satoshi at issuance.
     *
     * <p>Formula: {@code issuanceRatio = faceValue / tokenAmount}
     * (face value per sat). The derived voucher amount is {@code tokenAmount * issuanceRatio}.
     *
     * @param faceValue the voucher face value in minor units
     * @param tokenAmount the token amount backing the voucher (must be positive)
     * @return the issuance ratio
     * @throws IllegalArgumentException if tokenAmount is not positive
     */
    public double calculateIssuanceRatio(long faceValue, long tokenAmount) {
        if (tokenAmount <= 0L) {
            throw new IllegalArgumentException("tokenAmount must be positive, got: " + tokenAmount);
        }

        // The cast keeps the fraction: 1000 / 50000 gives 0.02, not 0. faceValue is not checked,
        // so zero or negative values pass through.
        return (double) faceValue / tokenAmount;
    }
    
    /**
     * Calculates the total cost for a given token amount (including fees).
     *
     * @param tokenAmount the token amount in satoshis
     * @return cost including platform fee
     */
    public long calculateCost(long tokenAmount) {
        return config.calculateCostWithFee(tokenAmount);
    }
    
    /**
     * Calculates the platform fee for a given token amount.
     *
     * @param tokenAmount the token amount in satoshis
     * @return the platform fee amount
     */
    public long calculatePlatformFee(long tokenAmount) {
        return config.calculatePlatformFee(tokenAmount);
    }

    /**
     * Calculates the current face value for a given token amount and ratio.
     *
     * <p>Formula: {@code faceValue = tokenAmount * issuanceRatio}
     *
     * @param tokenAmountSats the current token amount in satoshis
     * @param issuanceRatio the face value per satoshi
     * @return the derived face value in minor units
     */
    public long calculateFaceValue(long tokenAmountSats, double issuanceRatio) {
        return VoucherValueCalculator.currentFaceValue(tokenAmountSats, issuanceRatio);
    }

    /**
     * Calculates the token amount needed to produce the requested child face value,
     * using the configured rounding mode (for splits).
     *
     * @param requestedFaceValue requested child face value
     * @param issuanceRatio face value per satoshi (must be finite and positive)
     * @return required token amount (sats)
     */
    public long calculateSplitTokenAmount(long requestedFaceValue, double issuanceRatio) {
        double ratio = NumberValidation.requirePositiveFinite(issuanceRatio, "issuanceRatio");

        // For example, face value 250 at ratio 0.02 gives 12500 ideal sats. Floating division can
        // land just off a whole number, so the rounding mode decides the result.
        double idealSats = (double) requestedFaceValue / ratio;
        return switch (config.getRoundingMode()) {
            case FLOOR -> (long) Math.floor(idealSats);
            case CEIL -> (long) Math.ceil(idealSats);
            // Math.round rounds halves up, so 12.5 becomes 13. FLOOR can return fewer sats than
            // needed, and CEIL more.
            case ROUND -> Math.round(idealSats);
        };
    }

    /**
     * Returns the configured rounding mode.
     */
    public RoundingMode getRoundingMode() {
        return config.getRoundingMode();
    }

    /**
     * Returns the configured autopay flag.
     */
    public boolean isAutopay() {
        return config.isAutopay();
    }
}
