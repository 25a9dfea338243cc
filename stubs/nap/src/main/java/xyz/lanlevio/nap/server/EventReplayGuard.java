// Stand-in for the NAP library (xyz.lanlevio.nap.server): see the README's stubs section.
package xyz.lanlevio.nap.server;

import java.time.Duration;

/** Admits each signed login event id once within its time to live. */
@FunctionalInterface
public interface EventReplayGuard {

    /** True the first time the id is seen, false for a replay. */
    boolean tryAcquire(String eventId, Duration ttl);
}
