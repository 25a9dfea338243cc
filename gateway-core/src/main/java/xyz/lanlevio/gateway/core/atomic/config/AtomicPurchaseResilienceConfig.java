/*
 * Builds the Resilience4j circuit breakers and rate limiters, a pooled HTTP client and the LNbits
 * client beans used by atomic purchases, and binds both atomic property records. Tuned breakers
 * and limiters are first registered by name in their registries; the single-instance bean methods
 * then fetch them by the same name constants, so they receive the tuned instances rather than
 * library defaults. The pooled RestTemplate feeds LNbitsClient, which ResilientLNbitsClient wraps
 * together with the LNbits and LNURL breakers and limiters. The whole configuration loads unless
 * gateway.atomic-purchase.enabled is set to something other than true.
 */
package xyz.lanlevio.gateway.core.atomic.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.time.Duration;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.core.atomic.lnbits.LNbitsClient;
import xyz.lanlevio.gateway.core.atomic.lnbits.ResilientLNbitsClient;

/**
 * Configuration for resilience patterns on atomic purchase external service calls.
 * <p>
 * Uses Resilience4j circuit breaker and rate limiter patterns to protect against:
 * <ul>
 *   <li>LNbits service outages</li>
 *   <li>Nostr relay failures</li>
 *   <li>LNURL resolution issues</li>
 *   <li>Customer wallet payment failures</li>
 * </ul>
 */
@Configuration
@EnableConfigurationProperties({AtomicPurchaseProperties.class, AtomicSendProperties.class})
@ConditionalOnProperty(name = "gateway.atomic-purchase.enabled", havingValue = "true", matchIfMissing = true)
public class AtomicPurchaseResilienceConfig {

    // Circuit breaker names
    public static final String LNBITS_CIRCUIT_BREAKER = "lnbits";
    // Each breaker name is a key in the CircuitBreakerRegistry; the bean methods below look
    // instances up by these same constants, so changing a value here changes which registered
    // instance they receive.
    public static final String LNURL_CIRCUIT_BREAKER = "lnurl";
    public static final String NOSTR_CIRCUIT_BREAKER = "nostr";
    public static final String WALLET_CIRCUIT_BREAKER = "customer-wallet";

    // Rate limiter names
    public static final String LNBITS_RATE_LIMITER = "lnbits";
    // Rate limiter names live in a separate registry, so sharing the strings lnbits and lnurl with
    // the breaker names causes no collision.
    public static final String LNURL_RATE_LIMITER = "lnurl";

    /**
     * Circuit breaker registry with per-service configurations.
     * <p>
     * Configuration:
     * <ul>
     *   <li>LNbits: 50% failure threshold, 30s wait, slow call detection at 5s</li>
     *   <li>LNURL: lower threshold (40%), longest wait (60s)</li>
     *   <li>Nostr: higher threshold (60%), larger sliding window (20), 45s wait</li>
     *   <li>Wallet: 50% failure threshold, 30s wait</li>
     * </ul>
     */
    @Bean
    public CircuitBreakerRegistry circuitBreakerRegistry() {
        // LNbits - critical escrow service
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

        // LNURL - external resolution service (HTTP timeouts expected)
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

        // Nostr relay - unreliable service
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

        // Customer wallet - user-facing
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

        // Starts from library defaults; a name not registered below would get a breaker with
        // default settings if it were later requested from this registry.
        CircuitBreakerRegistry registry = CircuitBreakerRegistry.ofDefaults();

        // Worked example for LNbits: in the 10-call count window, once at least 5 calls are
        // recorded, 5 failures of 10 give 50% and the breaker opens; it then rejects calls for 30
        // s before letting 3 trial calls through. Calls slower than 5 s count as slow, and an 80%
        // slow rate also opens it.
        registry.circuitBreaker(LNBITS_CIRCUIT_BREAKER, CircuitBreakerConfig.from(lnbitsConfig).build());
        // LNURL trips sooner: once 3 calls are recorded, 2 failures (67%) exceed the 40% threshold
        // while 1 failure (33%) keeps it closed, and once open it waits 60 s.
        registry.circuitBreaker(LNURL_CIRCUIT_BREAKER, CircuitBreakerConfig.from(lnurlConfig).build());
        // Nostr tolerates more: its 20-call window needs the failure rate to reach 60%, for
        // example 12 failures of 20, before opening.
        registry.circuitBreaker(NOSTR_CIRCUIT_BREAKER, CircuitBreakerConfig.from(nostrConfig).build());
        registry.circuitBreaker(WALLET_CIRCUIT_BREAKER, CircuitBreakerConfig.from(walletConfig).build());

        return registry;
    }

