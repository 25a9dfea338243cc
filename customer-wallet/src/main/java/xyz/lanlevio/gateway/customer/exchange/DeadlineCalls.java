package xyz.lanlevio.gateway.customer.exchange;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs upstream calls on virtual threads and waits for them only up to a
 * deadline, so a slow or stalled exchange costs a bounded amount of latency
 * instead of the caller's thread.
 */
final class DeadlineCalls implements AutoCloseable {

    /**
     * Every failure and timeout below is logged under a btc_rate_call_* event with the call's
     * label and currency; an interrupt is not logged.
     */
    private static final Logger log = LoggerFactory.getLogger(DeadlineCalls.class);

    /** What an upstream call was about, for the log. */
    record Call(String what, String currency) { }

    // One virtual thread per call, so a stalled call never queues the others behind it.
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Starts the call. A failed start resolves its future to the error at {@code get()},
     * so the caller meets the failure where it already handles one.
     */
    <T> Future<T> start(Callable<T> task) {
        try {
            return workers.submit(task);
        } catch (RejectedExecutionException closed) {
            // Submitting after close() is rejected. The failed future makes get() throw an
            // ExecutionException, which resultBy and awaitWithoutCancelling log as a failed call.
            return CompletableFuture.failedFuture(closed);
        }
    }

    /** {@link #start(Callable)} for a call with no result. */
    Future<?> start(Runnable task) {
        try {
            return workers.submit(task);
        } catch (RejectedExecutionException closed) {
            return CompletableFuture.failedFuture(closed);
        }
    }

    /**
     * @return the result if the call finished before the deadline, empty otherwise.
     *         A call still running at the deadline is cancelled.
     */
    <T> Optional<T> resultBy(Future<T> pending, Deadline deadline, Call call) {
        try {
            // A remaining time of zero or less does not wait: a call not yet done times out at
            // once. A call that returns null reads the same as no answer.
            return Optional.ofNullable(pending.get(deadline.remainingMillis(), TimeUnit.MILLISECONDS));
        } catch (TimeoutException slow) {
            // Cancelled with interruption, so the virtual thread is told to stop rather than left
            // running with a result nobody reads.
            pending.cancel(true);
            log.error("btc_rate_call_timed_out call={} currency={}", call.what(), call.currency());
            return Optional.empty();
        } catch (ExecutionException failed) {
            log.error("btc_rate_call_failed call={} currency={} error={}",
                    call.what(), call.currency(), causeOf(failed));
            return Optional.empty();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the caller's own later waits still see it. The
            // call is cancelled because no one will collect its result.
            Thread.currentThread().interrupt();
            pending.cancel(true);
            return Optional.empty();
        }
    }

    /**
     * Waits for a call until the deadline without cancelling it; a call still
     * running at the deadline is only logged and left to finish.
     */
    void awaitWithoutCancelling(Future<?> pending, Deadline deadline, Call call) {
        try {
            // The result is discarded; only the outcome is logged. A timeout does not cancel, so
            // the task keeps running until it ends or close() interrupts it.
            pending.get(deadline.remainingMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            log.warn("btc_rate_call_still_running call={} currency={}", call.what(), call.currency());
        } catch (ExecutionException failed) {
            log.error("btc_rate_call_failed call={} currency={} error={}",
                    call.what(), call.currency(), causeOf(failed));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Abandons everything still running.
     */
    @Override
    public void close() {
        // Interrupts every running call. Any later start() returns an already failed future
        // instead of throwing.
        workers.shutdownNow();
    }

    private static String causeOf(ExecutionException failed) {
        // Falls back to the wrapper's own message when there is no cause. Either message may be
        // null, which is logged as such.
        return failed.getCause() == null ? failed.getMessage() : failed.getCause().getMessage();
    }
}
