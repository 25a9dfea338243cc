/*
 * Builds a not-found runtime exception whose message reads "<type> not found: <id>" and which
 * keeps the resource type, identifier and ErrorCode for callers that turn it into an error
 * response. Named factories each fix the type label and code for one kind of resource. of()
 * instead maps a free-form type label to a code through a switch.
 */
package xyz.lanlevio.gateway.core.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Generic exception for resource not found errors.
 * Carries the resource type, its identifier and the matching error code.
 */
public class ResourceNotFoundException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    /**
     * The message is built by plain concatenation, so a null type or id appears as the text
     * "null"; for example ("Policy", "p1", ...) yields "Policy not found: p1".
     */
    public ResourceNotFoundException(String resourceType, String resourceId, ErrorCode errorCode) {
        super(resourceType + " not found: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    public static ResourceNotFoundException identity(String name) {
        return new ResourceNotFoundException("Identity", name, ErrorCode.IDENTITY_NOT_FOUND);
    }

    public static ResourceNotFoundException policy(String id) {
        return new ResourceNotFoundException("Policy", id, ErrorCode.POLICY_NOT_FOUND);
    }

    public static ResourceNotFoundException token(String id) {
        return new ResourceNotFoundException("Token", id, ErrorCode.TOKEN_NOT_FOUND);
    }

    public static ResourceNotFoundException voucher(String id) {
        return new ResourceNotFoundException("Voucher", id, ErrorCode.VOUCHER_NOT_FOUND);
    }

    /**
     * The identifier here is the mint URL, which therefore becomes part of the exception message.
     */
    public static ResourceNotFoundException mint(String url) {
        return new ResourceNotFoundException("Mint", url, ErrorCode.MINT_NOT_FOUND);
    }

    public static ResourceNotFoundException transaction(String id) {
        return new ResourceNotFoundException("Transaction", id, ErrorCode.TRANSACTION_NOT_FOUND);
    }

    public static ResourceNotFoundException quote(String id) {
        return new ResourceNotFoundException("Quote", id, ErrorCode.WALLET_QUOTE_NOT_FOUND);
    }

    public static ResourceNotFoundException webhook(String id) {
        return new ResourceNotFoundException("Webhook", id, ErrorCode.WEBHOOK_NOT_FOUND);
    }

    public static ResourceNotFoundException voucherPurchase(String id) {
        return new ResourceNotFoundException("VoucherPurchase", id, ErrorCode.VOUCHER_PURCHASE_NOT_FOUND);
    }

    /**
     * Shares VOUCHER_PURCHASE_NOT_FOUND with voucherPurchase(); only the type label in the message
     * differs.
     */
    public static ResourceNotFoundException atomicPurchase(String id) {
        return new ResourceNotFoundException("AtomicPurchase", id, ErrorCode.VOUCHER_PURCHASE_NOT_FOUND);
    }

    /**
     * Uses SEND_NOT_FOUND, and this "AtomicSend" label has no case of its own in of().
     */
    public static ResourceNotFoundException atomicSend(String id) {
        return new ResourceNotFoundException("AtomicSend", id, ErrorCode.SEND_NOT_FOUND);
    }

    public static ResourceNotFoundException nip05(String nip05) {
        return new ResourceNotFoundException("NIP-05", nip05, ErrorCode.NIP05_NOT_FOUND);
    }

    public static ResourceNotFoundException key(String keyName) {
        // Keys share the identity error code
        return new ResourceNotFoundException("Key", keyName, ErrorCode.IDENTITY_NOT_FOUND);
    }

    /**
     * Only the exact, case-sensitive labels below get a specific code; any other label, such as
     * "AtomicPurchase", "AtomicSend" or "policy", falls to INTERNAL_ERROR. A null resourceType
     * makes the switch throw NullPointerException before any exception is built.
     */
    public static ResourceNotFoundException of(String resourceType, String resourceId) {
        ErrorCode code = switch (resourceType) {
            case "Identity" -> ErrorCode.IDENTITY_NOT_FOUND;
            case "Policy" -> ErrorCode.POLICY_NOT_FOUND;
            case "Token" -> ErrorCode.TOKEN_NOT_FOUND;
            case "Voucher" -> ErrorCode.VOUCHER_NOT_FOUND;
            case "Mint" -> ErrorCode.MINT_NOT_FOUND;
            case "Transaction" -> ErrorCode.TRANSACTION_NOT_FOUND;
            case "Quote" -> ErrorCode.WALLET_QUOTE_NOT_FOUND;
            case "Webhook" -> ErrorCode.WEBHOOK_NOT_FOUND;
            case "VoucherPurchase" -> ErrorCode.VOUCHER_PURCHASE_NOT_FOUND;
            case "NIP-05" -> ErrorCode.NIP05_NOT_FOUND;
            case "Key" -> ErrorCode.IDENTITY_NOT_FOUND;
            default -> ErrorCode.INTERNAL_ERROR;
        };
        return new ResourceNotFoundException(resourceType, resourceId, code);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * INTERNAL_ERROR when built through of() with an unlisted type, and null if the public
     * constructor was given a null code.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
