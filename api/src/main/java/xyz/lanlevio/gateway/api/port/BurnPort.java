package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;
import xyz.lanlevio.gateway.api.dto.burn.RetryBurnResponse;

/**
 * Port interface for burn lifecycle operations.
 * <p>
 * Abstracts burn coordination and audit queries so that
 * controllers and services do not depend directly on the persistence layer.
 */
public interface BurnPort {

    // --- Burn coordination ---

    /**
     * Creates a burn intent (write-ahead record) before attempting the burn.
     */
    void createBurnIntent(String burnId, String mintUrl,
                          long valueSats, String currency, String voucherId);

    /**
     * Executes a burn.
     *
     * @return result indicating success or failure
     */
    BurnResult executeBurn(String burnId);

    // --- Audit queries ---

    /**
     * Returns all burn transactions for a voucher.
     */
    List<BurnTransactionDto> getBurnTransactions(String voucherId);

    /**
     * Returns the burn lifecycle status of a voucher.
     */
    BurnStatus getBurnStatus(String serialNumber);

    /**
     * Retries a failed burn for a voucher.
     *
     * @param serialNumber the voucher serial number
     * @param issuerId the authenticated issuer
     * @return retry response
     * @throws BurnNotRetryableException if the burn cannot be retried
     */
    RetryBurnResponse retryBurn(String serialNumber, String issuerId);

    // --- Metrics queries ---

    /**
     * Aggregates burn metrics for a mint.
     */
    BurnMetrics getBurnMetrics(String mintUrl, Instant from, Instant to);

    /**
     * Groups burn transactions by date for time-series charting.
     */
    Map<String, Integer> getDailyBurnCounts(String mintUrl, Instant from, Instant to);

    /**
     * Returns recent completed burn transactions.
     */
    List<BurnTransactionDto> getRecentCompletedBurns(String mintUrl, int limit);

    // --- Nested types ---

    /**
     * Result of a burn execution attempt.
     */
    record BurnResult(boolean success, String failureReason) {
        /**
         * A successful result carries a null failureReason, so check success before reading the
         * reason.
         */
        public static BurnResult ok() {
            return new BurnResult(true, null);
        }
        /**
         * The reason is stored as given, and it may be null.
         */
        public static BurnResult fail(String reason) {
            return new BurnResult(false, reason);
        }
    }

    /**
     * Aggregated burn metrics for a given scope and time range.
     */
    record BurnMetrics(long valueBurnedMinor, int burnsPending, int burnsFailed) {}

    /**
     * Thrown when a retry is requested for a non-retryable burn.
     */
    class BurnNotRetryableException extends RuntimeException {
        private final String voucherId;
        /**
         * The message names the voucher and the reason.
         */
        public BurnNotRetryableException(String voucherId, String reason) {
            super("Burn for voucher " + voucherId + " cannot be retried: " + reason);
            // The voucher id is kept in its own field so a handler can read it without parsing the
            // message.
            this.voucherId = voucherId;
        }
        public String getVoucherId() { return voucherId; }
    }
}
