/*
 * Declares asynchronous co-signing of payment requests, a synchronous check of whether an amount
 * needs co-signing, and a read of the threshold settings. Failures are reported through
 * PaymentSigningException, which carries a FailureReason that callers can branch on.
 */
package xyz.lanlevio.gateway.api.port;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.gateway.api.dto.payment.CoSignRequest;
import xyz.lanlevio.gateway.api.dto.payment.CoSignResponse;
import xyz.lanlevio.gateway.api.dto.payment.PaymentThresholdInfo;

public interface PaymentSigningPort {

    CompletableFuture<CoSignResponse> requestCoSign(CoSignRequest request);

    /**
     * Returns a plain boolean rather than a future, so callers can decide before building a
     * CoSignRequest.
     */
    boolean requiresCoSign(long amount);

    PaymentThresholdInfo getThresholdInfo();

    class PaymentSigningException extends RuntimeException {
        /**
         * Both constructors set it once; neither rejects null.
         */
        private final FailureReason reason;

        public PaymentSigningException(FailureReason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public PaymentSigningException(FailureReason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public FailureReason getReason() {
            return reason;
        }

        /**
         * UNKNOWN covers failures that fit no other value.
         */
        public enum FailureReason {

            BELOW_THRESHOLD,
            INVALID_TOKEN,
            KEY_NOT_FOUND,
            BUNKER_CONNECTION_FAILED,
            INVALID_EVENT,
            POLICY_VIOLATION,
            UNKNOWN
        }
    }
}
