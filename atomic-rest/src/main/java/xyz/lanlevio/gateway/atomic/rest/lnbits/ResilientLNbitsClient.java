package xyz.lanlevio.gateway.atomic.rest.lnbits;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator over LNbitsClient that adds resilience patterns.
 *
 * <p>Features:
 * <ul>
 *   <li>Circuit Breaker - Opens after failure threshold to prevent cascade failures</li>
 *   <li>Rate Limiting - Limits calls to prevent overwhelming external service</li>
 * </ul>
 *
 * <p>Circuit breaker states:
 * <ul>
 *   <li>CLOSED - Normal operation, calls pass through</li>
 *   <li>OPEN - Too many failures, calls rejected immediately</li>
 *   <li>HALF_OPEN - Testing recovery, limited calls allowed</li>
 * </ul>
 *
 * @see LNbitsClient
 */
public class ResilientLNbitsClient {

    private static final Logger log = LoggerFactory.getLogger(ResilientLNbitsClient.class);

    /**
     * LNbits calls and LNURL calls use separate breakers and limiters, so failures at remote
     * Lightning-address hosts do not open the breaker for LNbits operations.
     */
    private final LNbitsClient lnbitsClient;
    private final CircuitBreaker lnbitsCircuitBreaker;
    private final CircuitBreaker lnurlCircuitBreaker;
    private final RateLimiter lnbitsRateLimiter;
    private final RateLimiter lnurlRateLimiter;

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
     * Create a Lightning invoice with resilience.
     */
    public LNbitsClient.CreateInvoiceResponse createInvoice(
            String invoiceKey, long amountSats, String memo, int expirySecs) {
        return executeWithResilience(
                "createInvoice",
                lnbitsCircuitBreaker,
                lnbitsRateLimiter,
                () -> lnbitsClient.createInvoice(invoiceKey, amountSats, memo, expirySecs)
        );
    }

    /**
     * Check payment status with resilience.
     */
    public LNbitsClient.PaymentStatus checkPayment(String invoiceKey, String paymentHash) {
        return executeWithResilience(
                "checkPayment",
                lnbitsCircuitBreaker,
                lnbitsRateLimiter,
                () -> lnbitsClient.checkPayment(invoiceKey, paymentHash)
        );
    }

    /**
     * Pay a Lightning address with resilience.
     */
    public LNbitsClient.PaymentResult payLnurlAddress(
            String adminKey, String lud16, long amountSats, String memo) {
        // The whole LNURL flow, including its final LNbits payment, counts only against the LNURL
        // breaker and limiter.
        return executeWithResilience(
                "payLnurlAddress",
                lnurlCircuitBreaker,
                lnurlRateLimiter,
                () -> lnbitsClient.payLnurlAddress(adminKey, lud16, amountSats, memo)
        );
    }

    /**
     * Pay an invoice with resilience.
     */
    public LNbitsClient.PaymentResult payInvoice(String adminKey, String bolt11) {
        return executeWithResilience(
                "payInvoice",
                lnbitsCircuitBreaker,
                lnbitsRateLimiter,
                () -> lnbitsClient.payInvoice(adminKey, bolt11)
        );
    }

    /**
     * Delete a payment with resilience.
     */
    public void deletePayment(String invoiceKey, String checkingId) {
        executeWithResilience(
                "deletePayment",
                lnbitsCircuitBreaker,
                lnbitsRateLimiter,
                () -> {
                    // Returns null only to fit Supplier, so void operations go through the same
                    // path.
                    lnbitsClient.deletePayment(invoiceKey, checkingId);
                    return null;
                }
        );
    }

    /**
     * Validate a Lightning address with resilience.
     */
    public void validateLightningAddress(String lud16) {
        executeWithResilience(
                "validateLightningAddress",
                lnurlCircuitBreaker,
                lnurlRateLimiter,
                () -> {
                    lnbitsClient.validateLightningAddress(lud16);
                    return null;
                }
        );
    }

