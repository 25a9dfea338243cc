/*
 * Tests the wallet's internal endpoints end to end. A caller holding only a user's own signature
 * is refused, while calls made through internal(...) swap, mint, melt, send token DMs and read and
 * burn vouchers. Tests that spend ecash first fund a fresh user key, so each test works on its own
 * balance.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** The internal wallet API that the gateway core calls with its provisioned service credential. */
class InternalApiJobsTest extends WalletTestBase {

    private final Nip98 user = new Nip98();
    private final String mint = SERVERS.url("mint");

    @Test
    void internalApiRefusesCallersWithoutTheServiceCredential() {
        // The user signs this request itself, yet without the service credential the reply must be
        // 401 or 403.
        assertThat(call("GET", "/internal/v1/wallet/dm/tokens/received?merchant_pubkey=" + user.pubkey, null, user).status())
                .isIn(401, 403);
    }

    @Test
    void coreSwapsMintsAndMelts() throws Exception {
        fund(user, 60);
        // Swaps an 8-sat token, taken from the 60 sats funded above, at the test mint.
        Reply swapped = internal("POST", "/internal/v1/wallet/swap",
                "{\"token\":\"" + send(user, 8) + "\",\"mint_url\":\"" + mint + "\"}");
        assertThat(swapped.status()).as(swapped.brief()).isEqualTo(200);

        JsonNode quote = call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":9,\"unit\":\"sat\"}", user).json();
        // The quote's invoice is paid by its payment hash, which lets the internal mint call below
        // redeem the quote.
        payInvoice(xyz.lanlevio.gateway.customer.util.Bolt11Utils.extractPaymentHash(quote.path("payment_request").asText()));
        Reply minted = internal("POST", "/internal/v1/wallet/mint", "{\"quote_id\":\"" + quote.path("quote_id").asText() + "\"}");
        assertThat(minted.status()).as(minted.brief()).isEqualTo(200);

        // Melts 5 sats to pay a fresh merchant invoice of the same amount, so the invoice and the
        // amount field agree.
        Reply melted = internal("POST", "/internal/v1/wallet/melt", "{\"invoice\":\"" + merchantInvoice(5)
                + "\",\"amount\":5,\"unit\":\"sat\",\"mint_url\":\"" + mint + "\"}");
        assertThat(melted.status()).as(melted.brief()).isEqualTo(200);
    }

    @Test
    void coreSendsATokenDmAndListsWhatAMerchantReceived() throws Exception {
        fund(user, 20);
        Nip98 merchant = new Nip98();
        Reply sent = internal("POST", "/internal/v1/wallet/dm/tokens/send",
                "{\"recipient_pubkey\":\"" + merchant.pubkey + "\",\"token\":\"" + send(user, 4) + "\",\"announce_incoming\":false}");
        assertThat(sent.status()).as(sent.brief()).isEqualTo(200);

        // The merchant's received list is read through the internal API and must hold the event id
        // that the send returned.
        assertThat(internal("GET", "/internal/v1/wallet/dm/tokens/received?merchant_pubkey=" + merchant.pubkey, null).body())
                .contains(sent.json().path("event_id").asText());
    }

    @Test
    void coreReadsAVoucherAndFilesItsBurnIntent() throws Exception {
        fund(user, 40);
        // The user is named as issuer, so the read below can check issuer_id against the same key.
        Reply created = internal("POST", "/internal/v1/wallet/vouchers", "{\"face_value\":10,\"face_unit\":\"sat\","
                + "\"face_decimals\":0,\"backing_strategy\":\"FIXED\",\"expires_in_days\":30,\"issuer_id\":\"" + user.pubkey + "\"}");
        assertThat(created.status()).as(created.brief()).isEqualTo(201);
        String id = created.json().path("voucher_id").asText();

        assertThat(internal("GET", "/internal/v1/wallet/vouchers/" + id, null).json().path("issuer_id").asText())
                .isEqualTo(user.pubkey);
        // Filing a burn intent answers 202 Accepted rather than 200.
        assertThat(internal("POST", "/internal/v1/wallet/vouchers/" + id + "/burn-intent", "{\"mint_url\":\"" + mint
                + "\",\"amount\":10,\"unit\":\"sat\",\"merchant_pubkey\":\"" + user.pubkey + "\"}").status()).isEqualTo(202);
    }
}
