/*
 * Builds the customer gateway's Spring Security setup: a NIP-98 authentication filter with its
 * path sets, a per-path rate-limit filter, a default-deny CORS source and two filter chains. The
 * management chain at order 0 claims only actuator endpoints, and every other request falls to the
 * customer chain at order 1. The customer chain sets hardening headers, stateless sessions and
 * path authorization rules. It then places the optional internal-service filter, the NIP-98
 * filter, an edge proxy filter and the rate limiter around the username-password filter position.
 */
package xyz.lanlevio.gateway.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

import xyz.lanlevio.gateway.customer.internal.InternalServiceAuthFilter;
import xyz.lanlevio.gateway.customer.ratelimit.ReceiveAckExemptPathRateLimitFilter;
import xyz.lanlevio.gateway.security.filter.NapProxyAuthFilter;
import xyz.lanlevio.gateway.security.filter.Nip98AuthFilter;
import xyz.lanlevio.gateway.security.filter.Nip98EventIdCache;
import xyz.lanlevio.gateway.security.filter.PathRateLimitFilter;

@Configuration
public class CustomerSecurityConfiguration {

    /**
     * Empty string when the property is unset; it is handed, together with an environment variable
     * name, to the edge proxy filter built in the customer chain.
     */
    @Value("${gateway.customer.edge-shared-secret:}")
    private String edgeSharedSecret;

    @Bean
    Nip98AuthFilter nip98AuthFilter(
            ObjectMapper objectMapper,
            @Value("${gateway.security.nip98.enabled:true}") boolean nip98Enabled,
            @Value("${gateway.security.nip98.public-base-url:}") String publicBaseUrl) {
        // Setting gateway.security.nip98.enabled to false empties only the protected set; the
        // public write and read sets and the filter itself are still built and registered.
        Set<String> protectedPaths = nip98Enabled
                ? Set.of("/api/v1/wallet", "/api/v1/dm", "/api/v1/nostr", "/api/v1/profiles")
                : Set.of();
        Set<String> publicWritePaths = Set.of(
                "/api/v1/wallet/receive",
                "/api/v1/wallet/token/metadata",
                "/api/v1/wallet/token/validate",
                "/api/v1/wallet/vouchers/split/preview",
                "/api/v1/wallet/vouchers/split",
                "/api/v1/wallet/vouchers/consolidate",
                "/api/v1/wallet/redeem",
                "/api/v1/nostr/query",
                "/api/v1/wallet/sync/emergency");
        Set<String> publicReadPaths = Set.of(
                "/api/v1/nostr/events",
                "/api/v1/nostr/search",
                "/api/v1/nostr/profiles");
        // A null or blank public base URL is passed as null; any other value is passed trimmed, so
        // a value with surrounding spaces loses them.
        return new Nip98AuthFilter(objectMapper, protectedPaths, publicWritePaths, publicReadPaths,
                // NIP-98 request-freshness window.
                Duration.ofSeconds(60),
                new Nip98EventIdCache(),
                publicBaseUrl != null && !publicBaseUrl.isBlank() ? publicBaseUrl.trim() : null);
    }

    @Bean
    PathRateLimitFilter customerPathRateLimitFilter(
            ObjectMapper objectMapper,
            @Value("${gateway.customer.ratelimit.vouchers:20}") int vouchersLimit) {
        // Map.of rejects null values and duplicate keys at construction. Only the voucher limit is
        // configurable, defaulting to 20, while the other three values are fixed.
        Map<String, Integer> pathLimits = Map.of(
                "/api/v1/dm/tokens", 30,
                "/api/v1/wallet/receive", 10,
                "/api/v1/wallet/send", 20,
                "/api/v1/wallet/vouchers", vouchersLimit);
        // The bean is declared as PathRateLimitFilter, but the instance is the receive-ack-exempt
        // subtype; the customer chain places it after the NIP-98 filter.
        return new ReceiveAckExemptPathRateLimitFilter(objectMapper, pathLimits);
    }

