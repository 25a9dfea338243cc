/*
 * Runs the wallet's public endpoints end to end against the test servers, each test signing as a
 * fresh Nip98 user key. The tests cover the mint registry, transaction export, nutzaps, snapshot
 * sync, emergency sync, Nostr publishing, querying and streaming, NIP-05 lookup, voucher purchase
 * confirmation and health. Two tests clear a field on a Spring bean with ReflectionTestUtils to
 * reach a path that is normally off. They put the field back in a finally block, so later tests in
 * the same context see the bean as it was wired.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import xyz.lanlevio.gateway.api.port.EmergencySyncPort;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;

/** Mints registry, history, nutzaps, sync, Nostr queries, NIP-05, purchases and health. */
class MiscJobsTest extends WalletTestBase {

    private final Nip98 user = new Nip98();

    @Test
    void mintIsRegisteredOnceAndListed() {
        // The mint URL embeds the first 8 hex characters of the fresh pubkey, so it is unique to
        // this test's user.
        String body = "{\"mint_url\":\"https://mint-" + user.pubkey.substring(0, 8) + ".test\",\"alias\":\"t\"}";

        assertThat(call("POST", "/api/v1/wallet/mints", body, user).status()).isIn(200, 201);
        // Posting the same body again must fail with 400, because a mint may be registered only
        // once.
        assertThat(call("POST", "/api/v1/wallet/mints", body, user).status()).isEqualTo(400);
        assertThat(call("GET", "/api/v1/wallet/mints", null, user).body()).contains("https://mint-" + user.pubkey.substring(0, 8));
    }

    @Test
    void transactionsAreListedAndExported() {
        assertThat(call("GET", "/api/v1/wallet/transactions", null, user).status()).isEqualTo(200);
        // The CSV export must begin with its header row, whose first column is transaction_id.
        assertThat(call("GET", "/api/v1/wallet/transactions/export?format=csv", null, user).body()).startsWith("transaction_id");
    }

    @Test
    void nutzapIsSentToARecipientAndFoundAgain() throws Exception {
        fund(user, 30);
        assertThat(call("POST", "/api/v1/wallet/nutzaps/info", "{}", user).status()).isEqualTo(200);
        assertThat(call("GET", "/api/v1/wallet/nutzaps/info", null, user).status()).isEqualTo(200);
        long before = balance(user);

        // Each send goes to a newly generated recipient key, so no other test can have touched it.
        Reply sent = call("POST", "/api/v1/wallet/nutzaps/send",
                "{\"recipient_pubkey\":\"" + new Nip98().pubkey + "\",\"amount\":5,\"unit\":\"sat\"}", user);
        assertThat(sent.status()).as(sent.brief()).isIn(200, 201);
        assertThat(sent.json().path("token").asText()).startsWith("cashu");
        // With 30 funded and 5 sent, the balance must drop by exactly 5, which shows that change
        // from the spent proofs comes back to the wallet.
        assertThat(balance(user)).as("the change is kept").isEqualTo(before - 5);
        assertThat(call("GET", "/api/v1/wallet/nutzaps/" + sent.json().path("id").asText(), null, user).status()).isEqualTo(200);
        assertThat(call("GET", "/api/v1/wallet/nutzaps?min_amount=1", null, user).status()).isEqualTo(200);
    }

    @Autowired NostrGatewayService nostrGateway;

    @Test
    void walletSyncPublishesRestoresAndReportsStatus() throws Exception {
        assertThat(call("POST", "/api/v1/wallet/sync/snapshot", "{\"identifier\":\"named\"}", user).status()).isIn(200, 201);
        // The snapshot published under the "named" identifier is looked up by its d tag, so its id
        // and created_at can be compared after the later restore.
        NostrEvent named = nostrGateway.queryEvents(NostrFilterBuilder.newBuilder().tag("#d", "named").build(),
                Duration.ofSeconds(5)).get(0);
        // Nostr created_at values are whole seconds, so waiting just over a second gives the next
        // snapshot a later timestamp than the named one.
        Thread.sleep(1100);
        assertThat(call("POST", "/api/v1/wallet/sync/snapshot", "{}", user).status()).isIn(200, 201);
        assertThat(call("POST", "/api/v1/wallet/sync/trigger", null, user).status()).isIn(200, 202);
        assertThat(call("POST", "/api/v1/wallet/sync/snapshot", "{\"identifier\":\"second\"}", user).status()).isIn(200, 201);
        // Of the three snapshots published, limit=2 must return exactly two.
        assertThat(call("GET", "/api/v1/wallet/sync/snapshots?limit=2", null, user).json().size()).isEqualTo(2);
        assertThat(call("GET", "/api/v1/wallet/sync/status", null, user).status()).isEqualTo(200);
        assertThat(call("POST", "/api/v1/wallet/sync/restore", "{}", user).json().path("success").asBoolean()).isTrue();
        // Restoring by the named event's id must bring back that snapshot, not the newest, so its
        // created_at must equal the named event's.
        JsonNode restored = call("POST", "/api/v1/wallet/sync/restore", "{\"event_id\":\"" + named.id() + "\"}", user).json();
        assertThat(Instant.parse(restored.path("snapshot_created_at").asText())).isEqualTo(named.createdAt());
        // An unrelated 64-character event id must not restore successfully.
        assertThat(call("POST", "/api/v1/wallet/sync/restore", "{\"event_id\":\"" + "0".repeat(64) + "\"}", user).status())
                .isNotEqualTo(200);
        assertThat(call("POST", "/api/v1/wallet/sync/auto-sync?enabled=true", null, user).json().path("auto_sync").asBoolean())
                .isTrue();
    }

