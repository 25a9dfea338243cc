/*
 * Runs atomic voucher purchases end to end against the lnbits and mint servers in SERVERS and the
 * CUSTOMER_WALLET fixture. The fixture's relaysDown, vouchersDown and voucherGate fields steer
 * delivery and issue. Each test builds a quote, initiates a purchase as the customer through
 * NIP-98-signed calls, and polls the purchase with waitForState until it reaches a target state.
 * Recovery paths are driven by backdating rows through JdbcTemplate and then calling the job
 * methods directly. Balances are read in millisatoshis from the customer's LNbits wallet to check
 * refunds, and fixture fields are reset in finally blocks so that a failed assertion does not
 * affect later tests.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.cashu.common.crypto.BDHKE;
import xyz.lanlevio.cashu.common.crypto.MintKeySet;
import xyz.lanlevio.gateway.core.atomic.recovery.ClientMintExpiryJob;
import xyz.lanlevio.gateway.core.atomic.recovery.ClientMintTimeoutJob;
import xyz.lanlevio.gateway.core.atomic.recovery.PurchaseRecoveryJob;

/**
 * Atomic purchase: a customer buys a merchant's voucher with Lightning or from its LNbits balance.
 * The quote prices it at the rate feed, the escrow invoice comes from LNbits, and once the escrow
 * is held the voucher is issued at the customer wallet (or minted by the customer's own client),
 * the merchant is paid and the voucher is delivered, claimed, or the escrow refunded.
 */
class AtomicPurchaseJobsTest extends CoreTestBase {

    /**
     * This shared client is used only for the event stream, whose body is read line by line as it
     * arrives.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    ClientMintTimeoutJob clientMintTimeoutJob;

    @Autowired
    ClientMintExpiryJob clientMintExpiryJob;

    @Autowired
    PurchaseRecoveryJob purchaseRecoveryJob;

    /**
     * JUnit makes a new instance for each test method, so every test gets a new merchant and
     * customer key pair.
     */
    private final NostrUser merchant = new NostrUser();
    private final NostrUser customer = new NostrUser();

    @BeforeEach
    void merchantProfile() {
        // Before each test, the merchant gets a profile in the customer wallet whose lud16 is a
        // lightning address at lnurlDomain().
        CUSTOMER_WALLET.profiles.put(merchant.pubkey, Map.of("pubkey", merchant.pubkey, "name", "Cafe",
                "lud16", "merchant@" + lnurlDomain()));
    }

    /**
     * cents is the face value in USD cents, for example 100 for 1.00 USD. A quote that is not 201
     * fails the test at this point.
     */
    private String quote(String paymentMethod, long cents) {
        Reply quote = signed(customer, "POST", "/api/v1/atomic-purchase/quote", map("merchant_id", merchant.pubkey,
                "face_value", cents, "face_unit", "USD", "payment_method", paymentMethod));
        assertThat(quote.status()).as(quote.body()).isEqualTo(201);
        return quote.json().get("quote_id").asText();
    }

