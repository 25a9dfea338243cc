package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Timer;

import java.util.function.Supplier;

/**
 * Helper class for measuring execution time and recording metrics for wallet operations.
 * <p>
 * Provides convenient methods to time operations and automatically record success/failure metrics.
 * <p>
 * Example usage:
 * <pre>{@code
 * // Time a payment operation
 * String preimage = metricsHelper.timePayment(mintUrl, () -> {
 *     wallet.meltProofs(...);
 *     return "payment-success";
 * });
 *
 * // Time relay publishing
 * CompletableFuture<Boolean> result = metricsHelper.timeRelayPublish(relayUrl, () -> {
 *     return relay.publishEvent(event, privateKey);
 * });
 * }</pre>
 */
public class MetricsHelper {

    private final WalletMetrics metrics;

    public MetricsHelper(WalletMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Time an operation and record metrics.
     *
     * @param timer the timer to use
     * @param operation the operation to time
     * @param <T> return type
     * @return operation result
     */
    public <T> T time(Timer timer, Supplier<T> operation) {
        // When metrics are disabled the operation still runs, but untimed. The registry is never
        // touched.
        if (!metrics.isEnabled()) {
            return operation.get();
        }

        var sample = Timer.start(metrics.getRegistry());
        try {
            return operation.get();
        } finally {
            // Stopping in finally also records the duration of a run that throws. The exception
            // still reaches the caller.
            sample.stop(timer);
        }
    }

    /**
     * Time an operation and record metrics.
     *
     * @param timer the timer to use
     * @param operation the operation to time
     */
    public void time(Timer timer, Runnable operation) {
        if (!metrics.isEnabled()) {
            operation.run();
            return;
        }

        var sample = Timer.start(metrics.getRegistry());
        try {
            operation.run();
        } finally {
            sample.stop(timer);
        }
    }

    /**
     * Time a payment operation.
     *
     * @param mintUrl the mint URL
     * @param operation the payment operation
     * @param <T> return type
     * @return operation result
     */
    public <T> T timePayment(String mintUrl, Supplier<T> operation) {
        if (!metrics.isEnabled()) {
            return operation.get();
        }

        // The attempt is counted before the operation runs. Any Exception therefore leaves one
        // success or one failure behind it. A thrown Error (not an Exception) counts an attempt
        // and a duration with neither outcome.
        metrics.recordPaymentAttempt(mintUrl);
        var sample = Timer.start(metrics.getRegistry());

        try {
            var result = operation.get();
            metrics.recordPaymentSuccess(mintUrl);
            return result;
        } catch (Exception e) {
            // The failure is tagged only with the simple class name, e.g. "TimeoutException", so
            // same-named classes from different packages share a tag value.
            metrics.recordPaymentFailure(mintUrl, e.getClass().getSimpleName());
            throw e;
        } finally {
            sample.stop(metrics.getPaymentTimer());
        }
    }

    /**
     * Time proof import operation.
     *
     * @param proofCount number of proofs being imported
     * @param operation the import operation
     * @param <T> return type
     * @return operation result
     */
    public <T> T timeProofImport(int proofCount, Supplier<T> operation) {
        if (!metrics.isEnabled()) {
            return operation.get();
        }

        var sample = Timer.start(metrics.getRegistry());

        try {
            var result = operation.get();
            // The proof count is added only after the import returns. A failing import records its
            // duration but no count and no failure metric.
            metrics.recordProofImported(proofCount);
            return result;
        } finally {
            sample.stop(metrics.getProofImportTimer());
        }
    }

    /**
     * Time Nostr relay publish operation.
     *
     * @param relayUrl the relay URL
     * @param operation the publish operation
     * @param <T> return type
     * @return operation result
     */
    public <T> T timeRelayPublish(String relayUrl, Supplier<T> operation) {
        if (!metrics.isEnabled()) {
            return operation.get();
        }

        // Same attempt/success/failure accounting as timePayment. An Error counts an attempt and a
        // duration but no outcome.
        metrics.recordRelayPublishAttempt(relayUrl);
        var sample = Timer.start(metrics.getRegistry());

        try {
            var result = operation.get();
            metrics.recordRelayPublishSuccess(relayUrl);
            return result;
        } catch (Exception e) {
            metrics.recordRelayPublishFailure(relayUrl, e.getClass().getSimpleName());
            throw e;
        } finally {
            sample.stop(metrics.getRelayPublishTimer());
        }
    }
}
