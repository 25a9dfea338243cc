/*
 * Drives the merchant cashback API over HTTP, through generating, following, claiming, revoking,
 * per-merchant privacy and the public lookup by claim reference. Generating issues a voucher in
 * the UpstreamFakes wallet and deposits its token, encrypted, with the cashback-claim server of
 * stubs/servers. The first test decrypts that deposit with the returned claimKey to find the
 * voucher again. In these tests, fetching the claimUrl acts as the customer's claim, and
 * afterwards status, revoke and the public preview all report Claimed. Two setups force the
 * manual-attention paths: a deposit seeded under the same idempotency key, and the shared
 * FAILING_REVOKES set.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Merchant cashback with the stand-in holding store, and the public cashback lookup. */
class CashbackJobsTest extends PortalTest {

    /**
     * Body for the generate call, for 250 EUR minor units. Sending the same idempotencyKey again
     * replays the earlier cashback instead of creating a new one, as the first test checks.
     */
    private static Map<String, Object> generate(UUID idempotencyKey) {
        return Map.of("amountMinor", 250, "unit", "EUR", "memo", "thanks", "idempotencyKey", idempotencyKey,
                "expiryDays", 7);
    }

    /**
     * Generates a new cashback under a fresh random key and fails the test unless the portal
     * answers 200.
     */
    private JsonNode generated(HttpHeaders merchant) {
        ResponseEntity<String> response = call(HttpMethod.POST, "/api/v1/portal/cashback/generate", merchant,
                generate(UUID.randomUUID()));
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return read(response);
    }

    /**
     * The claim reference is the last path segment of claimUrl; for example, a URL ending in
     * /c/abc gives abc, which the public lookup is keyed by.
     */
    private static String claimRef(JsonNode cashback) {
        String url = cashback.path("claimUrl").asText();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    void generatedCashbackCarriesTheWalletTokenOnlyTheClaimKeyOpens() throws Exception {
        HttpHeaders merchant = merchant(newPubkey());
        UUID key = UUID.randomUUID();
        JsonNode cashback = read(call(HttpMethod.POST, "/api/v1/portal/cashback/generate", merchant, generate(key)));
        assertThat(cashback.path("status").asText()).isEqualTo("Unclaimed");
        // Claim codes are CB- followed by two groups of five characters drawn from 2-9 and A-Z.
        assertThat(cashback.path("claimCode").asText()).matches("CB-[2-9A-Z]{5}-[2-9A-Z]{5}");

        // Reading the claim URL returns the held deposit, whose iv and ciphertext are both
        // base64url.
        JsonNode held = json.readTree(http.getRestTemplate().getForObject(cashback.path("claimUrl").asText(), String.class));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        Base64.Decoder b64 = Base64.getUrlDecoder();
        // AES-GCM with a 128-bit tag, keyed by the claimKey from the generate response, so only a
        // holder of that key can open the ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b64.decode(cashback.path("claimKey").asText()), "AES"),
                new GCMParameterSpec(128, b64.decode(held.path("iv").asText())));
        String token = new String(cipher.doFinal(b64.decode(held.path("ciphertext").asText())), StandardCharsets.UTF_8);
        // The plaintext is the wallet token, and the voucher that carries it has to be tagged with
        // this cashback's id in its merchantMetadata.
        String voucherId = UpstreamFakes.VOUCHERS.values().stream().filter(v -> token.equals(v.token()))
                .findFirst().orElseThrow().voucherId();
        assertThat(UpstreamFakes.VOUCHERS.get(voucherId).merchantMetadata())
                .containsEntry("cashback_id", cashback.path("cashbackId").asText());

        // Replaying the key returns the same cashbackId but no claimKey, so the key appears only
        // in the first response.
        JsonNode replay = read(call(HttpMethod.POST, "/api/v1/portal/cashback/generate", merchant, generate(key)));
        assertThat(replay.path("cashbackId")).isEqualTo(cashback.path("cashbackId"));
        assertThat(replay.has("claimKey")).isFalse();
    }

    @Test
    void aKeyTheHoldingStoreAlreadyHoldsIsLeftForManualAttention() {
        String pubkey = newPubkey();
        UUID key = UUID.randomUUID();
        HttpHeaders store = new HttpHeaders();
        store.setBearerAuth(UpstreamFakes.CLAIM_TOKEN);
        store.setContentType(MediaType.APPLICATION_JSON);
        // Deposits a holding straight to the claim server, using its API token, under the
        // idempotency key the portal is about to use, so the portal's own deposit meets a key that
        // is already held.
        http.getRestTemplate().postForEntity(UpstreamFakes.servers().url("cashback") + "/v1/deposit",
                new HttpEntity<>(Map.of("ciphertext", "earlier", "iv", "earlier", "expiresAt",
                        Instant.now().plus(7, ChronoUnit.DAYS).toString(), "metadata", Map.of("idempotencyKey", key)),
                        store), String.class);

        ResponseEntity<String> refused = call(HttpMethod.POST, "/api/v1/portal/cashback/generate", merchant(pubkey),
                generate(key));

        // A voucher for this merchant was issued before the deposit was refused, and it has to be
        // the only one and end up REVOKED.
        assertThat(read(refused).path("code").asText()).isEqualTo("MANUAL_ATTENTION");
        assertThat(UpstreamFakes.VOUCHERS.values().stream().filter(v -> pubkey.equals(v.issuerId())))
                .extracting(v -> v.status()).containsExactly("REVOKED");
    }

