package xyz.lanlevio.gateway.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

import xyz.lanlevio.gateway.core.internal.InternalServiceAuthFilter;
import xyz.lanlevio.gateway.core.persistence.PostgresApiKeyStore;
import xyz.lanlevio.gateway.core.security.SecureApiKeyStore;
import xyz.lanlevio.gateway.core.service.MerchantAclService;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.auth.HmacSignatureValidator;
import xyz.lanlevio.gateway.security.auth.PermissionEvaluator;
import xyz.lanlevio.gateway.security.filter.ApiKeyAuthFilter;
import xyz.lanlevio.gateway.security.filter.ClientIpResolver;
import xyz.lanlevio.gateway.security.filter.HmacSignatureFilter;
import xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter;
import xyz.lanlevio.gateway.security.filter.Nip98AuthFilter;
import xyz.lanlevio.gateway.security.filter.Nip98EventIdCache;
import xyz.lanlevio.gateway.security.filter.Nip98PermissionResolver;
import xyz.lanlevio.gateway.security.filter.PathRateLimitFilter;
import xyz.lanlevio.gateway.security.filter.RateLimitFilter;
import xyz.lanlevio.gateway.security.idempotency.IdempotencyFilter;
import xyz.lanlevio.gateway.security.idempotency.IdempotencyStore;
import xyz.lanlevio.gateway.security.idempotency.InMemoryIdempotencyStore;
import xyz.lanlevio.nap.core.AclDecision;
import xyz.lanlevio.nap.core.SessionStore;
import xyz.lanlevio.nap.server.AclResolver;
import xyz.lanlevio.nap.spring.config.NapProperties;
import xyz.lanlevio.nap.spring.filter.NapServletFilter;
import xyz.lanlevio.nap.spring.filter.NapSessionFilter;

