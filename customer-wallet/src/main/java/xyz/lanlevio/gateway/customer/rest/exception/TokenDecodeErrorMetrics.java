package xyz.lanlevio.gateway.customer.rest.exception;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.HandlerMapping;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;

/**
 * Micrometer counter for {@link ErrorCode#WALLET_INVALID_TOKEN} (WALLET_003 / HTTP 400 token-decode failures).
 * <p>
 * Cardinality discipline:
 * <ul>
 * <li>Tags are limited to <code>path</code> and <code>error_code</code> (always
 *     {@code WALLET_003} for this counter).</li>
 * <li>The {@code path} value is the matched route template
 *     (the {@code HandlerMapping#BEST_MATCHING_PATTERN_ATTRIBUTE} request attribute),
 *     falling back to the request URI, truncated to a maximum length.</li>
 * </ul>
 */
final class TokenDecodeErrorMetrics {

    static final String COUNTER_NAME = "imani_gateway_customer_token_decode_errors_total";
    static final String COUNTER_DESCRIPTION =
            "Count of token-decode failures (HTTP 400 + error code WALLET_003) by request path";
    static final String TAG_PATH = "path";
    static final String TAG_ERROR_CODE = "error_code";
    static final String UNKNOWN_PATH = "unknown";

    /** Cap path-tag length to limit cardinality. */
    private static final int MAX_PATH_LENGTH = 100;

    private final MeterRegistry registry;

    TokenDecodeErrorMetrics(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Record a single WALLET_003 failure for the current request.
     *
     * @param request the current HTTP request (used to pull the matched route template)
     */
    void recordWallet003(HttpServletRequest request) {
        // A null registry is accepted at construction, so recording silently does nothing rather
        // than throwing.
        if (registry == null) {
            return; // No-op when the registry is not available.
        }
        // Micrometer returns the already registered counter for the same name and tags, so
        // repeated calls increment one series per distinct path. Every new path value adds a
        // series.
        Counter.builder(COUNTER_NAME)
                .description(COUNTER_DESCRIPTION)
                .tag(TAG_PATH, resolvePath(request))
                .tag(TAG_ERROR_CODE, ErrorCode.WALLET_INVALID_TOKEN.getCode())
                .register(registry)
                .increment();
    }

    private static String resolvePath(HttpServletRequest request) {
        if (request == null) {
            return UNKNOWN_PATH;
        }
        // The route template collapses every id under a route into one tag value, instead of one
        // value per concrete URI.
        Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        // A missing, non-String or empty attribute falls through to the raw URI.
        if (pattern instanceof String s && !s.isEmpty()) {
            return truncate(s);
        }
        String uri = request.getRequestURI();
        if (uri == null || uri.isEmpty()) {
            return UNKNOWN_PATH;
        }
        return truncate(uri);
    }

    /**
     * Only the first 100 UTF-16 chars are kept; for example, a 130-char URI is cut to 100 and its
     * last 30 are dropped.
     */
    private static String truncate(String value) {
        if (value.length() <= MAX_PATH_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_PATH_LENGTH);
    }
}
