package xyz.lanlevio.gateway.customer.adapter.dm;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;

/**
 * Storage contract for tokens received via direct messages.
 *
 * <p>Implementations MUST be thread-safe.
 */
public interface ReceivedTokenDmStore {

    /**
     * Put a token if neither its event id nor its voucher id has been stored before.
     * Returns the existing row if present, empty otherwise.
     *
     * @param received row to store
     * @return the previously-stored row if present, empty if this call inserted
     */
    Optional<ReceivedTokenDm> putIfAbsent(ReceivedTokenDm received);

    /**
     * Put a token unconditionally.
     *
     * @param received row to store
     * @return previous row if any
     */
    Optional<ReceivedTokenDm> put(ReceivedTokenDm received);

    /**
     * Look up a token by its primary key (the Nostr event ID).
     */
    Optional<ReceivedTokenDm> findByEventId(String eventId);

    /**
     * Look up the existing row that already claims this {@code voucher_id}, if any.
     *
     * @param voucherId the voucher id; null or blank short-circuits to empty
     * @return the {@code event_id} of the existing row claiming this voucher_id, or empty
     */
    Optional<String> findEventIdByVoucherId(String voucherId);

    /**
     * Test for an existing row without loading the full record.
     */
    boolean containsKey(String eventId);

    /**
     * List all tokens addressed to {@code recipientPubkey}, optionally filtered by status.
     *
     * @param recipientPubkey the owner's pubkey
     * @param status          status filter — null or empty returns all
     * @return tokens ordered by received time, newest first
     */
    List<ReceivedTokenDm> listByRecipient(String recipientPubkey, String status);

    /**
     * Remove a token.
     *
     * @param eventId the Nostr event id
     * @return the removed row, if any
     */
    Optional<ReceivedTokenDm> remove(String eventId);

    /**
     * Purge rows that expired before the given cutoff.
     *
     * @param cutoff instant threshold; rows with {@code expires_at < cutoff} are removed
     * @return count of rows removed
     */
    int purgeOlderThan(Instant cutoff);
}
