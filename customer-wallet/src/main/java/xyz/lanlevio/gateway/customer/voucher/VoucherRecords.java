/*
 * Holds immutable records for a voucher's lifecycle: a pending voucher waiting for its quote to be
 * paid, the finalized form that wraps it with a token, payment-state snapshots, and swap attempts.
 * The payment-state factories fix which fields each state carries. Swap attempts are expired by
 * VoucherAdapterHelpers.cleanupSwapAttemptCache once their startedAt is more than 30 seconds old.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.time.Instant;
import java.util.Map;

import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;

/**
 * Records used to track voucher lifecycle state.
 *
 * @see VoucherAdapterHelpers
 */
public final class VoucherRecords {

    /**
     * Only the nested records are used, so the outer class is never instantiated.
     */
    private VoucherRecords() {
        // Grouping record only
    }

    /**
     * Record for tracking vouchers pending quote payment.
     */
    public record PendingVoucher(
        String voucherId,
        String quoteId,
        long faceValue,
        String faceUnit,
        int faceDecimals,
        BackingStrategy backingStrategy,
        long tokenAmount,
        double issuanceRatio,
        long cost,
        long platformFee,
        String mintUrl,
        String issuerId,
        String memo,
        Map<String, Object> merchantMetadata,
        String paymentRequest,
        Instant issuedAt,
        Instant expiresAt,
        Instant voucherExpiresAt,
        boolean isVoucherQuote,
        String issuanceWarrant   // nullable
    ) {
        /**
         * Constructor without the issuanceWarrant field, which is set to null.
         */
        public PendingVoucher(
            String voucherId, String quoteId, long faceValue, String faceUnit, int faceDecimals,
            BackingStrategy backingStrategy, long tokenAmount, double issuanceRatio,
            long cost, long platformFee, String mintUrl, String issuerId, String memo,
            Map<String, Object> merchantMetadata, String paymentRequest,
            Instant issuedAt, Instant expiresAt, Instant voucherExpiresAt, boolean isVoucherQuote
        ) {
            // Delegates to the canonical constructor with a null issuanceWarrant.
            this(voucherId, quoteId, faceValue, faceUnit, faceDecimals, backingStrategy, tokenAmount,
                 issuanceRatio, cost, platformFee, mintUrl, issuerId, memo, merchantMetadata,
                 paymentRequest, issuedAt, expiresAt, voucherExpiresAt, isVoucherQuote, null);
        }
    }

    /**
     * Record for finalized voucher data after quote payment.
     */
    public record FinalizedVoucher(
        PendingVoucher original,
        String token,
        Instant finalizedAt,
        String issuerPublicKey  // nullable
    ) {
        /**
         * Constructor that sets issuerPublicKey to null.
         */
        public FinalizedVoucher(PendingVoucher original, String token, Instant finalizedAt) {
            // Delegates with a null issuerPublicKey.
            this(original, token, finalizedAt, null);
        }
    }

    /**
     * Record for tracking voucher payment state.
     */
    public record VoucherPaymentState(
        String state,              // PENDING, PAID, CONFIRMED, EXPIRED, FAILED
        String paymentRequest,     // BOLT11 invoice (set only when pending)
        String paymentHash,        // Payment hash for lookup
        String quoteId,
        Long amountSat,            // nullable
        Instant expiresAt,         // nullable
        Instant paidAt,            // nullable
        String errorMessage        // nullable
    ) {
        /**
         * Only the pending state carries the invoice and its expiry; paidAt and errorMessage stay
         * null.
         */
        public static VoucherPaymentState pending(String paymentRequest, String paymentHash,
                String quoteId, long amountSat, Instant expiresAt) {
            return new VoucherPaymentState("PENDING", paymentRequest, paymentHash,
                    quoteId, amountSat, expiresAt, null, null);
        }

        /**
         * paidAt is taken from the clock when this snapshot is built, not when the payment
         * happened, and the invoice is dropped.
         */
        public static VoucherPaymentState paid(String paymentHash, String quoteId, long amountSat) {
            return new VoucherPaymentState("PAID", null, paymentHash,
                    quoteId, amountSat, null, Instant.now(), null);
        }

        /**
         * Fills the same fields as paid, also stamping paidAt from the clock; only the state
         * string differs.
         */
        public static VoucherPaymentState confirmed(String paymentHash, String quoteId, long amountSat) {
            return new VoucherPaymentState("CONFIRMED", null, paymentHash,
                    quoteId, amountSat, null, Instant.now(), null);
        }

        /**
         * Carries a fixed error message and no paidAt.
         */
        public static VoucherPaymentState expired(String paymentHash, String quoteId, long amountSat) {
            return new VoucherPaymentState("EXPIRED", null, paymentHash,
                    quoteId, amountSat, null, null, "Quote expired before payment was received");
        }

        /**
         * Like expired, but the error text comes from the caller.
         */
        public static VoucherPaymentState failed(String paymentHash, String quoteId, long amountSat, String errorMessage) {
            return new VoucherPaymentState("FAILED", null, paymentHash,
                    quoteId, amountSat, null, null, errorMessage);
        }
    }

    /**
     * Record for tracking swap attempts.
     */
    public record SwapAttemptRecord(
        String requestId,
        String voucherId,
        long startedAt,
        boolean completed,
        boolean success,
        String errorMessage
    ) {
        /**
         * Returns a new record and keeps startedAt, so cache expiry counts from the start: an
         * attempt started at t and completed at t+25s is removed once now minus t exceeds 30000
         * ms.
         */
        public SwapAttemptRecord markCompleted(boolean success, String errorMessage) {
            return new SwapAttemptRecord(requestId, voucherId, startedAt, true, success, errorMessage);
        }
    }
}
