package xyz.lanlevio.gateway.core.config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Synchronous boot-time prewarm of the Nostr query cache.
 *
 * <p>On {@link ApplicationReadyEvent}, queries kind-0 metadata for each pubkey in
 * {@code gateway.core.nostr.prewarm.pubkeys} one at a time through the caching
 * gateway, sleeping {@code gateway.core.nostr.prewarm.sleep-ms} between pubkeys.
 *
 * <p>This bean always exists; the listener no-ops when no pubkeys are configured,
 * so the pubkey list acts as the toggle.
 */
@Component
public class NostrPreWarmer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrPreWarmer.class);

    /** Per-pubkey query timeout. */
    private static final Duration PREWARM_QUERY_TIMEOUT = Duration.ofSeconds(10);

    /**
     * One shared array is passed both to the filter and to the cache query, so the two always ask
     * for the same kind.
     */
    private static final int[] KIND_0 = {0};

    private final CachingNostrGatewayDecorator cachingGateway;
    private final List<String> prewarmPubkeys;
    private final long perPubkeySleepMs;

    public NostrPreWarmer(
            ObjectProvider<CachingNostrGatewayDecorator> cachingGateway,
            @Value("${gateway.core.nostr.prewarm.pubkeys:}") String prewarmPubkeysCsv,
            @Value("${gateway.core.nostr.prewarm.sleep-ms:50}") long perPubkeySleepMs) {
        // Absent unless gateway.core.nostr.enabled and nostrdb are on; prewarm is then skipped.
        this.cachingGateway = cachingGateway.getIfAvailable();
        // The CSV is parsed once at construction, so later property changes have no effect.
        this.prewarmPubkeys = parseCsv(prewarmPubkeysCsv);
        this.perPubkeySleepMs = perPubkeySleepMs;
    }

    private static List<String> parseCsv(String csv) {
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        // For example, " a, ,b " yields [a, b]. Duplicates are kept and queried again.
        return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /**
     * Synchronous boot-time prewarm, run once the application is ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void prewarm() {
        // The listener runs on the thread publishing ApplicationReadyEvent and blocks it. With 20
        // pubkeys and the 50 ms default, the worst case is 20 × (10 s timeout + 50 ms), about 201
        // s.
        if (prewarmPubkeys.isEmpty() || cachingGateway == null) {
            LOGGER.info("nostr_prewarm skipped reason={}",
                    prewarmPubkeys.isEmpty() ? "no_pubkeys_configured" : "no_caching_gateway");
            return;
        }

        LOGGER.info("nostr_prewarm start pubkey_count={} per_pubkey_sleep_ms={}",
                prewarmPubkeys.size(), perPubkeySleepMs);
        long t0 = System.currentTimeMillis();
        int ok = 0, empty = 0, failed = 0;

        for (String pubkey : prewarmPubkeys) {
            try {
                // A single-element authors array is reused for both the filter and the cache
                // lookup, so they always agree.
                String[] authors = new String[]{pubkey};
                NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                        .kinds(KIND_0)
                        .authors(authors)
                        .build();

                long qStart = System.currentTimeMillis();
                // Blocking query, one pubkey at a time.
                List<NostrEvent> events = cachingGateway.queryEventsWithCache(
                        filter, KIND_0, authors, 1, PREWARM_QUERY_TIMEOUT);
                long elapsed = System.currentTimeMillis() - qStart;

                if (events.isEmpty()) {
                    empty++;
                    LOGGER.warn("nostr_prewarm pubkey={} outcome=empty elapsed_ms={}",
                            pubkey.substring(0, Math.min(16, pubkey.length())), elapsed);
                } else {
                    ok++;
                    LOGGER.debug("nostr_prewarm pubkey={} outcome=cached events={} elapsed_ms={}",
                            pubkey.substring(0, Math.min(16, pubkey.length())),
                            events.size(), elapsed);
                }
            } catch (Exception e) {
                // Each pubkey's failure is caught on its own, so one bad key or relay error does
                // not stop the rest of the loop.
                failed++;
                LOGGER.warn("nostr_prewarm pubkey={} outcome=error error={}",
                        pubkey.substring(0, Math.min(16, pubkey.length())), e.getMessage());
            }

            // Small sleep between pubkeys to avoid hammering the upstream relay.
            // Configured via gateway.core.nostr.prewarm.sleep-ms; defaults to 50 ms/pubkey.
            if (perPubkeySleepMs > 0) {
                try {
                    Thread.sleep(perPubkeySleepMs);
                } catch (InterruptedException ie) {
                    // This restores the interrupt flag and abandons the remaining pubkeys. The
                    // counts in the completion log then cover only the pubkeys attempted.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("nostr_prewarm interrupted after_pubkey={}/{}",
                            ok + empty + failed, prewarmPubkeys.size());
                    break;
                }
            }
        }

        long total = System.currentTimeMillis() - t0;
        LOGGER.info("nostr_prewarm complete pubkey_count={} ok={} empty={} failed={} total_elapsed_ms={}",
                prewarmPubkeys.size(), ok, empty, failed, total);
    }
}
