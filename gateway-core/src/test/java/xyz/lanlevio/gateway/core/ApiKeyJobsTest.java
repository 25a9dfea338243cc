/*
 * Drives the API-key endpoints with keys from the inherited apiKey helper and the apiKeyStore. One
 * key is taken through create, list, get, rotate and revoke, and a rotated key is checked for the
 * grace_period status. Keys that ask for a wildcard, a wider permission or another client are
 * refused. Further tests post to the internal introspection endpoint with the customer-wallet
 * service headers and run the quote and payment record endpoints under a single client key.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * API keys (create, list, get, rotate, revoke), their introspection by a provisioned service,
 * and the quote and payment records an API-key client keeps.
 */
class ApiKeyJobsTest extends CoreTestBase {

    @Test
    void apiKeyLifecycle() {
        // The admin key for client-keys creates a narrower payments:read key for the same client.
        String admin = apiKey("client-keys");

        Reply created = call("POST", "/api/v1/api-keys",
                map("clientId", "client-keys", "permissions", List.of("payments:read"), "name", "reader"), "X-API-Key", admin);
        assertThat(created.status()).isEqualTo(201);
        // apiKeyId names the key in later paths, while apiKey is the secret that is sent in the
        // X-API-Key header.
        String keyId = created.json().get("apiKeyId").asText();
        String key = created.json().get("apiKey").asText();

        JsonNode listed = call("GET", "/api/v1/api-keys", null, "X-API-Key", admin).json();
        // findValuesAsText searches the whole keys array, so the new id only has to appear
        // somewhere in the list.
        assertThat(listed.get("keys").findValuesAsText("apiKeyId")).contains(keyId);
        assertThat(call("GET", "/api/v1/api-keys/" + keyId, null, "X-API-Key", admin).json()
                .get("name").asText()).isEqualTo("reader");

        // Rotation with a five-minute grace period answers 201 with a fresh secret that differs
        // from the old one.
        Reply rotated = call("POST", "/api/v1/api-keys/" + keyId + "/rotate", map("gracePeriodMinutes", 5),
                "X-API-Key", admin);
        assertThat(rotated.status()).isEqualTo(201);
        String newKey = rotated.json().get("apiKey").asText();
        assertThat(newKey).isNotEqualTo(key);
        // The new key authenticates its client.
        assertThat(call("GET", "/api/v1/api-keys", null, "X-API-Key", newKey).status()).isEqualTo(200);

        // After the key is revoked by its id, its original secret is answered with 401.
        assertThat(call("DELETE", "/api/v1/api-keys/" + keyId, null, "X-API-Key", admin).status()).isEqualTo(200);
        assertThat(call("GET", "/api/v1/api-keys", null, "X-API-Key", key).status()).isEqualTo(401);
    }

    @Test
    void rotatedKeyKeepsItsGracePeriod() {
        String admin = apiKey("client-grace");
        String keyId = call("POST", "/api/v1/api-keys", map("clientId", "client-grace",
                "permissions", List.of("payments:read")), "X-API-Key", admin).json().get("apiKeyId").asText();

        assertThat(call("POST", "/api/v1/api-keys/" + keyId + "/rotate", map("gracePeriodMinutes", 5),
                "X-API-Key", admin).status()).isEqualTo(201);
        // Right after rotation, the key that was rotated reports the status grace_period.
        assertThat(call("GET", "/api/v1/api-keys/" + keyId, null, "X-API-Key", admin).json()
                .get("status").asText()).isEqualTo("grace_period");
    }

