package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;
import java.util.List;

/**
 * Service credential for service api-token authentication.
 * Supports rotation, expiration, and per-service path authorization.
 */
public record ServiceCredential(
    String serviceId,
    String tokenHash,
    List<String> allowedPaths,
    Instant validUntil,
    Instant createdAt,
    Instant rotatedAt
) {
    /**
     * Check if credential has expired.
     *
     * @return true if the given time is after valid_until
     */
    public boolean isExpired(Instant now) {
        // A null validUntil never expires. At exactly validUntil the credential is still valid,
        // because isAfter is strict.
        return validUntil != null && now.isAfter(validUntil);
    }

    /**
     * Check if credential allows access to the given path.
     * Uses startsWith matching on path segment boundaries: allowed_paths
     * ["/service/foo"] permits "/service/foo/bar" and "/service/foo".
     * Paths containing "." or ".." segments are not matched.
     *
     * @param requestPath the request path to validate
     * @return true if path is in allowed_paths
     */
    public boolean canAccess(String requestPath) {
        if (requestPath == null || allowedPaths == null || hasDotSegment(requestPath)) {
            return false;
        }
        // A prefix only matches on a "/" boundary. "/service/foo" allows "/service/foo/bar" but
        // not "/service/foobar".
        for (String allowed : allowedPaths) {
            // Null or blank entries are skipped, so an empty entry never grants access to every
            // path.
            if (allowed != null && !allowed.isBlank()
                    && (requestPath.equals(allowed)
                        || requestPath.startsWith(allowed.endsWith("/") ? allowed : allowed + "/"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDotSegment(String path) {
        for (String segment : path.split("/", -1)) {
            // Any "." or ".." segment rejects the whole path, even when the prefix matches. For
            // example, "/service/foo/../admin" is refused.
            if (segment.equals(".") || segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
