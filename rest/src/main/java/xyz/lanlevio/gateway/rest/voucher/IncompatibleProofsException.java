package xyz.lanlevio.gateway.rest.voucher;

/**
 * Exception thrown when proofs from different vouchers attempt to be combined.
 *
 * <p>Proofs can only be combined if they share the same:
 * <ul>
 *   <li>Issuer ID</li>
 *   <li>Issuance ratio</li>
 *   <li>Expiry date</li>
 *   <li>Unit</li>
 *   <li>Decimals</li>
 * </ul>
 */
public class IncompatibleProofsException extends RuntimeException {

    private static final String ERROR_CODE = "INCOMPATIBLE_PROOFS";
    /**
     * Always false. Retrying the same proofs reproduces the same mismatch.
     */
    private static final boolean RETRYABLE = false;
    private static final String DEFAULT_SUGGESTION =
            "Use proofs from the same voucher, or consolidate through the issuer.";

    private final String suggestion;
    private final String field;
    private final Object expected;
    private final Object actual;

    /**
     * Creates an exception with the mismatched field details.
     *
     * @param field the field that differs (e.g., "issuer", "expiry")
     * @param expected the expected value from the first proof
     * @param actual the actual value from a different proof
     */
    public IncompatibleProofsException(String field, Object expected, Object actual) {
        // The message is built from the arguments because super must run first. For example:
        // "Cannot mix proofs with different issuer: expected 'a' but found 'b'".
        super(buildMessage(field, expected, actual));
        this.suggestion = DEFAULT_SUGGESTION;
        this.field = field;
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * Creates an exception with a custom suggestion.
     *
     * @param field the field that differs
     * @param expected the expected value
     * @param actual the actual value
     * @param suggestion custom suggestion for the user
     */
    public IncompatibleProofsException(String field, Object expected, Object actual, String suggestion) {
        super(buildMessage(field, expected, actual));
        this.suggestion = suggestion;
        this.field = field;
        this.expected = expected;
        this.actual = actual;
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

    /**
     * String.format renders a null expected or actual value as "null".
     */
    private static String buildMessage(String field, Object expected, Object actual) {
        return String.format("Cannot mix proofs with different %s: expected '%s' but found '%s'",
                field, expected, actual);
    }

    /**
     * Returns the field that caused incompatibility.
     */
    public String getField() {
        return field;
    }

    /**
     * Returns the expected value (from first proof).
     */
    public Object getExpected() {
        return expected;
    }

    /**
     * Returns the actual value (from incompatible proof).
     */
    public Object getActual() {
        return actual;
    }

    /**
     * Factory method for issuer mismatch.
     */
    public static IncompatibleProofsException forIssuerMismatch(String expected, String actual) {
        // Each factory sets its own field label and suggestion. Expected is the reference proof's
        // value, and actual is the first proof that differs.
        return new IncompatibleProofsException("issuer", expected, actual,
                "All proofs must be from the same issuer to be combined.");
    }

    /**
     * Factory method for ratio mismatch.
     */
    public static IncompatibleProofsException forRatioMismatch(double expected, double actual) {
        // The doubles are boxed, so getExpected and getActual return Double here.
        return new IncompatibleProofsException("issuance ratio", expected, actual,
                "All proofs must have the same issuance ratio to preserve value during split.");
    }

    /**
     * Factory method for expiry mismatch.
     */
    public static IncompatibleProofsException forExpiryMismatch(Long expected, Long actual) {
        // Expiry is a boxed Long and may be null.
        return new IncompatibleProofsException("expiry", expected, actual,
                "All proofs must have the same expiry date to be combined.");
    }

    /**
     * Factory method for unit mismatch.
     */
    public static IncompatibleProofsException forUnitMismatch(String expected, String actual) {
        return new IncompatibleProofsException("unit", expected, actual,
                "All proofs must use the same currency unit.");
    }

    /**
     * Factory method for decimals mismatch.
     */
    public static IncompatibleProofsException forDecimalsMismatch(int expected, int actual) {
        // Decimals are boxed to Integer.
        return new IncompatibleProofsException("decimals", expected, actual,
                "All proofs must use the same decimal precision.");
    }
}
