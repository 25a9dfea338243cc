/*
 * Authenticates service-to-service calls under /internal/v1/ before they reach the rest of the
 * chain. shouldNotFilter limits the filter to that prefix. doFilterInternal reads the two headers
 * and loads the credential through the repository. It then rejects with a 401 JSON body at the
 * first failing check, in the order headers, known service, expiry, token hash, allowed path. Only
 * when every check passes does it put an authenticated token in the SecurityContextHolder and
 * continue the chain. Each rejection returns without calling the chain, so the request goes no
 * further.
 */
package xyz.lanlevio.gateway.customer.internal;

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

import xyz.lanlevio.gateway.customer.persistence.ServiceCredential;
import xyz.lanlevio.gateway.customer.persistence.ServiceCredentialRepository;

/**
 * Service-to-service authentication filter for {@code /internal/v1/**} paths.
 *
 * <p>Reads {@code X-Service-Id} and {@code X-Service-Token} headers, looks up the
 * credential by service id, verifies the token against its stored hash, and
 * checks that the request path is allowed for the credential.
 *
 * <p>On success, sets {@code SecurityContextHolder} with a {@link UsernamePasswordAuthenticationToken}
 * so downstream Spring Security config can match on {@code ROLE_INTERNAL_SERVICE}.
 *
 * <p>Failure reason codes: {@code TOKEN_MISMATCH}, {@code UNKNOWN_SERVICE}, {@code PATH_NOT_ALLOWED},
 * {@code CREDENTIAL_EXPIRED}, {@code MISSING_CREDENTIALS}.
 */
public class InternalServiceAuthFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalServiceAuthFilter.class);

    /**
     * The trailing slash is part of the prefix: "/internal/v1/wallet/x" is filtered, while
     * "/internal/v1" alone is not.
     */
    private static final String INTERNAL_PATH_PREFIX = "/internal/v1/";
    private static final String HEADER_SERVICE_ID = "X-Service-Id";
    private static final String HEADER_SERVICE_TOKEN = "X-Service-Token";

    private final ServiceCredentialRepository repository;
    private final PasswordEncoder passwordEncoder;
    private final ObjectMapper objectMapper;

    public InternalServiceAuthFilter(final ServiceCredentialRepository repository,
                                     final PasswordEncoder passwordEncoder,
                                     final ObjectMapper objectMapper) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
        this.objectMapper = objectMapper;
    }

    @Override
    protected boolean shouldNotFilter(final HttpServletRequest request) {
        final String path = request.getRequestURI();
        // Returning true means the filter is skipped. A null URI is treated as outside the
        // internal area.
        return path == null || !path.startsWith(INTERNAL_PATH_PREFIX);
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {

        final String path = request.getRequestURI();
        final String serviceId = request.getHeader(HEADER_SERVICE_ID);
        final String serviceToken = request.getHeader(HEADER_SERVICE_TOKEN);

        // Blank values count as missing, so a header sent as "  " fails here rather than reaching
        // the repository or the encoder.
        if (serviceId == null || serviceId.isBlank() || serviceToken == null || serviceToken.isBlank()) {
            LOGGER.warn("internal_auth_missing_headers path={}", path);
            writeUnauthorized(response, "MISSING_CREDENTIALS",
                    "X-Service-Id and X-Service-Token headers are required");
            return;
        }

        final Optional<ServiceCredential> credentialOpt = repository.findByServiceId(serviceId);
        if (credentialOpt.isEmpty()) {
            LOGGER.warn("internal_auth_unknown_service service_id={} path={}", serviceId, path);
            writeUnauthorized(response, "UNKNOWN_SERVICE", "Unknown service credential");
            return;
        }

        final ServiceCredential credential = credentialOpt.get();

        final Instant now = Instant.now();
        // Expiry is checked before the token, so an expired credential reports CREDENTIAL_EXPIRED
        // even when the presented token is also wrong.
        if (credential.isExpired(now)) {
            LOGGER.warn("internal_auth_expired service_id={} path={} valid_until={}",
                    serviceId, path, credential.validUntil());
            writeUnauthorized(response, "CREDENTIAL_EXPIRED", "Service credential has expired");
            return;
        }

        // The credential was found by service id alone. This is the step that ties the presented
        // token to that id, by having the encoder check the header value against the stored hash.
        if (!passwordEncoder.matches(serviceToken, credential.tokenHash())) {
            LOGGER.warn("internal_auth_token_mismatch service_id={} path={}", serviceId, path);
            writeUnauthorized(response, "TOKEN_MISMATCH", "Invalid service token");
            return;
        }

        // The path rules live in ServiceCredential.canAccess. Reaching this check means the token
        // is valid, so PATH_NOT_ALLOWED tells the caller it is known but not allowed on this path.
        if (!credential.canAccess(path)) {
            LOGGER.warn("internal_auth_path_not_allowed service_id={} path={} allowed={}",
                    serviceId, path, credential.allowedPaths());
            writeUnauthorized(response, "PATH_NOT_ALLOWED", "Credential not authorized for this path");
            return;
        }

        // The three-argument constructor marks the token as authenticated. The principal is the
        // service id string, the credentials are null since the token was already verified, and
        // ROLE_INTERNAL_SERVICE is the only authority granted.
        final UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(
                serviceId,
                null,
                List.of(new SimpleGrantedAuthority("ROLE_INTERNAL_SERVICE"))
        );
        SecurityContextHolder.getContext().setAuthentication(auth);

        LOGGER.debug("internal_auth_success service_id={} path={}", serviceId, path);
        chain.doFilter(request, response);
    }

    private void writeUnauthorized(final HttpServletResponse response,
                                   final String errorCode,
                                   final String errorMessage) throws IOException {
        // Status and content type are set before the body is written, since they cannot change
        // once the output stream commits the response. error_code and error_message are the two
        // keys of every rejection body.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json");
        final Map<String, Object> body = Map.of(
                "error_code", errorCode,
                "error_message", errorMessage
        );
        objectMapper.writeValue(response.getOutputStream(), body);
    }
}
