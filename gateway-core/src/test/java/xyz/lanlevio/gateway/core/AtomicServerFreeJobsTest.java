/*
 * Exercises the HMAC-checked incoming payment webhook, outgoing webhook registration with signed
 * redelivery, the cash invoice flow from customer intent through merchant confirmation to a single
 * claim, and the purchase expiry sweep. Requests go through the running server via the
 * CoreTestBase helpers. Jobs and repositories are autowired and called directly, so each sweep
 * runs once at a known moment. SQL through JdbcTemplate plants rows or moves their times so the
 * sweeps find work that is due. The cash invoice tests poll the saga status until delivery is
 * pending, because the voucher is ready only some time after the confirm reply.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.gateway.core.atomic.recovery.PurchaseRecoveryJob;
import xyz.lanlevio.gateway.core.atomic.webhook.JdbcWebhookDeliveryQueueRepository;
import xyz.lanlevio.gateway.core.atomic.webhook.QuoteStatusService;
import xyz.lanlevio.gateway.core.atomic.webhook.WebhookRedeliveryJob;

/**
 * Atomic-part jobs on the gateway's own records: the signed payment webhook, outgoing webhook
 * registrations and their redelivery sweep, cash invoices from the customer's intent to the claim of
 * the voucher issued for them, and the purchase expiry sweep.
 */
class AtomicServerFreeJobsTest extends CoreTestBase {

    /**
     * Used to move a delivery's next attempt time and to plant purchase rows.
     */
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Lets the test queue a delivery directly and then read its attempt count and outcome.
     */
    @Autowired
    JdbcWebhookDeliveryQueueRepository deliveryQueue;

    @Autowired
    WebhookRedeliveryJob redeliveryJob;

    @Autowired
    PurchaseRecoveryJob purchaseRecoveryJob;

    /**
     * Quote ownership is checked on this service directly, not over HTTP.
     */
    @Autowired
    QuoteStatusService quoteStatusService;