    @Test
    void keyCreationRefusesWildcardAndEscalation() {
        // A key holding only payments:read is made directly through the store with an unlimited
        // rate limit. The requests below are then limited by that one narrow permission.
        String reader = apiKeyStore.create(new xyz.lanlevio.gateway.security.auth.ApiKeyStore.ApiKeyCreateCommand(
                "client-narrow", java.util.Set.of("payments:read"),
                xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication.RateLimitConfig.UNLIMITED,
                "narrow", null, null)).apiKey();

        // The wildcard permission is a bad request, 400, while asking for payments:write, which
        // this key lacks, or for another clientId is forbidden, 403.
        assertThat(call("POST", "/api/v1/api-keys", map("clientId", "client-narrow", "permissions", List.of("*")), "X-API-Key", reader)
                .status()).isEqualTo(400);
        assertThat(call("POST", "/api/v1/api-keys", map("clientId", "client-narrow", "permissions", List.of("payments:write")),
                "X-API-Key", reader).status()).isEqualTo(403);
        assertThat(call("POST", "/api/v1/api-keys",
                map("clientId", "someone-else", "permissions", List.of("payments:read")),
                "X-API-Key", reader).status()).isEqualTo(403);
        // Another client's key is not found.
        String otherId = apiKeyStore.listByClientId("client-keys").stream().findFirst()
                .map(k -> k.apiKeyId()).orElse("ak_missing");
        // The id belongs to client-keys, or is "ak_missing" when that client has no key. Either
        // way the narrow key gets 404 and not the other client's record.
        assertThat(call("GET", "/api/v1/api-keys/" + otherId, null, "X-API-Key", reader).status()).isEqualTo(404);
    }

    @Test
    void provisionedServiceIntrospectsApiKeys() {
        String key = apiKey("client-introspect");
        // The header name and value pairs are kept in one flat array and passed as the varargs of
        // call.
        String[] service = {"X-Service-Id", "customer-wallet", "X-Service-Token", CUSTOMER_WALLET_TOKEN};

        // A valid key introspects to 200 and reports the client that owns it.
        Reply valid = call("POST", "/internal/v1/apikeys/introspect", map("apiKey", key), service);
        assertThat(valid.status()).isEqualTo(200);
        assertThat(valid.json().get("clientId").asText()).isEqualTo("client-introspect");

        // An altered key, a wrong service token and a request without service headers each answer
        // 401.
        assertThat(call("POST", "/internal/v1/apikeys/introspect", map("apiKey", "nope-" + key), service)
                .status()).isEqualTo(401);
        assertThat(call("POST", "/internal/v1/apikeys/introspect", map("apiKey", key),
                "X-Service-Id", "customer-wallet", "X-Service-Token", "wrong").status()).isEqualTo(401);
        assertThat(call("POST", "/internal/v1/apikeys/introspect", map("apiKey", key)).status()).isEqualTo(401);
    }

    @Test
    void quotesAndPayments() {
        String key = apiKey("client-quotes");

        // A new quote starts in the UNPAID state.
        Reply quote = call("POST", "/api/v1/quotes",
                map("quoteId", "q-1", "invoiceId", "inv-1", "amount", 21, "unit", "sat"), "X-API-Key", key);
        assertThat(quote.status()).isEqualTo(201);
        assertThat(quote.json().get("state").asText()).isEqualTo("UNPAID");
        // The search endpoint finds the quote by its invoice id, and the PATCH by quote id returns
        // the quote in its new state.
        assertThat(call("GET", "/api/v1/quotes/search/findByInvoiceId?invoiceId=inv-1", null, "X-API-Key", key)
                .json().get("quoteId").asText()).isEqualTo("q-1");
        assertThat(call("PATCH", "/api/v1/quotes/search/updateByQuoteId?quoteId=q-1", map("state", "PAID"),
                "X-API-Key", key).json().get("state").asText()).isEqualTo("PAID");

        // The payment refers to quote q-1, and the numeric id in the reply addresses the PUT
        // below.
        Reply payment = call("POST", "/api/v1/payments",
                map("quoteId", "q-1", "paymentHash", "ab12", "amount", 21, "state", "PENDING"), "X-API-Key", key);
        assertThat(payment.status()).isEqualTo(201);
        long id = payment.json().get("id").asLong();
        // The PUT moves the payment to PAID and stores the preimage, and the lookup by payment
        // hash then shows the new state.
        Reply paid = call("PUT", "/api/v1/payments/" + id, map("quoteId", "q-1", "state", "PAID",
                "paymentPreimage", "00ff"), "X-API-Key", key);
        assertThat(paid.json().get("paymentPreimage").asText()).isEqualTo("00ff");
        assertThat(call("GET", "/api/v1/payments/search/findByPaymentHash?paymentHash=ab12", null, "X-API-Key", key)
                .json().get("state").asText()).isEqualTo("PAID");
        // A payment without its quote is refused.
        assertThat(call("POST", "/api/v1/payments", map("amount", 1), "X-API-Key", key).status()).isEqualTo(400);
    }
}
