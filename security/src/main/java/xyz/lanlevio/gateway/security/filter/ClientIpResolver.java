package xyz.lanlevio.gateway.security.filter;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Resolves the client address of a request behind a known number of trusted proxies.
 *
 * <p>Each trusted proxy appends the address it received the request from to
 * {@code X-Forwarded-For}. With {@code trustedProxyCount = n}, the client is therefore the
 * n-th entry from the right; entries further left were written by the client itself and are
 * not trusted. With {@code n = 0}, or when the header holds fewer than n entries, the socket
 * peer address is used.</p>
 */
public class ClientIpResolver {

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private final int trustedProxyCount;

    public ClientIpResolver(int trustedProxyCount) {
        this.trustedProxyCount = Math.max(0, trustedProxyCount);
    }

    public String resolve(HttpServletRequest request) {
        if (trustedProxyCount > 0) {
            String forwardedFor = request.getHeader(X_FORWARDED_FOR);
            if (forwardedFor != null && !forwardedFor.isBlank()) {
                String[] hops = forwardedFor.split(",");
                if (hops.length >= trustedProxyCount) {
                    String client = hops[hops.length - trustedProxyCount].trim();
                    if (!client.isEmpty()) {
                        return client;
                    }
                }
            }
        }
        return request.getRemoteAddr();
    }
}
