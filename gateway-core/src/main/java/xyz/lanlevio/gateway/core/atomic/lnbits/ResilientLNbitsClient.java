package xyz.lanlevio.gateway.core.atomic.lnbits;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resilient wrapper for LNbitsClient with circuit breaker and rate limiting.
 *
 * <p><b>Resilience4j patterns:</b>
 * <ul>
 *   <li><b>Circuit Breaker</b> - Prevents cascading failures</li>
 *   <li><b>Rate Limiter</b> - Limits requests to prevent API abuse</li>
 * </ul>
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * ResilientLNbitsClient client = new ResilientLNbitsClient(
 *     lnbitsClient,
 *     circuitBreaker,
 *     lnurlCircuitBreaker,
 *     rateLimiter,
 *     lnurlRateLimiter
 * );
 * PaymentResult result = client.payLnurlAddress(adminKey, lud16, amountSats, memo);
 * }</pre>
 */
public class ResilientLNbitsClient {

    private static final Logger log = LoggerFactory.getLogger(ResilientLNbitsClient.class);

    private final LNbitsClient lnbitsClient;
    private final CircuitBreaker lnbitsCircuitBreaker;
    private final CircuitBreaker lnurlCircuitBreaker;
    private final RateLimiter lnbitsRateLimiter;
    private final RateLimiter lnurlRateLimiter;

    /**
     * Creates resilient LNbits client wrapper.
     *
     * @param lnbitsClient LNbits HTTP client
     * @param lnbitsCircuitBreaker Circuit breaker for LNbits API calls
     * @param lnurlCircuitBreaker Circuit breaker for LNURL address payments
     * @param lnbitsRateLimiter Rate limiter for LNbits API calls
     * @param lnurlRateLimiter Rate limiter for LNURL address payments
     */
    public ResilientLNbitsClient(
            LNbitsClient lnbitsClient,
            CircuitBreaker lnbitsCircuitBreaker,
            CircuitBreaker lnurlCircuitBreaker,
            RateLimiter lnbitsRateLimiter,
            RateLimiter lnurlRateLimiter) {
        this.lnbitsClient = lnbitsClient;
        this.lnbitsCircuitBreaker = lnbitsCircuitBreaker;
        this.lnurlCircuitBreaker = lnurlCircuitBreaker;
        this.lnbitsRateLimiter = lnbitsRateLimiter;
        this.lnurlRateLimiter = lnurlRateLimiter;
    }

    /**
     * Creates a Lightning invoice with circuit breaker and rate limiting.
     *
     * @param invoiceKey LNbits invoice API key
     * @param amountSats Amount in satoshis
     * @param memo Invoice description
     * @param expirySecs Expiration time in seconds
     * @return Invoice details
     */
    public LNbitsClient.CreateInvoiceResponse createInvoice(String invoiceKey, long amountSats,
                                                             String memo, int expirySecs) {
        return executeWithResilience("createInvoice", lnbitsCircuitBreaker, lnbitsRateLimiter,
                () -> lnbitsClient.createInvoice(invoiceKey, amountSats, memo, expirySecs));
    }

    /**
     * Checks payment status with circuit breaker and rate limiting.
     *
     * @param invoiceKey LNbits invoice API key
     * @param paymentHash Payment hash to check
     * @return Payment status details
     */
    public LNbitsClient.PaymentStatus checkPayment(String invoiceKey, String paymentHash) {
        return executeWithResilience("checkPayment", lnbitsCircuitBreaker, lnbitsRateLimiter,
                () -> lnbitsClient.checkPayment(invoiceKey, paymentHash));
    }

    /**
     * Pays a Lightning address with dedicated circuit breaker and rate limiting.
     *
     * @param adminKey LNbits admin key
     * @param lud16 Lightning address (name@domain.com)
     * @param amountSats Amount to send in satoshis
     * @param memo Payment memo
     * @return Payment result with preimage
     */
    public LNbitsClient.PaymentResult payLnurlAddress(String adminKey, String lud16,
                                                       long amountSats, String memo) {
        return executeWithResilience("payLnurlAddress", lnurlCircuitBreaker, lnurlRateLimiter,
                () -> lnbitsClient.payLnurlAddress(adminKey, lud16, amountSats, memo));
    }

    /** Pays a BOLT11 invoice. */
    public LNbitsClient.PaymentResult payInvoice(String adminKey, String bolt11) {
        return executeWithResilience("payInvoice", lnbitsCircuitBreaker, lnbitsRateLimiter,
                () -> lnbitsClient.payInvoice(adminKey, bolt11));
    }

    /** Cancels an unpaid invoice. */
    public void deletePayment(String invoiceKey, String checkingId) {
        executeWithResilience("deletePayment", lnbitsCircuitBreaker, lnbitsRateLimiter,
                () -> { lnbitsClient.deletePayment(invoiceKey, checkingId); return (Void) null; });
    }

