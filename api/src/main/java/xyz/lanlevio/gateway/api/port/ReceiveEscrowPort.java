/*
 * Declares an escrow for received tokens. escrow stores a request and returns a receive ID, which
 * claim, settleClaim, releaseClaim and acknowledge then use to address that entry.
 * findByIdempotencyKey and getPendingReceives look entries up. The four records carry the same
 * amount, mint, face-value, backing and issuer fields through each stage.
 */
package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Port for managing the receive escrow.
 *
 * <p>Defined in {@code api} so handlers can depend on it
 * while the concrete server classes own the persistence logic.
 */
public interface ReceiveEscrowPort {

    Optional<EscrowedReceive> findByIdempotencyKey(String idempotencyKey);

    /**
     * The boolean result tells the caller whether the claim took effect, and expectedState makes
     * the change depend on the entry's current state.
     */
    boolean claim(String receiveId, String expectedState,
            String newState, Instant claimExpiresAt);

    boolean settleClaim(String receiveId, SettledValue settledValue);

    boolean releaseClaim(String receiveId);

    String escrow(EscrowRequest request);

    void acknowledge(String receiveId, String recipientPubkey);

    List<PendingReceive> getPendingReceives(String recipientPubkey);

    /**
     * Holds the same value fields as EscrowRequest without the recipient, token and idempotency
     * key; amountSats is a primitive, while the boxed face fields may be null.
     */
    record SettledValue(long amountSats, String mintUrl,
        Long faceValue, Long originalFaceValue, String faceValueSource,
        String faceUnit, Integer faceDecimals, Long originalTokenAmount,
        String backingStrategy, Double issuanceRatio, String issuerId) {
    }

    /**
     * Adds the receive ID, recipient, token and status to the value fields, so a lookup by
     * idempotency key returns the whole entry.
     */
    record EscrowedReceive(String receiveId, String recipientPubkey,
        String freshToken, long amountSats, String mintUrl,
        Long faceValue, Long originalFaceValue, String faceValueSource,
        String faceUnit, Integer faceDecimals, Long originalTokenAmount,
        String backingStrategy, Double issuanceRatio, String issuerId,
        String status) {
    }

    record EscrowRequest(String recipientPubkey, String freshToken, long amountSats,
        String mintUrl, Long faceValue, Long originalFaceValue, String faceValueSource,
        String faceUnit, Integer faceDecimals, Long originalTokenAmount,
        String backingStrategy, Double issuanceRatio, String issuerId,
        String idempotencyKey) {
    }

    /**
     * Omits the recipient because getPendingReceives already selects entries by recipient.
     */
    record PendingReceive(String receiveId, String freshToken, long amountSats,
        String mintUrl, Long faceValue, Long originalFaceValue, String faceValueSource,
        String faceUnit, Integer faceDecimals, Long originalTokenAmount,
        String backingStrategy, Double issuanceRatio, String issuerId) {
    }
}
