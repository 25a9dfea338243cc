// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.adapter.RelayClient;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

/**
 * A NIP-01 relay pool over WebSocket that signs with the gateway identity: publishes events (EVENT, waiting
 * for OK), runs subscriptions (REQ/CLOSE, re-sent after a reconnect) and one-shot queries (REQ until EOSE).
 * Incoming events are checked (id and BIP-340 signature) and de-duplicated across relays.
 */
public class NostrGatewayService implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrGatewayService.class);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration PUBLISH_TIMEOUT = Duration.ofSeconds(10);
    private static final long RECONNECT_DELAY_SECONDS = 5;

    private final Supplier<NostrGatewayConfig> configSupplier;
    private final IdentityKeyService identityKeyService;
    private final NostrJavaRelayClientFactory clientFactory;
    private final NostrEventVerifier verifier = new NostrEventVerifier();
    private final Map<String, RelayClient> clients = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    /** One entry per publish in flight: the same event may be published by several callers at once. */
    private final Set<PendingPublish> pendingPublishes = ConcurrentHashMap.newKeySet();
    private final Set<String> reconnectsScheduled = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nostr-gateway-reconnect");
        t.setDaemon(true);
        return t;
    });
    /** Subscription callbacks run here, in order, off the WebSocket threads. */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nostr-gateway-dispatch");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running;
    private volatile IdentityKey identity;

    /** Events are signed with the gateway identity; the wallet's own keys are not used here. */
    public NostrGatewayService(Supplier<NostrGatewayConfig> configSupplier,
                               IdentityKeyService identityKeyService,
                               WalletKeyManager walletKeyManager,
                               NostrJavaRelayClientFactory clientFactory) {
        this.configSupplier = configSupplier;
        this.identityKeyService = identityKeyService;
        this.clientFactory = clientFactory;
    }

    /** Loads the gateway identity and connects to the configured relays; unreachable relays are only logged. */
    public void start() {
        running = true;
        identity();
        List<String> relays = relayUrls();
        int connected = connect(relays).size();
        LOGGER.info("nostr_gateway_started relays={} connected={}", relays.size(), connected);
    }

    @Override
    public void close() {
        running = false;
        subscriptions.clear();
        clients.values().forEach(RelayClient::close);
        clients.clear();
        scheduler.shutdownNow();
        dispatcher.shutdownNow();
    }

    /** The configured relay URLs, in order. */
    public List<String> relayUrls() {
        NostrGatewayConfig config = configSupplier.get();
        return config == null ? List.of() : config.relayUrls();
    }

    /** A new event signed by the gateway identity, created now. */
    public NostrEvent sign(int kind, String content, List<List<String>> tags) {
        return NostrEvent.sign(HexFormat.of().formatHex(identity().privateKeyEncoded()), kind, content, Instant.now(), tags);
    }

    /** Publishes to the configured relays; returns the relays that accepted the event (OK true). */
    public List<String> publish(NostrEvent event) {
        return publish(event, null);
    }

    /** Publishes to the given relays (the configured ones when null or empty); returns those that accepted it. */
    public List<String> publish(NostrEvent event, List<String> relays) {
        Map<String, RelayClient> targets = connect(resolve(relays));
        PendingPublish pending = new PendingPublish(event.id(), targets.keySet());
        pendingPublishes.add(pending);
        try {
            Map<String, Object> payload = event.toMap();
            for (RelayClient client : targets.values()) {
                try {
                    client.send("EVENT", payload);
                } catch (RuntimeException e) {
                    LOGGER.warn("nostr_publish_send_failed relay={} error={}", client.url(), e.getMessage());
                    pending.answer(client.url(), false, e.getMessage());
                }
            }
            pending.await(PUBLISH_TIMEOUT);
        } finally {
            pendingPublishes.remove(pending);
        }
        List<String> acked = targets.keySet().stream().filter(pending.accepted::contains).toList();
        LOGGER.debug("nostr_published event_id={} kind={} relays={} acked={}", event.id(), event.kind(),
                targets.size(), acked.size());
        return acked;
    }

    /** Subscribes on the configured relays. */
    public AutoCloseable subscribe(String name, NostrServerSideFilter filter, Consumer<NostrEvent> consumer) {
        return subscribe(name, null, filter, consumer);
    }

    /**
     * Subscribes on the given relays (configured ones when null or empty) until the handle is closed; the
     * subscription is renewed on relays that reconnect.
     */
    public AutoCloseable subscribe(String name, List<String> relays, NostrServerSideFilter filter,
                                   Consumer<NostrEvent> consumer) {
        Subscription sub = new Subscription(subscriptionId(name), filter, resolve(relays), event ->
                dispatcher.execute(() -> {
                    try {
                        consumer.accept(event);
                    } catch (RuntimeException e) {
                        LOGGER.warn("nostr_subscription_callback_failed error={}", e.getMessage());
                    }
                }), true);
        subscriptions.put(sub.id, sub);
        Map<String, RelayClient> connected = connect(sub.relays);
        connected.values().forEach(client -> request(client, sub));
        sub.relays.stream().filter(url -> !connected.containsKey(url)).forEach(this::scheduleReconnect);
        LOGGER.info("nostr_subscribed id={} relays={} connected={}", sub.id, sub.relays.size(), connected.size());
        return () -> unsubscribe(sub);
    }

    /** Queries the configured relays until each has sent EOSE or the timeout passes. */
    public List<NostrEvent> queryEvents(NostrServerSideFilter filter, Duration timeout) {
        return queryEvents(null, filter, timeout);
    }

    /**
     * Queries relays (configured ones when null or empty); newest first, cut to the filter's limit.
     *
     * @throws IllegalStateException when no relay answers
     */
    public List<NostrEvent> queryEvents(List<String> relays, NostrServerSideFilter filter, Duration timeout) {
        List<NostrEvent> events = new ArrayList<>();
        Subscription sub = new Subscription(subscriptionId("query"), filter, resolve(relays), event -> {
            synchronized (events) {
                events.add(event);
            }
        }, false);
        Map<String, RelayClient> connected = connect(sub.relays);
        if (connected.isEmpty()) {
            throw new IllegalStateException("no relay reachable of " + sub.relays);
        }
        sub.pendingEose = new CountDownLatch(connected.size());
        subscriptions.put(sub.id, sub);
        try {
            connected.values().forEach(client -> request(client, sub));
            sub.pendingEose.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            unsubscribe(sub);
        }
        if (sub.answered.isEmpty()) {
            throw new IllegalStateException("no relay answered within " + timeout + " of " + connected.keySet());
        }
        synchronized (events) {
            return events.stream()
                    .sorted(Comparator.comparing(NostrEvent::createdAt).reversed())
                    .limit(filter.limit() != null ? filter.limit() : Long.MAX_VALUE)
                    .toList();
        }
    }

    private IdentityKey identity() {
        if (identity == null) {
            identity = identityKeyService.loadOrCreate();
        }
        return identity;
    }

    private List<String> resolve(List<String> relays) {
        return relays == null || relays.isEmpty() ? relayUrls() : List.copyOf(relays);
    }

    private static String subscriptionId(String name) {
        String prefix = (name == null ? "sub" : name).replaceAll("[^A-Za-z0-9_.:-]", "_");
        return (prefix.length() > 40 ? prefix.substring(0, 40) : prefix) + "-"
                + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Open connections to the given relays, connecting in parallel where needed; failures are left out. */
    private Map<String, RelayClient> connect(List<String> urls) {
        Map<String, CompletableFuture<RelayClient>> attempts = new LinkedHashMap<>();
        for (String url : urls) {
            RelayClient existing = clients.get(url);
            attempts.put(url, existing != null && existing.isOpen()
                    ? CompletableFuture.completedFuture(existing)
                    : clientFactory.connect(url, new RelayListener()));
        }
        Map<String, RelayClient> connected = new LinkedHashMap<>();
        attempts.forEach((url, attempt) -> {
            try {
                RelayClient client = attempt.get(CONNECT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                RelayClient previous = clients.put(url, client);
                if (previous != null && previous != client) {
                    previous.close();
                }
                connected.put(url, client);
            } catch (Exception e) {
                attempt.cancel(true);
                LOGGER.warn("nostr_relay_unreachable relay={} error={}", url,
                        e.getCause() != null ? e.getCause().toString() : e.toString());
            }
        });
        return connected;
    }

    private void request(RelayClient client, Subscription sub) {
        try {
            client.send("REQ", sub.id, sub.filter.toMap());
        } catch (RuntimeException e) {
            LOGGER.warn("nostr_req_failed relay={} id={} error={}", client.url(), sub.id, e.getMessage());
        }
    }

    private void unsubscribe(Subscription sub) {
        if (subscriptions.remove(sub.id) == null) {
            return;
        }
        for (String url : sub.relays) {
            RelayClient client = clients.get(url);
            if (client != null && client.isOpen()) {
                try {
                    client.send("CLOSE", sub.id);
                } catch (RuntimeException e) {
                    LOGGER.debug("nostr_close_failed relay={} id={}", url, sub.id);
                }
            }
        }
    }

    private void scheduleReconnect(String url) {
        boolean wanted = subscriptions.values().stream().anyMatch(s -> s.persistent && s.relays.contains(url));
        if (!running || !wanted || !reconnectsScheduled.add(url)) {
            return;
        }
        try {
            scheduler.schedule(() -> {
                reconnectsScheduled.remove(url);
                if (!connect(List.of(url)).isEmpty()) {
                    RelayClient client = clients.get(url);
                    subscriptions.values().stream()
                            .filter(s -> s.persistent && s.relays.contains(url))
                            .forEach(s -> request(client, s));
                    LOGGER.info("nostr_relay_reconnected relay={}", url);
                } else {
                    scheduleReconnect(url);
                }
            }, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            reconnectsScheduled.remove(url);
        }
    }

    private final class RelayListener implements RelayClient.Listener {

        @Override
        public void onMessage(RelayClient client, JsonNode message) {
            String type = message.path(0).asText();
            switch (type) {
                case "EVENT" -> {
                    Subscription sub = subscriptions.get(message.path(1).asText());
                    if (sub == null) {
                        return;
                    }
                    NostrEvent event;
                    try {
                        event = NostrEvent.fromNode(message.path(2));
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    NostrEventVerifier.VerificationResult check = verifier.verify(event, event.sig());
                    if (!check.isValid()) {
                        LOGGER.debug("nostr_event_rejected relay={} reason={}", client.url(), check.getFailureReason());
                        return;
                    }
                    sub.answered.add(client.url());
                    if (sub.firstSighting(event.id())) {
                        sub.consumer.accept(event);
                    }
                }
                case "EOSE", "CLOSED" -> {
                    Subscription sub = subscriptions.get(message.path(1).asText());
                    if (sub != null) {
                        if ("EOSE".equals(type)) {
                            sub.answered.add(client.url());
                        } else {
                            LOGGER.warn("nostr_subscription_closed_by_relay relay={} id={} message={}",
                                    client.url(), sub.id, message.path(2).asText());
                        }
                        if (sub.pendingEose != null && sub.eosed.add(client.url())) {
                            sub.pendingEose.countDown();
                        }
                    }
                }
                case "OK" -> {
                    String eventId = message.path(1).asText();
                    pendingPublishes.stream().filter(p -> p.eventId.equals(eventId)).forEach(p ->
                            p.answer(client.url(), message.path(2).asBoolean(false), message.path(3).asText()));
                }
                case "NOTICE" -> LOGGER.info("nostr_relay_notice relay={} message={}", client.url(),
                        message.path(1).asText());
                default -> LOGGER.debug("nostr_relay_message_ignored relay={} type={}", client.url(), type);
            }
        }

        @Override
        public void onClosed(RelayClient client, String reason) {
            LOGGER.info("nostr_relay_disconnected relay={} reason={}", client.url(), reason);
            clients.remove(client.url(), client);
            subscriptions.values().stream()
                    .filter(s -> s.pendingEose != null && s.relays.contains(client.url()) && s.eosed.add(client.url()))
                    .forEach(s -> s.pendingEose.countDown());
            pendingPublishes.forEach(p -> p.answer(client.url(), false, "disconnected: " + reason));
            scheduleReconnect(client.url());
        }
    }

    private static final class Subscription {
        final String id;
        final NostrServerSideFilter filter;
        final List<String> relays;
        final Consumer<NostrEvent> consumer;
        final boolean persistent;
        final Set<String> answered = ConcurrentHashMap.newKeySet();
        final Set<String> eosed = ConcurrentHashMap.newKeySet();
        private final Set<String> seen = ConcurrentHashMap.newKeySet();
        volatile CountDownLatch pendingEose;

        Subscription(String id, NostrServerSideFilter filter, List<String> relays, Consumer<NostrEvent> consumer,
                     boolean persistent) {
            this.id = id;
            this.filter = filter;
            this.relays = relays;
            this.consumer = consumer;
            this.persistent = persistent;
        }

        boolean firstSighting(String eventId) {
            if (seen.size() > 50_000) {
                seen.clear();
            }
            return seen.add(eventId);
        }
    }

    private static final class PendingPublish {
        final String eventId;
        final Set<String> accepted = ConcurrentHashMap.newKeySet();
        private final Set<String> targets;
        private final Set<String> answered = ConcurrentHashMap.newKeySet();
        private final CountDownLatch latch;

        PendingPublish(String eventId, Set<String> targets) {
            this.eventId = eventId;
            this.targets = Set.copyOf(targets);
            latch = new CountDownLatch(targets.size());
        }

        void answer(String relay, boolean ok, String message) {
            if (targets.contains(relay) && answered.add(relay)) {
                if (ok) {
                    accepted.add(relay);
                } else {
                    LOGGER.warn("nostr_publish_rejected relay={} message={}", relay, message);
                }
                latch.countDown();
            }
        }

        void await(Duration timeout) {
            try {
                latch.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
