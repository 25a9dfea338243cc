/*
 * Exercises the wallet's core flows for one fresh user over HTTP. These are minting a paid quote
 * into the balance, quote event streams open only to their owner, and HMAC-signed payment webhooks
 * that confirm only the quote they name. They also cover sending, describing and receiving a token
 * with its pending-receive acknowledgement, and melting to pay a Lightning invoice. Balances are
 * read before a flow and compared after it.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;
import xyz.lanlevio.gateway.customer.sse.QuoteStatusService;

/** The wallet's own jobs: balance, minting, sending, receiving and melting. */
class WalletJobsTest extends WalletTestBase {

    private final Nip98 user = new Nip98();

    @Test
    void mintQuoteIsPaidThenMintedIntoTheBalance() throws Exception {
        // Read first so the check below is a difference: after fund(user, 64) the balance must be
        // exactly 64 higher.
        long before = balance(user);
        JsonNode quote = fund(user, 64);

        JsonNode status = call("GET", "/api/v1/wallet/mint/quote/" + quote.path("quote_id").asText(), null, user).json();
        assertThat(status.path("state").asText()).isEqualTo("ISSUED");
        assertThat(status.path("payment_request").asText()).isEqualTo(quote.path("payment_request").asText());
        assertThat(balance(user)).isEqualTo(before + 64);
    }

    @Test
    void quoteEventsStreamOnlyForItsOwner() throws Exception {
        JsonNode quote = call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":5,\"unit\":\"sat\"}", user).json();
        // The stream is asked for a one-second timeout. The owner gets 200 and a different signer
        // gets 403.
        String path = "/api/v1/wallet/mint/quote/" + quote.path("quote_id").asText() + "/subscribe?timeout=1";

        assertThat(call("GET", path, null, user).status()).isEqualTo(200);
        assertThat(call("GET", path, null, new Nip98()).status()).isEqualTo(403);
    }

    @Autowired ObjectMapper objectMapper;
    @Autowired QuoteStatusService quoteStatusService;

    @Test
    void signedPaymentWebhookConfirmsOnlyItsQuote() throws Exception {
        String paid = call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":5,\"unit\":\"sat\"}", user).json().path("quote_id").asText();
        String other = call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":6,\"unit\":\"sat\"}", user).json().path("quote_id").asText();
        // Both streams are opened as lazy line streams before the webhook is sent. Calling toList
        // on each body below blocks until its stream ends.
        HttpResponse<Stream<String>> paidEvents = HTTP.send(request("GET", "/api/v1/wallet/mint/quote/" + paid
                + "/subscribe?timeout=3", null, user).build(), HttpResponse.BodyHandlers.ofLines());
        HttpResponse<Stream<String>> otherEvents = HTTP.send(request("GET", "/api/v1/wallet/mint/quote/" + other
                + "/subscribe?timeout=3", null, user).build(), HttpResponse.BodyHandlers.ofLines());
        String payload = objectMapper.writeValueAsString(new PaymentWebhookPayload(paid, "bolt11", 5L, "sat", null, null, null, null));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key must match the webhook secret the test server checks, as the 200 below shows.
        // The signature is the Base64 HMAC-SHA256 of the exact payload bytes.
        mac.init(new SecretKeySpec("test-webhook-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));

        // Thirty-two zero bytes have the length of an HMAC-SHA256 but the wrong value, so this
        // checks that a well-formed yet false signature is rejected with 401.
        assertThat(exchange(request("POST", "/internal/webhook/payment", payload, null)
                .header("X-Webhook-Signature", Base64.getEncoder().encodeToString(new byte[32]))).status()).isEqualTo(401);
        assertThat(exchange(request("POST", "/internal/webhook/payment", payload, null)
                .header("X-Webhook-Signature", signature)).status()).isEqualTo(200);
        assertThat(paidEvents.body().toList()).contains("event:payment_confirmed");
        assertThat(quoteStatusService.isPaid(paid)).isTrue();
        // The unpaid quote's stream shows its connected event but no payment_confirmed, so the
        // webhook affected only the quote it named.
        assertThat(otherEvents.body().toList()).contains("event:connected").doesNotContain("event:payment_confirmed");

        String third = call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":7,\"unit\":\"sat\"}", user).json().path("quote_id").asText();
        // A hand-written body with spaces after the colons, signed over these exact bytes, is
        // accepted too. doFinal reset the Mac, so the same instance signs again with the same key.
        String sent = "{\"quote_id\": \"" + third + "\", \"amount\": 7, \"unit\": \"sat\", \"payment_method\": \"bolt11\"}";
        assertThat(exchange(request("POST", "/internal/webhook/payment", sent, null).header("X-Webhook-Signature",
                Base64.getEncoder().encodeToString(mac.doFinal(sent.getBytes(StandardCharsets.UTF_8))))).status()).isEqualTo(200);
        assertThat(quoteStatusService.isPaid(third)).isTrue();
    }

    @Test
    void sentTokenIsDescribedValidatedAndReceivedOnce() throws Exception {
        fund(user, 40);
        String token = send(user, 16);
        String body = "{\"token\":\"" + token + "\"}";

        // metadata and validate are called without a signer.
        assertThat(call("POST", "/api/v1/wallet/token/metadata", body, null).json().path("amount").asLong()).isEqualTo(16);
        assertThat(call("POST", "/api/v1/wallet/token/validate", body, null).status()).isEqualTo(200);

        Nip98 recipient = new Nip98();
        Reply received = call("POST", "/api/v1/wallet/receive", body, recipient);
        assertThat(received.status()).isEqualTo(200);
        String receiveId = received.json().path("receive_id").asText();
        assertThat(received.json().path("amount").asLong()).isEqualTo(16);

        // The fresh recipient's pending list holds exactly this receive, keyed receiveId there
        // unlike receive_id in the receive reply. After the ack the list is empty.
        assertThat(call("GET", "/api/v1/wallet/receive/pending", null, recipient).json().findValuesAsText("receiveId"))
                .containsExactly(receiveId);
        assertThat(call("POST", "/api/v1/wallet/receive/" + receiveId + "/ack", null, recipient).status()).isEqualTo(200);
        assertThat(call("GET", "/api/v1/wallet/receive/pending", null, recipient).json().size()).isZero();
    }

    @Test
    void meltPaysALightningInvoice() throws Exception {
        fund(user, 100);
        long before = balance(user);
        String invoice = merchantInvoice(20);

        Reply melted = call("POST", "/api/v1/wallet/melt", "{\"amount\":20,\"unit\":\"sat\",\"mint_url\":\""
                + SERVERS.url("mint") + "\",\"invoice\":\"" + invoice + "\"}", user);

        assertThat(melted.status()).isEqualTo(200);
        // This is only an upper bound: the melt must take at least the 20 sats paid and may take
        // more.
        assertThat(balance(user)).isLessThanOrEqualTo(before - 20);
    }
}
