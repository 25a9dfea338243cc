package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The rules under receiving and minting: replays, retries, ownership and refusals. */
class WalletRulesTest extends WalletTestBase {

    @Autowired JdbcTemplate jdbc;

    private final Nip98 user = new Nip98();

    private Reply receive(String token, String idempotencyKey, Nip98 caller) {
        var request = request("POST", "/api/v1/wallet/receive", "{\"token\":\"" + token + "\"}", caller);
        if (idempotencyKey != null) {
            request.header("Idempotency-Key", idempotencyKey);
        }
        return exchange(request);
    }

    @Test
    void retryWithTheSameKeyGetsTheSameReceiveButAReplayUnderANewKeyIsRefused() throws Exception {
        fund(user, 30);
        String token = send(user, 7);

        Reply first = receive(token, "key-1", user);
        assertThat(first.status()).as(first.brief()).isEqualTo(200);
        Reply retry = receive(token, "key-1", user);
        assertThat(retry.json().path("receive_id").asText()).isEqualTo(first.json().path("receive_id").asText());
        assertThat(receive(token, "key-2", user).status()).isEqualTo(409);
    }

    @Test
    void rejectedTokenReleasesItsClaim() {
        Reply rejected = receive("cashuBnotatoken", "key-bad", user);

        assertThat(rejected.status()).isEqualTo(400);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM receive_escrow WHERE recipient_pubkey = ?",
                Integer.class, user.pubkey)).isZero();
    }

    @Test
    void onlyTheRecipientAcknowledgesAReceive() throws Exception {
        fund(user, 20);
        String receiveId = receive(send(user, 3), null, user).json().path("receive_id").asText();

        call("POST", "/api/v1/wallet/receive/" + receiveId + "/ack", null, new Nip98());

        assertThat(jdbc.queryForObject("SELECT status FROM receive_escrow WHERE receive_id = ?", String.class, receiveId))
                .isEqualTo("HELD");
    }

    @Test
    void unpaidOrUnknownQuotesAreNotMinted() {
        String quoteId = call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":3,\"unit\":\"sat\"}", user).json()
                .path("quote_id").asText();

        assertThat(call("POST", "/api/v1/wallet/mint/" + quoteId, null, user).status()).isEqualTo(400);
        assertThat(call("POST", "/api/v1/wallet/mint/" + UUID.randomUUID(), null, user).status()).isEqualTo(404);
    }

    @Test
    void expiredQuoteRowsArePurgedWhileQuotesAreCreated() {
        jdbc.update("INSERT INTO quote (quote_id, state, expires_at) VALUES (?, 'UNPAID', now() - interval '1 hour')",
                UUID.randomUUID().toString());

        assertThat(call("POST", "/api/v1/wallet/mint/quote", "{\"amount\":3,\"unit\":\"sat\"}", user).status()).isEqualTo(201);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM quote WHERE expires_at < now()", Integer.class)).isZero();
    }

    @Test
    void walletEndpointsNeedANip98Signature() {
        assertThat(call("GET", "/api/v1/wallet/balance", null, null).status()).isEqualTo(401);
    }

    @Test
    void fiatVoucherIsBackedAtTheAgreedExchangeRate() {
        // more than the wallet holds, so the voucher waits for its own invoice, priced from the rate feeds
        Reply created = call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":500000,\"face_unit\":\"USD\","
                + "\"face_decimals\":2,\"backing_strategy\":\"PROPORTIONAL\",\"expires_in_days\":30}", user);

        assertThat(created.status()).as(created.brief()).isEqualTo(201);
        // 5000.00 USD at the stand-in feeds' 100000 USD per BTC is 5,000,000 sat
        assertThat(created.json().path("token_amount").asLong()).isEqualTo(5_000_000);
    }
}
