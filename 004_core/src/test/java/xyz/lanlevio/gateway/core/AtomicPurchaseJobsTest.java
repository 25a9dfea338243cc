package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Atomic purchase: a customer buys a merchant's voucher with Lightning. The quote prices it at the
 * rate feed, the escrow invoice comes from LNbits and is paid at the stand-in Lightning node, and
 * once the escrow is held the voucher is issued at the customer wallet, the merchant is paid and
 * the voucher is delivered.
 */
class AtomicPurchaseJobsTest extends CoreTestBase {

    private JsonNode waitForState(NostrUser customer, String purchaseId, String... states) throws Exception {
        JsonNode status = null;
        for (int i = 0; i < 100; i++) {
            status = signed(customer, "GET", "/api/v1/atomic-purchase/" + purchaseId, null).json();
            String state = status.findValue("status") == null ? "" : status.findValue("status").asText();
            for (String s : states) {
                if (status.toString().contains("\"" + s + "\"") || state.equals(s)) {
                    return status;
                }
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return status;
    }

    @Test
    void lightningPurchaseFromQuoteToDelivery() throws Exception {
        NostrUser merchant = new NostrUser();
        NostrUser customer = new NostrUser();
        CUSTOMER_WALLET.profiles.put(merchant.pubkey, Map.of("pubkey", merchant.pubkey, "name", "Cafe",
                "lud16", "merchant@" + lnurlDomain()));

        Reply quote = signed(customer, "POST", "/api/v1/atomic-purchase/quote", map("merchant_id", merchant.pubkey,
                "face_value", 500, "face_unit", "USD", "payment_method", "lightning"));
        assertThat(quote.status()).as(quote.body()).isEqualTo(201);
        // 5.00 USD at 100000 USD/BTC is 5000 sats.
        assertThat(quote.json().findValue("amount_sats").asLong()).isEqualTo(5000);
        String quoteId = quote.json().get("quote_id").asText();

        Reply initiated = signed(customer, "POST", "/api/v1/atomic-purchase",
                map("quote_id", quoteId, "customer_pubkey", customer.pubkey), "Idempotency-Key", "buy-" + quoteId);
        assertThat(initiated.status()).as(initiated.body()).isIn(200, 201);
        String purchaseId = initiated.json().get("purchase_id").asText();
        String invoice = initiated.json().get("escrow").get("invoice").asText();
        // The quote is spent.
        assertThat(signed(customer, "POST", "/api/v1/atomic-purchase",
                map("quote_id", quoteId, "customer_pubkey", customer.pubkey)).status()).isGreaterThanOrEqualTo(400);
        // Another customer cannot see it.
        assertThat(signed(new NostrUser(), "GET", "/api/v1/atomic-purchase/" + purchaseId, null).status())
                .isIn(403, 404);

        // Before payment the escrow cannot be confirmed; after it, the purchase completes.
        signed(customer, "POST", "/api/v1/atomic-purchase/" + purchaseId + "/escrow-confirm", null);
        assertThat(waitForState(customer, purchaseId, "ESCROW_PENDING").toString()).contains("ESCROW_PENDING");
        // The customer pays the escrow invoice from its own LNbits wallet.
        java.net.http.HttpResponse<String> paid = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(SERVERS.url("lnbits") + "/api/v1/payments"))
                        .header("X-Api-Key", "customer-admin-key").header("Content-Type", "application/json")
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                                JSON.writeValueAsString(map("out", true, "bolt11", invoice)))).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertThat(paid.statusCode()).as(paid.body()).isIn(200, 201);
        Reply confirmed = signed(customer, "POST", "/api/v1/atomic-purchase/" + purchaseId + "/escrow-confirm", null);
        assertThat(confirmed.status()).as(confirmed.body()).isEqualTo(200);

        JsonNode done = waitForState(customer, purchaseId, "DELIVERED", "DELIVERY_PENDING", "COMPLETED");
        assertThat(done.toString()).containsAnyOf("DELIVERED", "DELIVERY_PENDING", "COMPLETED");
        assertThat(CUSTOMER_WALLET.vouchers).isNotEmpty();
    }
}
