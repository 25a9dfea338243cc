package xyz.lanlevio.gateway.customer.ratelimit;

/**
 * Thread-local carrier for the acting issuer's identity, so an outbound call that cannot change its
 * signature to forward it explicitly can still attach it.
 *
 * <p>The caller that knows the issuer sets it around the call; the outbound interceptor reads it and
 * sets the header.
 */
public final class IssuerIdentityContext {

    /**
     * The value is per thread and stays on a pooled thread until removed. Callers pair install
     * with clear, for example in a finally block, or a later call on that thread carries the
     * previous issuer.
     */
    private static final ThreadLocal<String> ISSUER = new ThreadLocal<>();

    private IssuerIdentityContext() {
        // utility
    }

    /** Installs the issuer id for the current thread; a null or blank value clears it. */
    public static void install(String issuerId) {
        // Blank is treated like null, so install never leaves a blank value behind.
        if (issuerId == null || issuerId.isBlank()) {
            ISSUER.remove();
        } else {
            ISSUER.set(issuerId);
        }
    }

    /** The current thread's issuer id, or {@code null} when none is set. */
    public static String current() {
        return ISSUER.get();
    }

    /** Clears the issuer id for the current thread. */
    public static void clear() {
        ISSUER.remove();
    }
}
