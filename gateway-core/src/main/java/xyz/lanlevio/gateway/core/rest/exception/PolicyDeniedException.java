package xyz.lanlevio.gateway.core.rest.exception;

/**
 * Exception thrown when an operation is denied by the security policy.
 *
 * <p>Results in HTTP 403 Forbidden response with
 * {@link xyz.lanlevio.gateway.api.dto.error.ErrorCode#AUTH_POLICY_DENIED}.
 */
public class PolicyDeniedException extends RuntimeException {

    private final String operation;
    private final String reason;

    public PolicyDeniedException(String operation, String reason) {
        // The message names only the operation. The reason is kept apart, and the 403 handler
        // returns it as the response detail.
        super("Operation denied by policy: " + operation);
        this.operation = operation;
        this.reason = reason;
    }

    /**
     * Factory method for signing policy denials.
     */
    public static PolicyDeniedException signing(String reason) {
        // These operation names show up as operation= in the policy_denied log line.
        return new PolicyDeniedException("sign_event", reason);
    }

    /**
     * Factory method for encryption policy denials.
     */
    public static PolicyDeniedException encryption(String reason) {
        return new PolicyDeniedException("encrypt", reason);
    }

    /**
     * Factory method for decryption policy denials.
     */
    public static PolicyDeniedException decryption(String reason) {
        return new PolicyDeniedException("decrypt", reason);
    }

    public String getOperation() {
        return operation;
    }

    public String getReason() {
        return reason;
    }
}
