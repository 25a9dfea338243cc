package xyz.lanlevio.gateway.security.auth;

import java.util.Optional;

/**
 * Thread-local holder for the current authenticated context.
 *
 * <p>Stores apiKey or nostr based authentication credentials
 * for the current request, allowing downstream services to access client
 * information without passing it through method parameters.
 *
 * <h2>Primary principal</h2>
 * <p>{@link #getCurrentPrincipal()} returns the caller's identity, preferring
 * the API-key client ID and falling back to the Nostr pubkey. Both thread-local
 * contexts are consulted, so the principal is defined for API-key and Nostr
 * callers alike.
 *
 * <p>Usage:</p>
 * <pre>
 * SecurityContext.getCurrentClientId()
 *     .ifPresent(clientId -> log.info("Request from client: {}", clientId));
 * </pre>
 */
public final class SecurityContext {

    /**
     * Two independent slots: a request may carry an API-key context, a Nostr context, both or
     * neither. A value stays bound to the thread until it is removed, so a pooled thread keeps it
     * across tasks unless clear() or the restore in runWith runs.
     */
    private static final ThreadLocal<ApiKeyAuthentication> CURRENT_API_KEY_AUTH = new ThreadLocal<>();
    private static final ThreadLocal<NostrAuthentication> CURRENT_NOSTR_AUTH = new ThreadLocal<>();

    private SecurityContext() {
    }

    /**
     * Sets the current API key authentication for this thread.
     *
     * @param authentication the API key authentication
     */
    public static void setAuthentication(ApiKeyAuthentication authentication) {
        CURRENT_API_KEY_AUTH.set(authentication);
    }

    /**
     * Sets the current Nostr authentication for this thread.
     *
     * @param authentication the Nostr/NIP-98 authentication
     */
    public static void setNostrAuthentication(NostrAuthentication authentication) {
        CURRENT_NOSTR_AUTH.set(authentication);
    }

    /**
     * Gets the current API key authentication.
     *
     * @return Optional containing the authentication if set
     */
    public static Optional<ApiKeyAuthentication> getAuthentication() {
        // An unset slot reads as null, which becomes an empty Optional here.
        return Optional.ofNullable(CURRENT_API_KEY_AUTH.get());
    }

    /**
     * Gets the current Nostr authentication.
     *
     * @return Optional containing the authentication if set
     */
    public static Optional<NostrAuthentication> getNostrAuthentication() {
        return Optional.ofNullable(CURRENT_NOSTR_AUTH.get());
    }

    /**
     * Gets the current API key authentication, throwing if not present.
     *
     * @return the current authentication
     * @throws SecurityException if no authentication is set
     */
    public static ApiKeyAuthentication requireAuthentication() {
        // SecurityException is unchecked, so callers are not forced to handle the missing-context
        // case.
        return getAuthentication()
            .orElseThrow(() -> new SecurityException("No API key authentication context available"));
    }

    /**
     * Gets the current Nostr authentication, throwing if not present.
     *
     * @return the current authentication
     * @throws SecurityException if no authentication is set
     */
    public static NostrAuthentication requireNostrAuthentication() {
        return getNostrAuthentication()
            .orElseThrow(() -> new SecurityException("No Nostr authentication context available"));
    }

    /**
     * Clears the current authentication context for this thread.
     * Should be called at the end of request processing.
     */
    public static void clear() {
        // Both slots are removed, not set to null, so no entry is left behind on a reused thread.
        CURRENT_API_KEY_AUTH.remove();
        CURRENT_NOSTR_AUTH.remove();
    }

    /**
     * Checks if any authentication context is active.
     *
     * @return true if either API key or Nostr authentication is set
     */
    public static boolean isAuthenticated() {
        // Either slot is enough. Nothing checks that the two contexts, when both are set, describe
        // the same caller.
        return CURRENT_API_KEY_AUTH.get() != null || CURRENT_NOSTR_AUTH.get() != null;
    }

    /**
     * Checks if API key authentication is active.
     *
     * @return true if API key authentication is set
     */
    public static boolean isApiKeyAuthenticated() {
        return CURRENT_API_KEY_AUTH.get() != null;
    }

