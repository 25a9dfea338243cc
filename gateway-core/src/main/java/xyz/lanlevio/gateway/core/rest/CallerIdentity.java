package xyz.lanlevio.gateway.core.rest;

import java.util.Optional;

import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Resolution of the authenticated caller for log lines and authorization
 * decisions in web controllers.
 *
 * <p>The literal {@code "unknown"} is never accepted as a client identity.
 * {@link #resolveClientId()} returns empty when the caller is
 * unauthenticated so controllers can fail-closed; the {@code *ForLogging}
 * variants substitute the literal {@code "anonymous"} (a log marker, not an
 * identity) so log lines stay valid and distinguishable.
 */
public final class CallerIdentity {

    // Placeholder principal that is never treated as a real identity.
    private static final String FORBIDDEN_PRINCIPAL = "unknown";

    private CallerIdentity() {
        // Utility class
    }

    /**
     * Returns the authenticated client id, throwing when absent. Use in
     * authorization-relevant paths where an identity is mandatory.
     *
     * @return the non-blank authenticated client id
     * @throws IllegalStateException if the caller is unauthenticated
     */
    public static String requireClientId() {
        return resolveClientId()
                .orElseThrow(() -> new IllegalStateException("authentication required"));
    }

    /**
     * Returns the authenticated client id when present and meaningful.
     *
     * @return the client id, or empty when unauthenticated, blank or {@code "unknown"}
     */
    public static Optional<String> resolveClientId() {
        // Blank and "unknown" both become empty, so requireClientId throws and forLogging prints
        // "anonymous" for either. The match is exact, so "Unknown" or " unknown " passes through
        // as a client id.
        return SecurityContext.getCurrentClientId()
                .filter(id -> !id.isBlank())
                .filter(id -> !FORBIDDEN_PRINCIPAL.equals(id));
    }

    /**
     * Returns the authenticated client id for logging, or {@code "anonymous"}
     * when the caller is unauthenticated. Never throws.
     */
    public static String forLogging() {
        return resolveClientId().orElse("anonymous");
    }

    /**
     * Returns the caller's Nostr pubkey for logging, or {@code "anonymous"}.
     */
    public static String pubkeyForLogging() {
        // Only an absent or blank value becomes "anonymous" here; unlike the client id, a value of
        // "unknown" is logged as is.
        return SecurityContext.getCurrentNostrPubkey()
                .filter(pubkey -> !pubkey.isBlank())
                .orElse("anonymous");
    }

    /**
     * Returns the authenticated principal for logging, or {@code "anonymous"}
     * when the caller is unauthenticated. Never throws.
     */
    public static String principalForLogging() {
        // Same rule as the pubkey: blank falls back to "anonymous", "unknown" does not.
        return SecurityContext.getCurrentPrincipal()
                .filter(principal -> !principal.isBlank())
                .orElse("anonymous");
    }
}