    /**
     * CORS for the customer gateway.
     *
     * <p>Browser cross-origin access is <em>default-deny</em>: an empty/unset
     * {@code gateway.customer.cors.allowed-origins} allows no origin. An allowlist must name
     * exact origins; any value containing {@code "*"} is rejected.
     */
    static CorsConfigurationSource customerCorsConfigurationSource(String allowedOrigins) {
        CorsConfiguration configuration = new CorsConfiguration();
        // Splits on commas, trims each entry and drops empty ones. For example, "origin-a,
        // ,origin-b" yields two origins, and a null or blank setting yields an empty list.
        List<String> origins = (allowedOrigins == null || allowedOrigins.isBlank())
                ? List.of()
                : Arrays.stream(allowedOrigins.split(","))
                .map(String::trim)
                .filter(origin -> !origin.isEmpty())
                .toList();
        // Any entry containing an asterisk aborts with IllegalStateException, whether it is a lone
        // wildcard or a partial pattern. Because the customer chain bean calls this method, a bad
        // value fails context startup.
        if (origins.stream().anyMatch(origin -> origin.contains("*"))) {
            throw new IllegalStateException(
                    "gateway.customer.cors.allowed-origins must name exact origins, not patterns");
        }
        // Explicit origins only; unset allowed-origins == default-deny.
        configuration.setAllowedOrigins(origins);
        // With no origins, only the empty origin list is set, and methods, headers, credentials
        // and max age stay unset. Spring's CorsConfiguration rejects every origin when its
        // allowed-origin list is empty.
        if (!origins.isEmpty()) {
            configuration.setAllowedMethods(List.of("GET", "POST", "PUT", "DELETE"));
            configuration.setAllowedHeaders(List.of("Authorization", "Content-Type", "X-Request-ID", "Idempotency-Key"));
            // Credentials are enabled only together with exact origins; Spring refuses
            // allowCredentials combined with a "*" origin, which the earlier check already
            // excludes.
            configuration.setAllowCredentials(true);
            // CORS preflight cache lifetime.
            configuration.setMaxAge(Duration.ofMinutes(30));
        }
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/api/**", configuration);
        return source;
    }

    @Bean
    @Order(0)
    SecurityFilterChain managementSecurityFilterChain(HttpSecurity http) throws Exception {
        // The security matcher limits this chain to actuator endpoints. Order 0 makes Spring try
        // it before the customer chain, so those requests never pass through the customer chain's
        // rules or filters.
        http
                // Actuator endpoints: stateless, no CSRF, not authenticated at this layer.
                .securityMatcher(EndpointRequest.toAnyEndpoint())
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll());
        return http.build();
    }

    @Bean
    @Order(1)
    SecurityFilterChain customerSecurityFilterChain(
            HttpSecurity http,
            ObjectProvider<InternalServiceAuthFilter> internalServiceAuthFilterProvider,
            Nip98AuthFilter nip98AuthFilter,
            PathRateLimitFilter customerPathRateLimitFilter,
            @Value("${gateway.customer.cors.allowed-origins:}") String corsAllowedOrigins) throws Exception {
        http
                .headers(headers -> headers
                        .contentSecurityPolicy(csp -> csp.policyDirectives(
                                "default-src 'none'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'"))
                        .frameOptions(frame -> frame.deny())
                        .httpStrictTransportSecurity(hsts -> hsts.includeSubDomains(true).maxAgeInSeconds(31536000))
                        .referrerPolicy(referrer ->
                                referrer.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.NO_REFERRER))
                        .permissionsPolicyHeader(permissions -> permissions.policy(
                                "geolocation=(), microphone=(), camera=(), payment=()")))
                // Explicit, default-deny CORS source. See customerCorsConfigurationSource(...).
                .cors(cors -> cors.configurationSource(customerCorsConfigurationSource(corsAllowedOrigins)))
                .csrf(AbstractHttpConfigurer::disable)
                .httpBasic(AbstractHttpConfigurer::disable)
                .formLogin(AbstractHttpConfigurer::disable)
                .logout(AbstractHttpConfigurer::disable)
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers("/actuator/health").permitAll()
                        .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()
                        // Payment webhooks authenticate by HMAC signature in the controller.
                        .requestMatchers("/internal/webhook/**").permitAll()
                        .requestMatchers("/internal/v1/**").authenticated()
                        .requestMatchers("/api/**").permitAll()
                        .requestMatchers("/ws/**").permitAll()
                        .anyRequest().authenticated());

        // getIfAvailable returns null when no InternalServiceAuthFilter bean exists, and the chain
        // is then built without that filter.
        InternalServiceAuthFilter internalServiceAuthFilter = internalServiceAuthFilterProvider.getIfAvailable();
        if (internalServiceAuthFilter != null) {
            http.addFilterBefore(internalServiceAuthFilter, UsernamePasswordAuthenticationFilter.class);
        }
        // The NIP-98 filter must be added before the next two calls, because Spring Security can
        // only place a filter relative to a filter class that already has a registered order.
        http.addFilterBefore(nip98AuthFilter, UsernamePasswordAuthenticationFilter.class);
        // The edge proxy filter is created here rather than as a bean and sits ahead of the NIP-98
        // filter; it receives the secret read from gateway.customer.edge-shared-secret.
        http.addFilterBefore(
                new NapProxyAuthFilter(edgeSharedSecret, "GATEWAY_CUSTOMER_EDGE_SHARED_SECRET"),
                Nip98AuthFilter.class);
        // Placing the rate limiter after the NIP-98 filter means it sees each request only after
        // that filter has run.
        http.addFilterAfter(customerPathRateLimitFilter, Nip98AuthFilter.class);
        return http.build();
    }
}
