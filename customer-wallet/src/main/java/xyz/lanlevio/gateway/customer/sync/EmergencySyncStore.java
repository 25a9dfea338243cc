package xyz.lanlevio.gateway.customer.sync;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory store for emergency sync payloads.
 * 
 * <p>This store holds pending sync requests from phone wallets until they
 * are drained by the {@link EmergencySyncDrainScheduler}.
 * 
 * <p><b>Design:</b>
 * <ul>
 *   <li>Keyed by idempotency key (deduplication)</li>
 *   <li>Secondary index by pubkey → last sequence (monotonic enforcement)</li>
 *   <li>TTL-based eviction for stale entries</li>
 *   <li>Thread-safe for concurrent access</li>
 * </ul>
 */
public class EmergencySyncStore {

    private final Duration payloadTtl;
    private final ConcurrentHashMap<String, StoredPayload> payloads;
    /**
     * Never evicted or drained, so per-pubkey ordering outlives the payloads themselves.
     */
    private final ConcurrentHashMap<String, Long> lastSequences;

    /**
     * Creates an EmergencySyncStore with the given TTL.
     * 
     * @param payloadTtl How long to keep payloads before evicting
     */
    public EmergencySyncStore(Duration payloadTtl) {
        this.payloadTtl = payloadTtl;
        this.payloads = new ConcurrentHashMap<>();
        this.lastSequences = new ConcurrentHashMap<>();
    }

    /**
     * Stores a payload if it passes validation.
     * 
     * <p>Validation rules:
     * <ol>
     *   <li>Sequence must be greater than last seen for this pubkey</li>
     *   <li>Idempotency key must not already exist</li>
     * </ol>
     * 
     * @param idempotencyKey Unique key for deduplication
     * @param pubkey Wallet public key
     * @param sequence Monotonic sequence number
     * @param pendingIds List of pending proof IDs to recover
     * @param payloadHash Hash of the payload
     * @return true if stored, false if rejected (duplicate or out-of-order)
     */
    public boolean store(String idempotencyKey, 
                         String pubkey, 
                         long sequence, 
                         List<String> pendingIds,
                         String payloadHash) {
        // Evict expired entries first (housekeeping)
        evictExpired();

        // Atomic compare-and-set for sequence monotonicity
        boolean[] accepted = {false};
        // compute is atomic per pubkey, so two concurrent requests cannot both pass with the same
        // sequence. An equal sequence is rejected, and a pubkey's first request accepts any value.
        lastSequences.compute(pubkey, (key, lastSeq) -> {
            if (lastSeq != null && sequence <= lastSeq) {
                // Reject: out-of-order or duplicate sequence
                return lastSeq;
            }
            // A one-element array, because the lambda cannot assign a local variable.
            accepted[0] = true;
            return sequence;
        });

        if (!accepted[0]) {
            return false;
        }

        // Store with idempotency check
        StoredPayload payload = new StoredPayload(
            pubkey, sequence, pendingIds, payloadHash, Instant.now()
        );
        // putIfAbsent returns null only when the key was absent, so concurrent stores of one key
        // leave exactly one winner.
        return payloads.putIfAbsent(idempotencyKey, payload) == null;
    }

    /**
     * Returns the last known sequence for a pubkey.
     * 
     * @param pubkey Wallet public key
     * @return Optional containing last sequence, or empty if not seen
     */
    public Optional<Long> getLastSequence(String pubkey) {
        return Optional.ofNullable(lastSequences.get(pubkey));
    }

    /**
     * Checks if an idempotency key already exists.
     * 
     * @param idempotencyKey Key to check
     * @return true if the key exists (duplicate)
     */
    public boolean isDuplicate(String idempotencyKey) {
        evictExpired();
        return payloads.containsKey(idempotencyKey);
    }

    /**
     * Drains all pending payloads for processing.
     * 
     * <p>The returned map is keyed by pubkey, with values being the
     * stored payloads from all sync requests for that pubkey.
     * 
     * @return Map of pubkey → list of stored payloads to process
     */
    public Map<String, List<StoredPayload>> drain() {
        evictExpired();

        Map<String, List<StoredPayload>> result = new LinkedHashMap<>();
        // The iterator is weakly consistent: payloads added during the loop may be taken now or
        // left for the next drain.
        Iterator<Map.Entry<String, StoredPayload>> it = payloads.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, StoredPayload> entry = it.next();
            StoredPayload payload = entry.getValue();
            // Payloads are grouped by pubkey. Order within a list follows map iteration, not
            // sequence.
            result.computeIfAbsent(payload.pubkey(), k -> new ArrayList<>()).add(payload);
            it.remove();
        }

        return result;
    }

    /**
     * Returns the current number of stored payloads.
     * 
     * @return payload count
     */
    public int size() {
        evictExpired();
        return payloads.size();
    }

    /**
     * Evicts expired payloads based on TTL.
     */
    private void evictExpired() {
        // isBefore is strict: with a 10-minute TTL, an entry stored exactly 10 minutes ago is
        // kept, and one stored 11 minutes ago is removed.
        Instant cutoff = Instant.now().minus(payloadTtl);
        payloads.entrySet().removeIf(entry ->
            entry.getValue().storedAt().isBefore(cutoff)
        );
    }

    /**
     * Internal storage record for a sync payload.
     */
    public record StoredPayload(
        String pubkey,
        long sequence,
        List<String> pendingIds,
        String payloadHash,
        Instant storedAt
    ) {}
}
