package xyz.lanlevio.gateway.security.filter;

import java.time.Duration;

/**
 * Prevents replay of signed NIP-98 events within the configured replay window.
 */
public interface Nip98ReplayStore {

    /**
     * Atomically records the event ID if it has not already been seen for {@code ttl}.
     *
     * @param eventId Nostr event ID
     * @param ttl how long the event ID should be considered replayable
     * @return {@code true} only when this call recorded the event ID
     */
    boolean tryAcquire(String eventId, Duration ttl);
}
