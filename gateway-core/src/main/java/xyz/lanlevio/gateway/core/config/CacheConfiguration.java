package xyz.lanlevio.gateway.core.config;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Cache configuration for the Gateway service using Caffeine.
 *
 * <p>This configuration enables Spring's caching abstraction and configures
 * Caffeine as the cache provider. It provides two named caches:</p>
 * <ul>
 *   <li><b>merchant-profiles</b>: 5000 entries, 10-minute TTL</li>
 *   <li><b>lnurl-pay-info</b>: 5000 entries, 5-minute TTL</li>
 * </ul>
 *
 * <p><b>Cache Configuration</b>:</p>
 * <ul>
 *   <li><b>Default Cache Size</b>: 1,000 entries per cache</li>
 *   <li><b>Default TTL</b>: 10 minutes per cache</li>
 *   <li><b>Eviction Policy</b>: Size-based and time-based</li>
 *   <li><b>Statistics</b>: Enabled for monitoring</li>
 *   <li><b>Metrics</b>: Micrometer + Caffeine metrics binder</li>
 * </ul>
 */
@Configuration
@EnableCaching(proxyTargetClass = true)
@ConditionalOnProperty(name = "gateway.cache.enabled", havingValue = "true", matchIfMissing = true)
public class CacheConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheConfiguration.class);

    /**
     * Defaults for caches without a custom configuration.
     */
    private static final int DEFAULT_MAX_SIZE = 1000;
    /**
     * Caches requested by a name not registered below get 1000 entries and a 10-minute TTL.
     */
    private static final Duration DEFAULT_TTL = Duration.ofMinutes(10);

    /**
     * Merchant profiles cache configuration.
     */
    private static final String MERCHANT_PROFILES_CACHE = "merchant-profiles";
    /**
     * expireAfterWrite removes an entry ten minutes after it was written, however often it is
     * read.
     */
    private static final int MERCHANT_PROFILES_MAX_SIZE = 5000;
    private static final Duration MERCHANT_PROFILES_TTL = Duration.ofMinutes(10);

    /**
     * LN-URL pay info cache configuration.
     */
    private static final String LNURL_PAY_INFO_CACHE = "lnurl-pay-info";
    private static final int LNURL_PAY_INFO_MAX_SIZE = 5000;
    private static final Duration LNURL_PAY_INFO_TTL = Duration.ofMinutes(5);

    /**
     * Creates Caffeine-based cache manager for the Gateway service.
     *
     * <p>Configuration includes:</p>
     * <ul>
     *   <li><b>Default cache</b>: 1,000 entries, 10-minute TTL</li>
     *   <li><b>Merchant profiles</b>: 5,000 entries, 10-minute TTL</li>
     *   <li><b>LN-URL pay info</b>: 5,000 entries, 5-minute TTL</li>
     *   <li><b>Statistics</b>: Enabled for cache metrics collection</li>
     *   <li><b>Metrics</b>: Micrometer integration when MeterRegistry is available</li>
     * </ul>
     *
     * @param meterRegistryProvider Provider for MeterRegistry (optional, for metrics)
     * @return configured CacheManager
     */
    @Bean
    public CacheManager caffeineCacheManager(ObjectProvider<MeterRegistry> meterRegistryProvider) {
        // The default builder set next is used only for caches created on demand by name. The
        // caches registered through registerNamedCache keep their own size and TTL.
        CaffeineCacheManager cacheManager = new CaffeineCacheManager();
        
        // Set default cache builder
        cacheManager.setCaffeine(
            Caffeine.newBuilder()
                .maximumSize(DEFAULT_MAX_SIZE)
                .expireAfterWrite(DEFAULT_TTL)
                .recordStats() // Enable metrics collection
        );
        
        // Null values are not cached.
        cacheManager.setAllowNullValues(false);

        // Register named caches with custom configurations
        MeterRegistry meterRegistry = meterRegistryProvider.getIfAvailable();

        // Merchant Profiles Cache
        registerNamedCache(cacheManager, MERCHANT_PROFILES_CACHE, MERCHANT_PROFILES_MAX_SIZE, MERCHANT_PROFILES_TTL, meterRegistry);

        // LN-URL Pay Info Cache
        registerNamedCache(cacheManager, LNURL_PAY_INFO_CACHE, LNURL_PAY_INFO_MAX_SIZE, LNURL_PAY_INFO_TTL, meterRegistry);

        LOGGER.info("caffeine_cache_manager_initialized default_max_size={} default_ttl_minutes={} named_caches={}",
            DEFAULT_MAX_SIZE, DEFAULT_TTL.toMinutes(), List.of(
                MERCHANT_PROFILES_CACHE,
                LNURL_PAY_INFO_CACHE
            ));

        return cacheManager;
    }

    private void registerNamedCache(
            CaffeineCacheManager cacheManager,
            String cacheName,
            int maximumSize,
            Duration ttl,
            MeterRegistry meterRegistry) {
        // Each named cache gets its own builder, so its limits never mix with the defaults.
        // Without recordStats, Caffeine reports empty statistics and the bound metrics would stay
        // at zero.
        Caffeine<Object, Object> builder = Caffeine.newBuilder()
            .maximumSize(maximumSize)
            .expireAfterWrite(ttl)
            .recordStats();
        // The cache is built once, and the same instance is both registered and monitored, so
        // metrics describe the cache actually serving requests.
        Cache<Object, Object> nativeCache = builder.build();

        cacheManager.registerCustomCache(cacheName, nativeCache);

        // Add metrics if MeterRegistry is available (optional dependency)
        if (meterRegistry != null) {
            // Throwable is caught rather than Exception so that linkage errors such as
            // NoClassDefFoundError also leave the cache usable without metrics.
            try {
                // The cache name becomes the metric tag, so each named cache reports separately.
                CaffeineCacheMetrics.monitor(meterRegistry, nativeCache, cacheName);
            } catch (Throwable t) {
                // Metrics are optional; if binder not present on classpath or incompatible at runtime,
                // continue without meter binding.
                LOGGER.warn("caffeine_meter_binder_unavailable cache={} error={}", cacheName, t.getMessage());
            }
        }
    }
}
