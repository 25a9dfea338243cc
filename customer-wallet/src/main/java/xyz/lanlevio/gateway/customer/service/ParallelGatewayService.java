package xyz.lanlevio.gateway.customer.service;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for parallel gateway probing and selection.
 *
 * <p>Uses virtual threads to probe multiple gateway URLs concurrently,
 * finding the fastest or first responding gateway.</p>
 *
 * <h3>Concurrent Patterns</h3>
 * <ul>
 *   <li><b>First-Response Wins:</b> Returns the first gateway to respond healthy</li>
 *   <li><b>Fastest-Response:</b> Waits for all probes, returns the fastest</li>
 *   <li><b>Aggregate Results:</b> Collects all probe results</li>
 * </ul>
 *
 * @see GatewayProbeResult
 */
@Service
public class ParallelGatewayService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelGatewayService.class);

    /** Default timeout for individual gateway probes. */
    private static final Duration DEFAULT_PROBE_TIMEOUT = Duration.ofSeconds(5);

    /** Default total timeout for all parallel operations. */
    private static final Duration DEFAULT_TOTAL_TIMEOUT = Duration.ofSeconds(10);

    /**
     * This executor is shared by the probe tasks and the HttpClient's own async work, and both are
     * closed in shutdown().
     */
    private final ExecutorService virtualThreadExecutor;
    private final HttpClient httpClient;

    public ParallelGatewayService() {
        this.virtualThreadExecutor = Executors.newVirtualThreadPerTaskExecutor();
        // The connect timeout only bounds opening the connection; each request sets its own
        // 5-second response timeout in probeGateway.
        this.httpClient = HttpClient.newBuilder()
                .executor(virtualThreadExecutor)
                .connectTimeout(DEFAULT_PROBE_TIMEOUT)
                .build();
    }

    /**
     * Probes multiple gateways concurrently and returns all results.
     *
     * <p>Each gateway is probed in parallel using virtual threads.
     * Results are collected within the total timeout.</p>
     *
     * @param gatewayUrls list of gateway URLs to probe
     * @return list of probe results for each gateway
     */
    public List<GatewayProbeResult> probeGateways(List<String> gatewayUrls) {
        return probeGateways(gatewayUrls, DEFAULT_TOTAL_TIMEOUT);
    }

    /**
     * Probes multiple gateways concurrently with custom timeout.
     *
     * @param gatewayUrls list of gateway URLs to probe
     * @param totalTimeout maximum time to wait for all probes
     * @return list of probe results (unfinished probes are reported as timed out)
     */
    public List<GatewayProbeResult> probeGateways(List<String> gatewayUrls, Duration totalTimeout) {
        // gatewayUrls must be non-null and hold no repeats: toMap throws IllegalStateException on
        // a duplicate URL, by which point earlier probes may already be running.
        LOGGER.info("parallel_gateway_probe_started gateway_count={}", gatewayUrls.size());
        long startTime = System.currentTimeMillis();

        // Create futures for each gateway
        Map<String, CompletableFuture<GatewayProbeResult>> futures = gatewayUrls.stream()
                .collect(Collectors.toMap(
                        url -> url,
                        url -> CompletableFuture.supplyAsync(
                                () -> probeGateway(url),
                                virtualThreadExecutor
                        )
                ));

        // Wait for all with timeout
        CompletableFuture<Void> allOf = CompletableFuture.allOf(
                futures.values().toArray(new CompletableFuture[0])
        );

        try {
            // Reaching the timeout only stops waiting. Unfinished probes are not cancelled and
            // keep running on the executor.
            allOf.get(totalTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOGGER.warn("parallel_gateway_probe_timeout timeout_ms={}", totalTimeout.toMillis());
        } catch (ExecutionException | InterruptedException e) {
            // Both outcomes fall through to collection, so whatever probes finished are still
            // reported.
            LOGGER.warn("parallel_gateway_probe_interrupted error={}", e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        // Collect results
        List<GatewayProbeResult> results = new ArrayList<>();
        // Only results returned by probeGateway count as healthy; the entries made up below never
        // do.
        int healthyCount = 0;
        for (Map.Entry<String, CompletableFuture<GatewayProbeResult>> entry : futures.entrySet()) {
            CompletableFuture<GatewayProbeResult> future = entry.getValue();
            // Entries made up here carry httpStatus -1 and responseTimeMs 0, so the later sort
            // places them ahead of every real probe.
            if (future.isDone()) {
                try {
                    // getNow throws CompletionException when the probe future failed, and the
                    // catch below turns that into a failure entry.
                    GatewayProbeResult result = future.getNow(null);
                    if (result != null) {
                        results.add(result);
                        if (result.isHealthy()) {
                            healthyCount++;
                        }
                    }
                } catch (Exception e) {
                    // Probe failed, add failure result
                    results.add(new GatewayProbeResult(
                            entry.getKey(),
                            false,
                            -1,
                            0L,
                            e.getMessage()
                    ));
                }
            } else {
                // Still running, add timeout result
                results.add(new GatewayProbeResult(
                        entry.getKey(),
                        false,
                        -1,
                        0L,
                        "Probe timed out"
                ));
            }
        }

        // Sort by response time (fastest first)
        results.sort(Comparator.comparingLong(GatewayProbeResult::responseTimeMs));

        long elapsedMs = System.currentTimeMillis() - startTime;
        LOGGER.info("parallel_gateway_probe_completed healthy={} total={} elapsed_ms={}",
                healthyCount, results.size(), elapsedMs);

        return results;
    }

    /**
     * Finds the first healthy gateway from a list of candidates.
     *
     * <p>Probes all gateways in parallel and returns as soon as one
     * responds healthy.</p>
     *
     * @param gatewayUrls list of gateway URLs to probe
     * @param timeout maximum time to wait
     * @return the first healthy gateway, or empty if none found
     */
    public Optional<GatewayProbeResult> findFirstHealthyGateway(List<String> gatewayUrls, Duration timeout) {
        LOGGER.info("parallel_gateway_find_first_started gateway_count={}", gatewayUrls.size());
        long startTime = System.currentTimeMillis();

        // Create a promise that completes when any healthy gateway is found
        CompletableFuture<GatewayProbeResult> resultFuture = new CompletableFuture<>();

        // Start all probes
        List<CompletableFuture<GatewayProbeResult>> probeFutures = gatewayUrls.stream()
                .map(url -> CompletableFuture.supplyAsync(
                        () -> probeGateway(url),
                        virtualThreadExecutor
                ).whenComplete((probeResult, error) -> {
                    // complete() only takes effect the first time, so the first healthy probe wins
                    // and later healthy ones are ignored. The all-done handler's
                    // completeExceptionally is likewise a no-op once a winner is set. If no winner
                    // is set, it makes get() throw ExecutionException, which returns empty.
                    if (error == null && probeResult != null && probeResult.isHealthy()) {
                        // Found a healthy gateway!
                        resultFuture.complete(probeResult);
                    }
                }))
                .toList();

        // Also complete when all are done (whether success or failure)
        CompletableFuture.allOf(probeFutures.toArray(new CompletableFuture[0]))
                .whenComplete((v, e) -> {
                    // If no healthy gateway was found by then, fail the promise
                    resultFuture.completeExceptionally(new RuntimeException("No healthy gateway found"));
                });

        try {
            // On timeout the remaining probes keep running; only this wait ends.
            GatewayProbeResult result = resultFuture.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            long elapsedMs = System.currentTimeMillis() - startTime;
            LOGGER.info("parallel_gateway_find_first_completed gateway_url={} response_time_ms={} elapsed_ms={}",
                    result.gatewayUrl(), result.responseTimeMs(), elapsedMs);
            return Optional.of(result);
        } catch (TimeoutException e) {
            LOGGER.warn("parallel_gateway_find_first_timeout timeout_ms={}", timeout.toMillis());
            return Optional.empty();
        } catch (ExecutionException | InterruptedException e) {
            LOGGER.warn("parallel_gateway_find_first_failed error={}", e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Optional.empty();
        }
    }

    /**
     * Gets the fastest healthy gateway from probe results.
     *
     * @param gatewayUrls list of gateway URLs to probe
     * @return the fastest healthy gateway, or empty if all fail
     */
    public Optional<GatewayProbeResult> selectFastestGateway(List<String> gatewayUrls) {
        // This uses the default 10-second total timeout. Filtering on isHealthy drops the
        // zero-time placeholder entries, so they can never be selected as fastest.
        List<GatewayProbeResult> results = probeGateways(gatewayUrls);
        return results.stream()
                .filter(GatewayProbeResult::isHealthy)
                .min(Comparator.comparingLong(GatewayProbeResult::responseTimeMs));
    }

    /**
     * Probes a single gateway and returns the result.
     */
    private GatewayProbeResult probeGateway(String gatewayUrl) {
        // The health URL is logged here, while results record the URL as given.
        String healthUrl = normalizeHealthUrl(gatewayUrl);
        LOGGER.debug("parallel_gateway_probe gateway_url={}", healthUrl);

        long startTime = System.currentTimeMillis();

        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, which the catch
            // below reports as a failed probe.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(healthUrl))
                    .timeout(DEFAULT_PROBE_TIMEOUT)
                    .GET()
                    .build();

            // This blocking send runs on a virtual thread. The request timeout raises
            // HttpTimeoutException if no response arrives within 5 seconds.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            long responseTime = System.currentTimeMillis() - startTime;

            // Only 2xx counts as healthy. The client does not follow redirects by default, so a
            // 3xx response is reported as unhealthy.
            boolean healthy = response.statusCode() >= 200 && response.statusCode() < 300;
            LOGGER.debug("parallel_gateway_probe_result gateway_url={} status={} response_time_ms={}",
                    gatewayUrl, response.statusCode(), responseTime);

            return new GatewayProbeResult(
                    gatewayUrl,
                    healthy,
                    response.statusCode(),
                    responseTime,
                    healthy ? null : "HTTP " + response.statusCode()
            );

        } catch (Exception e) {
            // A failed probe records the real time until the exception, unlike the zero
            // placeholders used for unfinished probes.
            long responseTime = System.currentTimeMillis() - startTime;
            LOGGER.debug("parallel_gateway_probe_failed gateway_url={} error={} elapsed_ms={}",
                    gatewayUrl, e.getMessage(), responseTime);

            return new GatewayProbeResult(
                    gatewayUrl,
                    false,
                    -1,
                    responseTime,
                    e.getMessage()
            );
        }
    }

    /**
     * Normalizes gateway URL to health endpoint.
     */
    private String normalizeHealthUrl(String gatewayUrl) {
        // A slash is appended only when missing, so a base "host/api" or "host/api/" both become
        // "host/api/actuator/health".
        String base = gatewayUrl.endsWith("/") ? gatewayUrl : gatewayUrl + "/";
        // Any URL containing "/actuator" anywhere is probed unchanged, so it must already name the
        // health endpoint.
        if (gatewayUrl.contains("/actuator")) {
            return gatewayUrl;
        }
        return base + "actuator/health";
    }

    /**
     * Result of a gateway health probe.
     *
     * @param gatewayUrl the probed gateway URL
     * @param healthy whether the gateway is healthy
     * @param httpStatus the HTTP status code (-1 if request failed)
     * @param responseTimeMs response time in milliseconds
     * @param error error message if probe failed
     */
    public record GatewayProbeResult(
            String gatewayUrl,
            boolean healthy,
            int httpStatus,
            long responseTimeMs,
            String error
    ) {
        /**
         * Healthy requires both the flag and a null error; a result built with healthy=true and a
         * message still reads as unhealthy.
         */
        public boolean isHealthy() {
            return healthy && error == null;
        }
    }

    @PreDestroy
    public void shutdown() {
        LOGGER.info("parallel_gateway_service shutdown_started");
        // New tasks are refused first, running probes get 5 seconds, and then they are
        // interrupted.
        virtualThreadExecutor.shutdown();
        try {
            if (!virtualThreadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                virtualThreadExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            virtualThreadExecutor.shutdownNow();
            // The interrupt flag is restored so the caller of shutdown still sees it.
            Thread.currentThread().interrupt();
        }
        // The client is closed after the executor it uses has been shut down.
        httpClient.close();
        LOGGER.info("parallel_gateway_service shutdown_completed");
    }
}
