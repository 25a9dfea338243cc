/*
 * Exercises what a Nostr user does through NIP-98-signed requests, using the embedded Artemis
 * broker, the JMS template and the meter registry to look behind the HTTP replies. A local
 * HttpServer stands in for a Web Push service and records each push it receives, while the test
 * thread polls for the asynchronous delivery. Receipt tests follow a fixed order: the recipient
 * files, the sender drains and gets a nonce plus per-receipt consume tokens, then acks with them;
 * queue counts are read straight from the broker. Incoming notifications follow the same
 * drain-then-ack order but are published by a service, and diagnostics need no caller identity.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.interaso.webpush.VapidKeys;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

import xyz.lanlevio.gateway.core.receipts.PaymentReceiptListener;

/**
 * What a Nostr user does with NIP-98: Web Push subscriptions (and the push a payment receipt
 * triggers), payment receipts (enqueue, drain, ack, dead letters), incoming-payment notifications
 * (published by the customer wallet, drained and acked by the recipient), and client diagnostics.
 */
class NostrUserJobsTest extends CoreTestBase {

    @Autowired
    EmbeddedActiveMQ broker;

    @Autowired
    JmsTemplate jms;

    @Autowired
    MeterRegistry meters;

    @Autowired
    PaymentReceiptListener receiptListener;

    /**
     * 32 random bytes give a 64-character hex string, fresh each call so receipt ids never repeat
     * across tests and trip duplicate detection.
     */
    private static String hex64() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A browser-side push subscription key pair: P-256 public key (p256dh) and auth secret. */
    private static String[] browserKeys() {
        // 16 random bytes make the auth secret, 22 characters once encoded.
        byte[] auth = new byte[16];
        new SecureRandom().nextBytes(auth);
        // URL-safe Base64 without padding, the encoding Web Push uses for subscription keys.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // A P-256 key pair's uncompressed public point, the form browsers hand out as p256dh.
        return new String[] {b64.encodeToString(VapidKeys.generate().getApplicationServerKey()),
                b64.encodeToString(auth)};
    }

