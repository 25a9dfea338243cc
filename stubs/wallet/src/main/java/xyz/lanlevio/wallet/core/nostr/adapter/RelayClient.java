// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.adapter): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One WebSocket connection to a NIP-01 relay: sends JSON arrays, hands each received array to a listener. */
public final class RelayClient implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Receives the relay's messages (EVENT, EOSE, OK, CLOSED, NOTICE ...) and the end of the connection. */
    public interface Listener {
        void onMessage(RelayClient client, JsonNode message);

        void onClosed(RelayClient client, String reason);
    }

    private final String url;
    private final Listener listener;
    private volatile WebSocket webSocket;
    private volatile boolean open;

    RelayClient(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    public String url() {
        return url;
    }

    public boolean isOpen() {
        return open && webSocket != null && !webSocket.isOutputClosed();
    }

    /** Sends {@code [parts...]} as one text frame. */
    public synchronized void send(Object... parts) {
        if (!isOpen()) {
            throw new IllegalStateException("relay connection closed: " + url);
        }
        try {
            webSocket.sendText(MAPPER.writeValueAsString(List.of(parts)), true).get(10, TimeUnit.SECONDS);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            markClosed("send failed: " + e.getMessage());
            throw new IllegalStateException("send to " + url + " failed: " + e.getMessage(), e);
        }
    }

    RelayClient opened(WebSocket ws) {
        webSocket = ws;
        open = true;
        return this;
    }

    @Override
    public void close() {
        WebSocket ws = webSocket;
        open = false;
        if (ws != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null);
            ws.abort();
        }
    }

    private void markClosed(String reason) {
        if (open) {
            open = false;
            listener.onClosed(this, reason);
        }
    }

    WebSocket.Listener webSocketListener() {
        return new WebSocket.Listener() {
            private final StringBuilder partial = new StringBuilder();

            @Override
            public void onOpen(WebSocket ws) {
                webSocket = ws;
                open = true;
                ws.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                partial.append(data);
                if (last) {
                    String text = partial.toString();
                    partial.setLength(0);
                    try {
                        JsonNode message = MAPPER.readTree(text);
                        if (message.isArray() && !message.isEmpty()) {
                            listener.onMessage(RelayClient.this, message);
                        }
                    } catch (Exception e) {
                        LOGGER.debug("relay_message_dropped relay={} error={}", url, e.getMessage());
                    }
                }
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                markClosed("closed " + statusCode + " " + reason);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                markClosed("error " + error.getMessage());
            }
        };
    }
}