    /**
     * HMAC-SHA256 of data under key, both taken as UTF-8, returned as lowercase hex or as standard
     * Base64. The incoming payment webhook is signed in Base64 here, and the outgoing signature is
     * checked in hex.
     */
    private static String hmac(String key, String data, boolean hex) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] out = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return hex ? HexFormat.of().formatHex(out) : Base64.getEncoder().encodeToString(out);
    }

    /**
     * Checks the payment webhook's signature, its timestamp window and repeat handling, then quote
     * ownership after the quote is consumed.
     */
    @Test
    void signedPaymentWebhookMarksQuotePaid() throws Exception {
        String key = apiKey("client-webhook-in");
        String quoteId = "q-" + UUID.randomUUID();
        // Creates the quote that the webhook will mark paid; this reply is not checked.
        call("POST", "/api/v1/quotes", map("quoteId", quoteId, "amount", 100, "unit", "sat"), "X-API-Key", key);

        String body = JSON.writeValueAsString(map("quote_id", quoteId, "payment_method", "lightning",
                "amount", 100, "unit", "sat", "preimage", "00"));
        String ts = String.valueOf(Instant.now().getEpochSecond());
        // The signed text is the timestamp, a dot and the exact JSON body, so the body sent must
        // be the very string that was signed.
        String sig = hmac(PAYMENT_WEBHOOK_SECRET, ts + "." + body, false);

        assertThat(call("POST", "/internal/webhook/payment", body, "X-Webhook-Signature", "bad",
                "X-Webhook-Timestamp", ts).status()).isEqualTo(401);
        // A correctly signed request an hour old is still refused with 401, so the timestamp's age
        // is checked and not only the signature.
        String old = String.valueOf(Instant.now().getEpochSecond() - 3600);
        assertThat(call("POST", "/internal/webhook/payment", body, "X-Webhook-Signature",
                hmac(PAYMENT_WEBHOOK_SECRET, old + "." + body, false), "X-Webhook-Timestamp", old).status())
                .isEqualTo(401);
        assertThat(call("POST", "/internal/webhook/payment", body, "X-Webhook-Signature", sig,
                "X-Webhook-Timestamp", ts).status()).isEqualTo(200);
        assertThat(call("GET", "/api/v1/quotes/search/findByQuoteId?quoteId=" + quoteId, null, "X-API-Key", key)
                .json().get("state").asText()).isEqualTo("PAID");
        // A repeat of the same payment is accepted and changes nothing.
        assertThat(call("POST", "/internal/webhook/payment", body, "X-Webhook-Signature", sig,
                "X-Webhook-Timestamp", ts).status()).isEqualTo(200);

        // Once the quote is consumed its owner is gone, and no other client counts as its owner.
        quoteStatusService.registerQuoteOwner(quoteId, "client-webhook-in");
        // Before consumption the client that registered the quote counts as its owner.
        assertThat(quoteStatusService.isQuoteOwner(quoteId, "client-webhook-in")).isTrue();
        quoteStatusService.consumeQuote(quoteId);
        assertThat(quoteStatusService.isQuoteOwner(quoteId, "other-client")).isFalse();
    }

    @Test
    void outgoingWebhooksAndRedelivery() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free loopback port. The handler records the signature header
        // and the body of each request.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestHeaders().getFirst("X-Webhook-Signature") + "|" + payload);
            // -1 sends no body. The status depends on how many requests have been recorded, this
            // one included, so the first delivery gets 500 and every later one gets 200.
            exchange.sendResponseHeaders(received.size() == 1 ? 500 : 200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String key = apiKey("client-webhook-out");
            // Registrations must name an https URL; the queued delivery below targets the local receiver.
            String registered = "https://hooks.shop.test/gateway";
            String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            // Refused with 400 because of the http scheme.
            assertThat(call("POST", "/api/v1/webhooks", map("url", url, "events", List.of("voucher.created")),
                    "X-API-Key", key).status()).isEqualTo(400);
            // Refused with 400 for an unknown event name, even though the URL is https.
            assertThat(call("POST", "/api/v1/webhooks", map("url", registered, "events", List.of("no.such.event")),
                    "X-API-Key", key).status()).isEqualTo(400);
            // The secret given here is the HMAC key that the delivery's signature is checked
            // against below.
            Reply created = call("POST", "/api/v1/webhooks", map("url", registered, "events", List.of("voucher.created"),
                    "secret", "hook-secret"), "X-API-Key", key);
            assertThat(created.status()).as(created.body()).isEqualTo(201);
            String webhookId = created.json().get("id").asText();
            assertThat(call("GET", "/api/v1/webhooks", null, "X-API-Key", key).body()).contains(webhookId);
            // Under another client's key this webhook reads as 404.
            assertThat(call("GET", "/api/v1/webhooks/" + webhookId, null, "X-API-Key", apiKey("other-client"))
                    .status()).isEqualTo(404);

            // A queued delivery is sent, signed with the webhook's secret; a failure is retried later.
            String payload = "{\"type\":\"voucher.created\"}";
            // The record uses the registered webhook's id but the loopback url, so the delivery
            // reaches the local receiver without registering that URL.
            UUID deliveryId = deliveryQueue.insertPending(JdbcWebhookDeliveryQueueRepository.WebhookDeliveryRecord
                    .pending(UUID.fromString(webhookId), url, payload, null, Instant.now()));
            redeliveryJob.sweep();
            assertThat(received).hasSize(1);
            // The failed attempt is counted once, and the delivery stays queued for another try.
            assertThat(deliveryQueue.findById(deliveryId).orElseThrow().attemptCount()).isEqualTo(1);
            // Moving next_attempt_at to now lets the second sweep pick the delivery up without
            // waiting out its retry delay.
            jdbc.update("UPDATE webhook_deliveries SET next_attempt_at = now() WHERE id = ?", deliveryId);
            redeliveryJob.sweep();
            assertThat(received).hasSize(2);
            // Splits the recorded entry at the first '|' into signature header and body; the limit
            // of 2 keeps any '|' inside the body.
            String[] sent = received.get(1).split("\\|", 2);
            // The header is read as t=<timestamp>,v1=<hex>: substring(2) skips "t=" and stops at
            // the first comma, so "t=123,v1=ab" yields "123".
            String t = sent[0].substring(2, sent[0].indexOf(','));
            // The v1 value must equal the hex HMAC of the timestamp, a dot and the body, keyed
            // with hook-secret.
            assertThat(sent[0]).endsWith("v1=" + hmac("hook-secret", t + "." + sent[1], true));
            assertThat(deliveryQueue.findById(deliveryId).orElseThrow().isSucceeded()).isTrue();
        } finally {
            // Stops the receiver even when an assertion fails, freeing its port.
            receiver.stop(0);
        }
    }

    /**
     * Takes a cash invoice through intent, merchant confirmation and a single claim by the
     * customer, checking who may do each step.
     */
    @Test
    void cashInvoiceFromIntentToClaim() throws Exception {
        NostrUser merchant = new NostrUser();
        NostrUser customer = new NostrUser();
        Reply invoice = signed(merchant, "POST", "/api/v1/cash/invoice",
                map("amount", 1500, "fiat", "USD", "memo", "coffee", "method", "cash"));
        assertThat(invoice.status()).as(invoice.body()).isEqualTo(201);
        String ref = invoice.json().get("ref").asText();
        // The invoice status is read without a signature.
        assertThat(call("GET", "/api/v1/cash/invoice/" + ref, null).json().get("status").asText())
                .isEqualTo("PENDING");

        // The customer declares the intent; only the merchant may confirm or another may not cancel.
        assertThat(signed(customer, "POST", "/api/v1/cash/invoice/" + ref + "/intent",
                map("customer_pubkey", merchant.pubkey)).status()).isEqualTo(403);
        // Naming the merchant as customer_pubkey was refused above; with no body the intent
        // succeeds and the invoice moves to INTENT_RECEIVED.
        assertThat(signed(customer, "POST", "/api/v1/cash/invoice/" + ref + "/intent", null)
                .json().get("status").asText()).isEqualTo("INTENT_RECEIVED");
        assertThat(signed(customer, "POST", "/api/v1/cash/invoice/" + ref + "/confirm", null).status())
                .isEqualTo(403);
        Reply confirmed = signed(merchant, "POST", "/api/v1/cash/invoice/" + ref + "/confirm", null);
        assertThat(confirmed.status()).as(confirmed.body()).isEqualTo(200);
        // A second confirm gets 409, so an invoice is confirmed once.
        assertThat(signed(merchant, "POST", "/api/v1/cash/invoice/" + ref + "/confirm", null).status())
                .isEqualTo(409);
        assertThat(call("GET", "/api/v1/cash/invoice/unknown-ref", null).status()).isEqualTo(404);

        // The confirmation issues the voucher at the customer wallet; only the customer claims it, once.
        String saga = "/api/v1/cash/invoice/" + ref + "/saga-status";
        // Polls up to 100 times, 100 ms apart, until the saga reports DELIVERY_PENDING. No
        // assertion follows, so a timeout shows up as a failed claim below.
        for (int i = 0; i < 100 && !call("GET", saga, null).body().contains("DELIVERY_PENDING"); i++) {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(100);
        }
        String claim = "/api/v1/cash/invoice/" + ref + "/claim";
        // The merchant is not the customer, and the claim is refused with 409 rather than 403.
        assertThat(signed(merchant, "POST", claim, null).status()).isEqualTo(409);
        Reply claimed = signed(customer, "POST", claim, null);
        assertThat(claimed.status()).as(claimed.body()).isEqualTo(200);
        assertThat(claimed.json().get("token").asText()).startsWith("cashuBfake");
        // A second claim by the customer gets 409, so the token is handed out once.
        assertThat(signed(customer, "POST", claim, null).status()).isEqualTo(409);
    }

    /**
     * Checks that an invoice's public event stream reports the claim's statuses without carrying
     * the voucher token.
     */
    @Test
    void cashInvoiceEventsCarryNoVoucherToken() throws Exception {
        NostrUser merchant = new NostrUser();
        NostrUser customer = new NostrUser();
        String ref = signed(merchant, "POST", "/api/v1/cash/invoice",
                map("amount", 700, "fiat", "USD", "memo", "tea", "method", "cash")).json().get("ref").asText();
        signed(customer, "POST", "/api/v1/cash/invoice/" + ref + "/intent", null);
        signed(merchant, "POST", "/api/v1/cash/invoice/" + ref + "/confirm", null);
        for (int i = 0; i < 100 && !call("GET", "/api/v1/cash/invoice/" + ref + "/saga-status", null).body()
                .contains("DELIVERY_PENDING"); i++) {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(100);
        }

        // The ref's stream is open to anyone: the claim's status events reach it without the token.
        java.net.http.HttpResponse<java.util.stream.Stream<String>> stream = java.net.http.HttpClient.newHttpClient()
                .send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                        "http://localhost:" + port + "/api/v1/cash/invoice/" + ref + "/events")).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofLines());
        // The line stream blocks while it is open, so lines are collected on another thread; the
        // copy-on-write list lets this thread read it while lines keep arriving.
        List<String> lines = new CopyOnWriteArrayList<>();
        // The future is never awaited; closing the body below stops the reading.
        java.util.concurrent.CompletableFuture.runAsync(() -> stream.body().forEach(lines::add));
        // The claim is made after subscribing, so its status events arrive on the open stream.
        assertThat(signed(customer, "POST", "/api/v1/cash/invoice/" + ref + "/claim", null).status()).isEqualTo(200);
        // Waits up to 5 s for a COMPLETED event; the quotes in the match tie it to a JSON string
        // value.
        for (int i = 0; i < 50 && lines.stream().noneMatch(l -> l.contains("\"COMPLETED\"")); i++) {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(100);
        }
        stream.body().close();
        // The stream must show DELIVERED, and no line may contain a cashuB token.
        assertThat(lines).anyMatch(l -> l.contains("\"DELIVERED\"")).noneMatch(l -> l.contains("cashuB"));
    }

    /**
     * Checks the replies for an unknown payment request, an id refused as malformed, and an
     * unparsable token.
     */
    @Test
    void unknownOrMalformedVouchersAndRequests() {
        // Fulfilment by a real send and inspection of real vouchers: AtomicSendJobsTest.
        String key = apiKey("client-vouchers");
        // An unknown payment request reads as not fulfilled, not as an error.
        assertThat(call("GET", "/api/v1/atomic/fulfilment/pr-" + UUID.randomUUID(), null, "X-API-Key", key)
                .json().get("fulfilled").asBoolean()).isFalse();
        assertThat(call("GET", "/api/v1/atomic/fulfilment/short", null, "X-API-Key", key).status()).isEqualTo(400);

        // The cashuB prefix alone is not enough: an unparsable rest gives 400 with INVALID_TOKEN
        // in the body.
        Reply inspected = call("POST", "/api/v1/atomic/vouchers/inspect", map("token", "cashuBgarbage"),
                "X-API-Key", key);
        assertThat(inspected.status()).isEqualTo(400);
        assertThat(inspected.body()).contains("INVALID_TOKEN");
    }

    /**
     * Plants an hour-old and a fresh ESCROW_PENDING purchase and runs the expiry sweep once.
     */
    @Test
    void expirySweepExpiresUnpaidPurchases() {
        // ap_ plus the first 12 characters of a random UUID, which are 8 hex digits, a hyphen and
        // 3 more hex digits.
        String stale = "ap_" + UUID.randomUUID().toString().substring(0, 12);
        String fresh = "ap_" + UUID.randomUUID().toString().substring(0, 12);
        String insert = "INSERT INTO voucher_purchase (purchase_id, status, current_state, version, created_at,"
                + " last_state_change_at) VALUES (?, 'ESCROW_PENDING', 'ESCROW_PENDING', 1, ?, ?)";
        // created_at and last_state_change_at are both set, an hour back for the stale row and now
        // for the fresh one, so only the stale row is old enough to expire.
        java.sql.Timestamp hourAgo = java.sql.Timestamp.from(Instant.now().minusSeconds(3600));
        java.sql.Timestamp now = java.sql.Timestamp.from(Instant.now());
        jdbc.update(insert, stale, hourAgo, hourAgo);
        jdbc.update(insert, fresh, now, now);

        purchaseRecoveryJob.expireOldPurchases();

        String state = "SELECT current_state FROM voucher_purchase WHERE purchase_id = ?";
        assertThat(jdbc.queryForObject(state, String.class, stale)).isEqualTo("EXPIRED");
        assertThat(jdbc.queryForObject(state, String.class, fresh)).isEqualTo("ESCROW_PENDING");
        // The sweep writes one state history row for the purchase it expired.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM purchase_state_history WHERE purchase_id = ?",
                Integer.class, stale)).isEqualTo(1);
    }
}
