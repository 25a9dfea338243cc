/*
 * Checks voucher issuance over the HTTP API as one merchant key: balance-backed vouchers in sats
 * and CHF, and refusals for a non-string lock key, a foreign issuer and an unlocked reissue. It
 * also covers a voucher locked to another key, received with that key's signatures, after which
 * the merchant's melt still succeeds.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;

/** Vouchers issued from the wallet's balance, read back and reissued. */
class VoucherJobsTest extends WalletTestBase {

    private final Nip98 merchant = new Nip98();

    private Reply createVoucher(long faceValue, String issuerId) throws Exception {
        // Funds 50 sats beyond the face value before creating a FIXED-backed sat voucher.
        // issuer_id is sent only when given.
        fund(merchant, faceValue + 50);
        return call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":" + faceValue
                + ",\"face_unit\":\"sat\",\"face_decimals\":0,\"backing_strategy\":\"FIXED\",\"expires_in_days\":30"
                + (issuerId == null ? "" : ",\"issuer_id\":\"" + issuerId + "\"") + "}", merchant);
    }

    @Test
    void voucherIsIssuedAndReadBackByItsIssuerOnly() throws Exception {
        Reply created = createVoucher(20, null);
        assertThat(created.status()).as(created.brief()).isEqualTo(201);
        JsonNode voucher = created.json();
        assertThat(voucher.path("token").asText()).startsWith("cashu");
        // With no issuer_id sent, the issuer comes back as the caller's own pubkey.
        assertThat(voucher.path("issuer_id").asText()).isEqualTo(merchant.pubkey);
        String id = voucher.path("voucher_id").asText();

        assertThat(call("GET", "/api/v1/wallet/vouchers/" + id, null, merchant).json().path("face_value").asLong()).isEqualTo(20);
        assertThat(call("GET", "/api/v1/wallet/vouchers/" + id, null, new Nip98()).status()).isEqualTo(404);
        assertThat(call("GET", "/api/v1/wallet/vouchers/" + id + "/payment-status", null, merchant).json()
                .path("payment_state").asText()).isEqualTo("CONFIRMED");
        assertThat(call("GET", "/api/v1/wallet/vouchers/" + UUID.randomUUID() + "/payment-status", null, merchant)
                .status()).isEqualTo(404);
        // Either 200 or 204 is accepted for the limits query.
        assertThat(call("GET", "/api/v1/wallet/vouchers/issuance-limits?currency=sat&decimals=0", null, merchant).status())
                .isIn(200, 204);
    }

    @Test
    void fiatVoucherWithBalanceIsBackedAtTheExchangeRate() throws Exception {
        fund(merchant, 200);
        // 120 with face_decimals 2 stands for 1.20 CHF, backed PROPORTIONAL after 200 sats were
        // funded. No expiry is given.
        JsonNode voucher = call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":120,\"face_unit\":\"CHF\","
                + "\"face_decimals\":2,\"backing_strategy\":\"PROPORTIONAL\"}", merchant).json();

        assertThat(voucher.path("face_decimals").asInt()).isEqualTo(2);
        assertThat(voucher.path("token_amount").asLong()).isEqualTo(1364); // 1.20 CHF at 88,000
    }

    @Test
    void voucherWithANonStringLockKeyIsRefusedBeforeItsInvoice() throws Exception {
        // lock_key is a JSON number rather than a string, which must earn a 400.
        Reply refused = call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":5,\"face_unit\":\"sat\",\"face_decimals\":0,"
                + "\"backing_strategy\":\"FIXED\",\"merchant_metadata\":{\"lock_key\":5}}", merchant);

        assertThat(refused.status()).as(refused.brief()).isEqualTo(400);
    }

    @Test
    void callerMayNotIssueInAnotherMerchantsName() throws Exception {
        // Signing as the merchant while setting issuer_id to another fresh user's pubkey gets a
        // 403.
        assertThat(createVoucher(5, new Nip98().pubkey).status()).isEqualTo(403);
    }

    @Test
    void lockedVoucherReceivedWithTheLockKeysSignatureLeavesTheWalletSpendable() throws Exception {
        Nip98 holder = new Nip98();
        // This 4096-sat voucher is locked to the holder's pubkey via recipient_pubkey. It is
        // settled by paying its invoice through payment_hash, not from the balance.
        Reply created = call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":4096,\"face_unit\":\"sat\",\"face_decimals\":0,"
                + "\"backing_strategy\":\"FIXED\",\"backing_sats\":4096,\"expires_in_days\":30,\"recipient_pubkey\":\"" + holder.pubkey + "\"}", merchant);
        String id = created.json().path("voucher_id").asText();
        payInvoice(created.json().path("payment_hash").asText());
        String token = call("GET", "/api/v1/wallet/vouchers/" + id, null, merchant).json().path("token").asText();
        ObjectNode witnesses = JSON.createObjectNode();
        // Each proof's secret, read as UTF-8, maps to an array holding the holder's signature over
        // its SHA-256. The whole map goes into the X-Cashu-Witnesses header of the holder's
        // receive request.
        for (TokenEnvelope.TokenProof proof : new TokenV4Codec().decode(token).proofs()) {
            String secret = new String(proof.secret(), StandardCharsets.UTF_8);
            witnesses.putArray(secret).add(holder.signHash(secret));
        }
        Reply received = exchange(request("POST", "/api/v1/wallet/receive", "{\"token\":\"" + token + "\"}", holder)
                .header("X-Cashu-Witnesses", witnesses.toString()));
        assertThat(received.status()).as(received.brief()).isEqualTo(200);

        // the successor stays locked to the holder's key: the melt must take the fresh 4096, not that older one
        fund(merchant, 4096);
        Reply melted = call("POST", "/api/v1/wallet/melt", "{\"amount\":4096,\"unit\":\"sat\",\"mint_url\":\""
                + SERVERS.url("mint") + "\",\"invoice\":\"" + merchantInvoice(4096) + "\"}", merchant);
        assertThat(melted.status()).as(melted.brief()).isEqualTo(200);
    }

    @Test
    void reissueRefusesAVoucherThatIsNotLocked() {
        Reply refused = call("POST", "/api/v1/wallet/vouchers/reissue",
                "{\"predecessor_secret\":\"plain\",\"proposed_secret\":\"plain2\",\"lock_authorization\":\"" + "ab".repeat(64) + "\"}", merchant);

        assertThat(refused.status()).isEqualTo(422);
        assertThat(refused.json().path("refusal").asText()).isEqualTo("NOT_A_LOCKED_VOUCHER");
    }
}
