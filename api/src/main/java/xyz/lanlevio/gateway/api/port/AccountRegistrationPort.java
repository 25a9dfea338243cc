package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Port interface for Nostr account registration operations.
 *
 * <p>This interface defines the contract for registering new Nostr accounts,
 * checking username availability and looking up existing accounts.
 *
 * @see RegistrationResult
 */
public interface AccountRegistrationPort {

    /**
     * Register a new account.
     *
     * @param username desired local NIP-05 username
     * @param keyName desired bunker key name
     * @return registration result with all necessary info
     * @throws AccountRegistrationFailedException if registration fails
     */
    CompletableFuture<RegistrationResult> registerAccount(String username, String keyName);

    /**
     * Check if a username is available for registration.
     *
     * @param username the username to check
     * @return true if available
     */
    CompletableFuture<Boolean> checkUsernameAvailability(String username);

    /**
     * Find account information by an identifier.
     *
     * @param identifier the account identifier
     * @return account info if found
     */
    CompletableFuture<Optional<AccountInfo>> findAccount(String identifier);

    /**
     * Get the default NIP-05 domain for this server.
     *
     * @return the default domain (e.g., "example.com")
     */
    String getDefaultDomain();

    /**
     * Result of a successful registration.
     *
     * @param keyName the bunker key name
     * @param npub the bech32-encoded Nostr public key (npub1...)
     * @param hexPubkey the hex-encoded Nostr public key
     * @param nip05 the full NIP-05 identifier (username@domain)
     * @param relays the list of relay URLs
     * @param createdAt when the account was created
     */
    record RegistrationResult(
            String keyName,
            String npub,
            String hexPubkey,
            String nip05,
            List<String> relays,
            Instant createdAt
    ) {
    }

    /**
     * Account information for lookups.
     *
     * @param npub the bech32-encoded Nostr public key
     * @param hexPubkey the hex-encoded Nostr public key
     * @param relays the list of relay URLs
     * @param createdAt when the account was created
     */
    record AccountInfo(
            String npub,
            String hexPubkey,
            List<String> relays,
            Instant createdAt
    ) {
    }

    /**
     * Exception for registration failures.
     */
    class AccountRegistrationFailedException extends RuntimeException {
        /**
         * Carried so callers can branch on the cause without parsing the message. Neither
         * constructor checks it, so it can be null.
         */
        private final FailureReason reason;

        /**
         * Use when the failure has no underlying exception; getCause() then returns null.
         */
        public AccountRegistrationFailedException(FailureReason reason, String message) {
            super(message);
            this.reason = reason;
        }

        /**
         * Keeps the original exception as the cause so its stack trace survives the wrap.
         */
        public AccountRegistrationFailedException(FailureReason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public FailureReason getReason() {
            return reason;
        }

        /**
         * Reasons for registration failure.
         */
        public enum FailureReason {
            /**
             * Adding a constant affects every switch over this enum that has no default branch.
             */
            USERNAME_UNAVAILABLE,
            KEY_CREATION_FAILED,
            NIP05_REGISTRATION_FAILED,
            BUNKER_CONNECTION_FAILED,
            /**
             * Catch-all for failures that fit none of the specific reasons above.
             */
            UNKNOWN
        }
    }
}
