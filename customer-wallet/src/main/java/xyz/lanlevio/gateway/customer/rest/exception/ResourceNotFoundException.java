package xyz.lanlevio.gateway.customer.rest.exception;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Exception thrown when a requested resource is not found.
 * Carries the resource type, its identifier and an error code
 * specific to that resource type.
 */
public class ResourceNotFoundException extends RuntimeException {

    private final String resourceType;
    private final String resourceId;
    private final ErrorCode errorCode;

    public ResourceNotFoundException(String resourceType, String resourceId, ErrorCode errorCode) {
        // A null resourceId still builds a message, ending in the text "null".
        super(resourceType + " not found: " + resourceId);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.errorCode = errorCode;
    }

    /**
     * Creates a voucher not found exception.
     *
     * @param proofHash the voucher identifier
     * @return exception with VOUCHER_NOT_FOUND code
     */
    public static ResourceNotFoundException voucher(String proofHash) {
        return new ResourceNotFoundException("Voucher", proofHash, ErrorCode.VOUCHER_NOT_FOUND);
    }

    /**
     * Creates a mint not found exception.
     *
     * @param mintUrl the mint URL identifier
     * @return exception with MINT_NOT_FOUND code
     */
    public static ResourceNotFoundException mint(String mintUrl) {
        return new ResourceNotFoundException("Mint", mintUrl, ErrorCode.MINT_NOT_FOUND);
    }

    /**
     * Creates a transaction not found exception.
     *
     * @param transactionId the transaction identifier
     * @return exception with TRANSACTION_NOT_FOUND code
     */
    public static ResourceNotFoundException transaction(String transactionId) {
        return new ResourceNotFoundException("Transaction", transactionId, ErrorCode.TRANSACTION_NOT_FOUND);
    }

    /**
     * Creates a quote not found exception.
     *
     * @param quoteId the quote identifier
     * @return exception with WALLET_QUOTE_NOT_FOUND code
     */
    public static ResourceNotFoundException quote(String quoteId) {
        return new ResourceNotFoundException("Quote", quoteId, ErrorCode.WALLET_QUOTE_NOT_FOUND);
    }

    /**
     * Creates a voucher purchase not found exception.
     *
     * @param purchaseId the purchase identifier
     * @return exception with VOUCHER_PURCHASE_NOT_FOUND code
     */
    public static ResourceNotFoundException voucherPurchase(String purchaseId) {
        return new ResourceNotFoundException("VoucherPurchase", purchaseId, ErrorCode.VOUCHER_PURCHASE_NOT_FOUND);
    }

    /**
     * Creates a resource not found exception with auto-detected error code.
     *
     * @param resourceType the resource type
     * @param resourceId the resource identifier
     * @return exception with appropriate error code
     */
    public static ResourceNotFoundException of(String resourceType, String resourceId) {
        // Matching is exact and case-sensitive, and a null resourceType throws
        // NullPointerException. The type strings must stay in step with the names used by the
        // factory methods above.
        ErrorCode code = switch (resourceType) {
            case "Voucher" -> ErrorCode.VOUCHER_NOT_FOUND;
            case "Mint" -> ErrorCode.MINT_NOT_FOUND;
            case "Transaction" -> ErrorCode.TRANSACTION_NOT_FOUND;
            case "Quote" -> ErrorCode.WALLET_QUOTE_NOT_FOUND;
            case "VoucherPurchase" -> ErrorCode.VOUCHER_PURCHASE_NOT_FOUND;
            // NIP-05 has no dedicated factory, so this code is reachable only through of().
            case "NIP-05" -> ErrorCode.NIP05_NOT_FOUND;
            // Any unrecognised type still produces the exception, but with INTERNAL_ERROR instead
            // of a not-found code.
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

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