    /**
     * Validates a Lightning address is reachable and serves a well-formed LNURL-pay endpoint.
     *
     * <p>Uses the LNURL circuit breaker / rate limiter so a flapping remote host doesn't trip
     * the LNbits primary breaker.
     */
    public void validateLightningAddress(String lud16) {
        executeWithResilience("validateLightningAddress", lnurlCircuitBreaker, lnurlRateLimiter,
                () -> { lnbitsClient.validateLightningAddress(lud16); return (Void) null; });
    }

    /** Gets wallet balance with circuit breaker and rate limiting. */
    public long getWalletBalance(String invoiceKey) {
        return executeWithResilience("getWalletBalance", lnbitsCircuitBreaker, lnbitsRateLimiter,
                () -> lnbitsClient.getWalletBalance(invoiceKey));
    }

    /**
     * Executes an operation with circuit breaker and rate limiter.
     *
     * @throws LightningServiceUnavailableException if circuit breaker is open or the rate limit is exceeded
     * @throws LNbitsClient.LNbitsApiException if the underlying operation fails
     */
    private <T> T executeWithResilience(
            String operationName,
            CircuitBreaker circuitBreaker,
            RateLimiter rateLimiter,
            Supplier<T> operation) {

        log.debug("resilient_lnbits_{} circuit_state={} rate_limit_available={}",
                operationName,
                circuitBreaker.getState(),
                rateLimiter.getMetrics().getAvailablePermissions());

        try {
            // Apply circuit breaker first, then rate limiter
            Supplier<T> decoratedSupplier = CircuitBreaker.decorateSupplier(circuitBreaker, operation);
            Supplier<T> rateLimitedSupplier = RateLimiter.decorateSupplier(rateLimiter, decoratedSupplier);

            T result = rateLimitedSupplier.get();

            log.debug("resilient_lnbits_{}_success", operationName);
            return result;

        } catch (CallNotPermittedException e) {
            // Circuit breaker is open, fail fast
            log.warn("resilient_lnbits_{}_circuit_open circuit={} state={}",
                    operationName, circuitBreaker.getName(), circuitBreaker.getState());
            throw new LightningServiceUnavailableException(
                    "Lightning service temporarily unavailable (circuit open)", e);

        } catch (RequestNotPermitted e) {
            // Rate limit exceeded
            log.warn("resilient_lnbits_{}_rate_limited limiter={}",
                    operationName, rateLimiter.getName());
            throw new LightningServiceUnavailableException(
                    "Lightning service rate limit exceeded", e);

        } catch (LNbitsClient.LNbitsApiException e) {
            // Business logic error (no retry)
            log.error("resilient_lnbits_{}_failed error={}", operationName, e.getMessage());
            throw e;

        } catch (Exception e) {
            // Unexpected error
            log.error("resilient_lnbits_{}_unexpected_error error={}", operationName, e.getMessage(), e);
            throw new LNbitsClient.LNbitsApiException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /** Gets circuit breaker state for the primary LNbits circuit (node reachable). */
    public CircuitBreakerState getLnbitsCircuitState() {
        return new CircuitBreakerState(
                lnbitsCircuitBreaker.getName(),
                lnbitsCircuitBreaker.getState().name(),
                lnbitsCircuitBreaker.getMetrics().getFailureRate(),
                lnbitsCircuitBreaker.getMetrics().getSlowCallRate(),
                lnbitsCircuitBreaker.getMetrics().getNumberOfSuccessfulCalls(),
                lnbitsCircuitBreaker.getMetrics().getNumberOfFailedCalls()
        );
    }

    /** Gets circuit breaker state for the LNURL circuit (external address reachable). */
    public CircuitBreakerState getLnurlCircuitState() {
        return new CircuitBreakerState(
                lnurlCircuitBreaker.getName(),
                lnurlCircuitBreaker.getState().name(),
                lnurlCircuitBreaker.getMetrics().getFailureRate(),
                lnurlCircuitBreaker.getMetrics().getSlowCallRate(),
                lnurlCircuitBreaker.getMetrics().getNumberOfSuccessfulCalls(),
                lnurlCircuitBreaker.getMetrics().getNumberOfFailedCalls()
        );
    }

    /** Circuit breaker state snapshot (DTO). */
    public record CircuitBreakerState(
            String name,
            String state,
            float failureRate,
            float slowCallRate,
            long successfulCalls,
            long failedCalls
    ) {}

    /** Exception thrown when Lightning service is temporarily unavailable. */
    public static class LightningServiceUnavailableException extends RuntimeException {
        public LightningServiceUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
