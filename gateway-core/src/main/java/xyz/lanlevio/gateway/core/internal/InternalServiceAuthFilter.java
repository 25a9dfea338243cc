/*
 * Lets a request under the /internal/ security path through only with an authenticated NAP session
 * that holds the admin authority, or with a pair of service headers checked against a stored
 * credential; /internal/webhook/ paths are left to their own checks. shouldNotFilter decides
 * whether doFilterInternal runs at all. doFilterInternal tries the session first and falls back to
 * the headers only when no admin session is present. Header checks run in a fixed order: presence,
 * lookup, expiry, token hash, then allowed path. The first failure ends the request with a 401
 * JSON body instead of calling the chain, and a full pass leaves a ROLE_INTERNAL_SERVICE
 * authentication in the SecurityContext.
 */
package xyz.lanlevio.gateway.core.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.core.persistence.ServiceCredential;
import xyz.lanlevio.gateway.core.persistence.ServiceCredentialRepository;
import xyz.lanlevio.gateway.security.filter.PathPrefixMatcher;
import xyz.lanlevio.nap.spring.filter.NapSessionFilter;

/**
 * Authenticates internal service-to-service callers for {@code /internal/} paths.
 * <p>
 * Authentication methods:
 * <ol>
 *   <li>NAP session with {@code admin} permission</li>
 *   <li>Service credential headers ({@code X-Service-Id} + {@code X-Service-Token})</li>
 * </ol>
 * <p>
 * When no credentials are provided, the filter returns 401 and does not continue
 * the filter chain.
 *
 * @see ServiceCredential
 * @see ServiceCredentialRepository
 */
public class InternalServiceAuthFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalServiceAuthFilter.class);
    private static final String INTERNAL_PATH_PREFIX = "/internal/";
    private static final String PAYMENT_WEBHOOK_PATH_PREFIX = "/internal/webhook/";
    private static final String HEADER_SERVICE_ID = "X-Service-Id";
    private static final String HEADER_SERVICE_TOKEN = "X-Service-Token";

    /**
     * Source of ServiceCredential records, looked up by the X-Service-Id value; the encoder checks
     * the X-Service-Token value against the stored hash, and the mapper writes the 401 bodies.
     */
    private final ServiceCredentialRepository repository;
    private final PasswordEncoder passwordEncoder;
    private final ObjectMapper objectMapper;

    public InternalServiceAuthFilter(
            ServiceCredentialRepository repository,
            PasswordEncoder passwordEncoder,
            ObjectMapper objectMapper) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
        this.objectMapper = objectMapper;
    }

    /**
     * Returning true skips doFilterInternal: a security path of /internal/v1/x is filtered, while
     * /public/x, /internal/webhook/pay or a null path pass through untouched.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String path;
        try {
            path = PathPrefixMatcher.securityPath(request.getRequestURI());
        } catch (IllegalArgumentException e) {
            // Let doFilterInternal reject malformed encodings with a controlled auth response.
            return false;
        }
        // A null or non-internal security path skips this filter entirely, so credentials are only
        // demanded under /internal/. Inbound payment webhooks carry their own HMAC signature.
        return path == null || !path.startsWith(INTERNAL_PATH_PREFIX)
                || path.startsWith(PAYMENT_WEBHOOK_PATH_PREFIX);
    }

    /**
     * An admin NAP session is accepted even if service headers are also sent, and those headers
     * are then neither looked up nor validated.
     */
    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {

        // The raw request URI, not the security path computed in shouldNotFilter, is what gets
        // logged and passed to canAccess.
        String path = request.getRequestURI();

        // 1. Check for NAP session with admin permission
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        // Requires the exact authority string admin; a NAP token that is unauthenticated or lacks
        // it is not rejected here but falls through to the header checks.
        if (authentication instanceof NapSessionFilter.NapAuthenticationToken napToken
                && napToken.isAuthenticated()
                && napToken.getAuthorities().stream().anyMatch(a -> "admin".equals(a.getAuthority()))) {
            LOGGER.debug("internal_auth_nap_session path={} principal={}", path, napToken.getName());
            chain.doFilter(request, response);
            return;
        }

        // 2. Check for service credential headers
        String serviceId = request.getHeader(HEADER_SERVICE_ID);
        String serviceToken = request.getHeader(HEADER_SERVICE_TOKEN);

        // Blank values count as missing, so a header holding only spaces gets MISSING_CREDENTIALS
        // without a repository lookup.
        if (serviceId == null || serviceId.isBlank() || serviceToken == null || serviceToken.isBlank()) {
            LOGGER.warn("internal_auth_missing_headers path={}", path);
            writeUnauthorized(response, "MISSING_CREDENTIALS",
                    "X-Service-Id and X-Service-Token headers are required");
            return;
        }

        // 3. Look up the credential
        Optional<ServiceCredential> credentialOpt = repository.findByServiceId(serviceId);
        if (credentialOpt.isEmpty()) {
            LOGGER.warn("internal_auth_unknown_service service_id={} path={}", serviceId, path);
            writeUnauthorized(response, "UNKNOWN_SERVICE", "Unknown service credential");
            return;
        }

        // An expired credential is refused before its token is ever compared, and expiry is judged
        // against one Instant taken per request.
        ServiceCredential credential = credentialOpt.get();

        // 4. Check expiry
        Instant now = Instant.now();
        if (credential.isExpired(now)) {
            LOGGER.warn("internal_auth_expired service_id={} path={} valid_until={}",
                    serviceId, path, credential.validUntil());
            writeUnauthorized(response, "CREDENTIAL_EXPIRED", "Service credential has expired");
            return;
        }

        // 5. Verify token hash
        if (!passwordEncoder.matches(serviceToken, credential.tokenHash())) {
            // The presented token was checked by the encoder against the stored tokenHash, not by
            // string equality in this class.
            LOGGER.warn("internal_auth_token_mismatch service_id={} path={}", serviceId, path);
            writeUnauthorized(response, "TOKEN_MISMATCH", "Invalid service token");
            return;
        }

        // 6. Check path authorization
        if (!credential.canAccess(path)) {
            // A valid, unexpired credential can still be refused when its allowedPaths do not
            // cover this URI; the status is the same 401, told apart only by PATH_NOT_ALLOWED.
            LOGGER.warn("internal_auth_path_not_allowed service_id={} path={} allowed={}",
                    serviceId, path, credential.allowedPaths());
            writeUnauthorized(response, "PATH_NOT_ALLOWED", "Credential not authorized for this path");
            return;
        }

        // 7. Set authentication in SecurityContext and continue
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(
                serviceId, null, List.of(new SimpleGrantedAuthority("ROLE_INTERNAL_SERVICE")));
        // The principal is the service id and the credentials argument is null, so the token is
        // not kept in the SecurityContext; the three-argument constructor marks the authentication
        // as authenticated.
        SecurityContextHolder.getContext().setAuthentication(auth);

        LOGGER.debug("internal_auth_success service_id={} path={}", serviceId, path);
        chain.doFilter(request, response);
    }

    /**
     * Sets a 401 with a two-field JSON object, for example error_code TOKEN_MISMATCH and
     * error_message Invalid service token; every caller returns right after, so the chain is not
     * invoked.
     */
    private void writeUnauthorized(HttpServletResponse response, String errorCode, String errorMessage)
            throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json");
        // Map.of rejects null values, which holds because every caller passes literals; its
        // iteration order is unspecified, so the JSON field order may vary.
        var body = Map.of(
                "error_code", errorCode,
                "error_message", errorMessage);
        objectMapper.writeValue(response.getOutputStream(), body);
    }
}