    @Autowired EmergencySyncPort emergencySync;

    @Test
    void emergencySyncNeedsItsSecretAndTheWalletOwnersSignature() {
        long now = Instant.now().getEpochSecond();
        // The auth token is the user's signature over "pubkey:epochSeconds", made with the same
        // second that goes into created_at below.
        String signed = user.signHash(user.pubkey + ":" + now);
        String body = "{\"pubkey\":\"" + user.pubkey + "\",\"sequence\":1,\"idempotency_key\":\"k-" + now
                + "\",\"created_at\":\"" + Instant.ofEpochSecond(now) + "\",\"auth_token\":\"%s\",\"pending_ids\":[\"p1\"],"
                + "\"payload_hash\":\"h\"}";

        // With tokenSecretBytes cleared, the endpoint must report itself disabled. The saved value
        // is put back in finally, so the later calls see it set.
        Object secret = ReflectionTestUtils.getField(emergencySync, "tokenSecretBytes");
        ReflectionTestUtils.setField(emergencySync, "tokenSecretBytes", null);
        try {
            assertThat(call("POST", "/api/v1/wallet/sync/emergency", body.formatted(signed), null).body()).contains("disabled");
        } finally {
            ReflectionTestUtils.setField(emergencySync, "tokenSecretBytes", secret);
        }
        assertThat(call("POST", "/api/v1/wallet/sync/emergency", body.formatted(signed), null).body()).contains("stored");
        // Signed by a different key, the token must be rejected. The replace changes only the
        // idempotency key, since hex values hold no 'k', so this request is not a repeat of the
        // one already stored.
        assertThat(call("POST", "/api/v1/wallet/sync/emergency",
                body.formatted(new Nip98().signHash(user.pubkey + ":" + now)).replace("k-", "j-"), null).body())
                .contains("invalid auth token");
    }

    @Autowired NostrQueryPort nostrQueryPort;

