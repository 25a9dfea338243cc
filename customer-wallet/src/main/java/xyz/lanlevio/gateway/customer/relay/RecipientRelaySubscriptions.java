package xyz.lanlevio.gateway.customer.relay;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Relay-side gift-wrap (kind 1059) subscriptions per recipient pubkey. Reference-counted:
 * the first registration for a pubkey opens a {@code #p}-scoped filter on the
 * {@link CachingNostrGatewayDecorator}; the last release closes that subscription. Events
 * are mapped to {@link NostrEventDto} and handed to the caller-supplied sink.
 *
 * <p>{@link #acquire} returns {@code true} only when it opened a new live relay subscription;
 * {@link #release} returns {@code true} only when it closed one.
 */
public class RecipientRelaySubscriptions {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecipientRelaySubscriptions.class);

    public static final int KIND_GIFT_WRAP = 1059;

    private static final Pattern HEX_64 = Pattern.compile("^[0-9a-f]{64}$");

    /** Replay lookback for the initial subscription — avoids re-delivering the full DB on subscribe. */
    private static final Duration LOOKBACK = Duration.ofDays(7);

    private final CachingNostrGatewayDecorator cachingGateway;
    private final Consumer<NostrEventDto> sink;
    private final Map<String, Registration> byRecipient = new ConcurrentHashMap<>();
    /**
     * Guards refCount and handle; the map is concurrent only so activeSubscriptionCount can read
     * it without locking.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public RecipientRelaySubscriptions(CachingNostrGatewayDecorator cachingGateway,
                                       Consumer<NostrEventDto> sink) {
        this.cachingGateway = Objects.requireNonNull(cachingGateway, "cachingGateway");
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    /**
     * Register interest in a recipient pubkey. Opens a relay subscription if this is the first
     * registration for the pubkey; otherwise increments the refcount on the existing one.
     *
     * @return {@code true} iff this call opened a new live relay subscription; {@code false} on
     *     an invalid pubkey, a refcount increment, or when the subscription could not be opened
     */
    public boolean acquire(String recipientPubkeyHex) {
        String pubkey = normalise(recipientPubkeyHex);
        if (pubkey == null) {
            return false;
        }

        lock.lock();
        Registration registration;
        try {
            Registration existing = byRecipient.get(pubkey);
            if (existing != null) {
                // Returns false even if the first registration's open is still running and may yet
                // fail.
                existing.refCount++;
                return false;
            }

            // Registered with refCount 1 and no handle before opening, so concurrent acquires for
            // this pubkey only increment and never open a second subscription.
            registration = new Registration();
            byRecipient.put(pubkey, registration);
        } finally {
            lock.unlock();
        }

        // The relay subscription is opened outside the lock.
        AutoCloseable handle = null;
        boolean live = false;
        try {
            handle = open(pubkey);
        } finally {
            live = attachOrDiscard(pubkey, registration, handle);
        }
        return live;
    }

    /**
     * Attaches a freshly opened handle to its registration. Drops the registration if opening
     * failed, and closes the handle if every claim was released while it was being opened.
     */
    private boolean attachOrDiscard(String pubkey, Registration registration, AutoCloseable handle) {
        AutoCloseable unwanted = null;
        boolean live = false;

        lock.lock();
        try {
            if (handle == null) {
                // Conditional remove: if releases emptied this registration and a newer acquire
                // replaced it meanwhile, the newer entry must survive.
                byRecipient.remove(pubkey, registration);
            } else if (registration.refCount == 0) {
                unwanted = handle;
            } else {
                registration.handle = handle;
                live = true;
            }
        } finally {
            lock.unlock();
        }

        if (unwanted != null) {
            closeQuietly(pubkey, unwanted);
        }
        return live;
    }

    /**
     * Unregister one claim on a recipient pubkey. The relay subscription is only closed when the
     * last claim is released.
     *
     * @return {@code true} iff this call closed a live relay subscription
     */
    public boolean release(String recipientPubkeyHex) {
        String pubkey = normalise(recipientPubkeyHex);
        if (pubkey == null) {
            return false;
        }

        AutoCloseable handleToClose;

        lock.lock();
        try {
            Registration existing = byRecipient.get(pubkey);
            if (existing == null) {
                return false;
            }
            // Claims released while the subscription is still opening reach zero with a null
            // handle; attachOrDiscard then closes the late handle.
            existing.refCount--;
            if (existing.refCount > 0) {
                return false;
            }

            byRecipient.remove(pubkey);
            handleToClose = existing.handle;
        } finally {
            lock.unlock();
        }

        if (handleToClose == null) {
            return false;
        }
        closeQuietly(pubkey, handleToClose);
        return true;
    }

    /** Current number of distinct recipient pubkeys with a registration. */
    public int activeSubscriptionCount() {
        // Also counts registrations whose subscription is still being opened.
        return byRecipient.size();
    }

    /** Opens the relay subscription; returns {@code null} when it could not be opened. */
    private AutoCloseable open(String pubkey) {
        try {
            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                    .kinds(KIND_GIFT_WRAP)
                    .tag("#p", pubkey)
                    .since(Instant.now().minus(LOOKBACK))
                    .build();

            AutoCloseable handle = cachingGateway.subscribeWithCache(
                    subscriptionName(pubkey),
                    filter,
                    this::onEvent
            );
            if (handle == null) {
                LOGGER.warn("recipient_relay_subscribe_null recipient={}", truncate(pubkey));
                return null;
            }
            LOGGER.info("recipient_relay_subscribed recipient={} kind={}",
                    truncate(pubkey), KIND_GIFT_WRAP);
            return handle;
        } catch (RuntimeException e) {
            LOGGER.warn("recipient_relay_subscribe_failed recipient={} error={}",
                    truncate(pubkey), e.getMessage());
            return null;
        }
    }

    /**
     * Called on the relay-reader thread; a null event is ignored.
     */
    private void onEvent(NostrEvent event) {
        if (event == null) {
            return;
        }
        try {
            NostrEventDto dto = NostrEventDtoMapper.toDto(event);
            sink.accept(dto);
        } catch (Exception e) {
            // Never let a downstream error kill the relay-reader thread.
            LOGGER.warn("recipient_relay_dispatch_failed event_id={} error={}",
                    truncate(event.id()), e.getMessage());
        }
    }

    private void closeQuietly(String pubkey, AutoCloseable handle) {
        try {
            handle.close();
            LOGGER.info("recipient_relay_unsubscribed recipient={}", truncate(pubkey));
        } catch (Exception e) {
            LOGGER.warn("recipient_relay_close_failed recipient={} error={}",
                    truncate(pubkey), e.getMessage());
        }
    }

    static String subscriptionName(String pubkeyHex) {
        // Requires a normalised 64-character pubkey; shorter input would throw here.
        return "customer-wallet-giftwrap-recipient-" + pubkeyHex.substring(0, 16);
    }

    private static String normalise(String pubkeyHex) {
        if (pubkeyHex == null) {
            return null;
        }
        // Trimming and lowercasing map mixed-case or padded inputs for one key onto a single
        // registration and refcount.
        String lower = pubkeyHex.trim().toLowerCase(Locale.ROOT);
        return HEX_64.matcher(lower).matches() ? lower : null;
    }

    private static String truncate(String hex) {
        // Logs only the first 8 characters followed by an ellipsis; null or short values are
        // logged unchanged.
        if (hex == null || hex.length() < 8) {
            return hex;
        }
        return hex.substring(0, 8) + "...";
    }

    /** Mutable per-recipient registration: owns the sole relay subscription reference. */
    private static final class Registration {
        private AutoCloseable handle;
        private int refCount = 1;
    }
}
