package xyz.lanlevio.gateway.rest.voucher;

/**
 * Exception thrown when an amount is not a valid denomination for transfer.
 *
 * <p>Since ratio is not restricted to powers of 2, the minimum transferable
 * denomination varies by voucher:
 * <ul>
 *   <li>100-ratio ecash mint: minimum = 100 units</li>
 *   <li>2.0 ratio voucher: minimum = 2 units</li>
 *   <li>10.0 ratio voucher: minimum = 10 units</li>
 *   <li>0.5 ratio voucher: minimum = 1 unit = 2 sats</li>
 * </ul>
 *
 * <p>Attempting to use an amount that doesn't result in a whole number of
 * sats will result in this exception.
 */
public class NonTransferableAmountException extends RuntimeException {

    private static final String ERROR_CODE = "NON_TRANSFERABLE_AMOUNT";
    private static final boolean RETRYABLE = false;
    private static final String DEFAULT_SUGGESTION =
            "Use an amount that is a multiple of the minimum denomination.";

    private final long requestedAmount;
    private final double issuanceRatio;
    private final long minimumDenomination;
    private final long nearestLowerAmount;
    private final long nearestHigherAmount;
    private final String suggestion;

    /**
     * Creates an exception with amount details.
     *
     * @param requestedAmount the attempted transfer amount
     * @param issuanceRatio the voucher's issuance ratio
     * @param minimumDenomination the minimum valid amount
     */
    public NonTransferableAmountException(long requestedAmount, double issuanceRatio, long minimumDenomination) {
        // minimumDenomination must be nonzero. The integer division below throws
        // ArithmeticException on zero.
        super(buildMessage(requestedAmount, minimumDenomination, issuanceRatio));
        this.requestedAmount = requestedAmount;
        this.issuanceRatio = issuanceRatio;
        this.minimumDenomination = minimumDenomination;
        // Truncating division finds the multiple at or below the request. For example, 5 with
        // minimum 2 gives 4, and higher becomes 6.
        this.nearestLowerAmount = (requestedAmount / minimumDenomination) * minimumDenomination;
        // Always lower plus one step, even when the request is already a multiple. For example, 4
        // with minimum 2 gives 4 and 6.
        this.nearestHigherAmount = nearestLowerAmount + minimumDenomination;
        this.suggestion = buildSuggestion(nearestLowerAmount, nearestHigherAmount);
    }

    public String getErrorCode() {
        return ERROR_CODE;
    }

    public boolean isRetryable() {
        return RETRYABLE;
    }

    public String getSuggestion() {
        return suggestion;
    }

    private static String buildMessage(long requested, long minDenom, double ratio) {
        // Sats are shown to two decimals. For example, 5 units at ratio 2.0 prints "2.50 sats".
        double sats = requested / ratio;
        return String.format(
                "Amount %d is not transferable (%.2f sats). " +
                        "Amounts must be multiples of %d (the minimum denomination).",
                requested, sats, minDenom);
    }

    private static String buildSuggestion(long lower, long higher) {
        // A request below the minimum has lower 0. For example, 1 with minimum 2 suggests "Use at
        // least 2".
        if (lower == 0) {
            return String.format("Use at least %d for a valid transfer.", higher);
        }
        return String.format("Use %d (round down) or %d (round up) instead.", lower, higher);
    }

    /**
     * Returns the amount that was requested.
     */
    public long getRequestedAmount() {
        return requestedAmount;
    }

    /**
     * Returns the issuance ratio of the voucher.
     */
    public double getIssuanceRatio() {
        return issuanceRatio;
    }

    /**
     * Returns the minimum valid denomination for this voucher.
     */
    public long getMinimumDenomination() {
        return minimumDenomination;
    }

    /**
     * Returns the nearest lower valid amount.
     */
    public long getNearestLowerAmount() {
        return nearestLowerAmount;
    }

    /**
     * Returns the nearest higher valid amount.
     */
    public long getNearestHigherAmount() {
        return nearestHigherAmount;
    }
}
