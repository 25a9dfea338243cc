package xyz.lanlevio.gateway.customer.rest;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Resolves the gateway caller identity ("client id") for REST handlers.
 *
 * <p>Precedence: the Nostr pubkey from {@link SecurityContext} wins; then the
 * Spring {@link Authentication} principal, if it is an authenticated plain
 * <em>string</em>; finally the client id from {@link SecurityContext}.
 * Blank values and the {@code "unknown"} sentinel are never accepted.
 */
public final class CallerIdentity {

    /**
     * Sentinel meaning "no usable gateway caller id"; a principal resolving to
     * this is rejected.
     */
    private static final String FORBIDDEN_PRINCIPAL = "unknown";

    private CallerIdentity() {
        // utility class
    }

    /**
     * Returns the authenticated gateway caller id for the current request.
     *
     * @return the non-blank caller id
     * @throws IllegalStateException if no usable caller identity is resolvable
     */
    public static String require() {
        return resolve().orElseThrow(() -> new IllegalStateException("authentication required"));
    }

    /**
     * Best-effort caller id for advisory logging/auditing. Never throws.
     *
     * @return the caller id when resolvable, otherwise empty
     */
    public static Optional<String> resolve() {
        // The Nostr pubkey wins even when a Spring Authentication is also present.
        Optional<String> nostr = SecurityContext.getCurrentNostrPubkey().filter(CallerIdentity::isUsable);
        if (nostr.isPresent()) {
            return nostr;
        }

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Only a plain String principal counts. Any other principal type falls through to the
        // client id.
        if (authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof String principal && isUsable(principal)) {
            return Optional.of(principal);
        }

        return SecurityContext.getCurrentClientId().filter(CallerIdentity::isUsable);
    }

    private static boolean isUsable(String principal) {
        // The sentinel match is exact and case-sensitive, and whitespace around a value is not
        // trimmed before comparing.
        return principal != null && !principal.isBlank() && !FORBIDDEN_PRINCIPAL.equals(principal);
    }
}
