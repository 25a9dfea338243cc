package xyz.lanlevio.gateway.portal.rest.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * Fixed one-minute windows for the public cashback lookups: one bucket per client IP and,
 * when a code is given, one per code. Process-local.
 */
@Component
public class CashbackByCodeRateLimiter {

    private static final int PER_IP_PER_WINDOW = 30;
    private static final int PER_CODE_PER_WINDOW = 10;
    private static final long WINDOW_MILLIS = Duration.ofMinutes(1).toMillis();

    private final Cache<String, Window> windows = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMillis(WINDOW_MILLIS))
            .maximumSize(100_000)
            .build();

    /** Takes one request from the IP's bucket and, for a non-null code, from the code's bucket. */
    public Decision check(String clientIp, String code) {
        Decision byIp = take("ip:" + clientIp, PER_IP_PER_WINDOW);
        if (!byIp.allowed() || code == null) {
            return byIp;
        }
        return take("code:" + code, PER_CODE_PER_WINDOW);
    }

    private Decision take(String key, int limit) {
        long now = System.currentTimeMillis();
        Window window = windows.asMap().compute(key, (k, current) ->
                current == null || now - current.start() >= WINDOW_MILLIS
                        ? new Window(now, 1)
                        : new Window(current.start(), current.count() + 1));
        if (window.count() <= limit) {
            return new Decision(true, 0L);
        }
        // Seconds until the window resets, rounded up and at least one.
        return new Decision(false, Math.max(1L, (window.start() + WINDOW_MILLIS - now + 999) / 1000));
    }

    private record Window(long start, int count) {}

    public record Decision(boolean allowed, long retryAfterSeconds) {}
}
