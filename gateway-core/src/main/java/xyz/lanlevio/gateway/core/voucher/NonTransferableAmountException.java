package xyz.lanlevio.gateway.core.voucher;

/**
 * Exception thrown when an amount cannot be transferred due to denomination constraints.
 *
 * <p>While the Gateway mints vouchers in satoshis, transfers must occur in face value
 * units that correspond to denomination boundaries. When an amount is not a multiple
 * of the minimum denomination, it cannot be represented exactly.</p>
 *
 * <p>For example, at 0.5 ratio:
 * <ul>
 *   <li>face_value 1 = 2 sats</li>
 *   <li>face_value 2 = 4 sats</li>
 *   <li>face_value 3 = 6 sats</li>
 * </ul>
 * Attempting to transfer 2.5 sats equivalent (which would require face_value 1.25)
 * is not possible because 1.25 is not a valid denomination.</p>
 *
 * <p>The exception includes suggestions for nearby valid amounts to help clients
 * construct valid transfer requests.</p>
 */
public class NonTransferableAmountException extends RuntimeException {

    /**
     * Exposed through getErrorCode so clients can match on a stable code rather than parse the
     * message text.
     */
    private static final String ERROR_CODE = "NON_TRANSFERABLE_AMOUNT";
    private static final String DEFAULT_SUGGESTION = "Use an amount that is a multiple of the minimum denomination.";

    private final String errorCode;
    private final boolean retryable;
    private final String suggestion;
    private final long requestedAmount;
    private final double issuanceRatio;
    private final long minimumDenomination;
    private final long nearestLowerAmount;
    private final long nearestHigherAmount;

    /**
     * Creates a new NonTransferableAmountException.
     *
     * @param requestedAmount    the amount that was requested (in face value units)
     * @param issuanceRatio      the voucher's issuance ratio
     * @param minimumDenomination the minimum transferable denomination
     */
    public NonTransferableAmountException(long requestedAmount, double issuanceRatio, long minimumDenomination) {
        // super must run first, so the message is built by a static helper from the arguments; the
        // derived fields are not set yet at this point.
        super(buildMessage(requestedAmount, minimumDenomination, issuanceRatio));
        this.errorCode = ERROR_CODE;
        // Always false: sending the same amount fails the same way, so the client has to change
        // the amount.
        this.retryable = false;
        this.requestedAmount = requestedAmount;
        this.issuanceRatio = issuanceRatio;
        this.minimumDenomination = minimumDenomination;
        // Integer division truncates, so requested 7 with minimum 4 gives lower 4 and higher 8. An
        // exact multiple gives lower equal to the request. A zero minimum throws
        // ArithmeticException here.
        this.nearestLowerAmount = (requestedAmount / minimumDenomination) * minimumDenomination;
        this.nearestHigherAmount = nearestLowerAmount + minimumDenomination;
        this.suggestion = buildSuggestion(nearestLowerAmount, nearestHigherAmount);
    }

    /**
     * Gets the error code for this exception.
     *
     * @return the error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Indicates whether the operation can be retried.
     *
     * @return false - this error requires changing the request amount
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Gets the suggestion for how to resolve this error.
     *
     * @return the suggestion string
     */
    public String getSuggestion() {
        return suggestion;
    }

    /**
     * Gets the amount that was requested.
     *
     * @return the requested amount in face value units
     */
    public long getRequestedAmount() {
        return requestedAmount;
    }

    /**
     * Gets the issuance ratio of the voucher.
     *
     * @return the issuance ratio
     */
    public double getIssuanceRatio() {
        return issuanceRatio;
    }

    /**
     * Gets the minimum transferable denomination.
     *
     * @return the minimum denomination in face value units
     */
    public long getMinimumDenomination() {
        return minimumDenomination;
    }

    /**
     * Gets the nearest lower valid amount.
     *
     * @return the nearest lower amount in face value units
     */
    public long getNearestLowerAmount() {
        return nearestLowerAmount;
    }

    /**
     * Gets the nearest higher valid amount.
     *
     * @return the nearest higher amount in face value units
     */
    public long getNearestHigherAmount() {
        return nearestHigherAmount;
    }

    private static String buildMessage(long requestedAmount, long minDenomination, double ratio) {
        // Floating-point division by the ratio: face value 3 at ratio 0.5 shows as 6.00 sats in
        // the message.
        double sats = requestedAmount / ratio;
        return String.format(
                "Amount %d is not transferable (%.2f sats). " +
                "Amounts must be multiples of %d (the minimum denomination).",
                requestedAmount, sats, minDenomination);
    }

    private static String buildSuggestion(long lower, long higher) {
        // Lower is 0 when a non-negative request is below the minimum denomination. Rounding down
        // would leave nothing to send, so only the higher amount is offered.
        if (lower == 0) {
            return String.format("Use at least %d for a valid transfer.", higher);
        }
        return String.format("Use %d (round down) or %d (round up) instead.", lower, higher);
    }
}
