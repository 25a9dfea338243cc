package xyz.lanlevio.gateway.security.auth;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps HTTP endpoints to required permissions.
 *
 * <p>This class defines the permission requirements for each API endpoint pattern.
 * It supports both exact path matching and wildcard patterns for flexible access control.</p>
 *
 * <h2>Permission Hierarchy</h2>
 * <ul>
 *   <li>{@code admin} - Full access to all endpoints</li>
 *   <li>{@code *} - Wildcard permission (same as admin)</li>
 *   <li>Specific permissions - Access only to specific resource types</li>
 * </ul>
 *
 * <h2>Standard Permissions</h2>
 * <ul>
 *   <li>{@code identity:read} - Read identity information</li>
 *   <li>{@code identity:write} - Create, import, unlock identities</li>
 *   <li>{@code identity:delete} - Delete identities (for finer-grained control)</li>
 *   <li>{@code policy:read} - Read policy configurations</li>
 *   <li>{@code policy:write} - Create, modify policies</li>
 *   <li>{@code policy:delete} - Delete policies</li>
 *   <li>{@code token:read} - Read token information</li>
 *   <li>{@code token:write} - Create tokens</li>
 *   <li>{@code token:revoke} - Revoke/invalidate tokens</li>
 *   <li>{@code signing:sign} - Sign Nostr events</li>
 *   <li>{@code signing:encrypt} - Encrypt messages</li>
 *   <li>{@code signing:decrypt} - Decrypt messages</li>
 *   <li>{@code admin} - Administrative operations</li>
 * </ul>
 *
 * @see ApiKeyAuthentication#hasPermission(String)
 */