    @Test
    void merchantFollowsACashbackUntilTheCustomerClaimsIt() {
        HttpHeaders merchant = merchant(newPubkey());
        JsonNode cashback = generated(merchant);
        String id = cashback.path("cashbackId").asText();

        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/cashback/" + id, merchant, null)).path("claimCode"))
                .isEqualTo(cashback.path("claimCode"));
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/cashback", merchant, null)).path("items").get(0)
                .path("cashbackId").asText()).isEqualTo(id);
        assertThat(read(call(HttpMethod.POST, "/api/v1/portal/cashback/sync", merchant, Map.of())).path("stored")
                .asBoolean()).isTrue();

        // Fetching the claim URL counts as the customer's claim, so after it the merchant's status
        // endpoint and the public preview both read Claimed.
        http.getRestTemplate().getForObject(cashback.path("claimUrl").asText(), String.class);
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/cashback/" + id + "/status", merchant, null))
                .path("status").asText()).isEqualTo("Claimed");

        JsonNode preview = read(call(HttpMethod.GET, "/api/v1/portal/cashback/public/" + claimRef(cashback),
                new HttpHeaders(), null));
        assertThat(preview.path("status").asText()).isEqualTo("Claimed");
        assertThat(preview.path("amountMinor").asLong()).isEqualTo(250);
        // The preview gives 250 minor units with two decimals, which is 2.50 EUR.
        assertThat(preview.path("decimals").asInt()).isEqualTo(2);
    }

    @Test
    void revokingAnUnclaimedCashbackRevokesTheClaimAndTheVoucher() {
        HttpHeaders merchant = merchant(newPubkey());
        JsonNode cashback = generated(merchant);

        ResponseEntity<String> revoked = call(HttpMethod.POST,
                "/api/v1/portal/cashback/" + cashback.path("cashbackId").asText() + "/revoke", merchant, null);

        assertThat(read(revoked).path("status").asText()).isEqualTo("Revoked");
        // Finds the voucher through the cashback_id in its merchantMetadata; vouchers without
        // metadata map to null and never match.
        assertThat(UpstreamFakes.VOUCHERS.values().stream()
                .filter(v -> cashback.path("cashbackId").asText().equals(
                        v.merchantMetadata() == null ? null : v.merchantMetadata().get("cashback_id")))
                .findFirst().orElseThrow().status()).isEqualTo("REVOKED");
    }

    @Test
    void aCashbackClaimedBeforeTheRevokeLandsIsRecordedAsClaimed() {
        HttpHeaders merchant = merchant(newPubkey());
        JsonNode cashback = generated(merchant);
        String id = cashback.path("cashbackId").asText();
        // The claim lands first, so the later revoke has to be refused with 409 NOT_REVOCABLE
        // while the record stays Claimed.
        http.getRestTemplate().getForObject(cashback.path("claimUrl").asText(), String.class);

        ResponseEntity<String> refused = call(HttpMethod.POST, "/api/v1/portal/cashback/" + id + "/revoke", merchant, null);

        assertThat(refused.getStatusCode().value()).isEqualTo(409);
        assertThat(read(refused).path("code").asText()).isEqualTo("NOT_REVOCABLE");
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/cashback/" + id, merchant, null)).path("status").asText())
                .isEqualTo("Claimed");
    }

    @Test
    void aVoucherTheWalletWillNotRevokeLeavesTheCashbackForManualAttention() {
        HttpHeaders merchant = merchant(newPubkey());
        JsonNode cashback = generated(merchant);
        String id = cashback.path("cashbackId").asText();
        // Marks every voucher tagged with this cashback as failing to revoke, so the portal's
        // revoke call gets a 500 from the wallet fake.
        UpstreamFakes.VOUCHERS.values().stream()
                .filter(v -> v.merchantMetadata() != null && id.equals(v.merchantMetadata().get("cashback_id")))
                .forEach(v -> UpstreamFakes.FAILING_REVOKES.add(v.voucherId()));

        ResponseEntity<String> failed = call(HttpMethod.POST, "/api/v1/portal/cashback/" + id + "/revoke", merchant, null);

        assertThat(read(failed).path("code").asText()).isEqualTo("MANUAL_ATTENTION");
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/cashback/" + id, merchant, null)).path("status").asText())
                .isEqualTo("ManualAttention");
    }

    @Test
    void cashbacksArePrivateToTheirMerchant() {
        JsonNode cashback = generated(merchant(newPubkey()));

        // A second merchant, with a new pubkey, gets 404 for the first merchant's cashback id.
        assertThat(call(HttpMethod.GET, "/api/v1/portal/cashback/" + cashback.path("cashbackId").asText(),
                merchant(newPubkey()), null).getStatusCode().value()).isEqualTo(404);
    }

    @Test
    void publicLookupRefusesMalformedRefsAndThrottlesAnAddress() {
        // A reference such as short is malformed and is answered with 404.
        assertThat(call(HttpMethod.GET, "/api/v1/portal/cashback/public/short", new HttpHeaders(), null)
                .getStatusCode().value()).isEqualTo(404);

        HttpHeaders client = new HttpHeaders();
        // A random last octet gives each run its own forwarded client address, so earlier runs do
        // not use up its budget. Because PortalTest trusts one proxy, this header decides which
        // address is throttled.
        client.set("X-Forwarded-For", "198.51.100." + (int) (Math.random() * 250));
        ResponseEntity<String> last = null;
        // Sends at most 61 lookups and stops early at the first 429, so the lookup limit has to be
        // reached within 61 requests for the test to pass.
        for (int i = 0; i < 61 && (last == null || last.getStatusCode().value() != 429); i++) {
            last = call(HttpMethod.GET, "/api/v1/portal/cashback/public/" + UUID.randomUUID(), client, null);
        }
        assertThat(last.getStatusCode().value()).isEqualTo(429);
        // Retry-After is given in whole seconds and has to fall between 1 and 60.
        assertThat(Long.parseLong(last.getHeaders().getFirst("Retry-After"))).isBetween(1L, 60L);
    }
}