    @Test
    void publishedEventIsStoredQueriedAndStreamed() throws Exception {
        JsonNode event = user.event(1, "hello from " + user.pubkey);
        String id = event.path("id").asText();

        assertThat(call("POST", "/api/v1/nostr/events", event.toString(), user).status()).isEqualTo(200);
        assertThat(call("GET", "/api/v1/nostr/events/" + id, null, null).body()).contains(id);
        assertThat(call("POST", "/api/v1/nostr/query", "{\"authors\":[\"" + user.pubkey + "\"]}", null).body()).contains(id);
        assertThat(call("GET", "/api/v1/nostr/search?q=hello", null, null).status()).isEqualTo(200);
        // The event is kind 1, so a search by the author's pubkey finds it when kinds holds 1 and
        // leaves it out when kinds is 6 and 7.
        assertThat(call("POST", "/api/v1/nostr/query", "{\"search\":\"" + user.pubkey + "\",\"kinds\":[1,7]}", null).body()).contains(id);
        assertThat(call("POST", "/api/v1/nostr/query", "{\"search\":\"" + user.pubkey + "\",\"kinds\":[6,7]}", null).body()).doesNotContain(id);
        // Without a caching gateway the query runs on the local store and keeps to the ids asked for.
        JsonNode other = user.event(1, "another from " + user.pubkey);
        assertThat(call("POST", "/api/v1/nostr/events", other.toString(), user).status()).isEqualTo(200);
        // Clearing cachingGateway sends the query to the local store. It is restored in finally
        // for the other tests.
        Object cachingGateway = ReflectionTestUtils.getField(nostrQueryPort, "cachingGateway");
        ReflectionTestUtils.setField(nostrQueryPort, "cachingGateway", null);
        try {
            // Both events are stored, so the result must hold only the id asked for.
            assertThat(call("POST", "/api/v1/nostr/query", "{\"ids\":[\"" + id + "\"]}", null).body())
                    .contains(id).doesNotContain(other.path("id").asText());
        } finally {
            ReflectionTestUtils.setField(nostrQueryPort, "cachingGateway", cachingGateway);
        }
        assertThat(call("GET", "/api/v1/nostr/profiles/" + user.pubkey, null, null).status()).isIn(200, 404);
        assertThat(call("GET", "/api/v1/nostr/cache/stats", null, user).status()).isEqualTo(200);

        // The subscribe endpoint must answer 200 with an event-stream content type. The stream is
        // closed at once, so the open connection does not outlive the test.
        HttpResponse<java.io.InputStream> stream = HTTP.send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + port + "/api/v1/nostr/subscribe?kinds=1"))
                .header("Authorization", user.header("GET", "/api/v1/nostr/subscribe?kinds=1", null)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertThat(stream.statusCode()).isEqualTo(200);
        assertThat(stream.headers().firstValue("Content-Type").orElse("")).startsWith("text/event-stream");
        stream.body().close();

        JsonNode tampered = user.event(1, "x");
        ((com.fasterxml.jackson.databind.node.ObjectNode) tampered).put("content", "y");
        assertThat(call("POST", "/api/v1/nostr/events", tampered.toString(), user).status()).isEqualTo(400);
    }

    @Test
    void nip05IsResolvedThroughCore() {
        assertThat(call("GET", "/api/v1/resolve/alice@localhost", null, null).json().path("hex_pubkey").asText())
                .isEqualTo(CORE_ALICE);
        // A name the core does not know resolves to 404.
        assertThat(call("GET", "/api/v1/resolve/bob@localhost", null, null).status()).isEqualTo(404);
    }

    @Test
    void voucherPurchaseIsConfirmedWithThePaymentPreimage() throws Exception {
        fund(user, 60);
        String bolt11 = merchantInvoice(21);
        Reply created = call("POST", "/api/v1/voucher-purchase", "{\"face_value\":30,\"face_unit\":\"sat\",\"amount_sats\":21,"
                + "\"merchant_lud16\":\"merchant@localhost:8443\",\"bolt11\":\"" + bolt11 + "\",\"customer_pubkey\":\""
                + user.pubkey + "\"}", null);
        assertThat(created.status()).as(created.brief()).isIn(200, 201);
        String purchaseId = created.json().path("purchase_id").asText();

        // Pays the purchase's invoice directly through the Lightning test server's payments API,
        // which returns the preimage used for confirmation below.
        HttpResponse<String> paid = HTTP.send(HttpRequest.newBuilder(URI.create(SERVERS.url("lnbits") + "/api/v1/payments"))
                .header("X-Api-Key", "customer-admin-key").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"out\":true,\"bolt11\":\"" + bolt11 + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        String preimage = JSON.readTree(paid.body()).path("preimage").asText();

        // A preimage other than the one the payment returned must not confirm the purchase.
        assertThat(call("POST", "/api/v1/voucher-purchase/" + purchaseId + "/confirm",
                "{\"payment_preimage\":\"" + "0".repeat(64) + "\"}", null).json().path("status").asText()).isNotEqualTo("CONFIRMED");
        Reply confirmed = call("POST", "/api/v1/voucher-purchase/" + purchaseId + "/confirm",
                "{\"payment_preimage\":\"" + preimage + "\"}", null);
        assertThat(confirmed.json().path("status").asText()).as(confirmed.brief()).isEqualTo("CONFIRMED");
        // The confirmed purchase must appear when purchases are listed by the customer's pubkey.
        assertThat(call("GET", "/api/v1/voucher-purchase?customer_pubkey=" + user.pubkey, null, null).body()).contains(purchaseId);
    }

    @Test
    void healthReportsTheWalletAndItsVouchers() {
        JsonNode health = call("GET", "/actuator/health", null, null).json();

        // Both the wallet and voucher health components must report UP.
        assertThat(health.path("components").path("wallet").path("status").asText()).isEqualTo("UP");
        assertThat(health.path("components").path("voucher").path("status").asText()).isEqualTo("UP");
    }
}
