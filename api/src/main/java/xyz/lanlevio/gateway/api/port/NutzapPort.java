/*
 * Declares the gateway's operations for nutzaps: publishing and fetching a key's nutzap info,
 * sending a nutzap, listing and looking up received ones, redeeming them, and toggling
 * auto-redeem. Lookups that can miss return Optional, while actions return a response DTO
 * directly. The nested exceptions all extend RuntimeException, so callers are not forced to catch
 * them, and each carries the context needed to report the failure, such as the failed relays, the
 * amounts or the nutzap id.
 */
package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoRequest;
import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapListResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapResponse;
import xyz.lanlevio.gateway.api.dto.sync.SendNutzapRequest;

public interface NutzapPort {

    /**
     * The no-argument form names no key or relays, so the implementation chooses the target. The
     * overload below lets the caller pass both.
     */
    Optional<NutzapInfoResponse> getNutzapInfo();

    Optional<NutzapInfoResponse> getNutzapInfo(String pubkey, List<String> relays);

    NutzapInfoResponse publishNutzapInfo(NutzapInfoRequest request);

    NutzapResponse sendNutzap(SendNutzapRequest request);

    /**
     * The amount bounds are boxed Long, so a caller can pass null. limit and offset are primitive
     * ints and always carry a value.
     */
    NutzapListResponse listReceivedNutzaps(String status, Long minAmount, Long maxAmount, int limit, int offset);

    /**
     * Looks a nutzap up by its own id, while getNutzapByEventId looks one up by event id. An empty
     * Optional means no match.
     */
    Optional<NutzapResponse> getNutzap(String nutzapId);

    Optional<NutzapResponse> getNutzapByEventId(String eventId);

    /**
     * Redeems one nutzap by id and returns its response. redeemAllPending instead returns one
     * response per nutzap it handled.
     */
    NutzapResponse redeemNutzap(String nutzapId);

    List<NutzapResponse> redeemAllPending();

    /**
     * Setter paired with isAutoRedeemEnabled, which reads the flag back.
     */
    void setAutoRedeem(boolean enabled);

    boolean isAutoRedeemEnabled();

    class RelayConnectionException extends RuntimeException {
        /**
         * Holds the list reference passed in without copying it, and a null list is accepted.
         */
        private final List<String> failedRelays;

        public RelayConnectionException(String message, List<String> failedRelays) {
            super(message);
            this.failedRelays = failedRelays;
        }

        public RelayConnectionException(String message, List<String> failedRelays, Throwable cause) {
            super(message, cause);
            this.failedRelays = failedRelays;
        }

        public List<String> getFailedRelays() {
            return failedRelays;
        }
    }

    class SigningException extends RuntimeException {
        public SigningException(String message) {
            super(message);
        }

        public SigningException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    class InsufficientBalanceException extends RuntimeException {
        private final long requested;
        private final long available;

        public InsufficientBalanceException(long requested, long available) {
            // The message embeds both numbers. For example, requested 500 and available 200 give
            // "Insufficient balance: requested 500, available 200".
            super("Insufficient balance: requested " + requested + ", available " + available);
            this.requested = requested;
            this.available = available;
        }

        public long getRequested() {
            return requested;
        }

        public long getAvailable() {
            return available;
        }
    }

    class RecipientInfoNotFoundException extends RuntimeException {
        /**
         * Keeps the key whose info was missing, so a handler can report it without parsing the
         * message.
         */
        private final String pubkey;

        public RecipientInfoNotFoundException(String pubkey) {
            super("Nutzap info not found for pubkey: " + pubkey);
            this.pubkey = pubkey;
        }

        public String getPubkey() {
            return pubkey;
        }
    }

    class NutzapNotFoundException extends RuntimeException {
        private final String nutzapId;

        public NutzapNotFoundException(String nutzapId) {
            super("Nutzap not found: " + nutzapId);
            this.nutzapId = nutzapId;
        }

        public String getNutzapId() {
            return nutzapId;
        }
    }

    class NutzapAlreadyRedeemedException extends RuntimeException {
        private final String nutzapId;

        public NutzapAlreadyRedeemedException(String nutzapId) {
            super("Nutzap already redeemed: " + nutzapId);
            this.nutzapId = nutzapId;
        }

        public String getNutzapId() {
            return nutzapId;
        }
    }

    class NutzapExpiredException extends RuntimeException {
        private final String nutzapId;

        public NutzapExpiredException(String nutzapId) {
            super("Nutzap expired: " + nutzapId);
            this.nutzapId = nutzapId;
        }

        public String getNutzapId() {
            return nutzapId;
        }
    }

    class RedemptionFailedException extends RuntimeException {
        public RedemptionFailedException(String message) {
            super(message);
        }

        public RedemptionFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