    /**
     * Get wallet balance with resilience.
     */
    public long getWalletBalance(String invoiceKey) {
        // The long result is boxed through Supplier<Long> and unboxed on return.
        return executeWithResilience(
                "getWalletBalance",
                lnbitsCircuitBreaker,
                lnbitsRateLimiter,
                () -> lnbitsClient.getWalletBalance(invoiceKey)
        );
    }

    /**
     * Execute an operation with circuit breaker and rate limiter protection.
     */
    private <T> T executeWithResilience(
            String operationName,
            CircuitBreaker circuitBreaker,
            RateLimiter rateLimiter,
            Supplier<T> operation) {

        // Reading the state and the available permissions for this log consumes no permit.
        log.debug("resilient_lnbits_{} circuit_state={} rate_limit_available={}",
                operationName,
                circuitBreaker.getState(),
                rateLimiter.getMetrics().getAvailablePermissions());

        try {
            // Decorate operation with both resilience patterns
            Supplier<T> decoratedOperation = CircuitBreaker.decorateSupplier(circuitBreaker, operation);
            // The rate limiter wraps the breaker, so a permit is taken first. A rate-limited call
            // never reaches the breaker and is not recorded, while a call rejected by an open
            // breaker has already used a permit.
            decoratedOperation = RateLimiter.decorateSupplier(rateLimiter, decoratedOperation);

            T result = decoratedOperation.get();
            log.debug("resilient_lnbits_{}_success", operationName);
            return result;

        } catch (CallNotPermittedException e) {
            // Circuit breaker is OPEN
            log.warn("resilient_lnbits_{}_circuit_open circuit={} state={}",
                    operationName, circuitBreaker.getName(), circuitBreaker.getState());
            // Both rejections become LightningServiceUnavailableException, which nothing else here
            // throws, so callers can tell load shedding from service errors.
            throw new LightningServiceUnavailableException(
                    "Lightning service temporarily unavailable (circuit open)", e);

        } catch (RequestNotPermitted e) {
            // Rate limit exceeded
            log.warn("resilient_lnbits_{}_rate_limited limiter={}",
                    operationName, rateLimiter.getName());
            throw new LightningServiceUnavailableException(
                    "Lightning service rate limit exceeded", e);

        } catch (LNbitsClient.LNbitsApiException e) {
            // Service error (circuit breaker will record this)
            log.error("resilient_lnbits_{}_failed error={}", operationName, e.getMessage());
            // Rethrown unchanged. Only thrown exceptions reach these handlers; payInvoice results
            // with success=false return normally.
            throw e;

        } catch (Exception e) {
            // Unexpected error
            log.error("resilient_lnbits_{}_unexpected_error error={}", operationName, e.getMessage(), e);
            // Any other runtime exception, such as a NullPointerException, is wrapped, so callers
            // see only the two exception types of this package.
            throw new LNbitsClient.LNbitsApiException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Get circuit breaker state for LNbits operations.
     */
    public CircuitBreakerState getLnbitsCircuitState() {
        // Each value is read separately, so the snapshot is not atomic. Resilience4j reports a
        // failure rate of -1 until the minimum number of calls is recorded.
        return new CircuitBreakerState(
                lnbitsCircuitBreaker.getName(),
                lnbitsCircuitBreaker.getState().name(),
                lnbitsCircuitBreaker.getMetrics().getFailureRate(),
                lnbitsCircuitBreaker.getMetrics().getSlowCallRate(),
                lnbitsCircuitBreaker.getMetrics().getNumberOfSuccessfulCalls(),
                lnbitsCircuitBreaker.getMetrics().getNumberOfFailedCalls()
        );
    }

    /**
     * Get circuit breaker state for LNURL operations.
     */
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

    /**
     * Circuit breaker state information.
     */
    public record CircuitBreakerState(
            String name,
            String state,
            float failureRate,
            float slowCallRate,
            long successfulCalls,
            long failedCalls
    ) {}

    /**
     * Exception thrown when Lightning service is unavailable due to circuit breaker or rate limit.
     */
    public static class LightningServiceUnavailableException extends RuntimeException {
        public LightningServiceUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
