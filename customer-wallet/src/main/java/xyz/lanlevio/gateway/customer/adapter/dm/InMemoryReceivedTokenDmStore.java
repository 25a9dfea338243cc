/*
 * Keeps received-token DM rows in two concurrent maps: one keyed by event id, and one from voucher
 * id to the event id that first claimed that voucher, so duplicates can also be caught by voucher.
 * Both write paths pass the record through strip before touching either map. Only putIfAbsent is
 * synchronized; the other methods rely on the concurrent maps alone. Null or blank voucher ids are
 * never put in the voucher map.
 */
package xyz.lanlevio.gateway.customer.adapter.dm;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;

/**
 * In-memory {@link ReceivedTokenDmStore} backed by a {@link ConcurrentHashMap}.
 *
 * <p>Each instance maintains its own map, so two stores in the same JVM are independent.
 * The token blob is stripped from every record before it is stored.
 */
public final class InMemoryReceivedTokenDmStore implements ReceivedTokenDmStore {

    /** Primary index: event_id → DM row. */
    private final Map<String, ReceivedTokenDm> byEventId = new ConcurrentHashMap<>();
    /** Secondary index: voucher_id → event_id, used for dedup by voucher. */
    private final Map<String, String> byVoucherId = new ConcurrentHashMap<>();

    /**
     * Checks the voucher before the event id. Example: with e1/v1 stored, a call for e2/v1 finds
     * v1 already linked to e1 and returns the e1 row without storing e2. A repeat call for e1/v1
     * also returns the stored e1 row. Only when the voucher is new or missing does it reach the
     * event-id insert, where a null result means a fresh row.
     */
    @Override
    public synchronized Optional<ReceivedTokenDm> putIfAbsent(ReceivedTokenDm received) {
        ReceivedTokenDm metadataOnly = strip(received);
        String voucherId = metadataOnly.voucherId();
        if (voucherId != null && !voucherId.isBlank()) {
            String existingEventId = byVoucherId.putIfAbsent(voucherId, metadataOnly.eventId());
            if (existingEventId != null) {
                ReceivedTokenDm existing = byEventId.get(existingEventId);
                return existing != null ? Optional.of(existing) : Optional.empty();
            }
        }
        ReceivedTokenDm prior = byEventId.putIfAbsent(metadataOnly.eventId(), metadataOnly);
        // putIfAbsent returns null when this was a fresh insert
        return Optional.ofNullable(prior);
    }

    /**
     * Replaces any row with the same event id and returns the replaced one. It adds a voucher link
     * only when that voucher has none, so a voucher already linked to another event keeps that
     * link.
     */
    @Override
    public Optional<ReceivedTokenDm> put(ReceivedTokenDm received) {
        ReceivedTokenDm metadataOnly = strip(received);
        ReceivedTokenDm prior = byEventId.put(metadataOnly.eventId(), metadataOnly);
        String voucherId = metadataOnly.voucherId();
        if (voucherId != null && !voucherId.isBlank()) {
            byVoucherId.putIfAbsent(voucherId, metadataOnly.eventId());
        }
        return Optional.ofNullable(prior);
    }

    @Override
    public Optional<ReceivedTokenDm> findByEventId(String eventId) {
        return Optional.ofNullable(byEventId.get(eventId));
    }

    @Override
    public Optional<String> findEventIdByVoucherId(String voucherId) {
        // Blank and null vouchers are never indexed, so they return empty without a map lookup.
        if (voucherId == null || voucherId.isBlank()) return Optional.empty();
        return Optional.ofNullable(byVoucherId.get(voucherId));
    }

    @Override
    public boolean containsKey(String eventId) {
        return byEventId.containsKey(eventId);
    }

    /**
     * recipientPubkey is dereferenced, so it must not be null; a null or empty status matches
     * every row. The sort puts the latest receivedAt first, and Stream.toList yields an
     * unmodifiable list.
     */
    @Override
    public List<ReceivedTokenDm> listByRecipient(String recipientPubkey, String status) {
        return byEventId.values().stream()
            .filter(t -> recipientPubkey.equals(t.recipientPubkey()))
            .filter(t -> status == null || status.isEmpty() || status.equals(t.status()))
            .sorted(Comparator.comparing(ReceivedTokenDm::receivedAt).reversed())
            .toList();
    }

    @Override
    public Optional<ReceivedTokenDm> remove(String eventId) {
        ReceivedTokenDm prior = byEventId.remove(eventId);
        if (prior != null && prior.voucherId() != null && !prior.voucherId().isBlank()) {
            // Only drop the voucher_id link if it still points at the same event_id.
            byVoucherId.remove(prior.voucherId(), eventId);
        }
        return Optional.ofNullable(prior);
    }

    /**
     * Drops rows whose expiresAt is strictly before the cutoff and keeps rows with no expiresAt.
     * removeIf on the values view deletes the entries from the map itself, and the one-element
     * array is a counter the lambda is allowed to change.
     */
    @Override
    public int purgeOlderThan(Instant cutoff) {
        int[] count = {0};
        byEventId.values().removeIf(row -> {
            if (row.expiresAt() != null && row.expiresAt().isBefore(cutoff)) {
                count[0]++;
                if (row.voucherId() != null && !row.voucherId().isBlank()) {
                    byVoucherId.remove(row.voucherId(), row.eventId());
                }
                return true;
            }
            return false;
        });
        return count[0];
    }

    /**
     * Returns a copy of the record without the token blob, or the record itself when it
     * carries no token.
     */
    private static ReceivedTokenDm strip(ReceivedTokenDm in) {
        if (in.token() == null) {
            return in;
        }
        return ReceivedTokenDm.builder()
            .eventId(in.eventId())
            .senderPubkey(in.senderPubkey())
            .amount(in.amount())
            .unit(in.unit())
            .voucherId(in.voucherId())
            .faceValue(in.faceValue())
            .faceUnit(in.faceUnit())
            .faceDecimals(in.faceDecimals())
            .tokenAmount(in.tokenAmount())
            .backingStrategy(in.backingStrategy())
            .issuerId(in.issuerId())
            .recipientPubkey(in.recipientPubkey())
            .token(null)
            .memo(in.memo())
            .receivedAt(in.receivedAt())
            .status(in.status())
            .claimedAt(in.claimedAt())
            .expiresAt(in.expiresAt())
            .relays(in.relays())
            .requestId(in.requestId())
            .bundleId(in.bundleId())
            .bundleTotal(in.bundleTotal())
            .bundlePartIndex(in.bundlePartIndex())
            .bundlePartCount(in.bundlePartCount())
            .bundlePartId(in.bundlePartId())
            .bundleAttempt(in.bundleAttempt())
            .build();
    }
}
