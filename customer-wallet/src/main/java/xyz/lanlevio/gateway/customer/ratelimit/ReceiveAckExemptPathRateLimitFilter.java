package xyz.lanlevio.gateway.customer.ratelimit;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import xyz.lanlevio.gateway.security.filter.PathPrefixMatcher;
import xyz.lanlevio.gateway.security.filter.PathRateLimitFilter;

/**
 * {@link PathRateLimitFilter} that exempts the terminal receive ack ({@code POST}) from the per-path
 * window.
 *
 * <p>Shape-strict: the match is the exact ack path, not a {@code /ack} suffix, so an {@code /ack}
 * under another resource does not inherit the exemption.
 */
public class ReceiveAckExemptPathRateLimitFilter extends PathRateLimitFilter {

    public ReceiveAckExemptPathRateLimitFilter(ObjectMapper objectMapper, Map<String, Integer> pathLimits) {
        super(objectMapper, pathLimits);
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Only POST is exempt; other methods on the same path still count against the window. An
        // exempt request skips this filter entirely.
        return "POST".equals(request.getMethod()) && isReceiveAck(request.getRequestURI());
    }

    /**
     * True only for the exact terminal receive-ack path: {@code /api/v1/wallet/receive/{id}/ack},
     * which splits into 7 segments (an empty one before the leading slash, then 6) with a non-empty id.
     * Any other shape, or a malformed path, is false.
     */
    public static boolean isReceiveAck(String rawUri) {
        final String path;
        try {
            // A path the matcher rejects as malformed is not exempt, so it stays rate limited.
            path = PathPrefixMatcher.securityPath(rawUri);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        // Limit -1 keeps trailing empty segments. "/api/v1/wallet/receive/abc/ack/" gives 8
        // segments and is not exempt; the default split would drop the trailing one and give 7.
        String[] segments = path.split("/", -1);
        return segments.length == 7
                && segments[0].isEmpty()
                && "api".equals(segments[1])
                && "v1".equals(segments[2])
                && "wallet".equals(segments[3])
                && "receive".equals(segments[4])
                && !segments[5].isEmpty()
                && "ack".equals(segments[6]);
    }
}