    /**
     * Rate limiter registry for external service calls.
     * <p>
     * Rate limits prevent overwhelming external services:
     * <ul>
     *   <li>LNbits: 50 calls/sec</li>
     *   <li>LNURL: 10 calls/sec</li>
     * </ul>
     */
    @Bean
    public RateLimiterRegistry rateLimiterRegistry() {
        // LNbits rate limiter
        RateLimiterConfig lnbitsConfig = RateLimiterConfig.custom()
                .limitRefreshPeriod(Duration.ofSeconds(1))
                .limitForPeriod(50)
                .timeoutDuration(Duration.ofSeconds(5))
                .build();

        // LNURL rate limiter
        RateLimiterConfig lnurlConfig = RateLimiterConfig.custom()
                .limitRefreshPeriod(Duration.ofSeconds(1))
                .limitForPeriod(10)
                .timeoutDuration(Duration.ofSeconds(10))
                .build();

        // Limiters not registered below would fall back to the library default settings.
        RateLimiterRegistry registry = RateLimiterRegistry.ofDefaults();

        // LNbits hands out 50 permits per one-second period; the 51st caller in a period waits up
        // to 5 s for the next refresh and is rejected if no permit frees up in time. LNURL allows
        // 10 per second with a 10 s wait.
        registry.rateLimiter(LNBITS_RATE_LIMITER, RateLimiterConfig.from(lnbitsConfig).build());
        registry.rateLimiter(LNURL_RATE_LIMITER, RateLimiterConfig.from(lnurlConfig).build());

        return registry;
    }

    // Circuit breaker beans

    @Bean
    public CircuitBreaker lnbitsCircuitBreaker(CircuitBreakerRegistry registry) {
        // Returns the instance already registered by circuitBreakerRegistry, since that bean is
        // injected here; every lookup of this name shares the same breaker state.
        return registry.circuitBreaker(LNBITS_CIRCUIT_BREAKER);
    }

    @Bean
    public CircuitBreaker lnurlCircuitBreaker(CircuitBreakerRegistry registry) {
        return registry.circuitBreaker(LNURL_CIRCUIT_BREAKER);
    }

    @Bean
    public CircuitBreaker nostrCircuitBreaker(CircuitBreakerRegistry registry) {
        return registry.circuitBreaker(NOSTR_CIRCUIT_BREAKER);
    }

    @Bean
    public CircuitBreaker walletCircuitBreaker(CircuitBreakerRegistry registry) {
        return registry.circuitBreaker(WALLET_CIRCUIT_BREAKER);
    }

    // Rate limiter beans

    @Bean
    public RateLimiter lnbitsRateLimiter(RateLimiterRegistry registry) {
        // Same lookup for the limiter, so callers share one permit budget per period.
        return registry.rateLimiter(LNBITS_RATE_LIMITER);
    }

    @Bean
    public RateLimiter lnurlRateLimiter(RateLimiterRegistry registry) {
        return registry.rateLimiter(LNURL_RATE_LIMITER);
    }

    // HTTP client configuration

    /**
     * HTTP client for LNbits API calls.
     * <p>
     * Configuration:
     * <ul>
     *   <li>Connection timeout: 5s</li>
     *   <li>Response timeout: 30s</li>
     *   <li>Pool size: 100 total connections, 50 per route, 30s connection TTL</li>
     *   <li>Expired and idle (30s) connection eviction enabled</li>
     * </ul>
     */
    @Bean(name = "lnbitsRestTemplate")
    @Primary
    public RestTemplate lnbitsRestTemplate() {
        // Pool caps: 100 connections overall and 50 to a single host, so LNbits alone can hold at
        // most half the pool; connections older than 30 s are not reused.
        PoolingHttpClientConnectionManager connectionManager =
                PoolingHttpClientConnectionManagerBuilder.create()
                        .setMaxConnTotal(100)
                        .setMaxConnPerRoute(50)
                        .setConnectionTimeToLive(TimeValue.ofSeconds(30))
                        .build();

        // Connecting and leasing a pooled connection are each capped at 5 s and waiting for
        // response data at 30 s, which bounds how long one call can block.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(5))
                .setConnectionRequestTimeout(Timeout.ofSeconds(5))
                .setResponseTimeout(Timeout.ofSeconds(30))
                .build();

        // Eviction runs a background task that closes expired connections and those idle for 30 s,
        // so they are not handed out again.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .evictExpiredConnections()
                .evictIdleConnections(TimeValue.ofSeconds(30))
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory =
                new HttpComponentsClientHttpRequestFactory(httpClient);

        // Marked @Primary, so this template is also injected wherever a RestTemplate is needed
        // without a qualifier.
        return new RestTemplate(requestFactory);
    }

    @Bean
    public LNbitsClient lnbitsClient(@Qualifier("lnbitsRestTemplate") RestTemplate lnbitsRestTemplate,
                                      ObjectMapper objectMapper,
                                      AtomicPurchaseProperties properties) {
        // Escrow is never null after the AtomicPurchaseProperties constructor, and its URL falls
        // back to the local default there when unset.
        return new LNbitsClient(
                lnbitsRestTemplate,
                objectMapper,
                properties.escrow().lnbitsUrl()
        );
    }

    @Bean
    public ResilientLNbitsClient resilientLNbitsClient(
            LNbitsClient lnbitsClient,
            CircuitBreaker lnbitsCircuitBreaker,
            CircuitBreaker lnurlCircuitBreaker,
            RateLimiter lnbitsRateLimiter,
            RateLimiter lnurlRateLimiter) {
        // Several CircuitBreaker and RateLimiter beans exist, so Spring matches each parameter to
        // the bean of the same name; renaming either side breaks that match.
        return new ResilientLNbitsClient(
                lnbitsClient,
                lnbitsCircuitBreaker,
                lnurlCircuitBreaker,
                lnbitsRateLimiter,
                lnurlRateLimiter
        );
    }
}
