/*
 * Signals that a resource already exists, keeping its type, id and error code as read-only fields
 * and building the message from the type and id; the policy factory supplies the policy error code
 * so callers only pass a name.
 */
package xyz.lanlevio.gateway.portal.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Exception thrown when attempting to create a resource that already exists.
 */
public class ResourceAlreadyExistsException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    public ResourceAlreadyExistsException(String resourceType, String resourceId, ErrorCode errorCode) {
        super(resourceType + " already exists: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    /**
     * Factory method for policy already exists exception.
     */
    public static ResourceAlreadyExistsException policy(String name) {
        // The policy name is stored as the resource id, so it appears in the message as "Policy
        // already exists: <name>".
        return new ResourceAlreadyExistsException("Policy", name, ErrorCode.POLICY_ALREADY_EXISTS);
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
