/*
 * Simulates a remote signing bunker inside the process: the connection lifecycle only flips a
 * state field, while key operations read and write the two identity maps of a shared
 * InMemoryGatewayStore. An identity is kept under its id in one map and under its key name in the
 * other, and every mutating method here updates both so that lookups by either route agree. The
 * same store can be handed to the identity repository, policy and token ports, so keys created
 * here are visible to them, for example when a token looks up a key's public key by name. All
 * futures are returned already completed.
 */
package xyz.lanlevio.gateway.core.inmemory;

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
 * In-memory stub for {@link BunkerConnectionPort}.
 * <p>
 * Provides a lightweight connection lifecycle and simple key management
 * backed by {@link InMemoryGatewayStore}. Connection management operations
 * (connect, disconnect, etc.) are no-ops that succeed immediately.
 * Key management operations (create, list, get, delete) work against the store.
 * </p>
 */
public class InMemoryBunkerConnectionPort implements BunkerConnectionPort {

    /**
     * Used when no relay list, or an empty one, is given; every identity created by this port
     * carries whichever list was chosen.
     */
    private static final List<String> DEFAULT_RELAYS = List.of("wss://relay.nsec.app");

    private final InMemoryGatewayStore store;
    private final List<String> relays;
    /**
     * Starts DISCONNECTED; only connect and disconnect change it.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private Duration connectTimeout = Duration.ofSeconds(5);
    private Duration requestTimeout = Duration.ofSeconds(5);

    public InMemoryBunkerConnectionPort(InMemoryGatewayStore store) {
        this(store, DEFAULT_RELAYS);
    }

    public InMemoryBunkerConnectionPort(InMemoryGatewayStore store, List<String> relays) {
        this.store = store;
        // A non-empty list is copied into an immutable list, so later changes to the caller's list
        // do not reach identities; List.copyOf throws NullPointerException if the list holds a
        // null element.
        this.relays = relays == null || relays.isEmpty() ? DEFAULT_RELAYS : List.copyOf(relays);
    }

    @Override
    public CompletableFuture<Void> connect() {
        // Succeeds without any network work; calling it twice simply leaves the state CONNECTED.
        this.state = ConnectionState.CONNECTED;
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> disconnect() {
        this.state = ConnectionState.DISCONNECTED;
        return CompletableFuture.completedFuture(null);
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
    public CompletableFuture<String> ping() {
        return CompletableFuture.completedFuture("pong");
    }

    @Override
    public CompletableFuture<HealthStatus> healthCheck() {
        // Reports healthy whatever the connection state, with the count taken from the id index,
        // which no longer holds an identity replaced through a reused key name.
        return CompletableFuture.completedFuture(
            HealthStatus.healthy(1L, store.identitiesById().size())
        );
    }

    @Override
    public CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase) {
        // The public key comes from a freshly generated key pair; the passphrase is not used.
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
            null
        );
        // Both indexes are written: getKey, unlockKey and deleteKey read by name, while listKeys
        // and findKeyByPublicKey read by id. Reusing a name replaces the name entry and removes the
        // earlier identity from the id index.
        store.identitiesById().put(identity.getId(), identity);
        BunkerIdentity previous = store.identitiesByKey().put(identity.getKeyName(), identity);
        if (previous != null) {
            store.identitiesById().remove(previous.getId());
        }
        return CompletableFuture.completedFuture(identity);
    }

    /**
     * Delegates to createKey, so an identity already stored under the same name is replaced
     * exactly as it is there.
     */
    @Override
    public CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase) {
        // For in-memory, just create a new key (ignore nsec import)
        return createKey(keyName, passphrase);
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> listKeys() {
        // The result is an immutable snapshot in no defined order; later writes to the store do
        // not change it.
        return CompletableFuture.completedFuture(List.copyOf(store.identitiesById().values()));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName) {
        return CompletableFuture.completedFuture(Optional.ofNullable(store.identitiesByKey().get(keyName)));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey) {
        // Linear scan of the id index; if several identities share the key, which one is returned
        // is not defined, since ConcurrentHashMap values have no fixed order.
        return CompletableFuture.completedFuture(
            store.identitiesById().values().stream()
                .filter(id -> id.getPublicKey().equals(publicKey))
                .findFirst()
        );
    }

    @Override
    public CompletableFuture<Boolean> unlockKey(String keyName, String passphrase) {
        BunkerIdentity identity = store.identitiesByKey().get(keyName);
        if (identity == null) {
            return CompletableFuture.completedFuture(false);
        }
        // In-memory keys are always considered unlocked for simplicity
        store.identitiesByKey().put(keyName, identity.withLocked(false));
        store.identitiesById().put(identity.getId(), identity.withLocked(false));
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Boolean> deleteKey(String keyName) {
        // Removal starts from the name index and uses the removed identity's id for the id index;
        // a name that is not present returns false and changes nothing.
        BunkerIdentity removed = store.identitiesByKey().remove(keyName);
        if (removed != null) {
            store.identitiesById().remove(removed.getId());
            return CompletableFuture.completedFuture(true);
        }
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public String getBunkerPubkey() {
        return "stub-bunker-pubkey";
    }

    @Override
    public List<String> getRelays() {
        // Returns the stored immutable list itself, either the caller's copy or the default.
        return relays;
    }

    @Override
    public void setConnectionTimeout(Duration timeout) {
        this.connectTimeout = timeout;
    }

    @Override
    public void setRequestTimeout(Duration timeout) {
        this.requestTimeout = timeout;
    }
}
