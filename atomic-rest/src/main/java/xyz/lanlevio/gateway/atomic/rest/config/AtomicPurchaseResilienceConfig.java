/*
 * Builds resilience4j circuit breaker and rate limiter registries with one named configuration per
 * external dependency. It then exposes each named instance as its own bean and wires the LNbits
 * ones into ResilientLNbitsClient. The registries must be set up first, since the per-instance
 * beans look their instances up by the name constants. These beans exist unless
 * gateway.atomic-purchase.enabled is set to something other than true; a missing property counts
 * as enabled.
 */
package xyz.lanlevio.gateway.atomic.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.atomic.rest.lnbits.LNbitsClient;
import xyz.lanlevio.gateway.atomic.rest.lnbits.ResilientLNbitsClient;

/**
 * Resilience configuration for atomic purchase external dependencies.
 *
 * <p>Configures circuit breakers and rate limiters for:</p>
 * <ul>
 *   <li>LNbits API</li>
 *   <li>LNURL</li>
 *   <li>Nostr</li>
 *   <li>customer-wallet-service</li>
 * </ul>
 */
@Configuration
@ConditionalOnProperty(name = "gateway.atomic-purchase.enabled", havingValue = "true", matchIfMissing = true)
public class AtomicPurchaseResilienceConfig {

    /** Circuit breaker name for LNbits API. */
    public static final String LNBITS_CIRCUIT_BREAKER = "lnbits";

    /** Circuit breaker name for LNURL resolution. */
    public static final String LNURL_CIRCUIT_BREAKER = "lnurl";

    /** Circuit breaker name for Nostr. */
    public static final String NOSTR_CIRCUIT_BREAKER = "nostr";

    /** Circuit breaker name for customer-wallet-service HTTP client. */
    public static final String WALLET_CIRCUIT_BREAKER = "customer-wallet";

    /** Rate limiter name for LNbits API. */
    public static final String LNBITS_RATE_LIMITER = "lnbits";

    /** Rate limiter name for LNURL resolution. */
    public static final String LNURL_RATE_LIMITER = "lnurl";

    /**
     * Creates the circuit breaker registry with configured circuit breakers.
     */
    @Bean
    public CircuitBreakerRegistry circuitBreakerRegistry() {
        // LNbits circuit breaker
        CircuitBreakerConfig lnbitsConfig = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(10)
                .minimumNumberOfCalls(5)
                .failureRateThreshold(50)
                .waitDurationInOpenState(Duration.ofSeconds(30))
                .permittedNumberOfCallsInHalfOpenState(3)
                .slowCallDurationThreshold(Duration.ofSeconds(5))
                .slowCallRateThreshold(80)
                .build();

        // LNURL circuit breaker
        CircuitBreakerConfig lnurlConfig = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(10)
                .minimumNumberOfCalls(3)
                .failureRateThreshold(40)
                .waitDurationInOpenState(Duration.ofSeconds(60))
                .permittedNumberOfCallsInHalfOpenState(2)
                .slowCallDurationThreshold(Duration.ofSeconds(10))
                .slowCallRateThreshold(70)
                .build();

        // Nostr circuit breaker
        CircuitBreakerConfig nostrConfig = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(20)
                .minimumNumberOfCalls(5)
                .failureRateThreshold(60)
                .waitDurationInOpenState(Duration.ofSeconds(45))
                .permittedNumberOfCallsInHalfOpenState(3)
                .slowCallDurationThreshold(Duration.ofSeconds(8))
                .slowCallRateThreshold(75)
                .build();

        // customer-wallet-service circuit breaker
        CircuitBreakerConfig walletConfig = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(10)
                .minimumNumberOfCalls(5)
                .failureRateThreshold(50)
                .waitDurationInOpenState(Duration.ofSeconds(30))
                .permittedNumberOfCallsInHalfOpenState(3)
                .slowCallDurationThreshold(Duration.ofSeconds(5))
                .slowCallRateThreshold(80)
                .build();

        // A registry built with defaults hands out a default-configured breaker for any name not
        // registered below, so a lookup under an unregistered name still succeeds but without
        // these settings.
        CircuitBreakerRegistry registry = CircuitBreakerRegistry.ofDefaults();
        // LNbits: over the last 10 calls, once at least 5 are recorded, a failure rate of 50% or
        // more opens the breaker; 3 failures in 5 calls is 60% and opens it. It then rejects calls
        // for 30 seconds before letting 3 trial calls through, and it also opens when 80% of calls
        // take longer than 5 seconds.
        registry.circuitBreaker(LNBITS_CIRCUIT_BREAKER, CircuitBreakerConfig.from(lnbitsConfig).build());
        // LNURL trips sooner and rests longer: 2 failures among its first 3 calls is about 67%,
        // above its 40% threshold, and opens it for 60 seconds.
        registry.circuitBreaker(LNURL_CIRCUIT_BREAKER, CircuitBreakerConfig.from(lnurlConfig).build());
        // Nostr uses a wider window of 20 calls and opens only at 60% failures, waiting 45 seconds
        // before 3 trial calls.
        registry.circuitBreaker(NOSTR_CIRCUIT_BREAKER, CircuitBreakerConfig.from(nostrConfig).build());
        // The wallet breaker uses the same numbers as the LNbits one.
        registry.circuitBreaker(WALLET_CIRCUIT_BREAKER, CircuitBreakerConfig.from(walletConfig).build());

        return registry;
    }

