/*
 * Keeps pending voucher recipes in a concurrent map keyed by voucher ID, each paired with retry
 * bookkeeping: last attempt time, attempt count, and the time until which a claim hides the row.
 * save inserts or replaces a recipe, claimDue selects and stamps due rows, and delete removes
 * them. These three methods are synchronized, so the selecting and stamping in claimDue form one
 * step that save and delete cannot interleave with, while find reads the map without the lock.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.gateway.customer.voucher.VoucherRecords.PendingVoucher;

public class InMemoryPendingVoucherStore implements PendingVoucherStore {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    @Override
    public synchronized void save(final PendingVoucher pending) {
        // A new ID starts with EPOCH attempt and claim times and zero attempts, so it sorts first
        // and can be claimed at once; re-saving an existing ID swaps only the recipe and keeps its
        // count and claim.
        this.entries.merge(pending.voucherId(),
                new Entry(pending, Instant.EPOCH, 0, Instant.EPOCH),
                (existing, fresh) -> new Entry(pending, existing.attemptedAt(),
                        existing.attempts(), existing.claimedUntil()));
    }

    @Override
    public Optional<PendingVoucher> find(final String voucherId) {
        return Optional.ofNullable(this.entries.get(voucherId)).map(Entry::recipe);
    }

    @Override
    public synchronized List<ClaimedRecipe> claimDue(final Instant createdBefore,
                                                    final Instant now,
                                                    final Instant claimUntil,
                                                    final int limit) {
        // Rows attempted at EPOCH sort ahead of all others. For example, with limit 2 and rows
        // last attempted at EPOCH, 10:00 and 09:00, the EPOCH and 09:00 rows are claimed.
        final List<Entry> due = this.entries.values().stream()
                .filter(e -> e.recipe().issuedAt().isBefore(createdBefore))
                .filter(e -> !e.claimedUntil().isAfter(now))
                .sorted(Comparator.comparing(Entry::attemptedAt)
                        .thenComparing(e -> e.recipe().issuedAt()))
                .limit(limit)
                .toList();
        due.forEach(e -> this.entries.put(e.recipe().voucherId(),
                new Entry(e.recipe(), now, e.attempts() + 1, claimUntil)));
        // Counts come from the entries as selected, before the increment above.
        return due.stream()
                .map(e -> new ClaimedRecipe(e.recipe(), e.attempts()))
                .toList();
    }

    @Override
    public synchronized void delete(final String voucherId) {
        this.entries.remove(voucherId);
    }

    private record Entry(PendingVoucher recipe,
                         Instant attemptedAt,
                         int attempts,
                         Instant claimedUntil) {
    }
}
