package xyz.lanlevio.gateway.core.voucher;

/**
 * Exception thrown when attempting to mix incompatible vouchers.
 *
 * <h2>When This Is Thrown</h2>
 * <ul>
 *   <li>Attempting to combine proofs from different issuers</li>
 *   <li>Attempting to combine proofs with different issuance ratios</li>
 *   <li>Attempting to combine proofs with different expiry dates</li>
 *   <li>Attempting to combine proofs with different units (currencies)</li>
 *   <li>Attempting to combine proofs with different decimal precision</li>
 * </ul>
 *
 * <h2>How to Resolve</h2>
 * <ul>
 *   <li>Ensure all proofs are from the same voucher</li>
 *   <li>Consolidate different vouchers separately</li>
 *   <li>Consolidate through the issuer</li>
 * </ul>
 *
 */
public class IncompatibleProofsException extends RuntimeException {

    /**
     * Every instance carries this code; neither constructor accepts another one.
     */
    private static final String ERROR_CODE = "INCOMPATIBLE_PROOFS";
    private static final String DEFAULT_SUGGESTION =
            "Use proofs from the same voucher, or consolidate through the issuer.";

    private final String errorCode;
    private final boolean retryable;
    private final String suggestion;
    private final String field;
    private final Object expected;
    private final Object actual;

    /**
     * Creates an exception for an incompatible field.
     *
     * @param field    Name of the incompatible field
     * @param expected Value from the first proof
     * @param actual   Value from the conflicting proof
     */
    public IncompatibleProofsException(String field, Object expected, Object actual) {
        // The message is built by a static helper because super must run before any field is set.
        super(buildMessage(field, expected, actual));
        this.errorCode = ERROR_CODE;
        // Both constructors fix this to false.
        this.retryable = false;
        this.suggestion = DEFAULT_SUGGESTION;
        this.field = field;
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * Creates an exception with a custom suggestion.
     *
     * @param field    Name of the incompatible field
     * @param expected Value from the first proof
     * @param actual   Value from the conflicting proof
     * @param suggestion Custom resolution suggestion
     */
    public IncompatibleProofsException(String field, Object expected, Object actual, String suggestion) {
        super(buildMessage(field, expected, actual));
        this.errorCode = ERROR_CODE;
        this.retryable = false;
        // The suggestion is stored as given, with no null check.
        this.suggestion = suggestion;
        this.field = field;
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * Returns the error code.
     *
     * @return INCOMPATIBLE_PROOFS
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns whether the operation can be retried.
     *
     * @return false (requires user action - different proofs)
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Returns a human-readable suggestion for resolving the error.
     *
     * @return Recommended action for the user
     */
    public String getSuggestion() {
        return suggestion;
    }

    /**
     * Null values print as "null", e.g. "Cannot mix proofs with different decimals: expected '2'
     * but found '0'".
     */
    private static String buildMessage(String field, Object expected, Object actual) {
        return String.format("Cannot mix proofs with different %s: expected '%s' but found '%s'",
                field, expected, actual);
    }

    /**
     * Returns the name of the field that was incompatible.
     *
     * @return Field name (e.g., "issuer", "issuance ratio", "expiry")
     */
    public String getField() {
        return field;
    }

    /**
     * Returns the expected value (from the first proof).
     *
     * @return Expected value
     */
    public Object getExpected() {
        return expected;
    }

    /**
     * Returns the actual value (from the conflicting proof).
     *
     * @return Actual value
     */
    public Object getActual() {
        return actual;
    }

    // Factory methods for common incompatibilities

    /**
     * Creates an exception for issuer mismatch.
     */
    public static IncompatibleProofsException forIssuerMismatch(String expected, String actual) {
        // Every factory supplies its own suggestion, so DEFAULT_SUGGESTION is reached only through
        // the three-argument constructor.
        return new IncompatibleProofsException("issuer",
                expected, actual,
                "All proofs must be from the same issuer to be combined.");
    }

    /**
     * Creates an exception for ratio mismatch.
     */
    public static IncompatibleProofsException forRatioMismatch(double expected, double actual) {
        // Ratios are boxed as Double and printed at full precision, so two ratios can look alike
        // only past the fourth decimal.
        return new IncompatibleProofsException("issuance ratio",
                expected, actual,
                "All proofs must have the same issuance ratio to preserve value during split.");
    }

    /**
     * Creates an exception for expiry mismatch.
     */
    public static IncompatibleProofsException forExpiryMismatch(Long expected, Long actual) {
        // Expiry values are passed exactly as read, so a null expiry is printed as "null" rather
        // than 0.
        return new IncompatibleProofsException("expiry",
                expected, actual,
                "All proofs must have the same expiry date to be combined.");
    }

    /**
     * Creates an exception for unit mismatch.
     */
    public static IncompatibleProofsException forUnitMismatch(String expected, String actual) {
        return new IncompatibleProofsException("unit",
                expected, actual,
                "All proofs must use the same currency unit.");
    }

    /**
     * Creates an exception for decimals mismatch.
     */
    public static IncompatibleProofsException forDecimalsMismatch(int expected, int actual) {
        return new IncompatibleProofsException("decimals",
                expected, actual,
                "All proofs must use the same decimal precision.");
    }
}
