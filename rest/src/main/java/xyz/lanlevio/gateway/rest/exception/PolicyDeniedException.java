package xyz.lanlevio.gateway.rest.exception;

/**
 * Thrown when a policy check denies an operation.
 * Results in HTTP 403 Forbidden.
 */
public class PolicyDeniedException extends RuntimeException {

    private final String operation;
    private final String reason;

    /**
     * Create a new PolicyDeniedException.
     * @param operation the operation that was denied
     * @param reason the reason for denial
     */
    public PolicyDeniedException(String operation, String reason) {
        // The message names only the operation, for example "Operation denied by policy:
        // sign_event". The reason is kept apart and read through getReason.
        super("Operation denied by policy: " + operation);
        this.operation = operation;
        this.reason = reason;
    }

    /**
     * Create a new PolicyDeniedException for signing operations.
     * @param reason the reason for denial
     * @return PolicyDeniedException
     */
    public static PolicyDeniedException signing(String reason) {
        // The factories fix the operation names "sign_event", "encrypt" and "decrypt", which the
        // handler logs as operation=.
        return new PolicyDeniedException("sign_event", reason);
    }

    /**
     * Create a new PolicyDeniedException for encryption operations.
     * @param reason the reason for denial
     * @return PolicyDeniedException
     */
    public static PolicyDeniedException encryption(String reason) {
        return new PolicyDeniedException("encrypt", reason);
    }

    /**
     * Create a new PolicyDeniedException for decryption operations.
     * @param reason the reason for denial
     * @return PolicyDeniedException
     */
    public static PolicyDeniedException decryption(String reason) {
        return new PolicyDeniedException("decrypt", reason);
    }

    /**
     * Get the operation that was denied.
     * @return operation name
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Get the reason for denial.
     * @return denial reason
     */
    public String getReason() {
        return reason;
    }
}
