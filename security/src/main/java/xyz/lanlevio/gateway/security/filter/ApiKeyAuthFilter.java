package xyz.lanlevio.gateway.security.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Servlet filter for API key authentication.
 *
 * <p>Extracts the X-API-Key header, validates it against the ApiKeyStore,
 * and stores the authenticated principal in SecurityContext for downstream
 * use by rate limiting and controllers.
 *
 * <p>Security considerations:
 * <ul>
 *   <li>Failed authentication attempts are logged for monitoring</li>
 *   <li>Request ID is generated and propagated for tracing</li>
 *   <li>Excluded paths like /health skip authentication</li>
 * </ul>
 */
public class ApiKeyAuthFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyAuthFilter.class);

    private static final String API_KEY_HEADER = "X-API-Key";
    private static final String REQUEST_ID_HEADER = "X-Request-ID";
    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Infrastructure paths that NEVER authenticate via API key — health/metrics
     * probes and the API-docs surfaces. Always excluded, whatever the caller supplies.
     */
    public static final Set<String> INFRASTRUCTURE_PATHS = Set.of(
        "/health",
        "/ready",
        "/metrics",
        "/openapi",
        "/swagger-ui",
        "/actuator"
    );

    /**
     * Legacy exclusion list used by the two-argument constructor.
     *
     * @deprecated Caller-supplied exclusions should be passed via the three-argument
     *             constructor; this legacy set includes several <em>API path</em>
     *             prefixes such as {@code /api/v1/wallet}, {@code /api/v1/nostr},
     *             {@code /api/v1/voucher-purchase} and even {@code /quote}, {@code /login}
     *             and {@code /logout}.
     */
    @Deprecated
    public static final Set<String> LEGACY_EXCLUDED_PATHS = Set.of(
        // Gateway infrastructure
        "/health",
        "/ready",
        "/metrics",
        "/openapi",
        "/swagger-ui",
        "/actuator",
        "/api/v1/webhooks/event-types",
        "/api/v1/profiles",
        "/api/v1/wallet",
        "/api/v1/voucher-purchase",
        "/api/v1/atomic-purchase",
        "/api/v1/atomic-send",
        "/api/v1/dm",
        "/api/v1/nostr",
        "/api/v1/cash",
        "/api/v1/accounts/register",
        "/api/v1/accounts/check-username",
        "/api/v1/accounts/recovery",
        "/api/v1/config",
        "/api/v1/nip05",
        "/api/v1/resolve",
        "/api/v1/signing/payment-threshold",
        "/api/v1/signing/requires-cosign",
        "/api/v1/push/vapid-key",
        "/api/v1/push/subscriptions",
        "/api/v1/portal",
        "/api/v1/merchant",
        "/api/v1/auth",
        "/login",
        "/register",
        "/logout",
        "/web",
        "/css",
        "/js",
        "/images",
        "/quote",
        "/payment"
    );

    private final ApiKeyStore apiKeyStore;
    private final ObjectMapper objectMapper;
    private final Set<String> excludedPaths;

    /**
     * Two-argument constructor: the filter skips the
     * {@linkplain #LEGACY_EXCLUDED_PATHS legacy exclusion set} and logs a
     * deprecation warning.
     *
     * @param apiKeyStore    the API key store for validation
     * @param objectMapper   the JSON object mapper for error responses
     * @deprecated construct with {@link #ApiKeyAuthFilter(ApiKeyStore, ObjectMapper, Set)}
     *             and pass this service's own paths
     */
    @Deprecated
    public ApiKeyAuthFilter(ApiKeyStore apiKeyStore, ObjectMapper objectMapper) {
        // The legacy set repeats the infrastructure paths. The duplicates collapse when merged.
        this(apiKeyStore, objectMapper, LEGACY_EXCLUDED_PATHS);
        LOGGER.warn("api_key_filter_using_legacy_exclusions count={} effect=forty_prefixes_"
                        + "including_/api/v1/wallet_and_/quote_bypass_api_key_auth "
                        + "action=pass_this_services_own_exclusions_to_the_constructor",
                LEGACY_EXCLUDED_PATHS.size());
    }

    /**
     * Constructor where the caller supplies this service's own exclusion paths,
     * added on top of {@link #INFRASTRUCTURE_PATHS}.
     *
     * @param apiKeyStore   the API key store for validation
     * @param objectMapper  the JSON object mapper for error responses
     * @param excludedPaths caller-supplied path prefixes to skip API-key auth; may be null
     */
    public ApiKeyAuthFilter(ApiKeyStore apiKeyStore, ObjectMapper objectMapper, Set<String> excludedPaths) {
        this.apiKeyStore = apiKeyStore;
        this.objectMapper = objectMapper;
        // Always exclude the gateway infrastructure baseline, plus whatever the caller supplies.
        Set<String> combined = new HashSet<>(INFRASTRUCTURE_PATHS);
        if (excludedPaths != null) {
            combined.addAll(excludedPaths);
        }
        // Set.copyOf makes the result immutable and throws NullPointerException if the caller's
        // set contained a null element.
        this.excludedPaths = Set.copyOf(combined);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                   HttpServletResponse response,
                                   FilterChain filterChain) throws ServletException, IOException {

        // Generate or extract request ID for tracing
        String requestId = getOrCreateRequestId(request, response);

        // Derive the authoritative path via the shared matcher so dot-segment
        // traversal and excluded-set smuggling are closed. Malformed raw paths fail closed.
        String path;
        // This check sits outside the try, and nothing has been put in either context at this
        // point, so the early return leaves nothing to clear.
        try {
            path = PathPrefixMatcher.securityPath(request.getRequestURI());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("security_path_rejected filter=api_key reason={} method={} request_id={}",
                        e.getMessage(), request.getMethod(), requestId);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                      ErrorCode.VALIDATION_FAILED, "Malformed request path", requestId);
            return;
        }
        // The finally clears both contexts on every outcome, including excluded and
        // already-authenticated requests. This removes an authentication set by an earlier filter
        // once the chain returns.
        try {
            // Skip authentication for excluded paths
            if (isExcludedPath(request, path)) {
                LOGGER.debug("api_key_auth_skipped path={} reason=excluded_path request_id={}",
                        path, requestId);
                filterChain.doFilter(request, response);
                return;
            }

            // If an earlier filter already authenticated the request, don't require X-API-Key.
            if (SecurityContextHolder.getContext().getAuthentication() != null
                    && SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
                LOGGER.debug("api_key_auth_skipped path={} reason=already_authenticated request_id={}",
                        path, requestId);
                filterChain.doFilter(request, response);
                return;
            }

            // Extract API key from header
            String apiKey = request.getHeader(API_KEY_HEADER);

            // A blank header is reported as missing (AUTH_MISSING_API_KEY), not as invalid.
            if (apiKey == null || apiKey.isBlank()) {
                LOGGER.warn("api_key_auth_failed path={} reason=missing_api_key request_id={}",
                        path, requestId);
                sendError(response, HttpServletResponse.SC_UNAUTHORIZED,
                        ErrorCode.AUTH_MISSING_API_KEY, "API key required", requestId);
                return;
            }

            // Validate API key
            Optional<ApiKeyAuthentication> authOpt = apiKeyStore.validate(apiKey);

            if (authOpt.isEmpty()) {
                LOGGER.warn("api_key_auth_failed path={} reason=invalid_api_key request_id={}",
                        path, requestId);
                sendError(response, HttpServletResponse.SC_UNAUTHORIZED,
                        ErrorCode.AUTH_INVALID_API_KEY, "Invalid API key", requestId);
                return;
            }

            // Set authentication in both SecurityContext and Spring Security
            ApiKeyAuthentication auth = authOpt.get();
            // Both contexts are populated. HmacSignatureFilter reads this one, while Spring
            // authorization reads the holder set below.
            SecurityContext.setAuthentication(auth);

            // Convert permissions to Spring Security authorities
            List<SimpleGrantedAuthority> authorities = auth.permissions().stream()
                    .map(SimpleGrantedAuthority::new)
                    .toList();

            // Create Spring Security authentication token
            ApiKeyAuthenticationToken springAuth = new ApiKeyAuthenticationToken(auth, authorities);
            SecurityContextHolder.getContext().setAuthentication(springAuth);

            LOGGER.info("api_key_auth_success client_id={} api_key_id={} path={} method={} request_id={}",
                    auth.clientId(), auth.apiKeyId(), path, request.getMethod(), requestId);

            filterChain.doFilter(request, response);

        } finally {
            // Always clear context after request
            SecurityContext.clear();
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Gets or creates a request ID for tracing.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @return the request ID
     */
    private String getOrCreateRequestId(HttpServletRequest request, HttpServletResponse response) {
        String requestId = request.getHeader(REQUEST_ID_HEADER);
        // A client-supplied ID is echoed unchanged. Only a missing or blank one is replaced by a
        // random UUID.
        if (requestId == null || requestId.isBlank()) {
            requestId = UUID.randomUUID().toString();
        }
        // The header is set before any response body is written, so it reaches the client on every
        // outcome.
        response.setHeader(REQUEST_ID_HEADER, requestId);
        return requestId;
    }

    /**
     * Checks if the path is excluded from authentication.
     *
     * <p>First applies the shared prefix match against the excluded set. Then handles a
     * narrow carve-out: public identity lookups (e.g. /api/v1/identities/{pubkeyHex}) do
     * not require API key auth. /tokens is excluded to prevent token enumeration.
     *
     * @param request the HTTP request (used for method-aware checks)
     * @param path    the segment-resolved authoritative request path
     * @return true if excluded from authentication
     */
    private boolean isExcludedPath(HttpServletRequest request, String path) {
        if (PathPrefixMatcher.matchesAny(path, excludedPaths)) {
            return true;
        }

        return isPublicIdentityLookup(request, path);
    }

    /**
     * Allows public GET /api/v1/identities/{pubkeyHex} without API key authentication.
     *
     * <p>Anything containing /tokens is not allowed, to prevent token enumeration.
     *
     * @param request the HTTP request
     * @param path the segment-resolved authoritative request path
     * @return true if the request is a public GET identity lookup
     */
    private boolean isPublicIdentityLookup(HttpServletRequest request, String path) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        if (!path.startsWith("/api/v1/identities/")) {
            return false;
        }
        // This also rejects a final segment that starts with "tokens". For example,
        // "/api/v1/identities/tokens" has five parts but is refused here.
        if (path.contains("/tokens")) {
            return false;
        }
        // String.split drops trailing empty strings, so "/api/v1/identities/abc/" yields five
        // parts and is accepted. "/api/v1/identities/" yields four and is rejected.
        String[] parts = path.split("/");
        // parts: ["", "api", "v1", "identities", pubkeyHex] → length 5
        return parts.length == 5 && !parts[4].isBlank();
    }

    /**
     * Sends a JSON error response.
     *
     * @param response the HTTP response
     * @param status the HTTP status code
     * @param errorCode the error code
     * @param message the error message
     * @param requestId the request ID for tracing
     * @throws IOException if writing fails
     */
    private void sendError(HttpServletResponse response, int status,
                          ErrorCode errorCode, String message, String requestId) throws IOException {
        response.setStatus(status);
        response.setContentType(CONTENT_TYPE_JSON);

        ErrorResponse errorResponse = ErrorResponse.withTraceId(errorCode, message, requestId);

        try {
            objectMapper.writeValue(response.getWriter(), errorResponse);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("error_response_serialization_failed status={} code={} request_id={} error={}",
                    status, errorCode, requestId, e.toString());
            // The fallback body carries only the code and trace ID. The message is dropped.
            response.getWriter().write("{\"error\":{\"code\":\"" + errorCode + "\",\"trace_id\":\"" + requestId + "\"}}");
        }
    }

    /**
     * Spring Security authentication token for API key authentication.
     */
    private static class ApiKeyAuthenticationToken extends AbstractAuthenticationToken {

        private final ApiKeyAuthentication apiKeyAuth;

        ApiKeyAuthenticationToken(ApiKeyAuthentication apiKeyAuth,
                                 List<SimpleGrantedAuthority> authorities) {
            super(authorities);
            this.apiKeyAuth = apiKeyAuth;
            // Marked authenticated here, so the already-authenticated check above and Spring
            // authorization accept this token.
            setAuthenticated(true);
        }

        @Override
        public Object getCredentials() {
            // The raw API key is not kept in the token.
            return null;
        }

        @Override
        public Object getPrincipal() {
            // The principal is the client ID string, not the ApiKeyAuthentication object.
            return apiKeyAuth.clientId();
        }

        public ApiKeyAuthentication getApiKeyAuth() {
            return apiKeyAuth;
        }
    }
}
