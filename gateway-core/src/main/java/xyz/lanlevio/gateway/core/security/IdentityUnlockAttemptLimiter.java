package xyz.lanlevio.gateway.core.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Per-identity failure rate limiter for identity unlock attempts.
 * Tracks failed attempts per identity name. After {@link #MAX_ATTEMPTS} failures within
 * {@link #WINDOW}, further attempts are rejected until the window expires.
 *
 * When no attempts have been recorded, {@link #tryAcquire(String)} returns {@code true}.
 * On failure, {@link #recordFailure(String)} increments the counter.
 * On success, {@link #recordSuccess(String)} resets the counter.
 */
@Component
public class IdentityUnlockAttemptLimiter {

    static final int MAX_ATTEMPTS = 5;
    static final Duration WINDOW = Duration.ofMinutes(15);

    private final Cache<String, AtomicInteger> failures;

    public IdentityUnlockAttemptLimiter() {
        this(WINDOW);
    }

    /**
     * Accepts any window, so a shorter one can be set; the public constructor uses WINDOW.
     */
    IdentityUnlockAttemptLimiter(Duration window) {
        // expireAfterWrite counts from the first failure, because incrementing the AtomicInteger
        // in place is not a cache write. Five failures starting at 10:00 block the name until
        // 10:15, however late the fifth came. Evicting past 100,000 names clears that name's
        // count.
        this.failures = Caffeine.newBuilder()
                .expireAfterWrite(window)
                .maximumSize(100_000)
                .build();
    }

    public boolean tryAcquire(String identityName) {
        AtomicInteger count = failures.getIfPresent(identityName);
        if (count == null) {
            return true;
        }
        // The fifth failure blocks further attempts, since 5 < 5 is false.
        return count.get() < MAX_ATTEMPTS;
    }

    public void recordFailure(String identityName) {
        // Creates the counter at zero only when absent, then increments it.
        failures.get(identityName, k -> new AtomicInteger()).incrementAndGet();
    }

    public void recordSuccess(String identityName) {
        failures.invalidate(identityName);
    }
}
