package xyz.lanlevio.gateway.api.service;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Maps API {@link ErrorCode} values to HTTP status codes.
 */
public final class ErrorCodeHttpStatus {

    private ErrorCodeHttpStatus() {
    }

    /**
     * Returns the HTTP status code for the given error code.
     */
    public static int of(ErrorCode errorCode) {
        // A null errorCode, or a null code from it, throws NullPointerException.
        String code = errorCode.getCode();

        // Auth-related
        if (code.startsWith("AUTH_001") || code.startsWith("AUTH_002") || code.startsWith("AUTH_003") ||
            code.startsWith("AUTH_004") || code.startsWith("AUTH_005") || code.startsWith("AUTH_006")) {
            return 401;
        }
        // Covers codes such as AUTH_010 to AUTH_019 and does not overlap AUTH_001 to AUTH_006.
        if (code.startsWith("AUTH_01")) {
            return 403;
        }

        // Not found
        if (code.contains("NOT_FOUND")) {
            return 404;
        }

        // Rate limiting
        if (code.startsWith("RATE_")) {
            return 429;
        }

        // Internal
        if (code.startsWith("INTERNAL_")) {
            return 500;
        }

        // Merchant API specific
        if ("MERCHANT_001".equals(code)) {
            return 422; // Unprocessable entity
        }
        if ("MERCHANT_002".equals(code)) {
            return 428; // Precondition required
        }
        if ("MERCHANT_003".equals(code) || "MERCHANT_007".equals(code)) {
            return 409; // Conflict
        }
        if ("MERCHANT_004".equals(code)) {
            return 412; // Precondition failed
        }
        if ("MERCHANT_005".equals(code)) {
            return 503; // Service unavailable
        }
        if ("MERCHANT_006".equals(code)) {
            return 403; // Forbidden
        }

        if ("VOUCHER_009".equals(code)) {
            return 503; // Exchange rate unavailable
        }

        // Any unmatched code falls back to 400, including other AUTH_ or MERCHANT_ codes.
        return 400;
    }
}
