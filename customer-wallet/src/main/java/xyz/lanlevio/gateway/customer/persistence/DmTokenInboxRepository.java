/*
 * Spring Data repository for inbox rows keyed by the composite id, with derived finders for one
 * row, a recipient's rows in a status set, and one bundle's parts. Inserts go through a native
 * statement that ignores duplicates, so repeated delivery of the same DM to the same recipient
 * creates one row. Two default overloads forward to it with null for the columns they lack.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface DmTokenInboxRepository extends JpaRepository<DmTokenInboxEntity, DmTokenInboxId> {

    /**
     * Same lookup as findById with a DmTokenInboxId, written with the two key values.
     */
    Optional<DmTokenInboxEntity> findByDmEventIdAndRecipientPubkey(String dmEventId, String recipientPubkey);

    /**
     * Returns rows whose status string is any of the given values, for example DELIVERED and
     * FAILED_TRANSIENT together.
     */
    List<DmTokenInboxEntity> findAllByRecipientPubkeyAndStatusIn(
            String recipientPubkey,
            Collection<String> statuses
    );

    /**
     * Ordered by bundlePartIndex ascending, so callers get the parts in sequence.
     */
    List<DmTokenInboxEntity> findAllByRecipientPubkeyAndBundleIdOrderByBundlePartIndex(
            String recipientPubkey,
            String bundleId
    );

    /**
     * Atomic insert. Returns 1 if a new row was created (DELIVERED) and 0 if
     * a row for the same dm_event_id and recipient already existed.
     */
    @Modifying
    @Transactional
    @Query(value = """
            INSERT INTO dm_token_inbox (
                dm_event_id, recipient_pubkey, status, delivered_at,
                gateway_send_id, face_value, face_unit, sender_pubkey,
                bundle_id, bundle_part_index, bundle_part_count, attempt_count
            ) VALUES (
                :dmEventId, :recipientPubkey, 'DELIVERED', :deliveredAt,
                :gatewaySendId, :faceValue, :faceUnit, :senderPubkey,
                :bundleId, :bundlePartIndex, :bundlePartCount, 0
            )
            ON CONFLICT (dm_event_id, recipient_pubkey) DO NOTHING
            """, nativeQuery = true)
    int upsertDelivered(String dmEventId,
                        String recipientPubkey,
                        Instant deliveredAt,
                        String gatewaySendId,
                        Long faceValue,
                        String faceUnit,
                        String senderPubkey,
                        String bundleId,
                        Integer bundlePartIndex,
                        Integer bundlePartCount);

    /**
     * Forwards to the full upsert with {@code null} for all optional fields.
     */
    default int upsertDelivered(String dmEventId, String recipientPubkey, Instant deliveredAt) {
        // Only the key and delivery time are written; status is DELIVERED and attempt_count 0 from
        // the statement itself.
        return upsertDelivered(dmEventId, recipientPubkey, deliveredAt,
                null, null, null, null, null, null, null);
    }

    /**
     * Forwards to the full upsert with the sender and face fields; the send id
     * and bundle fields are {@code null}.
     */
    default int upsertDelivered(String dmEventId, String recipientPubkey, Instant deliveredAt,
                                String senderPubkey, Long faceValue, String faceUnit) {
        // Argument order differs from the full method: here sender comes before face value and
        // unit, and is moved into its own slot on forwarding.
        return upsertDelivered(dmEventId, recipientPubkey, deliveredAt,
                null, faceValue, faceUnit, senderPubkey, null, null, null);
    }
}
