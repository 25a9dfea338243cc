package xyz.lanlevio.gateway.security.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.web.filter.OncePerRequestFilter;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.HmacSignatureValidator;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Servlet filter for HMAC signature validation.
 *
 * <p>Validates the X-Signature header when present. This filter should run
 * AFTER ApiKeyAuthFilter as it depends on the authenticated client context.
 *
 * <p>The timestamp is passed to the validator for replay protection; an
 * expired timestamp is reported as a distinct error code.
 *
 * <p>Headers:
 * <ul>
 *   <li>X-Signature: HMAC signature</li>
 *   <li>X-Timestamp: numeric timestamp</li>
 * </ul>
 */
public class HmacSignatureFilter extends OncePerRequestFilter {

    private static final String SIGNATURE_HEADER = "X-Signature";
    private static final String TIMESTAMP_HEADER = "X-Timestamp";
    private static final String REQUEST_ID_HEADER = "X-Request-ID";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private final HmacSignatureValidator validator;
    private final ObjectMapper objectMapper;

    /**
     * Constructs the filter with required dependencies.
     *
     * @param validator HMAC signature validator
     * @param objectMapper JSON mapper for error responses
     */
    public HmacSignatureFilter(HmacSignatureValidator validator, ObjectMapper objectMapper) {
        this.validator = validator;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                  HttpServletResponse response,
                                  FilterChain filterChain) throws ServletException, IOException {

        // Check if HMAC validation is requested
        String signature = request.getHeader(SIGNATURE_HEADER);

        // If no signature header, skip HMAC validation (allow request to proceed)
        if (signature == null || signature.isBlank()) {
            filterChain.doFilter(request, response);
            return;
        }

        // Signature present - validate the full HMAC chain
        String timestampHeader = request.getHeader(TIMESTAMP_HEADER);
        // Every failure here returns 401 with AUTH_INVALID_SIGNATURE, except an expired timestamp.
        if (timestampHeader == null || timestampHeader.isBlank()) {
            sendError(response, ErrorCode.AUTH_INVALID_SIGNATURE, "Missing timestamp",
                    pickRequestId(request, response));
            return;
        }

        // Parse timestamp
        long timestamp;
        try {
            // parseLong accepts an optional sign but rejects decimals, whitespace and values
            // beyond the long range.
            timestamp = Long.parseLong(timestampHeader);
        } catch (NumberFormatException e) {
            sendError(response, ErrorCode.AUTH_INVALID_SIGNATURE, "Invalid timestamp format",
                    pickRequestId(request, response));
            return;
        }

        // Get authenticated client from SecurityContext
        Optional<ApiKeyAuthentication> authOpt = SecurityContext.getAuthentication();

        if (authOpt.isEmpty()) {
            sendError(response, ErrorCode.AUTH_INVALID_SIGNATURE,
                    "Signature supplied but no client identity to verify it against",
                    pickRequestId(request, response));
            return;
        }

        ApiKeyAuthentication auth = authOpt.get();
        // An existing wrapper is reused rather than wrapped again. The same instance is what goes
        // down the chain at the end.
        CachedBodyRequestWrapper wrappedRequest = (request instanceof CachedBodyRequestWrapper wrapper)
                ? wrapper
                : new CachedBodyRequestWrapper(request);

        // Sign/verify against the segment-resolved authoritative path.
        // Rejects traversal/smuggling.
        String signedPath;
        try {
            // The same path derivation as ApiKeyAuthFilter is used, so the client must sign the
            // resolved path, not the raw URI.
            signedPath = PathPrefixMatcher.securityPath(wrappedRequest.getRequestURI());
        } catch (IllegalArgumentException e) {
            sendError(response, ErrorCode.AUTH_INVALID_SIGNATURE,
                    "Malformed request path", pickRequestId(request, response));
            return;
        }

        // getRequestURI excludes the query string, so query parameters are not covered by the
        // signature.
        HmacSignatureValidator.ValidationResult validation = validator.validate(
                new HmacSignatureValidator.SignatureRequest(
                        auth.clientId(),
                        signature,
                        timestamp,
                        wrappedRequest.getMethod(),
                    signedPath,
                        HmacSignatureValidator.hashBody(wrappedRequest.getCachedBody())
                )
        );

        if (!validation.valid()) {
            // Only TIMESTAMP_EXPIRED gets its own code. Every other validator failure maps to
            // AUTH_INVALID_SIGNATURE.
            ErrorCode errorCode =
                    validation.failureReason() == HmacSignatureValidator.ValidationResult.FailureReason.TIMESTAMP_EXPIRED
                            ? ErrorCode.AUTH_SIGNATURE_EXPIRED
                            : ErrorCode.AUTH_INVALID_SIGNATURE;

            sendError(response, errorCode, validation.message(),
                    pickRequestId(request, response));
            return;
        }

        filterChain.doFilter(wrappedRequest, response);
    }

    /**
     * Sends a JSON error response.
     *
     * @param response HTTP response
     * @param errorCode error code
     * @param message error message
     * @param requestId request ID for tracing
     * @throws IOException if writing fails
     */
    private void sendError(HttpServletResponse response, ErrorCode errorCode,
                          String message, String requestId) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType(CONTENT_TYPE_JSON);
        response.setHeader(REQUEST_ID_HEADER, requestId);

        ErrorResponse errorResponse = ErrorResponse.withTraceId(errorCode, message, requestId);
        // Unlike ApiKeyAuthFilter, there is no fallback body here. A serialization failure
        // propagates out of the filter.
        objectMapper.writeValue(response.getWriter(), errorResponse);
    }

    /**
     * Determines the request ID to use for error responses, reusing any
     * value already stored by an upstream filter.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @return request ID
     */
    private String pickRequestId(HttpServletRequest request, HttpServletResponse response) {
        // The ID already placed on the response by ApiKeyAuthFilter is preferred, so error bodies
        // and headers share one trace ID.
        String requestId = response.getHeader(REQUEST_ID_HEADER);
        if (requestId == null || requestId.isBlank()) {
            requestId = request.getHeader(REQUEST_ID_HEADER);
        }
        if (requestId == null || requestId.isBlank()) {
            requestId = UUID.randomUUID().toString();
        }
        response.setHeader(REQUEST_ID_HEADER, requestId);
        return requestId;
    }
}
