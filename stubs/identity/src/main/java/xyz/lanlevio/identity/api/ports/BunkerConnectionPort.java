// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/** Connection to the remote signer (nsecBunker) and its key management. */
public interface BunkerConnectionPort {

    enum ConnectionState {
        DISCONNECTED,
        CONNECTED
    }

    record HealthStatus(boolean healthy, long latencyMs, int keyCount, String message) {

        public static HealthStatus healthy(long latencyMs, int keyCount) {
            return new HealthStatus(true, latencyMs, keyCount, "ok");
        }
    }

    CompletableFuture<Void> connect();

    CompletableFuture<Void> disconnect();

    boolean isConnected();

    ConnectionState getConnectionState();

    CompletableFuture<String> ping();

    CompletableFuture<HealthStatus> healthCheck();

    CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase);

    CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase);

    CompletableFuture<List<BunkerIdentity>> listKeys();

    CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName);

    CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey);

    CompletableFuture<Boolean> unlockKey(String keyName, String passphrase);

    CompletableFuture<Boolean> deleteKey(String keyName);

    String getBunkerPubkey();

    List<String> getRelays();

    void setConnectionTimeout(Duration timeout);

    void setRequestTimeout(Duration timeout);
}
