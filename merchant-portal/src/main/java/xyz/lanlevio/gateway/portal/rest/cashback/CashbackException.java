/*
 * A runtime exception that carries a machine-readable code, an HTTP status and a retryable flag
 * next to its message, matching the code, message and retryable fields of ErrorEnvelope. The
 * static factories fix code, status and retryability for each known case, and the public
 * constructor serves codes without a factory, such as CLAIM_NOT_FOUND and ALREADY_CLAIMED from the
 * claim client.
 */
package xyz.lanlevio.gateway.portal.rest.cashback;

import org.springframework.http.HttpStatus;

/**
 * Domain exception for the cashback REST surface. Carries the wire
 * code, the HTTP status to return, and a retryable bit.
 */
public class CashbackException extends RuntimeException {

    private final String code;
    private final boolean retryable;
    private final HttpStatus httpStatus;

    public CashbackException(String code, String message, boolean retryable, HttpStatus httpStatus) {
        super(message);
        this.code = code;
        this.retryable = retryable;
        this.httpStatus = httpStatus;
    }

    public String code() { return code; }
    public boolean retryable() { return retryable; }
    public HttpStatus httpStatus() { return httpStatus; }

    /**
     * Validation failures are 400 and not retryable, because resending the same input fails the
     * same way.
     */
    public static CashbackException invalidAmount(String msg) {
        return new CashbackException("INVALID_AMOUNT", msg, false, HttpStatus.BAD_REQUEST);
    }

    public static CashbackException currencyMismatch(String msg) {
        return new CashbackException("CURRENCY_MISMATCH", msg, false, HttpStatus.BAD_REQUEST);
    }

    /**
     * State conflicts map to 409 and are not retryable.
     */
    public static CashbackException insufficientBalance(String msg) {
        return new CashbackException("INSUFFICIENT_BALANCE", msg, false, HttpStatus.CONFLICT);
    }

    public static CashbackException notRevocable(String msg) {
        return new CashbackException("NOT_REVOCABLE", msg, false, HttpStatus.CONFLICT);
    }

    /**
     * The two upstream-outage factories are the only ones marked retryable, both with 503; the
     * claim client routes timeouts, 5xx and unexpected 4xx here.
     */
    public static CashbackException holdingStoreUnavailable(String msg) {
        return new CashbackException("HOLDING_STORE_UNAVAILABLE", msg, true, HttpStatus.SERVICE_UNAVAILABLE);
    }

    public static CashbackException mintUnavailable(String msg) {
        return new CashbackException("MINT_UNAVAILABLE", msg, true, HttpStatus.SERVICE_UNAVAILABLE);
    }

    /**
     * Both 500 factories are non-retryable and differ only in their code.
     */
    public static CashbackException manualAttention(String msg) {
        return new CashbackException("MANUAL_ATTENTION", msg, false, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public static CashbackException internal(String msg) {
        return new CashbackException("INTERNAL", msg, false, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