    /**
     * Checks if Nostr authentication is active.
     *
     * @return true if Nostr authentication is set
     */
    public static boolean isNostrAuthenticated() {
        return CURRENT_NOSTR_AUTH.get() != null;
    }

    /**
     * Gets the client ID from the current API key authentication context.
     *
     * @return Optional containing the client ID if API key authenticated
     */
    public static Optional<String> getCurrentClientId() {
        return getAuthentication().map(ApiKeyAuthentication::clientId);
    }

    /**
     * Gets the pubkey from the current Nostr authentication context.
     *
     * @return Optional containing the pubkey if Nostr authenticated
     */
    public static Optional<String> getCurrentNostrPubkey() {
        return getNostrAuthentication().map(NostrAuthentication::pubkey);
    }

    /**
     * Resolves the caller's primary identity.
     *
     * <p>Prefers the API-key client ID and falls back to the Nostr pubkey,
     * consulting {@link #getCurrentClientId()} then {@link #getCurrentNostrPubkey()}.</p>
     *
     * @return the primary caller identity, or empty when neither context is set
     */
    public static Optional<String> getCurrentPrincipal() {
        // The client ID wins whenever it is present. The pubkey lookup runs only when it is
        // absent, including when an API-key context exists but its clientId() returns null,
        // because map turns that into empty.
        return getCurrentClientId().or(SecurityContext::getCurrentNostrPubkey);
    }

    /**
     * Immutable snapshot of the caller's authentication for one request.
     *
     * <p>Captured on one thread and re-established on another
     * ({@link #propagate(Runnable)}). Both the API-key and the Nostr context
     * are carried.</p>
     */
    public record Snapshot(ApiKeyAuthentication apiKey, NostrAuthentication nostr) {
    }

    /**
     * Captures the caller's current API-key and Nostr authentication as an
     * immutable {@link Snapshot} so it can be re-established on another thread
     * via {@link #runWith}.
     *
     * @return a snapshot of the current authentication (either field may be null)
     */
    public static Snapshot capture() {
        // Reads both slots at this instant. The record holds the same authentication objects, so a
        // later set() on this thread does not change the snapshot.
        return new Snapshot(CURRENT_API_KEY_AUTH.get(), CURRENT_NOSTR_AUTH.get());
    }

    /**
     * Runs {@code body} with the given authentication snapshot re-established on
     * the CURRENT thread, restoring whatever was there before (and clearing the
     * slot if it was empty) afterwards.
     *
     * <p>Both contexts are set around the body and reset in a {@code finally} so
     * an exception propagates and the ThreadLocal is never leaked into the next
     * task that reuses the worker thread.</p>
     *
     * @param snapshot the authentication captured on the originating thread
     * @param body     the code that needs the caller's authentication visible
     */
    public static void runWith(Snapshot snapshot, Runnable body) {
        // The outer state is saved before being overwritten, so nested runWith calls each restore
        // the context of the level above.
        Snapshot previous = capture();
        try {
            // A null field is set as-is, which hides any context already on this thread while body
            // runs.
            CURRENT_API_KEY_AUTH.set(snapshot.apiKey());
            CURRENT_NOSTR_AUTH.set(snapshot.nostr());
            body.run();
        } finally {
            // Restore whatever was present before (typically null on a pool
            // thread between tasks), preserving exception propagation above.
            if (previous.apiKey() == null) {
                CURRENT_API_KEY_AUTH.remove();
            } else {
                CURRENT_API_KEY_AUTH.set(previous.apiKey());
            }
            if (previous.nostr() == null) {
                CURRENT_NOSTR_AUTH.remove();
            } else {
                CURRENT_NOSTR_AUTH.set(previous.nostr());
            }
        }
    }

    /**
     * Wraps {@code body} so the CALLER's authentication is re-established
     * around its execution, for async dispatch.
     *
     * <p>The snapshot is taken immediately (when the wrapper is built, on the
     * calling thread) and replayed when the wrapper runs (on the worker thread).</p>
     *
     * @param body the deferred work to run with the caller's authentication
     * @return a runnable that re-establishes the captured authentication itself
     */
    public static Runnable propagate(Runnable body) {
        // Capture must happen here on the calling thread. Capturing inside the lambda would read
        // the worker thread's slots instead.
        Snapshot snapshot = capture();
        return () -> runWith(snapshot, body);
    }
}
