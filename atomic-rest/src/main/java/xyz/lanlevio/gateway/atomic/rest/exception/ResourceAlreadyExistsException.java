/*
 * Unchecked exception for a create request that clashes with an existing resource. It carries the
 * resource type, the clashing identifier and an ErrorCode, all exposed through getters as well as
 * folded into the message.
 */
package xyz.lanlevio.gateway.atomic.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Exception thrown when attempting to create a resource that already exists.
 */
public class ResourceAlreadyExistsException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    public ResourceAlreadyExistsException(String resourceType, String resourceId, ErrorCode errorCode) {
        // The message joins type and identifier, so type "Webhook" with identifier "x" gives
        // "Webhook already exists: x".
        super(resourceType + " already exists: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    // Static factory methods for common resources

    public static ResourceAlreadyExistsException webhook(String url) {
        // For webhooks the clash is detected by URL, so the URL is what gets stored as the
        // resource identifier.
        return new ResourceAlreadyExistsException("Webhook", url, ErrorCode.WEBHOOK_ALREADY_EXISTS);
    }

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
