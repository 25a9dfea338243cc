// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
// The NIP-46 admin connection to nsecBunker is replaced by the in-process NsecBunkerAdminClient.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.schnorr.Schnorr;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/** Admin connection to the bunker; key operations connect first when needed. */
public class BunkerConnectionManager implements BunkerConnectionPort {

    private final String bunkerPubkey;
    private final String adminPrivateKey;
    private final List<String> relays;
    private volatile NsecBunkerAdminClient adminClient;

    public BunkerConnectionManager(String bunkerPubkey, String adminPrivateKey, List<String> relays) {
        this.bunkerPubkey = bunkerPubkey;
        this.adminPrivateKey = adminPrivateKey;
        this.relays = relays == null ? List.of() : List.copyOf(relays);
    }

    @Override
    public CompletableFuture<Void> connect() {
        adminClient = NsecBunkerAdminClient.connect(bunkerPubkey, adminPrivateKey);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> disconnect() {
        adminClient = null;
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean isConnected() {
        return adminClient != null;
    }

    @Override
    public ConnectionState getConnectionState() {
        return isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /** The admin client, present once connected. */
    public Optional<NsecBunkerAdminClient> getAdminClient() {
        return Optional.ofNullable(adminClient);
    }

    private NsecBunkerAdminClient bunker() {
        if (adminClient == null) {
            connect();
        }
        return adminClient;
    }

    @Override
    public CompletableFuture<String> ping() {
        // Under NIP-46 a ping goes to the remote signer, which answers "pong". Here nothing is
        // sent: the fixed "pong" only comes after bunker(), which connects first when no admin
        // client is held.
        bunker();
        return CompletableFuture.completedFuture("pong");
    }

    @Override
    public CompletableFuture<HealthStatus> healthCheck() {
        return CompletableFuture.completedFuture(HealthStatus.healthy(0L, bunker().keys().size()));
    }

    @Override
    public CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase) {
        return CompletableFuture.supplyAsync(
                () -> bunker().addKey(keyName, Schnorr.generatePrivateKey(), passphrase, relays));
    }

    @Override
    public CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase) {
        return CompletableFuture.supplyAsync(() -> {
            byte[] secretKey;
            try {
                secretKey = HexFormat.of().parseHex(Bech32.fromBech32(nsec));
            } catch (IllegalArgumentException e) {
                throw new IdentityException("Invalid nsec", e);
            }
            return bunker().addKey(keyName, secretKey, passphrase, relays);
        });
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> listKeys() {
        return CompletableFuture.completedFuture(bunker().keys());
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName) {
        return CompletableFuture.completedFuture(bunker().key(keyName));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey) {
        return CompletableFuture.completedFuture(
                bunker().keys().stream().filter(key -> key.getPublicKey().equals(publicKey)).findFirst());
    }

    @Override
    public CompletableFuture<Boolean> unlockKey(String keyName, String passphrase) {
        return CompletableFuture.completedFuture(bunker().unlockKey(keyName, passphrase));
    }

    @Override
    public CompletableFuture<Boolean> deleteKey(String keyName) {
        return CompletableFuture.completedFuture(bunker().deleteKey(keyName));
    }

    @Override
    public String getBunkerPubkey() {
        return bunkerPubkey;
    }

    @Override
    public List<String> getRelays() {
        return relays;
    }

    /** The bunker is in process: there is no connection to time out. */
    @Override
    public void setConnectionTimeout(Duration timeout) {
    }

    @Override
    public void setRequestTimeout(Duration timeout) {
    }
}
