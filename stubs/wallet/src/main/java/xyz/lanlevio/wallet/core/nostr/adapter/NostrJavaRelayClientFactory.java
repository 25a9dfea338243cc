// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.adapter): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.adapter;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/** Opens {@link RelayClient} connections over the JDK's WebSocket client. */
public class NostrJavaRelayClientFactory {

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Connects to a relay; the future completes once the WebSocket is open. */
    public CompletableFuture<RelayClient> connect(String url, RelayClient.Listener listener) {
        RelayClient client = new RelayClient(url, listener);
        return httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(url), client.webSocketListener())
                .thenApply(client::opened);
    }
}
