/*
 * Declares sending, listing, fetching, claiming, rejecting and deleting token-bearing direct
 * messages, where a received message is addressed by the owner's pubkey and its event ID.
 * subscribeToTokenDms passes each newly received token to a callback and returns an AutoCloseable
 * handle for the subscription. Two flags switch automatic claiming and acknowledgement publishing.
 * The nested unchecked exceptions give handlers typed failures, and five of them carry the event
 * ID or pubkey involved.
 */
package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import xyz.lanlevio.gateway.api.dto.dm.ClaimTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmRequest;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;

/**
 * Port for token-bearing Direct Messages between Nostr users.
 */
public interface TokenDmTransferPort {

    SendTokenDmResponse sendToken(SendTokenDmRequest request);

    /**
     * Status is a plain string, so the accepted filter values are set by the implementation; limit
     * and offset page the result.
     */
    TokenDmListResponse listReceivedTokens(String pubkey, String status, int limit, int offset);

    /**
     * Gives an empty Optional rather than a value when nothing matches the pubkey and event ID.
     */
    Optional<ReceivedTokenDm> getReceivedToken(String pubkey, String eventId);

    ClaimTokenDmResponse claimToken(String pubkey, String eventId);

    void rejectToken(String pubkey, String eventId);

    void deleteToken(String pubkey, String eventId);

    /**
     * The returned handle is the only way this interface exposes to end the subscription.
     */
    AutoCloseable subscribeToTokenDms(Consumer<ReceivedTokenDm> onTokenReceived);

    /**
     * Enable or disable automatic claiming of received tokens.
     */
    void setAutoClaim(boolean autoClaim);

    /**
     * Returns whether automatic claiming is enabled.
     */
    boolean isAutoClaimEnabled();

    /**
     * Enable or disable automatic publishing of acknowledgments.
     */
    void setSendAcknowledgments(boolean enabled);

    /**
     * Whether automatic publishing of acknowledgments is enabled.
     */
    boolean isSendAcknowledgmentsEnabled();

    /**
     * Carries only a message and an optional cause; unlike RelayPublishException, it names no
     * relays.
     */
    class RelayConnectionException extends RuntimeException {
        public RelayConnectionException(String message) { super(message); }
        public RelayConnectionException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * The message is built from the event ID, and the ID is also stored so handlers need not parse
     * it back out.
     */
    class TokenDmNotFoundException extends RuntimeException {
        private final String eventId;

        public TokenDmNotFoundException(String eventId) {
            super("Token DM not found: " + eventId);
            this.eventId = eventId;
        }

        public String getEventId() { return eventId; }
    }

    class TokenAlreadyClaimedException extends RuntimeException {
        private final String eventId;

        public TokenAlreadyClaimedException(String eventId) {
            super("Token already claimed: " + eventId);
            this.eventId = eventId;
        }

        public String getEventId() { return eventId; }
    }

    class TokenExpiredException extends RuntimeException {
        private final String eventId;

        public TokenExpiredException(String eventId) {
            super("Token expired: " + eventId);
            this.eventId = eventId;
        }

        public String getEventId() { return eventId; }
    }

    /**
     * The reason is kept both on its own and inside the message; for example, event ID abc with
     * reason spent gives the message "Failed to claim token abc: spent".
     */
    class TokenClaimFailedException extends RuntimeException {
        private final String eventId;
        private final String reason;

        public TokenClaimFailedException(String eventId, String reason) {
            super("Failed to claim token " + eventId + ": " + reason);
            this.eventId = eventId;
            this.reason = reason;
        }

        public TokenClaimFailedException(String eventId, String reason, Throwable cause) {
            super("Failed to claim token " + eventId + ": " + reason, cause);
            this.eventId = eventId;
            this.reason = reason;
        }

        public String getEventId() { return eventId; }

        public String getReason() { return reason; }
    }

    /**
     * The caller writes the message, while the rejected pubkey is stored for handlers to read.
     */
    class InvalidRecipientException extends RuntimeException {
        private final String pubkey;

        public InvalidRecipientException(String pubkey, String message) {
            super(message);
            this.pubkey = pubkey;
        }

        public String getPubkey() { return pubkey; }
    }

    /**
     * Holds no identifying field, so the message and cause are all a handler receives.
     */
    class InvalidTokenException extends RuntimeException {
        public InvalidTokenException(String message) { super(message); }
        public InvalidTokenException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * Stores the list reference it is given, and getFailedRelays returns that same list.
     */
    class RelayPublishException extends RuntimeException {
        private final List<String> failedRelays;

        public RelayPublishException(String message, List<String> failedRelays) {
            super(message);
            this.failedRelays = failedRelays;
        }

        public RelayPublishException(String message, List<String> failedRelays, Throwable cause) {
            super(message, cause);
            this.failedRelays = failedRelays;
        }

        public List<String> getFailedRelays() { return failedRelays; }
    }

    /**
     * Carries only a message and an optional cause, like InvalidTokenException.
     */
    class EncryptionException extends RuntimeException {
        public EncryptionException(String message) { super(message); }
        public EncryptionException(String message, Throwable cause) { super(message, cause); }
    }
}