    /** A purchase paid from the customer's LNbits balance, with the given extra initiate fields. */
    private String balancePurchase(Object... extra) {
        // Every balance purchase uses a 100-cent quote. At the 100000 USD/BTC rate used in the
        // lightning test that is 1000 sats, or 1,000,000 msat, which is the refund amount the
        // later tests expect. The extra pairs are added with putAll, so any of them can replace a
        // base field.
        Map<String, Object> body = map("quote_id", quote("balance", 100), "customer_pubkey", customer.pubkey,
                "customer_lnbits_admin_key", "customer-admin-key");
        body.putAll(map(extra));
        Reply initiated = signed(customer, "POST", "/api/v1/atomic-purchase", body);
        assertThat(initiated.status()).as(initiated.body()).isEqualTo(201);
        return initiated.json().get("purchase_id").asText();
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds in all. If no listed state is
     * reached, the last status is returned, so the caller's assertion shows the actual state.
     */
    private JsonNode waitForState(String purchaseId, String... states) throws Exception {
        JsonNode status = null;
        for (int i = 0; i < 100; i++) {
            status = signed(customer, "GET", "/api/v1/atomic-purchase/" + purchaseId, null).json();
            if (List.of(states).contains(status.path("status").asText())) {
                return status;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return status;
    }

    /**
     * Calls an absolute URL and fails the test on any status of 300 or above.
     */
    private static JsonNode send(String method, String url, Object body, String... headers) {
        Reply response = callUrl(method, url, body, headers);
        assertThat(response.status()).as(response.body()).isLessThan(300);
        return response.json();
    }

    /** Pays a bolt11 invoice from the customer's LNbits wallet. */
    private static void customerPays(String invoice) {
        // out=true makes LNbits send a payment for the bolt11 invoice from the wallet of the
        // customer's admin key.
        send("POST", SERVERS.url("lnbits") + "/api/v1/payments", map("out", true, "bolt11", invoice),
                "X-Api-Key", "customer-admin-key");
    }

    private static long customerBalanceMsat() {
        return send("GET", SERVERS.url("lnbits") + "/api/v1/wallet", null, "X-Api-Key", "customer-admin-key")
                .get("balance").asLong();
    }

    @Test
    void lightningPurchaseFromQuoteToDelivery() throws Exception {
        Reply quote = signed(customer, "POST", "/api/v1/atomic-purchase/quote", map("merchant_id", merchant.pubkey,
                "face_value", 500, "face_unit", "USD", "payment_method", "lightning"));
        assertThat(quote.status()).as(quote.body()).isEqualTo(201);
        // 5.00 USD at 100000 USD/BTC is 5000 sats.
        assertThat(quote.json().findValue("amount_sats").asLong()).isEqualTo(5000);
        String quoteId = quote.json().get("quote_id").asText();

        // The Idempotency-Key is derived from the quote id, and either 200 or 201 counts as a
        // successful initiate.
        Reply initiated = signed(customer, "POST", "/api/v1/atomic-purchase",
                map("quote_id", quoteId, "customer_pubkey", customer.pubkey), "Idempotency-Key", "buy-" + quoteId);
        assertThat(initiated.status()).as(initiated.body()).isIn(200, 201);
        String purchaseId = initiated.json().get("purchase_id").asText();
        // The escrow invoice is the bolt11 that the customer pays further down.
        String invoice = initiated.json().get("escrow").get("invoice").asText();
        // The quote is spent.
        assertThat(signed(customer, "POST", "/api/v1/atomic-purchase",
                map("quote_id", quoteId, "customer_pubkey", customer.pubkey)).status()).isGreaterThanOrEqualTo(400);
        // Another customer cannot see it.
        assertThat(signed(new NostrUser(), "GET", "/api/v1/atomic-purchase/" + purchaseId, null).status())
                .isIn(403, 404);

        // The status stream starts with the current state and follows the purchase.
        String events = "/api/v1/atomic-purchase/" + purchaseId + "/events";
        // The event request carries its own NIP-98 header, built for a GET on the events path with
        // no body.
        HttpResponse<Stream<String>> stream = HTTP.send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + events)).header("Accept", "text/event-stream")
                .header("Authorization", customer.nip98("GET", events, null)).build(),
                HttpResponse.BodyHandlers.ofLines());
        // Lines are added from a background thread while the test thread reads them, so the list
        // has to tolerate concurrent access.
        List<String> lines = new CopyOnWriteArrayList<>();
        CompletableFuture.runAsync(() -> stream.body().forEach(lines::add));

        // Before payment the escrow cannot be confirmed; after it, the purchase completes.
        signed(customer, "POST", "/api/v1/atomic-purchase/" + purchaseId + "/escrow-confirm", null);
        // The early confirm left the purchase in ESCROW_PENDING because the invoice was still
        // unpaid.
        assertThat(waitForState(purchaseId, "ESCROW_PENDING").toString()).contains("ESCROW_PENDING");
        customerPays(invoice);
        Reply confirmed = signed(customer, "POST", "/api/v1/atomic-purchase/" + purchaseId + "/escrow-confirm", null);
        assertThat(confirmed.status()).as(confirmed.body()).isEqualTo(200);

        assertThat(waitForState(purchaseId, "DELIVERED").path("status").asText()).isEqualTo("DELIVERED");
        // After DELIVERED, the customer wallet holds at least one voucher.
        assertThat(CUSTOMER_WALLET.vouchers).isNotEmpty();
        // The stream can lag behind the status endpoint, so the test waits up to 50 times 100 ms
        // for a DELIVERED event before closing the stream.
        for (int i = 0; i < 50 && lines.stream().noneMatch(l -> l.contains("\"DELIVERED\"")); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        stream.body().close();
        // Only data lines that contain a purchase_id count as state events. The first must show
        // ESCROW_PENDING and the last DELIVERED.
        List<String> states = lines.stream().filter(l -> l.startsWith("data:") && l.contains("\"purchase_id\""))
                .toList();
        assertThat(states.get(0)).contains("\"ESCROW_PENDING\"");
        assertThat(states.get(states.size() - 1)).contains("\"DELIVERED\"");
    }

    @Test
    void undeliveredVoucherIsClaimedByItsBuyer() throws Exception {
        // With relays down, delivery cannot finish and the purchase stops at DELIVERY_PENDING. The
        // flag is restored in finally, even if an assertion fails.
        CUSTOMER_WALLET.relaysDown = true;
        String purchaseId;
        try {
            purchaseId = balancePurchase();
            assertThat(waitForState(purchaseId, "DELIVERY_PENDING").path("status").asText())
                    .isEqualTo("DELIVERY_PENDING");
        } finally {
            CUSTOMER_WALLET.relaysDown = false;
        }
        String claim = "/api/v1/atomic-purchase/" + purchaseId + "/claim";
        // Only the buyer may claim; a different signer gets 403.
        assertThat(signed(new NostrUser(), "POST", claim, null).status()).isEqualTo(403);
        Reply claimed = signed(customer, "POST", claim, null);
        assertThat(claimed.status()).as(claimed.body()).isEqualTo(200);
        assertThat(claimed.json().get("voucher").get("token").asText()).startsWith("cashuBfake");
        // A successful claim moves the purchase on to COMPLETED.
        assertThat(waitForState(purchaseId, "COMPLETED").path("status").asText()).isEqualTo("COMPLETED");
        // The token is handed out once.
        assertThat(signed(customer, "POST", claim, null).status()).isEqualTo(409);
    }

    @Test
    void failedIssueIsRefundedToTheBuyer() throws Exception {
        // With voucher issue failing, the held escrow turns into a refund, and REFUND_READY is
        // reached.
        CUSTOMER_WALLET.vouchersDown = true;
        String purchaseId;
        try {
            // The customer's profile names no lightning address: the refund waits for a claim.
            purchaseId = balancePurchase();
            assertThat(waitForState(purchaseId, "REFUND_READY").path("status").asText()).isEqualTo("REFUND_READY");
        } finally {
            CUSTOMER_WALLET.vouchersDown = false;
        }
        String base = "/api/v1/atomic-purchase/" + purchaseId;
        // A plain refund request is refused with 409 once the purchase is already waiting in
        // REFUND_READY.
        assertThat(signed(customer, "POST", base + "/refund", map("reason", "changed my mind")).status())
                .isEqualTo(409);
        // The claim names a key of the customer's wallet; the refund goes to its lightning address.
        Object claim = map("customer_lnbits_admin_key", "customeradminkey00");
        assertThat(signed(new NostrUser(), "POST", base + "/claim-refund", claim).status()).isEqualTo(403);
        // While the customer's profile has no lightning address, the claim leaves the purchase in
        // REFUND_READY.
        assertThat(signed(customer, "POST", base + "/claim-refund", claim).json().get("status").asText())
                .isEqualTo("REFUND_READY");

        // Once a lud16 is added, the same claim pays out, and the balance rises by 1000 sats,
        // which is 1,000,000 msat.
        CUSTOMER_WALLET.profiles.put(customer.pubkey, Map.of("pubkey", customer.pubkey,
                "lud16", "customer@" + lnurlDomain()));
        long before = customerBalanceMsat();
        Reply refunded = signed(customer, "POST", base + "/claim-refund", claim);
        assertThat(refunded.json().get("status").asText()).as(refunded.body()).isEqualTo("REFUNDED");
        assertThat(customerBalanceMsat() - before).isEqualTo(1000 * 1000L);
    }

    /** A mint quote of the stand-in mint for {@code sats}: {quote, request}. */
    private static JsonNode mintQuote(long sats) {
        // The reply holds quote, the mint's quote id, and request, its bolt11 invoice.
        return send("POST", SERVERS.url("mint") + "/v1/mint/quote/bolt11", map("amount", sats, "unit", "sat"));
    }

    private String clientMintPurchase(JsonNode mintQuote, String attemptId) {
        // The mint quote's invoice becomes the purchase's payment_request for six blinded
        // messages. The quote is declared to expire ten minutes from now.
        return balancePurchase("payment_request", mintQuote.get("request").asText(), "blinded_message_count", 6,
                "client_mint_attempt_id", attemptId, "mint_quote_expires_at", Instant.now().plusSeconds(600).toString());
    }

    @Test
    void clientMintedVoucherReleasesThePayment() throws Exception {
        JsonNode mintQuote = mintQuote(1000);
        String attemptId = "attempt-" + UUID.randomUUID();
        String purchaseId = clientMintPurchase(mintQuote, attemptId);
        assertThat(waitForState(purchaseId, "CLIENT_MINTING").path("status").asText()).isEqualTo("CLIENT_MINTING");
        // The purchase can be found again through its client mint attempt id.
        assertThat(signed(customer, "GET", "/api/v1/atomic-purchase/by-attempt/" + attemptId, null)
                .json().get("purchase_id").asText()).isEqualTo(purchaseId);
        // The invoice backs this purchase only.
        Reply reused = signed(customer, "POST", "/api/v1/atomic-purchase", map("quote_id", quote("balance", 100),
                "customer_pubkey", customer.pubkey, "customer_lnbits_admin_key", "customer-admin-key",
                "payment_request", mintQuote.get("request").asText(), "blinded_message_count", 6,
                "client_mint_attempt_id", "other", "mint_quote_expires_at", Instant.now().plusSeconds(600).toString()));
        // A second purchase that offers the same mint invoice is refused with 409, and the reason
        // is given in the x-client-mint-refusal header.
        assertThat(reused.status()).isEqualTo(409);
        assertThat(reused.headers().get("x-client-mint-refusal")).containsExactly("client_mint_quote_reused");

        String materialized = "/api/v1/atomic-purchase/" + purchaseId + "/client-materialized";
        MintKeySet keys = new MintKeySet("stand-in mint", "sat", 31);
        // The report's proof_sum of 1000 matches the 1000-sat mint quote, and it lists the id of
        // the keyset that the outputs below use.
        Map<String, Object> report = map("proof_sum", 1000, "keyset_ids", List.of(keys.getId()),
                "materialized_at", Instant.now().toString(), "mint_quote_id", mintQuote.get("quote").asText());
        // Until the mint has issued the quote, the report is refused.
        Reply early = signed(customer, "POST", materialized, report);
        // The mint quote has not been paid yet, so the report is refused with the
        // client_mint_quote_not_issued reason.
        assertThat(early.status()).isEqualTo(409);
        assertThat(early.headers().get("x-client-mint-refusal")).containsExactly("client_mint_quote_not_issued");

        customerPays(mintQuote.get("request").asText());
        List<Map<String, Object>> outputs = new ArrayList<>();
        // The six amounts add up to 512+256+128+64+32+8 = 1000, equal to the quote, and their
        // count matches blinded_message_count. Element 0 of each BDHKE.blind result is sent as B_.
        for (int amount : new int[] {512, 256, 128, 64, 32, 8}) {
            byte[] secret = UUID.randomUUID().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            outputs.add(map("amount", amount, "id", keys.getId(), "B_", HexFormat.of().formatHex(BDHKE.blind(secret)[0])));
        }
        // The mint issues against the now paid quote, which is what lets the report go through
        // afterwards.
        send("POST", SERVERS.url("mint") + "/v1/mint/bolt11", map("quote", mintQuote.get("quote").asText(),
                "outputs", outputs));

        // A copy of the report with a sum of 999 does not match the 1000-sat quote and is answered
        // with 400.
        Map<String, Object> wrongSum = new java.util.LinkedHashMap<>(report);
        wrongSum.put("proof_sum", 999);
        assertThat(signed(customer, "POST", materialized, wrongSum).status()).isEqualTo(400);
        // The matching report releases the payment, and the status becomes PAYMENT_RELEASED.
        Reply accepted = signed(customer, "POST", materialized, report);
        assertThat(accepted.status()).as(accepted.body()).isEqualTo(200);
        assertThat(accepted.json().get("status").asText()).isEqualTo("PAYMENT_RELEASED");
        // A client-minted voucher has no server token to claim.
        assertThat(signed(customer, "POST", "/api/v1/atomic-purchase/" + purchaseId + "/claim", null).status())
                .isEqualTo(409);
    }

    @Test
    void abandonedClientMintIsRefundedByTheMint() throws Exception {
        JsonNode mintQuote = mintQuote(1000);
        String purchaseId = clientMintPurchase(mintQuote, "attempt-" + UUID.randomUUID());
        assertThat(waitForState(purchaseId, "CLIENT_MINTING").path("status").asText()).isEqualTo("CLIENT_MINTING");
        customerPays(mintQuote.get("request").asText());
        // The balance is read after paying the mint quote, so the difference measured later is
        // only the mint's refund.
        long before = customerBalanceMsat();

        String abandon = "/api/v1/atomic-purchase/" + purchaseId + "/client-mint-abandoned";
        // Only the buyer may abandon the attempt; a different signer gets 403.
        assertThat(signed(new NostrUser(), "POST", abandon, map("reason", "reset")).status()).isEqualTo(403);
        Reply abandoned = signed(customer, "POST", abandon, map("reason", "reset"));
        assertThat(abandoned.status()).as(abandoned.body()).isEqualTo(200);
        assertThat(abandoned.json().get("current_state").asText()).isEqualTo("REFUNDED");
        // The mint pays the quote back to its payer.
        assertThat(customerBalanceMsat() - before).isEqualTo(1000 * 1000L);
        // Repeating the call, even without a body, reports already_abandoned instead of failing.
        assertThat(signed(customer, "POST", abandon, null).json().get("already_abandoned").asBoolean()).isTrue();
    }

    @Test
    void stalledClientMintTimesOutThenIsAbandoned() throws Exception {
        String purchaseId = clientMintPurchase(mintQuote(1000), "attempt-" + UUID.randomUUID());
        assertThat(waitForState(purchaseId, "CLIENT_MINTING").path("status").asText()).isEqualTo("CLIENT_MINTING");

        // The last state change is backdated by 400 seconds so that the timeout job, run directly,
        // moves the purchase to CLIENT_MINT_TIMEOUT.
        jdbc.update("UPDATE voucher_purchase SET last_state_change_at = now() - interval '400 seconds'"
                + " WHERE purchase_id = ?", purchaseId);
        clientMintTimeoutJob.scanAndTransition();
        assertThat(waitForState(purchaseId, "CLIENT_MINT_TIMEOUT").path("status").asText())
                .isEqualTo("CLIENT_MINT_TIMEOUT");

        // Past the quote's expiry and the grace window; the unpaid quote has nothing to refund at
        // the mint, so the escrow waits for the customer's claim.
        jdbc.update("UPDATE voucher_purchase SET quote_expires_at = now() - interval '700 seconds'"
                + " WHERE purchase_id = ?", purchaseId);
        // The expiry job finds the quote expiry backdated by 700 seconds and escalates the
        // purchase to REFUND_READY.
        clientMintExpiryJob.scanAndEscalate();
        assertThat(waitForState(purchaseId, "REFUND_READY").path("status").asText()).isEqualTo("REFUND_READY");
    }

    @Test
    void escrowStuckBehindAHangingIssueIsRefundedByTheRecoveryJob() throws Exception {
        // The customer has a lightning address here, so the recovery refund can be paid without a
        // claim.
        CUSTOMER_WALLET.profiles.put(customer.pubkey, Map.of("pubkey", customer.pubkey,
                "lud16", "customer@" + lnurlDomain()));
        // The latch is handed to CUSTOMER_WALLET and released only in finally, together with the
        // failing issue flag, so the purchase stays at ESCROW_HELD while the job runs.
        CountDownLatch gate = new CountDownLatch(1);
        CUSTOMER_WALLET.voucherGate = gate;
        CUSTOMER_WALLET.vouchersDown = true;
        try {
            String purchaseId = balancePurchase();
            assertThat(waitForState(purchaseId, "ESCROW_HELD").path("status").asText()).isEqualTo("ESCROW_HELD");
            long before = customerBalanceMsat();
            // Held longer than the stuck threshold, the escrow goes back to the customer's address.
            jdbc.update("UPDATE voucher_purchase SET last_state_change_at = now() - interval '11 minutes'"
                    + " WHERE purchase_id = ?", purchaseId);
            // After the 11-minute backdating, refundStuckEscrow returns the 1,000,000 msat to the
            // customer, and the purchase ends REFUNDED.
            purchaseRecoveryJob.refundStuckEscrow();
            assertThat(waitForState(purchaseId, "REFUNDED").path("status").asText()).isEqualTo("REFUNDED");
            assertThat(customerBalanceMsat() - before).isEqualTo(1000 * 1000L);
        } finally {
            // The gate is cleared from the wallet before it is counted down, and the issue flag is
            // reset last.
            CUSTOMER_WALLET.voucherGate = null;
            gate.countDown();
            CUSTOMER_WALLET.vouchersDown = false;
        }
    }

    @Test
    void lapsedQuotesAreExpiredByTheRecoveryJob() {
        String quoteId = quote("balance", 100);
        // The quote's expiry is moved one minute into the past, expireQuotes marks its row
        // EXPIRED, and an initiate with that quote is then refused with 400.
        jdbc.update("UPDATE atomic_purchase_quote SET expires_at = now() - interval '1 minute' WHERE quote_id = ?",
                quoteId);
        purchaseRecoveryJob.expireQuotes();
        assertThat(jdbc.queryForObject("SELECT status FROM atomic_purchase_quote WHERE quote_id = ?", String.class,
                quoteId)).isEqualTo("EXPIRED");
        assertThat(signed(customer, "POST", "/api/v1/atomic-purchase", map("quote_id", quoteId,
                "customer_pubkey", customer.pubkey, "customer_lnbits_admin_key", "customer-admin-key")).status())
                .isEqualTo(400);
    }
}
