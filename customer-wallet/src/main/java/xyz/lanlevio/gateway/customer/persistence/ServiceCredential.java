/*
 * Holds a service's stored credential and answers whether it has expired and which request paths
 * it may reach.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.List;

public record ServiceCredential(
        String serviceId,
        String tokenHash,
        List<String> allowedPaths,
        Instant validUntil,
        Instant createdAt,
        Instant rotatedAt
) {
    public boolean isExpired(Instant now) {
        // A null validUntil never expires, and at exactly validUntil the credential is still
        // valid.
        return validUntil != null && now.isAfter(validUntil);
    }

    public boolean canAccess(String requestPath) {
        if (requestPath == null || allowedPaths == null) {
            return false;
        }
        return allowedPaths.stream()
                .filter(allowed -> allowed != null && !allowed.isBlank())
                .anyMatch(allowed -> isAtOrBelow(requestPath, allowed));
    }

    /**
     * Matches a configured resource path at its exact location or anywhere below a
     * directory boundary.
     */
    private static boolean isAtOrBelow(String requestPath, String allowed) {
        // The added trailing slash enforces a segment boundary: allowed "/api" admits "/api" and
        // "/api/x" but not "/apix".
        String directory = allowed.endsWith("/") ? allowed : allowed + "/";
        return requestPath.equals(allowed) || requestPath.startsWith(directory);
    }
}
