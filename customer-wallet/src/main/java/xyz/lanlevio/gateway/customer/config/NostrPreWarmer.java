/*
 * Fills the Nostr cache with kind-0 events for a configured list of pubkeys once the application
 * is ready. The list is parsed once at construction. The ready listener only starts a daemon
 * thread, so the event callback returns at once. That thread looks up the caching gateway and
 * queries each pubkey in turn. Each result is counted as ok, empty or failed, a configurable pause
 * follows each query, and one summary line is logged at the end.
 */
package xyz.lanlevio.gateway.customer.config;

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
 * Warms the Nostr relay cache shortly after the application is ready — additively,
 * never blocking the {@link ApplicationReadyEvent} callback.
 *
 * <p>This bean fetches the kind-0 events of the configured pubkeys once per boot on a
 * daemon thread through the {@link CachingNostrGatewayDecorator}, sleeping briefly
 * between fetches to limit relay pressure. Failures are logged and never propagate.
 */
@Component
public class NostrPreWarmer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrPreWarmer.class);
    /** Timeout for each pre-warm query. */
    private static final Duration PREWARM_QUERY_TIMEOUT = Duration.ofSeconds(10);
    /** Kind-0 is NIP-01 profile metadata. */
    private static final int[] KIND_0 = new int[]{0};

    /**
     * A provider rather than a direct dependency, so this bean can be created when no caching
     * gateway exists; it is looked up later on the worker thread.
     */
    private final ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider;
    private final List<String> prewarmPubkeys;
    /**
     * A value of zero or less turns off the pause between queries.
     */
    private final long perPubkeySleepMs;

    public NostrPreWarmer(ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
                          @Value("${gateway.core.nostr.prewarm.pubkeys:}") String prewarmPubkeysCsv,
                          @Value("${gateway.core.nostr.prewarm.sleep-ms:50}") long perPubkeySleepMs) {
        this.cachingGatewayProvider = cachingGatewayProvider;
        this.prewarmPubkeys = parseCsv(prewarmPubkeysCsv);
        this.perPubkeySleepMs = perPubkeySleepMs;
    }

    /**
     * Splits a comma-separated list, trimming whitespace and dropping blanks.
     */
    static List<String> parseCsv(String csv) {
        // A null or blank setting gives an empty list, which makes prewarm log a skip and start no
        // thread.
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        // Example: " a, ,b," splits into " a", " ", "b" because split drops the trailing empty
        // piece. Trimming and filtering then leave "a" and "b". Duplicates are kept and each one
        // is queried.
        return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void prewarm() {
        // Checked before the thread is created, so an empty configuration costs no thread.
        if (prewarmPubkeys.isEmpty()) {
            LOGGER.info("nostr_prewarm skipped reason=no_pubkeys_configured");
            return;
        }
        // Each ready event starts its own thread, named so it can be found in thread dumps.
        Thread worker = new Thread(this::runPrewarm, "nostr-prewarm");
        // Daemon thread — never prevents JVM shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    private void runPrewarm() {
        // Looked up here rather than in the constructor, so a missing gateway only skips the
        // warm-up.
        CachingNostrGatewayDecorator cachingGateway = cachingGatewayProvider.getIfAvailable();
        if (cachingGateway == null) {
            // No cache wired → nothing to fill.
            LOGGER.info("nostr_prewarm skipped reason=no_caching_gateway pubkey_count={}",
                    prewarmPubkeys.size());
            return;
        }
        LOGGER.info("nostr_prewarm start pubkey_count={} per_pubkey_sleep_ms={}",
                prewarmPubkeys.size(), perPubkeySleepMs);
        long t0 = System.currentTimeMillis();
        int ok = 0;
        int empty = 0;
        int failed = 0;
        for (String pubkey : prewarmPubkeys) {
            try {
                // One kind-0 fetch per pubkey through the caching gateway.
                String[] authors = new String[]{pubkey};
                // The same kinds and authors arrays go into the server-side filter and are also
                // passed beside it to the cache lookup.
                NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                        .kinds(KIND_0)
                        .authors(authors)
                        .build();
                long qStart = System.currentTimeMillis();
                List<NostrEvent> events = cachingGateway.queryEventsWithCache(
                        filter, KIND_0, authors, 1, PREWARM_QUERY_TIMEOUT);
                long elapsed = System.currentTimeMillis() - qStart;
                // An empty result is logged as a warning but counted apart from failures.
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
                failed++;
                LOGGER.warn("nostr_prewarm pubkey={} outcome=error error={}",
                        pubkey.substring(0, Math.min(16, pubkey.length())), e.getMessage(), e);
            }
            // The pause runs after every pubkey, including the last, so it adds to the total time.
            if (perPubkeySleepMs > 0) {
                try {
                    Thread.sleep(perPubkeySleepMs);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and leaves the loop. The sum ok+empty+failed
                    // counts the pubkeys already queried, including the current one, and the
                    // summary is still logged.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("nostr_prewarm interrupted after_pubkey={}/{}",
                            ok + empty + failed, prewarmPubkeys.size());
                    break;
                }
            }
        }
        // The total covers queries and pauses together, measured from the start of the loop.
        long total = System.currentTimeMillis() - t0;
        LOGGER.info("nostr_prewarm complete pubkey_count={} ok={} empty={} failed={} "
                        + "total_elapsed_ms={}",
                prewarmPubkeys.size(), ok, empty, failed, total);
    }
}
