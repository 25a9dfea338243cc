package xyz.lanlevio.gateway.portal.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import xyz.lanlevio.gateway.portal.rest.client.GatewayCoreClient;
import xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter;
import xyz.lanlevio.gateway.security.filter.Nip98AuthFilter;
import xyz.lanlevio.gateway.security.filter.Nip98EventIdCache;
import xyz.lanlevio.gateway.security.filter.Nip98PermissionResolver;
import xyz.lanlevio.gateway.security.filter.RateLimitFilter;

/**
 * Security wiring for {@code portal-rest}.
 *
 * <p>Brings the NIP-98 {@link Nip98AuthFilter}, the edge shared-secret
 * {@link NapProxyAuthFilter} and the {@link RateLimitFilter} into the portal's
 * filter chain, alongside a separate stateless chain for actuator endpoints.</p>
 */
@Configuration
@org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity
public class PortalSecurityConfiguration {

    private static final int RATE_LIMIT_MAX_LIMITERS = 10_000;
    private static final Duration RATE_LIMIT_TTL = Duration.ofMinutes(15);

    /* Path prefixes that require NIP-98 authentication when it is enabled. */
    private static final Set<String> NIP98_PROTECTED_PATHS = Set.of(
            "/api/v1/portal/",
            "/api/v1/policies/",
            "/api/v1/dev-vouchers/",
            "/api/v1/wallet/vouchers/"
    );

    /**
     * GET paths that stay readable without a NIP-98 header. If a NIP-98 header
     * is present it is passed to the filter for verification.
     */
    private static final Set<String> NIP98_PUBLIC_READ_PATHS = Set.of(
            "/api/v1/portal/cashback/public/",
            "/api/v1/portal/cashback/by-code/",
            // The SSE stream authenticates by its stream token: EventSource cannot sign NIP-98.
            "/api/v1/portal/events"
    );

    /**
     * When false, the NIP-98 filter is still installed but gets no protected paths.
     */
    @Value("${gateway.security.nip98.enabled:true}")
    private boolean nip98Enabled;

    // Turns the rate-limit filter on or off in the portal chain.
    @Value("${gateway.security.rate-limit.enabled:true}")
    private boolean rateLimitEnabled;

    // Shared secret for the edge proxy; empty by default. Also named by the
    // GATEWAY_PORTAL_EDGE_SHARED_SECRET variable handed to NapProxyAuthFilter.
    @Value("${gateway.portal.edge-shared-secret:}")
    private String edgeSharedSecret;

    /** Merchant permission resolver backed by Core's identity endpoint. */
    @Bean
    public Nip98PermissionResolver portalNip98PermissionResolver(GatewayCoreClient gatewayCoreClient) {
        // Resolved permissions are cached for 60 seconds.
        Cache<String, List<String>> cache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofSeconds(60))
                .maximumSize(10_000)
                .build();