    /**
     * Creates the rate limiter registry with configured rate limiters.
     */
    @Bean
    public RateLimiterRegistry rateLimiterRegistry() {
        // LNbits rate limiter: 50 requests per second
        RateLimiterConfig lnbitsConfig = RateLimiterConfig.custom()
                .limitRefreshPeriod(Duration.ofSeconds(1))
                .limitForPeriod(50)
                .timeoutDuration(Duration.ofSeconds(5))
                .build();

        // LNURL rate limiter: 10 requests per second
        RateLimiterConfig lnurlConfig = RateLimiterConfig.custom()
                .limitRefreshPeriod(Duration.ofSeconds(1))
                .limitForPeriod(10)
                .timeoutDuration(Duration.ofSeconds(10))
                .build();

        RateLimiterRegistry registry = RateLimiterRegistry.ofDefaults();
        // LNbits allows 50 permits per one-second period; a 51st call in the same second waits for
        // the next period. A caller that cannot get a permit within 5 seconds is rejected with
        // RequestNotPermitted.
        registry.rateLimiter(LNBITS_RATE_LIMITER, RateLimiterConfig.from(lnbitsConfig).build());
        // LNURL allows 10 calls per second and lets a caller wait up to 10 seconds for a permit.
        registry.rateLimiter(LNURL_RATE_LIMITER, RateLimiterConfig.from(lnurlConfig).build());

        return registry;
    }

    /**
     * Provides the LNbits circuit breaker bean.
     */
    @Bean
    public CircuitBreaker lnbitsCircuitBreaker(CircuitBreakerRegistry registry) {
        // Returns the instance registered above under the same name, so it shares state with any
        // other user of the registry.
        return registry.circuitBreaker(LNBITS_CIRCUIT_BREAKER);
    }

    /**
     * Provides the LNURL circuit breaker bean.
     */
    @Bean
    public CircuitBreaker lnurlCircuitBreaker(CircuitBreakerRegistry registry) {
        return registry.circuitBreaker(LNURL_CIRCUIT_BREAKER);
    }

    /**
     * Provides the Nostr circuit breaker bean.
     */
    @Bean
    public CircuitBreaker nostrCircuitBreaker(CircuitBreakerRegistry registry) {
        return registry.circuitBreaker(NOSTR_CIRCUIT_BREAKER);
    }

    /**
     * Provides the customer-wallet-service circuit breaker bean.
     */
    @Bean
    public CircuitBreaker walletCircuitBreaker(CircuitBreakerRegistry registry) {
        return registry.circuitBreaker(WALLET_CIRCUIT_BREAKER);
    }

    /**
     * Provides the LNbits rate limiter bean.
     */
    @Bean
    public RateLimiter lnbitsRateLimiter(RateLimiterRegistry registry) {
        // Same lookup by name in the rate limiter registry, so this bean and the registry share
        // one limiter.
        return registry.rateLimiter(LNBITS_RATE_LIMITER);
    }

    /**
     * Provides the LNURL rate limiter bean.
     */
    @Bean
    public RateLimiter lnurlRateLimiter(RateLimiterRegistry registry) {
        return registry.rateLimiter(LNURL_RATE_LIMITER);
    }

    /**
     * Provides a RestTemplate for LNbits HTTP calls.
     */
    @Bean(name = "lnbitsRestTemplate")
    @Primary
    public RestTemplate lnbitsRestTemplate() {
        // Marked primary, so any RestTemplate injected without a qualifier gets this
        // default-configured instance; CustomerWalletClient builds its own and does not use it.
        return new RestTemplate();
    }

    /**
     * Provides the LNbits REST client.
     */
    @Bean
    public LNbitsClient lnbitsClient(
            @Qualifier("lnbitsRestTemplate") RestTemplate lnbitsRestTemplate,
            ObjectMapper objectMapper,
            AtomicPurchaseProperties properties
    ) {
        return new LNbitsClient(
                lnbitsRestTemplate,
                objectMapper,
                properties.escrow().lnbitsUrl()
        );
    }

    /**
     * Provides the resilient LNbits client wrapper.
     */
    @Bean
    public ResilientLNbitsClient resilientLNbitsClient(
            LNbitsClient lnbitsClient,
            CircuitBreaker lnbitsCircuitBreaker,
            CircuitBreaker lnurlCircuitBreaker,
            RateLimiter lnbitsRateLimiter,
            RateLimiter lnurlRateLimiter
    ) {
        // Several CircuitBreaker and RateLimiter beans exist, so Spring matches these parameters
        // to beans by name; the names equal the bean method names above, and renaming either side
        // breaks the match.
        return new ResilientLNbitsClient(
                lnbitsClient,
                lnbitsCircuitBreaker,
                lnurlCircuitBreaker,
                lnbitsRateLimiter,
                lnurlRateLimiter
        );
    }

}