public class PermissionEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionEvaluator.class);

    /** Permission for reading identity information */
    public static final String IDENTITY_READ = "identity:read";

    /** Permission for creating/modifying identities */
    public static final String IDENTITY_WRITE = "identity:write";

    /** Permission for deleting identities */
    public static final String IDENTITY_DELETE = "identity:delete";

    /** Permission for reading policies */
    public static final String POLICY_READ = "policy:read";

    /** Permission for creating/modifying policies */
    public static final String POLICY_WRITE = "policy:write";

    /** Permission for deleting policies */
    public static final String POLICY_DELETE = "policy:delete";

    /** Permission for reading token information */
    public static final String TOKEN_READ = "token:read";

    /** Permission for creating tokens */
    public static final String TOKEN_WRITE = "token:write";

    /** Permission for revoking/invalidating tokens */
    public static final String TOKEN_REVOKE = "token:revoke";

    /** Permission for signing Nostr events */
    public static final String SIGNING_SIGN = "signing:sign";

    /** Permission for encrypting messages */
    public static final String SIGNING_ENCRYPT = "signing:encrypt";

    /** Permission for decrypting messages */
    public static final String SIGNING_DECRYPT = "signing:decrypt";

    /** Permission for administrative operations */
    public static final String ADMIN = "admin";

    /** Wildcard permission (grants all access) */
    public static final String ALL = "*";

    /**
     * Mapping of endpoint patterns to required permissions.
     * Key format: "METHOD:path"
     * Path can contain wildcards matching dynamic segments.
     */
    private static final Map<String, PermissionMapping> ENDPOINT_PERMISSIONS = Map.ofEntries(
            // ==================== IDENTITY ENDPOINTS ====================
            Map.entry("GET:/api/v1/identities", new PermissionMapping(IDENTITY_READ)),
            Map.entry("POST:/api/v1/identities", new PermissionMapping(IDENTITY_WRITE)),
            Map.entry("POST:/api/v1/identities/import", new PermissionMapping(IDENTITY_WRITE)),
            Map.entry("GET:/api/v1/identities/*", new PermissionMapping(IDENTITY_READ)),
            Map.entry("DELETE:/api/v1/identities/*", new PermissionMapping(IDENTITY_DELETE)),
            Map.entry("POST:/api/v1/identities/*/unlock", new PermissionMapping(IDENTITY_WRITE)),

            // ==================== POLICY ENDPOINTS ====================
            Map.entry("GET:/api/v1/policies", new PermissionMapping(POLICY_READ)),
            Map.entry("POST:/api/v1/policies", new PermissionMapping(POLICY_WRITE)),
            Map.entry("GET:/api/v1/policies/*", new PermissionMapping(POLICY_READ)),
            Map.entry("DELETE:/api/v1/policies/*", new PermissionMapping(POLICY_DELETE)),

            // ==================== TOKEN ENDPOINTS ====================
            Map.entry("GET:/api/v1/identities/*/tokens", new PermissionMapping(TOKEN_READ)),
            Map.entry("POST:/api/v1/identities/*/tokens", new PermissionMapping(TOKEN_WRITE)),
            Map.entry("GET:/api/v1/tokens/*", new PermissionMapping(TOKEN_READ)),
            Map.entry("POST:/api/v1/tokens/*/revoke", new PermissionMapping(TOKEN_REVOKE)),

            // ==================== SIGNING ENDPOINTS ====================
            Map.entry("POST:/api/v1/signing/sign-event", new PermissionMapping(SIGNING_SIGN)),
            Map.entry("POST:/api/v1/signing/encrypt", new PermissionMapping(SIGNING_ENCRYPT)),
            Map.entry("POST:/api/v1/signing/decrypt", new PermissionMapping(SIGNING_DECRYPT))
    );

    /**
     * Evaluates if the current authentication context has permission for the given endpoint.
     *
     * @param method the HTTP method
     * @param path the request path
     * @return evaluation result with decision and reason
     */
    public EvaluationResult evaluate(String method, String path) {
        // An absent authentication is denied before any endpoint lookup, so even unmapped paths
        // require an authenticated caller.
        ApiKeyAuthentication auth = SecurityContext.getAuthentication().orElse(null);

        if (auth == null) {
            LOGGER.debug("permission_evaluation_failed reason=not_authenticated path={}", path);
            return EvaluationResult.denied("Not authenticated");
        }

        // Find required permission for this endpoint
        String requiredPermission = findRequiredPermission(method, path);

        // If no specific permission required, access is allowed
        if (requiredPermission == null) {
            // Any method:path not in ENDPOINT_PERMISSIONS is allowed for every authenticated key,
            // so a new endpoint needs an entry to be restricted.
            LOGGER.debug("permission_evaluation_allowed reason=no_permission_required path={}", path);
            return EvaluationResult.allowed();
        }

        // Check if authentication has the required permission
        boolean hasPermission = hasPermission(auth.permissions(), requiredPermission);

        if (hasPermission) {
            LOGGER.debug("permission_evaluation_allowed client_id={} permission={} path={}",
                auth.clientId(), requiredPermission, path);
            return EvaluationResult.allowed();
        }

        LOGGER.warn("permission_evaluation_denied client_id={} required_permission={} granted_permissions={} path={}",
            auth.clientId(), requiredPermission, auth.permissions(), path);
        return EvaluationResult.denied("Missing permission: " + requiredPermission);
    }

    /**
     * Checks if the granted permissions include the required permission.
     *
     * @param grantedPermissions the permissions granted to the client
     * @param requiredPermission the permission required for the endpoint
     * @return true if the permission is granted
     */
    public boolean hasPermission(Set<String> grantedPermissions, String requiredPermission) {
        // Wildcard permission grants everything
        if (grantedPermissions.contains(ALL) || grantedPermissions.contains(ADMIN)) {
            // "admin" grants everything here, unlike ApiKeyAuthentication.hasPermission, where
            // only "*" does.
            return true;
        }

        // Exact permission match
        if (grantedPermissions.contains(requiredPermission)) {
            return true;
        }

        // Resource-level wildcard (e.g., "identity:*" grants any identity permission)
        String[] parts = requiredPermission.split(":");
        // Only two-part permissions get a resource wildcard: "token:*" grants "token:revoke", but
        // a required permission with three parts never matches a wildcard. requiredPermission must
        // not be null.
        if (parts.length == 2) {
            String resourceWildcard = parts[0] + ":*";
            if (grantedPermissions.contains(resourceWildcard)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the required permission for an endpoint.
     *
     * @param method the HTTP method
     * @param path the request path
     * @return the required permission, or null if no permission required
     */
    private String findRequiredPermission(String method, String path) {
        // Try exact match first
        String key = method.toUpperCase() + ":" + normalizePath(path);
        // The exact lookup runs first, so a literal route wins over any wildcard pattern. The
        // uppercased method prefix ("POST:") is part of the key and of its first path segment, so
        // the method must match exactly.
        PermissionMapping mapping = ENDPOINT_PERMISSIONS.get(key);
        if (mapping != null) {
            return mapping.permission();
        }

        // Try pattern matching (for wildcards)
        for (Map.Entry<String, PermissionMapping> entry : ENDPOINT_PERMISSIONS.entrySet()) {
            if (matchesPattern(key, entry.getKey())) {
                return entry.getValue().permission();
            }
        }

        // No specific permission required
        return null;
    }

    /**
     * Normalizes a request path so that repeated and trailing slashes map to the same endpoint.
     *
     * @param path the request path
     * @return the normalized path
     */
    private static String normalizePath(String path) {
        // A null path becomes "", which matches no entry.
        if (path == null) {
            return "";
        }
        // Collapses slash runs and, below, trailing slashes: "/api//v1/identities/" becomes
        // "/api/v1/identities".
        String normalized = path.replaceAll("/{2,}", "/");
        // The length check keeps a lone "/" intact.
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Checks if a key matches a pattern (supporting wildcards).
     *
     * @param actual the actual method:path key
     * @param pattern the pattern to match (may contain *)
     * @return true if the actual key matches the pattern
     */
    private boolean matchesPattern(String actual, String pattern) {
        if (!pattern.contains("*")) {
            return actual.equals(pattern);
        }

        // Split by "/" and compare segment by segment; "*" matches any single segment
        String[] actualParts = actual.split("/");
        String[] patternParts = pattern.split("/");

        if (actualParts.length != patternParts.length) {
            return false;
        }

        for (int i = 0; i < patternParts.length; i++) {
            // "*" counts only as a whole segment; a segment such as "id*" is compared literally.
            if (!patternParts[i].equals("*") && !patternParts[i].equals(actualParts[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Internal record for endpoint permission mapping.
     *
     * @param permission the required permission
     */
    private record PermissionMapping(String permission) {}

    /**
     * Result of permission evaluation.
     *
     * @param isAllowed whether access is allowed
     * @param reason explanation for denial (null if allowed)
     */
    public record EvaluationResult(boolean isAllowed, String reason) {

        /**
         * Creates an allowed result.
         *
         * @return allowed result
         */
        public static EvaluationResult allowed() {
            return new EvaluationResult(true, null);
        }

        /**
         * Creates a denied result.
         *
         * @param reason the denial reason
         * @return denied result
         */
        public static EvaluationResult denied(String reason) {
            return new EvaluationResult(false, reason);
        }
    }
}
