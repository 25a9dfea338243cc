/*
 * Sends tokens as direct messages from one fresh user to another through the HTTP API. It then
 * checks what the recipient may list, read, claim, reject and delete, and that users can read DM
 * settings but not change them. It also checks that the WebSocket feed greets, answers pings and
 * pushes a DM sent while it is open.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.WebSocket;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

/** Tokens sent as NIP-17 direct messages, and their WebSocket feed. */
class TokenDmJobsTest extends WalletTestBase {

    /**
     * JUnit builds a new instance for each test by default, so every test gets its own sender and
     * recipient keys.
     */
    private final Nip98 sender = new Nip98();
    private final Nip98 recipient = new Nip98();

    private String sendDm(long amount) throws Exception {
        // Funds the amount plus 20, so sendDm(12) funds 32 sats before sending 12.
        fund(sender, amount + 20);
        Reply sent = call("POST", "/api/v1/dm/tokens/send", "{\"recipient_pubkey\":\"" + recipient.pubkey
                + "\",\"token\":\"" + send(sender, amount) + "\",\"memo\":\"lunch\"}", sender);
        assertThat(sent.status()).as(sent.brief()).isEqualTo(200);
        // Returns the DM's event id, which the other calls use to address it.
        return sent.json().path("event_id").asText();
    }

    @Test
    void tokenDmIsListedReadAndClaimedByItsRecipient() throws Exception {
        String eventId = sendDm(12);

        assertThat(call("GET", "/api/v1/dm/tokens", null, recipient).json().path("items").findValuesAsText("event_id"))
                .contains(eventId);
        assertThat(call("GET", "/api/v1/dm/tokens/" + eventId, null, recipient).json().path("amount").asLong()).isEqualTo(12);
        // A third key reading the recipient's DM gets 404.
        assertThat(call("GET", "/api/v1/dm/tokens/" + eventId, null, new Nip98()).status()).isEqualTo(404);

        Reply claimed = call("POST", "/api/v1/dm/tokens/" + eventId + "/claim", null, recipient);
        assertThat(claimed.status()).as(claimed.brief()).isEqualTo(200);
        assertThat(claimed.json().path("amount_claimed").asLong()).isEqualTo(12);
        // Rejecting after the claim still answers 204, yet the status read next stays claimed.
        assertThat(call("POST", "/api/v1/dm/tokens/" + eventId + "/reject", null, recipient).status()).isEqualTo(204);
        assertThat(call("GET", "/api/v1/dm/tokens/" + eventId, null, recipient).json().path("status").asText()).isEqualTo("claimed");
    }

    @Test
    void tokenDmIsRejectedThenDeleted() throws Exception {
        String eventId = sendDm(3);

        assertThat(call("POST", "/api/v1/dm/tokens/" + eventId + "/reject", null, recipient).status()).isEqualTo(204);
        assertThat(call("DELETE", "/api/v1/dm/tokens/" + eventId, null, recipient).status()).isEqualTo(204);
        assertThat(call("GET", "/api/v1/dm/tokens/" + eventId, null, recipient).status()).isEqualTo(404);
    }

    @Test
    void settingsAreReadByUsersAndChangedOnlyByServices() {
        assertThat(call("GET", "/api/v1/dm/tokens/settings", null, recipient).json().has("auto_claim")).isTrue();
        // A signed user request to change settings is refused with 403.
        assertThat(call("PUT", "/api/v1/dm/tokens/settings", "{\"auto_claim\":true}", recipient).status()).isEqualTo(403);
    }

    @Autowired DmService dmService;
    @Autowired IdentityKeyService identityKeyService;

    @Test
    void webSocketGreetsAnswersPingsAndPushesTokenDmsThatArriveLater() throws Exception {
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws/dm/tokens"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        // java.net.http delivers a further message only after request is called,
                        // so each text frame asks for the next. Without this the queue would stop
                        // after the greeting.
                        messages.add(data.toString());
                        ws.request(1);
                        return CompletableFuture.completedFuture(null);
                    }
                }).get(10, TimeUnit.SECONDS);

        assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("\"connected\"");
        socket.sendText("{\"type\":\"ping\"}", true);
        assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("\"pong\"");

        fund(sender, 22);
        // Sent through DmService straight to the wallet's own identity key while the socket is
        // already open. It carries a 2-sat token with a matching amount hint.
        String eventId = dmService.send(new DmSendRequest(identityKeyService.loadOrCreate().publicKeyHex(),
                TokenTransferMessage.builder(send(sender, 2)).amountHint(2L).unit("sat").build().toJson(), Instant.now(),
                List.of(), List.of())).eventId();
        String pushed = "";
        // Skips unrelated messages until one mentions the event id. A poll that waits ten seconds
        // in vain returns null, which ends the loop and fails the assertion.
        while (pushed != null && !pushed.contains(eventId)) {
            pushed = messages.poll(10, TimeUnit.SECONDS);
        }
        assertThat(pushed).as("token_received for a DM that arrives while the socket is open").contains("token_received");
        socket.abort();
    }
}