    @Test
    void pushSubscriptionsAndReceiptPush() throws Exception {
        // The server's handler runs on another thread than the test, so a list that is safe to
        // read while another thread appends is used.
        List<String> arrived = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back later from getAddress().
        HttpServer pushService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pushService.createContext("/push/", exchange -> {
            // Records the Authorization and Content-Encoding headers of each push, joined with
            // "|", for the checks further down.
            arrived.add(exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Encoding"));
            // 201 with length -1 answers with no body, as a push service accepts a message.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        pushService.start();
        try {
            // Only that some key is published is checked; the key's form is not.
            String vapid = call("GET", "/api/v1/push/vapid-key", null).json().toString();
            assertThat(vapid).isNotBlank();

            NostrUser sender = new NostrUser();
            NostrUser recipient = new NostrUser();
            String[] keys = browserKeys();
            // The subscription endpoint points at the local server, so any push for the sender
            // lands in arrived.
            String endpoint = "http://127.0.0.1:" + pushService.getAddress().getPort() + "/push/device-1";
            // Subscriptions live under the owner's pubkey; the signer must match it.
            String path = "/api/v1/push/subscriptions/" + sender.pubkey;
            Reply subscribed = signed(sender, "POST", path,
                    map("endpoint", endpoint, "p256dh", keys[0], "auth", keys[1], "deviceName", "phone"));
            assertThat(subscribed.status()).as(subscribed.body()).isEqualTo(201);
            Reply listed = signed(sender, "GET", path, null);
            assertThat(listed.json().get("total").asInt()).as(listed.body()).isEqualTo(1);
            // Another user's subscriptions are not theirs to read.
            assertThat(signed(recipient, "GET", path, null).status()).isEqualTo(403);

            // The recipient files a receipt for the sender: it is queued, and the sender's device
            // gets a VAPID-signed, encrypted push.
            String receiptId = hex64();
            Reply posted = signed(recipient, "POST", "/api/v1/payment-receipts", map(
                    "receiptId", receiptId, "senderPubkeyHex", sender.pubkey,
                    "recipientPubkeyHex", recipient.pubkey, "ciphertextBase64", "c2VjcmV0",
                    "faceValue", 500, "faceUnit", "USD", "recipientName", "Bob"));
            // 202 means the receipt was queued; the push follows asynchronously, hence the wait
            // below.
            assertThat(posted.status()).as(posted.body()).isEqualTo(202);
            // Polls at most 50 times at 100 ms, about five seconds, stopping at the first push.
            for (int i = 0; i < 50 && arrived.isEmpty(); i++) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assertThat(arrived).hasSize(1);
            // A VAPID authorization scheme and the aes128gcm encoding show the push was signed and
            // encrypted.
            assertThat(arrived.get(0)).startsWith("vapid t=").endsWith("|aes128gcm");

            // The endpoint is URL-encoded because it holds ':' and '/' and travels as a query
            // parameter.
            assertThat(signed(sender, "DELETE", path + "?endpoint=" + java.net.URLEncoder.encode(endpoint,
                    java.nio.charset.StandardCharsets.UTF_8), null).status()).isEqualTo(204);
            assertThat(signed(sender, "GET", path, null).json().get("total").asInt()).isZero();
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            pushService.stop(0);
        }
    }

    @Test
    void subscribedDeviceRefreshesItsKeysAtTheLimit() {
        NostrUser user = new NostrUser();
        String path = "/api/v1/push/subscriptions/" + user.pubkey;
        // Ten distinct endpoints are registered, each created with 201.
        for (int i = 0; i < 10; i++) {
            String[] keys = browserKeys();
            assertThat(signed(user, "POST", path, map("endpoint", "https://push.example/device-" + i,
                    "p256dh", keys[0], "auth", keys[1])).status()).isEqualTo(201);
        }
        String[] fresh = browserKeys();
        // Re-posting an endpoint already held, with new keys, is answered 200 rather than 201 once
        // ten are stored.
        assertThat(signed(user, "POST", path, map("endpoint", "https://push.example/device-0",
                "p256dh", fresh[0], "auth", fresh[1])).status()).isEqualTo(200);
    }

    @Test
    void paymentReceiptsQueueDrainAndAck() {
        NostrUser sender = new NostrUser();
        NostrUser recipient = new NostrUser();
        String receiptId = hex64();
        // The smallest receipt: ids, both pubkeys and a ciphertext, without the face value fields
        // the push test sends.
        Object receipt = map("receiptId", receiptId, "senderPubkeyHex", sender.pubkey,
                "recipientPubkeyHex", recipient.pubkey, "ciphertextBase64", "Y2lwaGVy");

        assertThat(signed(recipient, "POST", "/api/v1/payment-receipts", receipt).status()).isEqualTo(202);
        // A repeated receipt is refused by the broker's duplicate detection.
        assertThat(signed(recipient, "POST", "/api/v1/payment-receipts", receipt).status()).isEqualTo(409);
        // Only the recipient may file it.
        assertThat(signed(sender, "POST", "/api/v1/payment-receipts", map("receiptId", hex64(),
                "senderPubkeyHex", sender.pubkey, "recipientPubkeyHex", recipient.pubkey,
                "ciphertextBase64", "eA==")).status()).isEqualTo(403);

        // Drain returns the receipts along with a nonce that the ack below has to quote.
        JsonNode drained = signed(sender, "POST", "/api/v1/payment-receipts/drain", map("limit", 10)).json();
        assertThat(drained.get("receipts")).hasSize(1);
        JsonNode delivery = drained.get("receipts").get(0);
        assertThat(delivery.get("receiptId").asText()).isEqualTo(receiptId);
        // Draining does not remove, and only the sender's group is drained; the issued token removes it.
        assertThat(signed(sender, "POST", "/api/v1/payment-receipts/drain", null).json().get("receipts")).hasSize(1);
        // The recipient's own drain is empty, since receipts are grouped by sender.
        assertThat(signed(recipient, "POST", "/api/v1/payment-receipts/drain", null).json().get("receipts")).isEmpty();
        // The nonce ties the ack to this drain.
        String nonce = drained.get("nonce").asText();
        // Acks carry the consume token issued for each receipt, not the receipt id.
        assertThat(signed(sender, "POST", "/api/v1/payment-receipts/ack", map("nonce", nonce,
                "consumeTokens", List.of(delivery.get("consumeToken").asText()))).json().get("acknowledged").asInt())
                .isEqualTo(1);
        assertThat(signed(sender, "POST", "/api/v1/payment-receipts/drain", null).json().get("receipts")).isEmpty();

        // A token not issued for the receipt acknowledges nothing: the receipt stays queued.
        assertThat(signed(recipient, "POST", "/api/v1/payment-receipts", map("receiptId", hex64(),
                "senderPubkeyHex", sender.pubkey, "recipientPubkeyHex", recipient.pubkey,
                "ciphertextBase64", "eQ==")).status()).isEqualTo(202);
        // A new drain hands out a new nonce covering only the second receipt, the first being
        // gone.
        JsonNode second = signed(sender, "POST", "/api/v1/payment-receipts/drain", null).json();
        // The broker's count is read after the drain, so only the forged ack can change it.
        long queued = receiptsQueued();
        // A valid nonce with an unissued token is counted as ignored and removes nothing.
        JsonNode forged = signed(sender, "POST", "/api/v1/payment-receipts/ack", map("nonce",
                second.get("nonce").asText(), "consumeTokens", List.of("forged-token"))).json();
        assertThat(forged.get("acknowledged").asInt()).isZero();
        assertThat(forged.get("ignored").asInt()).isEqualTo(1);
        assertThat(receiptsQueued()).isEqualTo(queued);
    }

    @Test
    void ackOfALaterReceiptLeavesAnEarlierOneQueued() {
        NostrUser sender = new NostrUser();
        NostrUser recipient = new NostrUser();
        String first = hex64();
        String second = hex64();
        // Two receipts for the same sender are filed in order, first then second.
        for (String receiptId : List.of(first, second)) {
            assertThat(signed(recipient, "POST", "/api/v1/payment-receipts", map("receiptId", receiptId,
                    "senderPubkeyHex", sender.pubkey, "recipientPubkeyHex", recipient.pubkey,
                    "ciphertextBase64", "eg==")).status()).isEqualTo(202);
        }
        JsonNode drained = signed(sender, "POST", "/api/v1/payment-receipts/drain", null).json();
        assertThat(drained.get("receipts")).hasSize(2);
        // The sender has handled the second receipt only: it is removed, and the first one stays
        // for the next drain.
        JsonNode acked = signed(sender, "POST", "/api/v1/payment-receipts/ack", map("nonce",
                drained.get("nonce").asText(), "consumeTokens",
                List.of(drained.get("receipts").get(1).get("consumeToken").asText()))).json();
        assertThat(acked.get("acknowledged").asInt()).isEqualTo(1);
        JsonNode left = signed(sender, "POST", "/api/v1/payment-receipts/drain", null).json().get("receipts");
        assertThat(left).hasSize(1);
        // What is left is the first receipt, so an ack removes just the receipt its token was
        // issued for.
        assertThat(left.get(0).get("receiptId").asText()).isEqualTo(first);
    }

    @Test
    void deadLetteredReceiptsAreCounted() throws Exception {
        // A receipt whose deliveries are used up lands on the dead-letter queue, where the
        // listener counts it and leaves it, so the depth gauge still sees it.
        double before = meters.counter("gateway.payment_receipts.redelivery_total").count();
        long dead = deadLettered();
        // The "address::queue" form names the DLQ queue directly, skipping the normal delivery
        // attempts.
        jms.send("payment-receipts.dlq.address::payment-receipts.dlq", session -> session.createTextMessage("{}"));
        // Polls up to 50 × 100 ms for the counter to move past its starting value.
        for (int i = 0; i < 50 && meters.counter("gateway.payment_receipts.redelivery_total").count() == before; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(meters.counter("gateway.payment_receipts.redelivery_total").count()).isEqualTo(before + 1);
        // The listener counts the message but leaves it, so the DLQ grows by exactly one.
        assertThat(deadLettered()).isEqualTo(dead + 1);
        // Samples depths now instead of waiting for a scheduled run, so the gauge reflects the new
        // message.
        receiptListener.sampleQueueDepths();
        assertThat(meters.get("gateway.payment_receipts.dlq_depth").gauge().value()).isEqualTo(dead + 1);
    }

    private long receiptsQueued() {
        // Reads the broker's live message count for the queue, skipping JMS.
        return broker.getActiveMQServer().locateQueue("payment-receipts.q").getMessageCount();
    }

    private long deadLettered() {
        return broker.getActiveMQServer().locateQueue("payment-receipts.dlq").getMessageCount();
    }

    @Test
    void incomingNotificationsPublishDrainAck() {
        NostrUser recipient = new NostrUser();
        // 1250 minor units with 2 decimals is 12.50 USD.
        Object publish = map("recipientPubkey", recipient.pubkey, "deliveryEventId", hex64(),
                "currencyUnit", "USD", "currencyDecimals", 2, "minorUnits", 1250);
        String[] service = {"X-Service-Id", "customer-wallet", "X-Service-Token", CUSTOMER_WALLET_TOKEN};

        assertThat(call("POST", "/internal/v1/incoming-notifications/publish", publish, service).status())
                .isEqualTo(202);
        // Without service headers the publish is refused with 401.
        assertThat(call("POST", "/internal/v1/incoming-notifications/publish", publish).status()).isEqualTo(401);
        // A recipientPubkey that is not a valid key is rejected with 400.
        assertThat(call("POST", "/internal/v1/incoming-notifications/publish",
                map("recipientPubkey", "not-a-key"), service).status()).isEqualTo(400);

        // The recipient signs the drain; envelopes are returned for their own pubkey.
        JsonNode envelopes = signed(recipient, "POST", "/api/v1/incoming-notifications/drain", map("limit", 5))
                .json().get("envelopes");
        assertThat(envelopes).hasSize(1);
        // The total is checked only for containing 1250, leaving its JSON shape open.
        assertThat(envelopes.get(0).get("total").toString()).contains("1250");
        List<String> ids = new ArrayList<>(List.of(envelopes.get(0).get("notificationId").asText()));
        // Acks name notifications by id; one id acknowledges one envelope.
        assertThat(signed(recipient, "POST", "/api/v1/incoming-notifications/ack", map("notificationIds", ids))
                .json().get("acknowledged").asInt()).isEqualTo(1);
        // After the ack a new drain finds nothing left.
        assertThat(signed(recipient, "POST", "/api/v1/incoming-notifications/drain", null)
                .json().get("envelopes")).isEmpty();
    }

    @Test
    void diagnosticsAreAcceptedAnonymously() {
        // No signature or service headers are sent; both diagnostic events answer 204.
        assertThat(call("POST", "/api/v1/config/_diag/receipt-emit", map("event", "drain_failed")).status())
                .isEqualTo(204);
        assertThat(call("POST", "/api/v1/config/_diag/incoming-notification-emit", map("event", "shown")).status())
                .isEqualTo(204);
    }
}
