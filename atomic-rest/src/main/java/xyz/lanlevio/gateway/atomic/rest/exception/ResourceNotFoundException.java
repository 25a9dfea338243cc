/*
 * Unchecked exception for a lookup that finds nothing. It holds the resource type, the requested
 * id and an ErrorCode, which stay readable through getters and also appear in the message. Five
 * static factories fix the type label and code for the common resource kinds, so callers pass only
 * the id.
 */
package xyz.lanlevio.gateway.atomic.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Exception thrown when a requested resource cannot be found.
 */
public class ResourceNotFoundException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    public ResourceNotFoundException(String resourceType, String resourceId, ErrorCode errorCode) {
        // The message has the form "<type> not found: <id>"; a null id shows up as the text "null"
        // through string concatenation.
        super(resourceType + " not found: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    // Static factory methods for common resources

    public static ResourceNotFoundException atomicPurchase(String id) {
        // The label and the code name differ here, so code that branches on the error code must
        // match VOUCHER_PURCHASE_NOT_FOUND for purchases.
        return new ResourceNotFoundException("AtomicPurchase", id, ErrorCode.VOUCHER_PURCHASE_NOT_FOUND);
    }

    public static ResourceNotFoundException atomicSend(String id) {
        return new ResourceNotFoundException("AtomicSend", id, ErrorCode.SEND_NOT_FOUND);
    }

    public static ResourceNotFoundException voucher(String id) {
        return new ResourceNotFoundException("Voucher", id, ErrorCode.VOUCHER_NOT_FOUND);
    }

    public static ResourceNotFoundException webhook(String id) {
        return new ResourceNotFoundException("Webhook", id, ErrorCode.WEBHOOK_NOT_FOUND);
    }

    public static ResourceNotFoundException quote(String id) {
        return new ResourceNotFoundException("Quote", id, ErrorCode.WALLET_QUOTE_NOT_FOUND);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * All three fields are final and set once in the constructor, so each getter returns exactly
     * what the factory or caller passed in.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