        // A blank pubkey returns an empty list without calling Core. Only successful lookups are
        // cached, for up to 60 seconds after write and across at most 10,000 pubkeys. When Core
        // returns empty, nothing is cached, so the next request for that pubkey asks Core again. A
        // permission change can take up to 60 seconds to show.
        return pubkey -> {
            if (pubkey == null || pubkey.isBlank()) {
                return List.of();
            }
            List<String> cached = cache.getIfPresent(pubkey);
            if (cached != null) {
                return cached;
            }
            return gatewayCoreClient.merchantPermissions(pubkey)
                    .map(perms -> {
                        cache.put(pubkey, perms);
                        return perms;
                    })
                    .orElseGet(List::of);
        };
    }

    /** NIP-98 authentication filter wired with the portal's protected paths. */
    @Bean
    public Nip98AuthFilter portalNip98AuthFilter(
            ObjectMapper objectMapper,
            Nip98PermissionResolver portalNip98PermissionResolver) {
        // When NIP-98 is disabled the protected set is empty; the public-read
        // set is passed either way.
        Set<String> protectedPaths = nip98Enabled ? NIP98_PROTECTED_PATHS : Set.of();
        // The protected set is the only argument here that depends on nip98Enabled.
        return new Nip98AuthFilter(
                objectMapper,
                protectedPaths,
                Set.of(),
                NIP98_PUBLIC_READ_PATHS,
                Duration.ofSeconds(60),
                new Nip98EventIdCache(),
                null,
                portalNip98PermissionResolver
        );
    }

    /** Rate limiter with configurable per-minute limits. */
    @Bean
    public RateLimitFilter portalRateLimitFilter(
            ObjectMapper objectMapper,
            @Value("${gateway.security.rate-limit.authenticated-requests-per-minute:300}") int authenticatedMaxPerIp,
            @Value("${gateway.security.rate-limit.anonymous-requests-per-minute:60}")      int anonymousMaxPerIp,
            @Value("${gateway.security.rate-limit.address-aggregate-requests-per-minute:3000}") int addressAggregateMaxPerIp,
            // Number of trusted upstream proxies in front of the portal.
            @Value("${gateway.security.path-rate-limit.trusted-proxy-count:0}") int trustedProxyCount) {
        // The constructor takes its ints by position, and the order is anonymous limit, proxy
        // count, then authenticated and aggregate limits. Swapping them still compiles, so keep
        // this order.
        return new RateLimitFilter(
                objectMapper,
                RATE_LIMIT_MAX_LIMITERS,
                RATE_LIMIT_TTL,
                anonymousMaxPerIp,
                trustedProxyCount,
                authenticatedMaxPerIp,
                addressAggregateMaxPerIp
        );
    }

    /**
     * Order 0 is evaluated first and matches actuator endpoints only. Requests it matches never
     * reach the portal chain, so the edge-secret, NIP-98 and rate-limit filters don't apply to
     * them.
     */
    @Bean
    @Order(0)
    SecurityFilterChain managementSecurityFilterChain(HttpSecurity http) throws Exception {
        http
                .securityMatcher(EndpointRequest.toAnyEndpoint())
                .csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll());
        return http.build();
    }

    @Bean
    @Order(1)
    SecurityFilterChain portalSecurityFilterChain(
            HttpSecurity http,
            Nip98AuthFilter portalNip98AuthFilter,
            RateLimitFilter portalRateLimitFilter) throws Exception {
        // The four API prefixes are permitAll at this layer. Access control for them rests on the
        // filters added below. Keep these patterns in step with NIP98_PROTECTED_PATHS.
        http
                .csrf(csrf -> csrf.disable())
                .httpBasic(httpBasic -> httpBasic.disable())
                .formLogin(formLogin -> formLogin.disable())
                .logout(logout -> logout.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers("/actuator/health", "/actuator/info").permitAll()
                        // The error dispatch carries a handler's status (e.g. @ResponseStatus 501)
                        // and runs after the authentication filters have cleared the context.
                        .requestMatchers("/error").permitAll()
                        .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()
                        .requestMatchers(
                                "/api/v1/portal/**",
                                "/api/v1/policies/**",
                                "/api/v1/dev-vouchers/**",
                                "/api/v1/wallet/vouchers/**")
                        .permitAll()
                        .anyRequest().authenticated()
                )
                .anonymous(org.springframework.security.config.Customizer.withDefaults());

        // Filter ordering: the edge shared-secret filter runs before the NIP-98
        // filter, which runs before UsernamePasswordAuthenticationFilter; the
        // rate limiter, when enabled, runs after the NIP-98 filter.
        http.addFilterBefore(portalNip98AuthFilter, UsernamePasswordAuthenticationFilter.class);
        // Positioning relative to Nip98AuthFilter.class needs that filter already added to this
        // chain. The NIP-98 line must therefore stay above this one and above the rate-limit line.
        http.addFilterBefore(new NapProxyAuthFilter(
                edgeSharedSecret, "GATEWAY_PORTAL_EDGE_SHARED_SECRET"), Nip98AuthFilter.class);
        if (rateLimitEnabled) {
            // When disabled, the RateLimitFilter bean is still built but is left out of this
            // chain.
            http.addFilterAfter(portalRateLimitFilter, Nip98AuthFilter.class);
        }
        return http.build();
    }
}
