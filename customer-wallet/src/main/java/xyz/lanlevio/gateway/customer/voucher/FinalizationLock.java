package xyz.lanlevio.gateway.customer.voucher;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/**
 * Node-local finalization lock keyed by voucher id.
 *
 * A voucher that is already being finalized on this node cannot receive a
 * duplicate finalization attempt until the holder releases it or its slot
 * times out.
 */
public final class FinalizationLock {

    /**
     * Opaque handle returned by {@link #tryAcquire}. The {@code token} and
     * {@code acquiredAtMs} must be passed back to {@link #release} so that only
     * the original acquirer can remove the entry (compare-and-remove: a slow
     * in-flight finalize cannot accidentally release a successor's lock).
     */
    public record Handle(String voucherId, String token, long acquiredAtMs) {
    }

    /** Immutable entry stored in the map. */
    private record Entry(String token, long acquiredAtMs) {
    }

    /**
     * Entries are records, so the conditional replace and remove below match on token and
     * acquisition time by value.
     */
    private final Map<String, Entry> locks;
    private final long timeoutMs;

    /**
     * The cache drops an entry five minutes after it is written, whatever timeoutMs is, so a
     * longer timeout is cut short by eviction.
     */
    public FinalizationLock(long timeoutMs) {
        // The Caffeine size cap prevents unbounded memory growth if many
        // distinct voucher ids arrive; the timeout check in tryAcquire() governs
        // when a slot is logically expired.
        this(Caffeine.newBuilder()
                .maximumSize(10_000)
                .expireAfterWrite(Duration.ofMinutes(5))
                .<String, Entry>build()
                .asMap(),
                timeoutMs);
    }

    /** Package-private constructor for unit tests that supply their own map. */
    FinalizationLock(Map<String, Entry> locks, long timeoutMs) {
        // putIfAbsent, replace and remove below are atomic only if the supplied map is a
        // ConcurrentMap.
        this.locks = locks;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns the number of entries currently held in the lock map.
     */
    int size() {
        return locks.size();
    }

    /**
     * Try to acquire the finalization lock for {@code voucherId}.
     *
     * Lock semantics:
     *   - No entry: creates entry, returns handle.
     *   - Held + within timeout: returns null (concurrent finalization in-flight).
     *   - Timed-out slot: replaces the stale entry with a fresh entry carrying a
     *     new token and returns the new handle. The stale handle from the
     *     original holder can no longer release this slot.
     *
     * @param voucherId the voucher id to lock
     * @param nowMs     current time in ms (injected for test determinism)
     * @return a {@link Handle} if the lock was acquired, null if held by a live holder
     */
    public Handle tryAcquire(String voucherId, long nowMs) {
        // One token is made per call and reused across retries of the loop.
        String token = UUID.randomUUID().toString();
        Entry mine = new Entry(token, nowMs);
        while (true) {
            // Re-checked on every retry, since the stale entry may have been released rather than
            // replaced.
            Entry existing = locks.putIfAbsent(voucherId, mine);
            if (existing == null) {
                // Slot was empty — we own it.
                return new Handle(voucherId, token, nowMs);
            }
            long heldMs = nowMs - existing.acquiredAtMs();
            // The test is strictly less, so a slot held exactly timeoutMs is stale. With a timeout
            // of 30000 and acquisition at 1000, a caller at 30999 yields and one at 31000 takes
            // over. A nowMs earlier than the stored time gives a negative hold and counts as live.
            if (heldMs < timeoutMs) {
                return null;  // held by a live holder — yield
            }
            // The slot is timed out. Swap the exact stale entry we observed for
            // our fresh one. If another thread raced us and already replaced the
            // stale entry, the replace-if-equal no longer matches — retry from the
            // top and evaluate the winner's fresh slot rather than clobbering it.
            if (locks.replace(voucherId, existing, mine)) {
                return new Handle(voucherId, token, nowMs);
            }
        }
    }

    /**
     * Returns how long the lock for {@code voucherId} has been held, or -1 if
     * no entry is present. Intended for caller logging on timeout.
     */
    public long heldForMs(String voucherId, long nowMs) {
        Entry e = locks.get(voucherId);
        // A caller clock behind the holder's also yields a negative value.
        return e == null ? -1L : (nowMs - e.acquiredAtMs());
    }

    /**
     * Release the lock held by {@code handle}. Removes the slot only when the
     * stored entry matches the handle's token and acquisition time — prevents a
     * slow in-flight finalize from removing the lock acquired by a later tick
     * after timeout.
     *
     * @param voucherId the voucher id
     * @param handle    the handle returned by {@link #tryAcquire}
     * @return true if the slot was removed, false if no matching slot was found
     */
    public boolean release(String voucherId, Handle handle) {
        // A null handle, such as a failed tryAcquire returns, releases nothing.
        if (handle == null) {
            return false;
        }
        // A slot that was taken over holds a different token, so a stale handle gets false and the
        // successor keeps its lock.
        return locks.remove(voucherId, new Entry(handle.token(), handle.acquiredAtMs()));
    }
}
