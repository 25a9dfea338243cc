package xyz.lanlevio.gateway.core.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Exception thrown when a resource already exists.
 *
 * <p>This exception should be mapped to HTTP 409 Conflict responses
 * by the GlobalExceptionHandler.
 *
 * <p>Example usage:
 * <pre>
 * if (identityService.exists(name)) {
 *     throw ResourceAlreadyExistsException.identity(name);
 * }
 * </pre>
 */
public class ResourceAlreadyExistsException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    /**
     * Create a new ResourceAlreadyExistsException.
     *
     * @param resourceType the type of resource (e.g., "Identity", "Policy")
     * @param resourceId the ID of the resource that already exists
     * @param errorCode the error code for this exception
     */
    public ResourceAlreadyExistsException(String resourceType, String resourceId, ErrorCode errorCode) {
        // The message reads, for example, "Identity already exists: alice", and the 409 handler
        // returns it to clients verbatim. A null id prints as "null".
        super(resourceType + " already exists: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    // -------------------------------------------------------------------------
    // Factory Methods for Common Resources
    // -------------------------------------------------------------------------

    /**
     * Create exception for existing identity.
     */
    public static ResourceAlreadyExistsException identity(String name) {
        // The factories pass the same fixed type strings that of() switches on, so both routes
        // give the same error code for the same type.
        return new ResourceAlreadyExistsException("Identity", name, ErrorCode.IDENTITY_ALREADY_EXISTS);
    }

    /**
     * Create exception for existing policy.
     */
    public static ResourceAlreadyExistsException policy(String name) {
        return new ResourceAlreadyExistsException("Policy", name, ErrorCode.POLICY_ALREADY_EXISTS);
    }

    /**
     * Create exception for existing NIP-05 address.
     */
    public static ResourceAlreadyExistsException nip05(String nip05) {
        return new ResourceAlreadyExistsException("NIP-05", nip05, ErrorCode.NIP05_ALREADY_EXISTS);
    }

    /**
     * Create exception for existing webhook.
     */
    public static ResourceAlreadyExistsException webhook(String url) {
        return new ResourceAlreadyExistsException("Webhook", url, ErrorCode.WEBHOOK_ALREADY_EXISTS);
    }

    /**
     * Create exception dynamically based on resource type.
     */
    public static ResourceAlreadyExistsException of(String resourceType, String resourceId) {
        // Matching is exact and case-sensitive. "identity" or any unlisted type gets
        // INTERNAL_ERROR, yet the handler still answers 409. A null resourceType throws
        // NullPointerException from the switch.
        ErrorCode code = switch (resourceType) {
            case "Identity" -> ErrorCode.IDENTITY_ALREADY_EXISTS;
            case "Policy" -> ErrorCode.POLICY_ALREADY_EXISTS;
            case "NIP-05" -> ErrorCode.NIP05_ALREADY_EXISTS;
            case "Webhook" -> ErrorCode.WEBHOOK_ALREADY_EXISTS;
            // "Mint" has no dedicated factory. It maps to MINT_ALREADY_CONFIGURED rather than an
            // ALREADY_EXISTS code.
            case "Mint" -> ErrorCode.MINT_ALREADY_CONFIGURED;
            default -> ErrorCode.INTERNAL_ERROR;
        };
        return new ResourceAlreadyExistsException(resourceType, resourceId, code);
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
