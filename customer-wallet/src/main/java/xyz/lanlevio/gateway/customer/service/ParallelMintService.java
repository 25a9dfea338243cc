package xyz.lanlevio.gateway.customer.service;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.wallet.MintQuoteResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;

/**
 * Service for parallel mint operations using virtual threads.
 *
 * <p>Utilizes virtual threads for lightweight concurrency when
 * performing operations that involve I/O to mint services, such as:
 * <ul>
 *   <li>Checking quote status across multiple mints</li>
 *   <li>Finding the first responding mint</li>
 * </ul>
 * </p>
 *
 * <h3>Virtual Thread Benefits</h3>
 * <p>Virtual threads provide lightweight, user-mode threads
 * that are mounted on carrier threads only when executing, avoiding
 * the memory overhead of platform threads.</p>
 *
 * @see CompletableFuture
 */
@Service
public class ParallelMintService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelMintService.class);

    /** Default timeout for parallel operations. */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private final WalletPort walletPort;
    /**
     * This executor is owned by the service and closed in shutdown().
     */
    private final ExecutorService virtualThreadExecutor;

    /**
     * Creates the parallel mint service.
     *
     * @param walletPort the wallet port used for mint queries
     */
    public ParallelMintService(WalletPort walletPort) {
        this.walletPort = walletPort;
        this.virtualThreadExecutor = Executors.newVirtualThreadPerTaskExecutor();
    }

    /**
     * Checks quote status across multiple mints in parallel.
     *
     * <p>Queries each mint for the status of the specified quote concurrently,
     * using virtual threads for lightweight parallelism.</p>
     *
     * @param quoteIds map of mint URLs to quote IDs
     * @return map of mint URLs to quote statuses
     * @throws InterruptedException if the operation is interrupted
     */
    public Map<String, QuoteStatus> checkQuotesAcrossMints(Map<String, String> quoteIds)
            throws InterruptedException {
        return checkQuotesAcrossMints(quoteIds, DEFAULT_TIMEOUT);
    }

    /**
     * Checks quote status across multiple mints in parallel with custom timeout.
     *
     * @param quoteIds map of mint URLs to quote IDs
     * @param timeout maximum time to wait for all responses
     * @return map of mint URLs to quote statuses
     * @throws InterruptedException if the operation is interrupted
     */
    public Map<String, QuoteStatus> checkQuotesAcrossMints(
            Map<String, String> quoteIds, Duration timeout) throws InterruptedException {

        // quoteIds must be non-null; its map keys guarantee unique mint URLs, so toMap cannot hit
        // a duplicate.
        LOGGER.info("parallel_mint_check_quotes_started mint_count={}", quoteIds.size());
        long startTime = System.currentTimeMillis();

        // Start all queries in parallel using virtual threads
        Map<String, CompletableFuture<QuoteStatus>> futures = quoteIds.entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> CompletableFuture.supplyAsync(
                    () -> checkQuote(entry.getKey(), entry.getValue()),
                    virtualThreadExecutor
                )
            ));

        // Wait for all to complete (or timeout)
        CompletableFuture<Void> allOf = CompletableFuture.allOf(
            futures.values().toArray(new CompletableFuture[0])
        );

        try {
            // The timeout does not cancel queries. Unfinished ones are counted as failures and
            // left out of the result map.
            allOf.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOGGER.warn("parallel_mint_check_quotes_timeout timeout_ms={}", timeout.toMillis());
        } catch (ExecutionException e) {
            // checkQuote catches every exception itself, so this path is reached only if a task
            // fails outside that try block.
            LOGGER.warn("parallel_mint_check_quotes_partial_failure error={}", e.getMessage());
        }

        // Collect completed results
        Map<String, QuoteStatus> results = new HashMap<>();
        int successCount = 0;
        int failureCount = 0;

        for (var entry : futures.entrySet()) {
            String mintUrl = entry.getKey();
            CompletableFuture<QuoteStatus> future = entry.getValue();

            // An ERROR status returned by checkQuote is still stored and counted as a success
            // here, so callers must check isSuccess() on each entry.
            if (future.isDone() && !future.isCompletedExceptionally()) {
                try {
                    QuoteStatus status = future.getNow(null);
                    if (status != null) {
                        results.put(mintUrl, status);
                        successCount++;
                    }
                } catch (Exception e) {
                    LOGGER.debug("parallel_mint_quote_result_error mint_url={} error={}",
                        mintUrl, e.getMessage());
                    failureCount++;
                }
            } else {
                failureCount++;
            }
        }

        long elapsedMs = System.currentTimeMillis() - startTime;
        LOGGER.info("parallel_mint_check_quotes_completed success={} failures={} elapsed_ms={}",
            successCount, failureCount, elapsedMs);

        return results;
    }

    /**
     * Checks a single quote status.
     *
     * <p>This method is designed to run on a virtual thread, making blocking
     * I/O calls efficiently without consuming platform threads.</p>
     */
    private QuoteStatus checkQuote(String mintUrl, String quoteId) {
        LOGGER.debug("parallel_mint_check_quote mint_url={} quote_id={}", mintUrl, quoteId);

        try {
            // This blocking call runs on a virtual thread
            MintQuoteResponse quoteResponse = walletPort.getMintQuote(quoteId);

            // Epoch millis are floored to seconds, so 5_500 ms becomes 5. A null expiresAt gives
            // 0, meaning unknown.
            long expiryEpoch = quoteResponse.expiresAt() != null
                ? quoteResponse.expiresAt().toEpochMilli() / 1000 : 0;

            return new QuoteStatus(
                quoteId,
                mintUrl,
                quoteResponse.state(),
                quoteResponse.amount(),
                expiryEpoch,
                null
            );
        } catch (Exception e) {
            LOGGER.warn("parallel_mint_check_quote_failed mint_url={} quote_id={} error={}",
                mintUrl, quoteId, e.getMessage());
            // Failures still yield a status: state ERROR, amount 0 and expiry 0. isSuccess() stays
            // false even when the exception message is null.
            return new QuoteStatus(quoteId, mintUrl, "ERROR", 0, 0, e.getMessage());
        }
    }

    /**
     * Finds the first responding mint for quick operations.
     *
     * <p>Useful for scenarios where any mint can handle the request,
     * such as checking general mint availability.</p>
     *
     * @param mintUrls list of mint URLs to check
     * @param timeout maximum time to wait
     * @return the URL of the first responding mint, or empty if none responded
     */
    public Optional<String> findFirstRespondingMint(List<String> mintUrls, Duration timeout) {
        LOGGER.info("parallel_mint_find_first_started mint_count={}", mintUrls.size());
        long startTime = System.currentTimeMillis();

        // Each future yields its own URL on success and fails with the wrapped exception
        // otherwise.
        List<CompletableFuture<String>> futures = mintUrls.stream()
            .map(url -> CompletableFuture.supplyAsync(
                () -> {
                    try {
                        // Quick availability check
                        walletPort.getBalance(null, url);
                        return url;
                    } catch (Exception e) {
                        // Wrapping makes the exception fail this future instead of returning the
                        // URL.
                        throw new CompletionException(e);
                    }
                },
                virtualThreadExecutor
            ))
            .toList();

        // anyOf completes with the first successful future, and fails only once every future
        // has failed.
        try {
            // Return as soon as any succeeds
            CompletableFuture<Object> anyOf = new CompletableFuture<>();
            futures.forEach(f -> f.thenAccept(anyOf::complete));
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((v, ex) -> {
                    if (futures.stream().allMatch(CompletableFuture::isCompletedExceptionally)) {
                        anyOf.completeExceptionally(ex);
                    }
                });

            // Every future yields the URL String, so the cast holds.
            String result = (String) anyOf.get(timeout.toMillis(), TimeUnit.MILLISECONDS);

            long elapsedMs = System.currentTimeMillis() - startTime;
            LOGGER.info("parallel_mint_find_first_completed mint_url={} elapsed_ms={}", result, elapsedMs);
            return Optional.of(result);
        } catch (TimeoutException e) {
            LOGGER.warn("parallel_mint_find_first_timeout timeout_ms={}", timeout.toMillis());
            return Optional.empty();
        } catch (ExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.warn("parallel_mint_find_first_failed error={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Status of a quote from a specific mint.
     *
     * @param quoteId the quote identifier
     * @param mintUrl the mint URL
     * @param state the quote state (e.g. PAID, ISSUED, or ERROR on failure)
     * @param amount the quote amount
     * @param expiry Unix timestamp in seconds when the quote expires (0 if unknown)
     * @param error error message if the query failed
     */
    public record QuoteStatus(
        String quoteId,
        String mintUrl,
        String state,
        long amount,
        long expiry,
        String error
    ) {
        /**
         * Checks if payment was confirmed for this quote.
         */
        public boolean isPaid() {
            // The check is case-insensitive, and ISSUED also counts as paid.
            return "PAID".equalsIgnoreCase(state) || "ISSUED".equalsIgnoreCase(state);
        }

        /**
         * Checks if this quote status is valid (no error).
         */
        public boolean isSuccess() {
            // Both conditions are needed: an ERROR state with a null message still counts as a
            // failure.
            return error == null && !"ERROR".equals(state);
        }
    }

    /**
     * Shuts down the virtual thread executor.
     * Called automatically when the Spring context is destroyed.
     */
    @PreDestroy
    public void shutdown() {
        LOGGER.info("parallel_mint_service shutdown_started");
        // New tasks are refused first, running checks get 5 seconds, and then they are
        // interrupted.
        virtualThreadExecutor.shutdown();
        try {
            if (!virtualThreadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                virtualThreadExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            virtualThreadExecutor.shutdownNow();
            // The interrupt flag is restored for the thread running shutdown.
            Thread.currentThread().interrupt();
        }
        LOGGER.info("parallel_mint_service shutdown_completed");
    }
}
