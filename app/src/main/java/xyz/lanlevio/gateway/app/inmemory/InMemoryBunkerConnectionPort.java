/*
 * Stands in for a remote bunker. It keeps identities in a shared InMemoryGatewayStore, indexed by
 * id and by key name, and answers every call with an already-completed future. Connection state is
 * a field that only connect and disconnect change, and no key operation reads it, so keys work
 * while disconnected. Every write updates both store maps together so they keep referring to the
 * same identities.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Simple in-memory BunkerConnectionPort stub.
 */
public class InMemoryBunkerConnectionPort implements BunkerConnectionPort {

    /**
     * Used whenever the constructor gets a null or empty relay list.
     */
    private static final List<String> DEFAULT_RELAYS = List.of("wss://relay.nsec.app");
    private final InMemoryGatewayStore store;
    private final List<String> relays;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private Duration connectTimeout = Duration.ofSeconds(5);
    private Duration requestTimeout = Duration.ofSeconds(5);

    public InMemoryBunkerConnectionPort(InMemoryGatewayStore store) {
        this(store, DEFAULT_RELAYS);
    }

    public InMemoryBunkerConnectionPort(InMemoryGatewayStore store, List<String> relays) {
        this.store = store;
        // A given list is copied as unmodifiable; a null element throws NullPointerException.
        this.relays = (relays == null || relays.isEmpty()) ? DEFAULT_RELAYS : List.copyOf(relays);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> connect() {
        state = ConnectionState.CONNECTED;
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> disconnect() {
        state = ConnectionState.DISCONNECTED;
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    @Override
    public java.util.concurrent.CompletableFuture<String> ping() {
        return java.util.concurrent.CompletableFuture.completedFuture("pong");
    }

    @Override
    public java.util.concurrent.CompletableFuture<HealthStatus> healthCheck() {
        // The identity count comes from the id map, which holds exactly one entry per key name.
        return java.util.concurrent.CompletableFuture.completedFuture(
                HealthStatus.healthy(1, store.identitiesById().size()));
    }

    @Override
    public java.util.concurrent.CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase) {
        // The passphrase is ignored, and each call draws a fresh pubkey and a random UUID id.
        String pubkeyHex = store.generatePublicKeyHex();
        BunkerIdentity identity = new BunkerIdentity(
                UUID.randomUUID().toString(),
                keyName,
                store.toPublicKey(pubkeyHex),
                relays,
                false,
                null,
                null,
                Instant.now(),
                null);
        store.identitiesById().put(identity.getId(), identity);
        // Creating a name that already exists replaces it. The old identity's id entry is then
        // removed, so two createKey("a") calls leave one identity in each map.
        BunkerIdentity previous = store.identitiesByKey().put(identity.getKeyName(), identity);
        if (previous != null) {
            store.identitiesById().remove(previous.getId());
        }
        return java.util.concurrent.CompletableFuture.completedFuture(identity);
    }

    @Override
    public java.util.concurrent.CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase) {
        // For simplicity, treat import same as create in stub
        return createKey(keyName, passphrase);
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<BunkerIdentity>> listKeys() {
        // Returns an unmodifiable snapshot, so later store changes do not show in it.
        return java.util.concurrent.CompletableFuture.completedFuture(List.copyOf(store.identitiesById().values()));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName) {
        return java.util.concurrent.CompletableFuture.completedFuture(Optional.ofNullable(store.identitiesByKey().get(keyName)));
    }

    @Override
    public java.util.concurrent.CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey) {
        // A linear scan that returns the first match in the id map's iteration order.
        return java.util.concurrent.CompletableFuture.completedFuture(store.identitiesById().values().stream()
                .filter(id -> id.getPublicKey().equals(publicKey))
                .findFirst());
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> unlockKey(String keyName, String passphrase) {
        // The passphrase is never checked, so any value unlocks an existing key. The result is
        // false only for an unknown name.
        BunkerIdentity identity = store.identitiesByKey().get(keyName);
        if (identity == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
        // The unlocked copy goes into both maps so lookups by name and by id agree.
        store.identitiesByKey().put(keyName, identity.withLocked(false));
        store.identitiesById().put(identity.getId(), identity.withLocked(false));
        return java.util.concurrent.CompletableFuture.completedFuture(true);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> deleteKey(String keyName) {
        // Removes the entry by name first, then uses its id to drop the matching id-map entry.
        BunkerIdentity removed = store.identitiesByKey().remove(keyName);
        if (removed != null) {
            store.identitiesById().remove(removed.getId());
            return java.util.concurrent.CompletableFuture.completedFuture(true);
        }
        return java.util.concurrent.CompletableFuture.completedFuture(false);
    }

    @Override
    public String getBunkerPubkey() {
        // A fixed value, the same for every identity.
        return "stub-bunker-pubkey";
    }

    @Override
    public List<String> getRelays() {
        // Always an unmodifiable list, either the default or the constructor's copy.
        return relays;
    }

    public void setConnectionTimeout(Duration timeout) {
        this.connectTimeout = timeout;
    }

    public void setRequestTimeout(Duration timeout) {
        this.requestTimeout = timeout;
    }
}