/**
 * Central security configuration for the gateway with four filter chains:
 * <ol>
 *   <li><b>@Order(0) Management chain</b> — actuator health and info endpoints: stateless, permit-all</li>
 *   <li><b>@Order(1) WebSocket chain</b> — {@code /ws/**}: stateless, permit-all</li>
 *   <li><b>@Order(2) API chain</b> — {@code /api/**}, {@code /internal/**} and service endpoints:
 *       stateless, API key / NIP-98 / NAP auth</li>
 *   <li><b>@Order(100) Web fallback chain</b> — all other requests: form login</li>
 * </ol>
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@EnableConfigurationProperties({
        GatewaySecurityPathProperties.class,
        GatewayPathRateLimitProperties.class,
        GatewayRateLimitProperties.class
})
public class GatewaySecurityConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewaySecurityConfiguration.class);

    /**
     * Max distinct client keys tracked by the per-path rate-limiter store.
     */
    private static final int PATH_RATE_LIMIT_MAX_LIMITERS = 10_000;

    private static final Duration PATH_RATE_LIMIT_TTL = Duration.ofMinutes(15);

    /**
     * Max distinct per-IP and per-address buckets the global {@link RateLimitFilter} tracks —
     * the sibling of {@link #PATH_RATE_LIMIT_MAX_LIMITERS} for the per-route store above.
     */
    private static final int RATE_LIMIT_MAX_LIMITERS = 10_000;

    /**
     * Entry TTL for the global rate-limit store.
     */
    private static final Duration RATE_LIMIT_TTL = Duration.ofMinutes(15);

    /**
     * Floor for the NIP-98 replay cache.
     */
    private static final int DEFAULT_REPLAY_CACHE_SIZE = 10_000;

    /**
     * Peak NIP-98 request rate used by {@link #replayCacheFor} to size the replay cache to the
     * configured replay window.
     */
    private static final double NIP98_REPLAY_PEAK_REQ_PER_SEC = 100.0;

    /**
     * Hard ceiling on {@link #replayCacheFor}'s computed sizing, so a large
     * {@code nip98.time-window-seconds} can't size this cache unboundedly.
     */
    private static final long MAX_REPLAY_CACHE_SIZE = 1_000_000L;

    @Bean
    public ApiKeyAuthFilter apiKeyAuthFilter(ApiKeyStore apiKeyStore, ObjectMapper objectMapper) {
        // Inbound payment webhooks authenticate by their HMAC signature, not by API key.
        Set<String> excluded = new java.util.HashSet<>(ApiKeyAuthFilter.LEGACY_EXCLUDED_PATHS);
        excluded.add("/internal/webhook");
        return new ApiKeyAuthFilter(apiKeyStore, objectMapper, excluded);
    }

    /**
     * Global per-IP / per-client rate limit (see {@link GatewayRateLimitProperties}).
     *
     * <p>When {@code gateway.security.rate-limit.enabled=false}, this filter still runs — it is
     * always in the security-filter chain — but every tier is capped at
     * {@code Integer.MAX_VALUE} requests per minute.
     */
    @Bean
    public RateLimitFilter rateLimitFilter(ObjectMapper objectMapper,
                                           GatewayRateLimitProperties properties,
                                           GatewayPathRateLimitProperties pathProperties) {
        if (!properties.isEnabled()) {
            LOGGER.warn("rate_limit_disabled_by_configuration effect=no_service_wide_request_cap note=per_path_caps_are_a_separate_filter_and_still_apply");
            return new RateLimitFilter(objectMapper, RATE_LIMIT_MAX_LIMITERS, RATE_LIMIT_TTL,
                    Integer.MAX_VALUE, pathProperties.getTrustedProxyCount(),
                    Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        return new RateLimitFilter(objectMapper, RATE_LIMIT_MAX_LIMITERS,
                RATE_LIMIT_TTL,
                properties.getAnonymousRequestsPerMinute(),
                pathProperties.getTrustedProxyCount(),
                properties.getAuthenticatedRequestsPerMinute(),
                properties.getAddressAggregateRequestsPerMinute());
    }

    /**
     * Per-route rate limit; see {@link GatewayPathRateLimitProperties}. With an empty
     * {@code limits} map the filter matches nothing. Setting {@code address-keyed} or
     * {@code trusted-proxy-count} without any {@code limits} fails startup, since both would
     * otherwise be silently ignored.
     */
    @Bean
    public PathRateLimitFilter pathRateLimitFilter(ObjectMapper objectMapper,
                                                    GatewayPathRateLimitProperties properties) {
        if (properties.getLimits().isEmpty()) {
            if (properties.getAddressKeyed().isEmpty() && properties.getTrustedProxyCount() == 0) {
                return new PathRateLimitFilter(objectMapper);
            }
            throw new IllegalStateException("gateway.security.path-rate-limit: address-keyed or trusted-proxy-count is set but limits is empty, so both would be ignored. Note that map keys need bracket syntax: \"[/api/v1/nip05]\": 10");
        }
        return new PathRateLimitFilter(objectMapper, properties.getLimits(),
                PATH_RATE_LIMIT_MAX_LIMITERS, PATH_RATE_LIMIT_TTL,
                // Same value the global RateLimitFilter uses — these two filters sit in the same
                // request path and must key off the same client IP.
                new ClientIpResolver(properties.getTrustedProxyCount()),
                properties.getAddressKeyed());
    }

    @Bean
    public IdempotencyStore idempotencyStore() {
        return new InMemoryIdempotencyStore();
    }

    @Bean
    public IdempotencyFilter idempotencyFilter(IdempotencyStore idempotencyStore,
                                               GatewaySecurityPathProperties pathProperties) {
        return new IdempotencyFilter(idempotencyStore, pathProperties.getIdempotent());
    }

    /**
     * Permission source for {@code Nip98AuthFilter}: the permissions of an allowed
     * {@link MerchantAclService} decision for the pubkey, or none.
     */
    @Bean
    public Nip98PermissionResolver nip98PermissionResolver(MerchantAclService aclService) {
        return pubkey -> {
            AclDecision decision = aclService.resolve(null, pubkey);
            return (decision != null && decision.allowed() && decision.permissions() != null)
                    ? decision.permissions()
                    : List.of();
        };
    }

    /**
     * NIP-98 HTTP auth, with routes configured via {@link GatewaySecurityPathProperties}.
     * When {@code gateway.security.nip98.enabled} is false the filter stays in the chain, but
     * its protected and public-write route sets are empty.
     */
    @Bean
    public Nip98AuthFilter nip98AuthFilter(ObjectMapper objectMapper,
                                           GatewaySecurityPathProperties pathProperties,
                                           Nip98PermissionResolver nip98PermissionResolver,
                                           @Value("${gateway.security.nip98.enabled:true}") boolean nip98Enabled,
                                           @Value("${gateway.security.nip98.time-window-seconds:60}") long nip98TimeWindowSeconds,
                                           @Value("${gateway.security.nip98.public-base-url:}") String publicBaseUrl) {
        Set<String> protectedPaths = nip98Enabled ? pathProperties.getNip98Protected() : Set.of();
        Set<String> publicWritePaths = nip98Enabled ? pathProperties.getNip98PublicWrite() : Set.of();
        Duration timeWindow = Duration.ofSeconds(nip98TimeWindowSeconds);
        // Public-read paths are taken as configured, regardless of the enabled switch.
        Set<String> publicReadPaths = pathProperties.getNip98PublicRead();
        return new Nip98AuthFilter(objectMapper, protectedPaths, publicWritePaths,
                publicReadPaths, timeWindow, replayCacheFor(timeWindow), publicBaseUrl, nip98PermissionResolver);
    }

    /**
     * Sizes the NIP-98 filter's replay cache to the configured replay window at
     * {@link #NIP98_REPLAY_PEAK_REQ_PER_SEC}, never below {@link #DEFAULT_REPLAY_CACHE_SIZE}
     * and never beyond {@link #MAX_REPLAY_CACHE_SIZE}. Replay ids are kept for twice the
     * time window.
     */
    static Nip98EventIdCache replayCacheFor(Duration timeWindow) {
        Duration replayTtl = timeWindow.multipliedBy(2);
        long sizedForPeak = (long) Math.ceil(NIP98_REPLAY_PEAK_REQ_PER_SEC * replayTtl.toSeconds());
        int replayCacheSize = (int) Math.min(
                MAX_REPLAY_CACHE_SIZE,
                Math.max((long) DEFAULT_REPLAY_CACHE_SIZE, sizedForPeak));
        if (sizedForPeak > MAX_REPLAY_CACHE_SIZE) {
            // The configured window alone would need more than the cap: event ids may be
            // evicted while still inside the replay window.
            LOGGER.warn("nip98_replay_cache_capped requested={} cap={} window_seconds={} "
                            + "effect=event_ids_may_be_forgotten_while_still_replayable "
                            + "action=narrow_the_nip98_time_window_or_raise_the_cap_deliberately",
                    sizedForPeak, MAX_REPLAY_CACHE_SIZE, timeWindow.toSeconds());
        }
        return new Nip98EventIdCache(replayTtl, replayCacheSize);
    }

    @Bean
    public HmacSignatureFilter hmacSignatureFilter(HmacSignatureValidator validator, ObjectMapper objectMapper) {
        return new HmacSignatureFilter(validator, objectMapper);
    }

    @Bean
    public PermissionEvaluator permissionEvaluator() {
        return new PermissionEvaluator();
    }

    /**
     * Provides access to API key secrets for HMAC signature verification.
     */
    @Bean
    public HmacSignatureValidator.SecretKeyProvider hmacSecretKeyProvider(ApiKeyStore apiKeyStore) {
        if (apiKeyStore instanceof PostgresApiKeyStore postgresStore) {
            return postgresStore::findSecretByClientId;
        } else if (apiKeyStore instanceof SecureApiKeyStore secureStore) {
            return secureStore::findSecretByClientId;
        }
        return clientId -> Optional.empty();
    }

    @Bean
    public HmacSignatureValidator hmacSignatureValidator(HmacSignatureValidator.SecretKeyProvider provider) {
        return new HmacSignatureValidator(provider);
    }

    /**
     * CORS for the gateway. Production origins are fixed, extra origins come from
     * {@code gateway.core.cors.additional-origins}, and development origins are added only when
     * a dev profile is active. Wildcard patterns are rejected outright, since credentials are
     * allowed.
     */
    private CorsConfigurationSource corsConfigurationSource(Environment environment) {
        boolean dev = DevProfiles.isDevProfileActive(environment.getActiveProfiles());

        CorsConfiguration api = new CorsConfiguration();
        List<String> origins = new ArrayList<>(List.of(
                "https://app.example",
                "https://account.app.example",
                "https://customer.app.example",
                "https://merchant.app.example"
        ));

        String configured = environment.getProperty("gateway.core.cors.additional-origins", "");
        if (!configured.isBlank()) {
            Arrays.stream(configured.split(","))
                    .map(String::trim)
                    .filter(origin -> !origin.isEmpty())
                    .forEach(origins::add);
        }

        if (dev) {
            origins.addAll(List.of(
                    "https://dev.devhost.example",
                    "https://dev.app.example",
                    "http://localhost:9545",
                    "http://localhost:3000"));
        }

        // Only exact origins are accepted; to cover a new host, name it explicitly in
        // additional-origins.
        List<String> wildcards = origins.stream().filter(origin -> origin.contains("*")).toList();
        if (!wildcards.isEmpty()) {
            throw new IllegalStateException(
                    "gateway.core.cors.additional-origins must name exact origins, not patterns: "
                            + wildcards);
        }

        LOGGER.info("cors_origins count={} dev_profile={} wildcards=none", origins.size(), dev);

        api.setAllowedOrigins(origins);
        api.setAllowedMethods(Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"));
        api.setAllowedHeaders(Arrays.asList(
                "Authorization",
                "Content-Type",
                "X-API-Key",
                "X-Idempotency-Key",
                "Idempotency-Key",
                "X-Request-ID",
                "X-Requested-With",
                "Accept",
                "Origin",
                "X-Step-Up-Token"
        ));
        api.setExposedHeaders(Arrays.asList(
                "Content-Type",
                "X-Request-ID",
                "X-Idempotency-Key",
                "X-Client-Mint-Refusal",
                "X-Client-Mint-Retryable"
        ));
        api.setAllowCredentials(true);
        api.setMaxAge(3600L);

        // Empty configuration: no cross-origin access to internal endpoints.
        CorsConfiguration internal = new CorsConfiguration();

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/internal/**", internal);
        source.registerCorsConfiguration("/api/**", api);
        return source;
    }

    /**
     * Strict security headers for the management, WebSocket and API chains: a deny-all CSP
     * and no-cache responses.
     */
    private static void hardenHeaders(HttpSecurity http) throws Exception {
        http.headers(headers -> headers
                .contentTypeOptions(Customizer.withDefaults())
                .frameOptions(frame -> frame.deny())
                .httpStrictTransportSecurity(hsts -> hsts
                        .includeSubDomains(true)
                        .preload(true)
                        .maxAgeInSeconds(63_072_000))
                .referrerPolicy(referrer -> referrer
                        .policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN))
                .contentSecurityPolicy(csp -> csp.policyDirectives(
                        "default-src 'none'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'"))
                .permissionsPolicyHeader(permissions -> permissions.policy(
                        "geolocation=(), camera=(), microphone=(), payment=()"))
                .cacheControl(Customizer.withDefaults())
        );
    }

    /**
     * Security headers for the web fallback chain: a same-origin CSP so portal pages can load
     * their own resources.
     */
    private static void hardenWebHeaders(HttpSecurity http) throws Exception {
        http.headers(headers -> headers
                .contentTypeOptions(Customizer.withDefaults())
                .frameOptions(frame -> frame.deny())
                .httpStrictTransportSecurity(hsts -> hsts
                        .includeSubDomains(true)
                        .preload(true)
                        .maxAgeInSeconds(63_072_000))
                .referrerPolicy(referrer -> referrer
                        .policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN))
                .contentSecurityPolicy(csp -> csp.policyDirectives(
                        "default-src 'self'; "
                        + "frame-ancestors 'none'; "
                        + "object-src 'none'; "
                        + "base-uri 'self'; "
                        + "form-action 'self'"))
                .permissionsPolicyHeader(permissions -> permissions.policy(
                        "geolocation=(), camera=(), microphone=(), payment=()"))
        );
    }

    /**
     * Management chain — the actuator health and info endpoints matched by
     * {@link EndpointRequest#to(String...)}. Stateless and permit-all, with CORS and CSRF
     * disabled. All other actuator endpoints fall through to the API chain, which requires
     * authentication for them.
     */
    @Bean
    @Order(0)
    public SecurityFilterChain managementSecurityFilterChain(HttpSecurity http) throws Exception {
        hardenHeaders(http);

        http
                .securityMatcher(EndpointRequest.to("health", "info"))
                .cors(AbstractHttpConfigurer::disable)
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(sm -> sm
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .anyRequest().permitAll());

        return http.build();
    }

    /**
     * WebSocket chain — {@code /ws/**}.
     *
     * <p>This chain permits the upgrade request; no authentication is done here.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain webSocketSecurityFilterChain(HttpSecurity http) throws Exception {
        hardenHeaders(http);

        http
                .securityMatcher("/ws/**")
                .cors(AbstractHttpConfigurer::disable)
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(sm -> sm
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .anyRequest().permitAll());

        return http.build();
    }

    /**
     * API chain — covers {@code /api/**}, {@code /internal/**}, health, metrics, OpenAPI,
     * Swagger and actuator paths.
     *
     * <p>Stateless session management with NAP, NIP-98, API key and HMAC authentication,
     * rate limiting and idempotency. Public endpoints are permit-all; everything else
     * requires authentication.
     */
    @Bean
    @Order(2)
    public SecurityFilterChain apiSecurityFilterChain(HttpSecurity http,
            ApiKeyAuthFilter apiKeyAuthFilter,
            Nip98AuthFilter nip98AuthFilter,
            HmacSignatureFilter hmacSignatureFilter,
            RateLimitFilter rateLimitFilter,
            PathRateLimitFilter pathRateLimitFilter,
            IdempotencyFilter idempotencyFilter,
            SessionStore sessionStore,
            AclResolver aclResolver,
            NapProperties napProperties,
            @Value("${gateway.core.edge-shared-secret:}") String edgeSharedSecret,
            ObjectProvider<InternalServiceAuthFilter> internalServiceAuthFilterProvider,
            Environment environment) throws Exception {
        NapServletFilter napServletFilter =
                new NapServletFilter("/api/v1/auth/complete", napProperties.maxBodyBytes());
        hardenHeaders(http);
        NapSessionFilter napSessionFilter = new NapSessionFilter(
                sessionStore,
                aclResolver,
                napProperties.cookie().name(),
                napProperties.protectedPathPrefixes(),
                java.time.Duration.ofSeconds(napProperties.aclRefreshIntervalSeconds()));

        http
                .securityMatcher(
                        "/api/**",
                        "/internal/**",
                        "/health",
                        "/ready",
                        "/metrics",
                        "/openapi",
                        "/swagger-ui/**",
                        "/actuator/**"
                )
                .cors(cors -> cors.configurationSource(corsConfigurationSource(environment)))
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(sm -> sm
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers(HttpMethod.GET, "/api/v1/identities/{name}").permitAll()
                        .requestMatchers("/api/v1/identities/**").authenticated()
                        .requestMatchers(
                                "/health",
                                "/ready",
                                "/metrics",
                                "/openapi",
                                "/swagger-ui/**",
                                "/actuator/health",
                                "/actuator/info",
                                "/api/v1/webhooks/event-types",
                                "/api/v1/profiles/payment-methods",
                                "/api/v1/wallet/receive",
                                "/api/v1/wallet/token/metadata",
                                "/api/v1/wallet/vouchers/split/preview",
                                "/api/v1/wallet/vouchers/split",
                                "/api/v1/wallet/vouchers/consolidate",
                                "/api/v1/wallet/redeem",
                                "/api/v1/voucher-purchase/**",
                                "/api/v1/atomic-purchase/**",
                                "/api/v1/atomic-send/**",
                                "/api/v1/atomic/**",
                                "/api/v1/payment-receipts/**",
                                "/api/v1/config/_diag/**",
                                "/api/v1/dm/tokens/**",
                                "/api/v1/config",
                                "/api/v1/config/",
                                "/api/v1/accounts/register",
                                "/api/v1/accounts/check-username",
                                "/api/v1/accounts/recovery/**",
                                "/api/v1/signing/payment-threshold",
                                "/api/v1/signing/requires-cosign",
                                "/api/v1/push/vapid-key",
                                "/api/v1/push/subscriptions/**",
                                "/api/v1/resolve/**",
                                "/api/v1/nip05/check/**",
                                "/api/v1/merchant/identity/username-availability",
                                "/api/v1/auth/**"
                        ).permitAll()
                        // Payment webhooks authenticate by HMAC signature in the controller.
                        .requestMatchers("/internal/webhook/**").permitAll()
                        .requestMatchers("/internal/**").authenticated()
                        .requestMatchers("/api/v1/cash/**").permitAll()
                        .requestMatchers("/api/v1/profiles/**").permitAll()
                        .requestMatchers("/api/v1/wallet/**").permitAll()
                        .requestMatchers("/api/v1/nostr/**").permitAll()
                        .requestMatchers("/api/v1/portal/**").permitAll()
                        .requestMatchers("/api/v1/merchant/**").permitAll()
                        .anyRequest().authenticated()
                )
                .addFilterBefore(apiKeyAuthFilter, UsernamePasswordAuthenticationFilter.class)
                // NIP-98 runs before API key auth; the NAP servlet and session filters and the
                // edge proxy auth filter run ahead of it.
                .addFilterBefore(nip98AuthFilter, ApiKeyAuthFilter.class)
                .addFilterBefore(napSessionFilter, Nip98AuthFilter.class)
                .addFilterBefore(napServletFilter, NapSessionFilter.class)
                .addFilterBefore(new NapProxyAuthFilter(edgeSharedSecret, "GATEWAY_CORE_EDGE_SHARED_SECRET"),
                        Nip98AuthFilter.class)
                .addFilterAfter(hmacSignatureFilter, ApiKeyAuthFilter.class)
                .addFilterAfter(rateLimitFilter, HmacSignatureFilter.class)
                // Per-route rate limit runs after the global one, so it only ever sees traffic
                // that already cleared the global bucket — it can't be made to bypass it, only to
                // tighten it for specific paths.
                .addFilterAfter(pathRateLimitFilter, RateLimitFilter.class)
                // Idempotency runs after rate limiting and before the request reaches the controller.
                .addFilterAfter(idempotencyFilter, PathRateLimitFilter.class);

        // Register InternalServiceAuthFilter only if the bean exists.
        InternalServiceAuthFilter internalServiceAuthFilter = internalServiceAuthFilterProvider.getIfAvailable();
        if (internalServiceAuthFilter != null) {
            http.addFilterBefore(internalServiceAuthFilter, ApiKeyAuthFilter.class);
        }

        return http.build();
    }

    /**
     * Web fallback chain — all remaining requests.
     *
     * <p>Used for the portal's session-based UI. Stateful sessions with CSRF
     * and form-based login.
     */
    @Bean
    @Order(100)
    public SecurityFilterChain webFallbackSecurityFilterChain(HttpSecurity http,
                                                              Environment environment) throws Exception {
        hardenWebHeaders(http);

        http
                .cors(cors -> cors.configurationSource(corsConfigurationSource(environment)))
                .csrf(csrf -> csrf
                        .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse()))
                .authorizeHttpRequests(auth -> auth
                        // Public endpoints
                        .requestMatchers(
                                "/login",
                                "/register",
                                "/logout",
                                "/css/**",
                                "/js/**",
                                "/images/**",
                                "/error"
                        ).permitAll()
                        // Protected portal endpoints
                        .requestMatchers("/web/**").authenticated()
                        .anyRequest().permitAll()
                )
                .formLogin(form -> form
                        .loginPage("/login")
                        .loginProcessingUrl("/login")
                        .defaultSuccessUrl("/web/dashboard", true)
                        .failureUrl("/login?error=true")
                        .usernameParameter("email")
                        .passwordParameter("password")
                        .permitAll()
                )
                .logout(logout -> logout
                        .logoutUrl("/logout")
                        .logoutSuccessUrl("/login?logout=true")
                        .permitAll()
                );

        return http.build();
    }

}
