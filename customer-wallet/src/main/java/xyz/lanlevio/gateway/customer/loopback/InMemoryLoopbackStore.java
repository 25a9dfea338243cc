/*
 * Keeps tokens in process memory, grouped by recipient key and then by token id, and implements
 * LoopbackStore. Expiry is lazy and per recipient: each public method first prunes that
 * recipient's tokens older than the retention window, so tokens of a recipient who is never
 * queried again stay in memory. Inner maps that become empty are dropped from the outer map, and
 * nothing survives a restart.
 */
package xyz.lanlevio.gateway.customer.loopback;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InMemoryLoopbackStore implements LoopbackStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryLoopbackStore.class);

    /**
     * Outer key is the recipient key and inner key is the token id, so storing a second token with
     * the same id for the same recipient replaces the first; both levels are concurrent maps.
     */
    private final Map<String, Map<String, LoopbackStore.StoredToken>> store = new ConcurrentHashMap<>();
    private final Duration retention;

    /**
     * Retention comes from gateway.loopback.ttl-hours, 72 by default; with 0 the cutoff is now, so
     * any token stored in an earlier millisecond is pruned on the next access.
     */
    public InMemoryLoopbackStore(@Value("${gateway.loopback.ttl-hours:72}") long ttlHours) {
        this.retention = Duration.ofHours(ttlHours);
    }

    @Override
    public void store(String recipientPubkey, StoredToken token) {
        pruneExpired(recipientPubkey);
        // compute runs under the outer map's lock for this key, as does the empty-map cleanup in
        // remove and pruneExpired, so a token added here can't be lost by a concurrent removal of
        // an inner map that looked empty.
        store.compute(recipientPubkey, (k, v) -> {
            Map<String, StoredToken> tokens = v != null ? v : new ConcurrentHashMap<>();
            tokens.put(token.tokenId(), token);
            return tokens;
        });
        LOGGER.debug("loopback_store token_id={} recipient={}", token.tokenId(), truncate(recipientPubkey));
    }

    @Override
    public List<StoredToken> listForRecipient(String recipientPubkey) {
        pruneExpired(recipientPubkey);
        Map<String, StoredToken> tokens = store.get(recipientPubkey);
        if (tokens == null || tokens.isEmpty()) {
            return List.of();
        }
        // Returns an immutable snapshot in no defined order; later stores or removals don't change
        // it.
        return List.copyOf(tokens.values());
    }

    @Override
    public Optional<StoredToken> get(String recipientPubkey, String tokenId) {
        pruneExpired(recipientPubkey);
        Map<String, StoredToken> tokens = store.get(recipientPubkey);
        if (tokens == null) {
            return Optional.empty();
        }
        // An unknown token id gives an empty Optional, the same as an unknown recipient.
        return Optional.ofNullable(tokens.get(tokenId));
    }

    @Override
    public boolean remove(String recipientPubkey, String tokenId) {
        pruneExpired(recipientPubkey);
        Map<String, StoredToken> tokens = store.get(recipientPubkey);
        if (tokens == null) {
            return false;
        }
        boolean removed = tokens.remove(tokenId) != null;
        if (removed) {
            LOGGER.debug("loopback_remove token_id={} recipient={}", tokenId, truncate(recipientPubkey));
        }
        // The emptiness is checked again inside computeIfPresent because a concurrent store may
        // have refilled the map in between; returning null there removes the entry.
        if (tokens.isEmpty()) {
            store.computeIfPresent(recipientPubkey, (k, v) -> v.isEmpty() ? null : v);
        }
        return removed;
    }

    /**
     * Example: with 72 hours retention and now at noon on day 4, the cutoff is noon on day 1;
     * storedAt is read as epoch milliseconds, a token stored at 11:59 on day 1 is removed, and one
     * stored exactly at the cutoff is kept.
     */
    private void pruneExpired(String recipientPubkey) {
        Map<String, StoredToken> tokens = store.get(recipientPubkey);
        if (tokens == null || tokens.isEmpty()) {
            return;
        }
        Instant cutoff = Instant.now().minus(retention);
        tokens.entrySet().removeIf(entry ->
                Instant.ofEpochMilli(entry.getValue().storedAt()).isBefore(cutoff));
        if (tokens.isEmpty()) {
            store.computeIfPresent(recipientPubkey, (k, v) -> v.isEmpty() ? null : v);
        }
    }

    /**
     * Keys of up to 16 characters, and null, come back unchanged; a 64-character key is logged as
     * its first 8 characters plus "...".
     */
    private String truncate(String value) {
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "...";
    }
}
