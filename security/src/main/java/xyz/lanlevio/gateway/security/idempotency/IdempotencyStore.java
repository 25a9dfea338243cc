/*
 * Keyed store of cached responses, where each entry has its own lifetime and can be read, written
 * or removed by key.
 */
package xyz.lanlevio.gateway.security.idempotency;

import java.time.Duration;
import java.util.Optional;

public interface IdempotencyStore {

    Optional<CachedResponse> get(String key);

    void put(String key, CachedResponse response, Duration ttl);

    void remove(String key);
}
