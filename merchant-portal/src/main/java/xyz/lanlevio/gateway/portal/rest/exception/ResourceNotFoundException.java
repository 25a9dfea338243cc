package xyz.lanlevio.gateway.portal.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Exception thrown when a requested resource is not found.
 */
public class ResourceNotFoundException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    public ResourceNotFoundException(String resourceType, String resourceId, ErrorCode errorCode) {
        // The type and id are put into the message as given; a null id renders as "null".
        super(resourceType + " not found: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    /**
     * Factory method for policy not found exception.
     */
    public static ResourceNotFoundException policy(String id) {
        // The id becomes the resourceId and appears in the message.
        return new ResourceNotFoundException("Policy", id, ErrorCode.POLICY_NOT_FOUND);
    }

    /**
     * Factory method for voucher not found exception.
     */
    public static ResourceNotFoundException voucher(String id) {
        // The id becomes the resourceId and appears in the message.
        return new ResourceNotFoundException("Voucher", id, ErrorCode.VOUCHER_NOT_FOUND);
    }

    /**
     * Factory method for campaign not found exception.
     */
    public static ResourceNotFoundException campaign(String id) {
        return new ResourceNotFoundException("Campaign", id, ErrorCode.PORTAL_CAMPAIGN_NOT_FOUND);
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
