/*
 * Drives the send flow through the signed HTTP API and then checks what the mint, the customer
 * wallet and the database show. Each test makes fresh NostrUser keys and random ids, so the tests
 * can share the Spring context, the database and the CUSTOMER_WALLET recorder without colliding on
 * rows. Tests that switch the wallet's relays off turn them back on in a finally block, because
 * later tests read that same flag. Sends run after the 202 reply, so results are observed by
 * polling with waitForSend. The recovery sweeps are called directly on SendRecoveryJob, after SQL
 * updates age the rows they select.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.gateway.core.atomic.recovery.SendRecoveryJob;

/**
 * Jobs on issuer-signed vouchers of the stand-in mint: the atomic send (split at the mint, token
 * DM through the customer wallet, the paid request's fulfilment, reclaim) with its recovery
 * sweeps, and the voucher split and inspect endpoints.
 */
class AtomicSendJobsTest extends CoreTestBase {

    /**
     * Used to plant or age voucher_send rows, so the sweeps and the held-voucher check find them
     * without going through the API.
     */
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Its sweeps are called directly, so each one runs once at the point the test chooses.
     */
    @Autowired
    SendRecoveryJob sendRecoveryJob;

    /**
     * Polls the sender's signed status endpoint until its status field equals one of the given
     * states, for up to 100 reads 100 ms apart, about ten seconds. On timeout it returns the last
     * status read instead of throwing, so the caller's assertion shows the actual state in its
     * message. With no states given it polls all 100 times and returns the last reply.
     */
    private JsonNode waitForSend(NostrUser sender, String sendId, String... states) throws InterruptedException {
        JsonNode status = null;
        for (int i = 0; i < 100; i++) {
            status = signed(sender, "GET", "/api/v1/send/" + sendId, null).json();
            for (String state : states) {
                // path rather than get, so a reply without a status field reads as empty text and
                // fails to match instead of throwing.
                if (state.equals(status.path("status").asText())) {
                    return status;
                }
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return status;
    }

    /**
     * Splits a 100-sat voucher so that a 40-sat part goes to the recipient, then checks delivery,
     * fulfilment of the payment request, history, the idempotency key and who may see the send.
     */
    @Test
    void sendSplitsVoucherAndDeliversItsPart() throws Exception {
        NostrUser issuer = new NostrUser();
        NostrUser sender = new NostrUser();
        NostrUser recipient = new NostrUser();
        // A random payment request id, so the fulfilment lookup below can only match this send.
        String paymentRequestId = "pr-" + UUID.randomUUID();
        Object request = map("token", voucherToken(issuer, 100), "amount", 40, "face_value", 40,
                "face_unit", "sat", "recipient_pubkey", recipient.pubkey, "payment_request_id", paymentRequestId,
                "issuer_id", issuer.pubkey);
        String key = "send-" + UUID.randomUUID();

        // 202 means the send was accepted and goes on by itself; the send_id from this reply is
        // what status polling and history use.
        Reply initiated = signed(sender, "POST", "/api/v1/send", request, "Idempotency-Key", key);
        assertThat(initiated.status()).as(initiated.body()).isEqualTo(202);
        String sendId = initiated.json().get("send_id").asText();

        // Waiting for either end state lets a failure stop the wait early and show in the
        // assertion message, instead of running into the ten-second timeout.
        JsonNode done = waitForSend(sender, sendId, "COMPLETED", "FAILED");
        assertThat(done.get("status").asText()).as(done.toString()).isEqualTo("COMPLETED");
        // The wallet records every DM it was asked to send; the one addressed to the recipient
        // carries the split-off token, and orElseThrow fails the test if there is none.
        JsonNode dm = CUSTOMER_WALLET.dms.stream()
                .filter(d -> recipient.pubkey.equals(d.path("recipient_pubkey").asText())).findFirst().orElseThrow();
        // The recipient gets a 40-sat voucher of the same issuer; the other 60 stay with the sender.
        Reply sent = call("POST", "/api/v1/atomic/vouchers/inspect", map("token", dm.get("token").asText()),
                "X-API-Key", apiKey("client-send"));
        assertThat(sent.json().get("token_amount").asLong()).as(sent.body()).isEqualTo(40);
        assertThat(sent.json().get("issuer_id").asText()).isEqualTo(issuer.pubkey);
        // Fulfilment is read by payment request id under a different client's key, and the reply
        // must name the voucher's issuer.
        JsonNode fulfilment = call("GET", "/api/v1/atomic/fulfilment/" + paymentRequestId, null,
                "X-API-Key", apiKey("client-shop")).json();
        assertThat(fulfilment.get("fulfilled").asBoolean()).isTrue();
        assertThat(fulfilment.toString()).contains(issuer.pubkey);
        assertThat(signed(sender, "GET", "/api/v1/send/history", null).body()).contains(sendId);

        // The same key with other terms is refused; another user does not see the send.
        assertThat(signed(sender, "POST", "/api/v1/send", map("token", voucherToken(issuer, 100), "amount", 50,
                "recipient_pubkey", recipient.pubkey), "Idempotency-Key", key).status()).isEqualTo(409);
        // A send that exists but belongs to someone else reads as 404, not 403.
        assertThat(signed(recipient, "GET", "/api/v1/send/" + sendId, null).status()).isEqualTo(404);
    }

    /**
     * Checks that a retried key returns the original send, and that a voucher held by an
     * unfinished send cannot be sent again.
     */
    @Test
    void secondSendIsNotStartedForTheSameKeyOrAHeldVoucher() {
        NostrUser sender = new NostrUser();
        Object request = map("token", voucherToken(new NostrUser(), 8), "amount", 8,
                "recipient_pubkey", new NostrUser().pubkey);
        String key = "send-" + UUID.randomUUID();
        // A blank X-Idempotency-Key leaves Idempotency-Key in force, so the retry gets the first send.
        Reply first = signed(sender, "POST", "/api/v1/send", request, "X-Idempotency-Key", "", "Idempotency-Key", key);
        assertThat(first.status()).as(first.body()).isEqualTo(202);
        // Same body and same key, so the reply must carry the first send's id and no second send
        // is started.
        Reply retry = signed(sender, "POST", "/api/v1/send", request, "X-Idempotency-Key", "", "Idempotency-Key", key);
        assertThat(retry.json().path("send_id").asText()).as(retry.body())
                .isEqualTo(first.json().get("send_id").asText());

        // A send whose split waits for a retry still holds its voucher.
        String voucherId = "v-" + UUID.randomUUID();
        // The planted row is in SPLIT_ERROR and names voucherId. Its send_id is as_ plus the first
        // 16 hex digits of a random UUID, so it is unique on each run.
        jdbc.update("INSERT INTO voucher_send (send_id, sender_pubkey, amount, status, current_state, voucher_id)"
                + " VALUES (?, ?, 8, 'SPLIT_ERROR', 'SPLIT_ERROR', ?)", "as_" + UUID.randomUUID().toString()
                .replace("-", "").substring(0, 16), sender.pubkey, voucherId);
        // A new token, a new recipient and no idempotency key, yet naming the held voucher_id is
        // enough for a 409.
        assertThat(signed(sender, "POST", "/api/v1/send", map("token", voucherToken(new NostrUser(), 8), "amount", 8,
                "recipient_pubkey", new NostrUser().pubkey, "voucher_id", voucherId)).status()).isEqualTo(409);
    }

    /**
     * With the wallet's relays down the DM fails, and the sender then reclaims the token by hand.
     */
    @Test
    void undeliveredSendIsReclaimedIntoTheSendersWallet() throws Exception {
        NostrUser sender = new NostrUser();
        // This flag is shared, so the finally block resets it for the tests that follow.
        CUSTOMER_WALLET.relaysDown = true;
        try {
            Reply initiated = signed(sender, "POST", "/api/v1/send", map("token", voucherToken(new NostrUser(), 8),
                    "amount", 8, "recipient_pubkey", new NostrUser().pubkey));
            String sendId = initiated.json().get("send_id").asText();
            // Either DM failure state is accepted, since which one the poll sees depends on
            // timing.
            JsonNode failed = waitForSend(sender, sendId, "DM_ERROR", "DM_RETRY_PENDING");
            assertThat(failed.get("status").asText()).as(failed.toString()).isIn("DM_ERROR", "DM_RETRY_PENDING");

            // Only a send that has not started may be cancelled.
            assertThat(signed(sender, "POST", "/api/v1/send/" + sendId + "/cancel", null).status()).isEqualTo(409);
            // Counts the wallet's received entries before the reclaim, so exactly one new entry
            // can be checked after it.
            int received = CUSTOMER_WALLET.received.size();
            Reply reclaimed = signed(sender, "POST", "/api/v1/send/" + sendId + "/reclaim", null);
            assertThat(reclaimed.status()).as(reclaimed.body()).isEqualTo(200);
            assertThat(reclaimed.json().get("status").asText()).isEqualTo("RECLAIMED");
            // The reclaimed token lands in the wallet's received list rather than in a DM, which
            // is why it succeeds while the relays are down.
            assertThat(CUSTOMER_WALLET.received).hasSize(received + 1);
            assertThat(CUSTOMER_WALLET.received.get(received).get("token").asText()).startsWith("cashuB");
            // A second reclaim is refused with 409, so a token cannot be returned twice.
            assertThat(signed(sender, "POST", "/api/v1/send/" + sendId + "/reclaim", null).status()).isEqualTo(409);
        } finally {
            CUSTOMER_WALLET.relaysDown = false;
        }
    }

    /**
     * Inspects a 100-sat voucher, splits 30 off, checks the 70 kept, and then checks the three
     * refusals.
     */
    @Test
    void splitAndInspectVouchers() {
        String key = apiKey("client-split");
        NostrUser issuer = new NostrUser();
        String token = voucherToken(issuer, 100);

        JsonNode inspected = call("POST", "/api/v1/atomic/vouchers/inspect", map("token", token), "X-API-Key", key)
                .json();
        assertThat(inspected.get("face_value").asLong()).isEqualTo(100);
        assertThat(inspected.get("issuer_id").asText()).isEqualTo(issuer.pubkey);
        assertThat(inspected.get("backing_strategy").asText()).isEqualTo("PROPORTIONAL");

        Reply split = call("POST", "/api/v1/atomic/vouchers/split", map("token", token, "send_face_value", 30),
                "X-API-Key", key);
        assertThat(split.status()).as(split.body()).isEqualTo(200);
        // The two parts add up to the face value: 30 sent plus 70 kept makes 100.
        assertThat(split.json().get("send_token_amount").asLong()).isEqualTo(30);
        assertThat(split.json().get("keep_token_amount").asLong()).isEqualTo(70);
        // The keep token is a new voucher of its own; inspecting it must show a face value of 70.
        String keep = split.json().get("keep_token").asText();
        assertThat(call("POST", "/api/v1/atomic/vouchers/inspect", map("token", keep), "X-API-Key", key)
                .json().get("face_value").asLong()).isEqualTo(70);

        // The original proofs are spent at the mint; more than the voucher holds cannot be split
        // off; a voucher not signed by the issuer it names is refused.
        assertThat(call("POST", "/api/v1/atomic/vouchers/split", map("token", token, "send_face_value", 30),
                "X-API-Key", key).json().get("error_code").asText()).isEqualTo("SPLIT_FAILED");
        // 71 is one more than the 70 the keep token holds, so the request is refused with 400.
        assertThat(call("POST", "/api/v1/atomic/vouchers/split", map("token", keep, "send_face_value", 71),
                "X-API-Key", key).status()).isEqualTo(400);
        // The three-argument voucherToken signs with a fresh key but names the issuer's pubkey, so
        // the token claims an issuer that did not sign it.
        String forged = voucherToken(new NostrUser(), issuer.pubkey, 100);
        assertThat(call("POST", "/api/v1/atomic/vouchers/inspect", map("token", forged), "X-API-Key", key)
                .json().get("error_code").asText()).isEqualTo("INVALID_TOKEN");
    }

    /**
     * With relays down the DM retries run out; once the send is aged past a day and the relays are
     * back, the reclaim sweep returns the token by DM.
     */
    @Test
    void undeliverableSendIsReclaimedByTheRecoveryJobs() throws Exception {
        NostrUser sender = new NostrUser();
        CUSTOMER_WALLET.relaysDown = true;
        // Declared outside the try, so the reclaim steps after the finally block can use it.
        String sendId;
        try {
            sendId = signed(sender, "POST", "/api/v1/send", map("token", voucherToken(new NostrUser(), 8),
                    "amount", 8, "recipient_pubkey", new NostrUser().pubkey)).json().get("send_id").asText();
            waitForSend(sender, sendId, "DM_ERROR", "DM_RETRY_PENDING");
            // Each sweep retries the DM; once the retries are spent the send waits to be reclaimed.
            String status = "/api/v1/send/" + sendId;
            // Up to 12 sweeps, stopping as soon as the status reads RECLAIM_READY.
            for (int i = 0; i < 12 && !signed(sender, "GET", status, null).body().contains("RECLAIM_READY"); i++) {
                sendRecoveryJob.retryStuckDmDeliveries();
            }
            // If the 12 sweeps were not enough, this poll reports the last status seen in its
            // failure message.
            assertThat(waitForSend(sender, sendId, "RECLAIM_READY").path("status").asText()).isEqualTo("RECLAIM_READY");
            // The immediate reclaim, a DM to the sender, fails as well.
            for (int i = 0; i < 50 && CUSTOMER_WALLET.refusedDms.stream()
                    .noneMatch(d -> sender.pubkey.equals(d.path("recipient_pubkey").asText())); i++) {
                // Waits up to 5 s for the refused reclaim DM to the sender, so that attempt has
                // already failed before the relays come back on.
                TimeUnit.MILLISECONDS.sleep(100);
            }
        } finally {
            CUSTOMER_WALLET.relaysDown = false;
        }
        // A day later the reclaim sweep sends the token back to the sender.
        jdbc.update("UPDATE voucher_send SET last_state_change_at = now() - interval '25 hours' WHERE send_id = ?",
                sendId);
        // last_state_change_at was set 25 hours back above, so the send is old enough for this
        // sweep to pick up.
        sendRecoveryJob.autoReclaimOldSends();
        assertThat(waitForSend(sender, sendId, "RECLAIMED").path("status").asText()).isEqualTo("RECLAIMED");
        // This time the token comes back as a delivered DM to the sender, not through the wallet's
        // received list.
        assertThat(CUSTOMER_WALLET.dms).anyMatch(d -> sender.pubkey.equals(d.path("recipient_pubkey").asText())
                && d.path("token").asText().startsWith("cashuB"));
    }

    /**
     * Plants an expired INITIATED send and a DM_SENT send that has been idle for two minutes, runs
     * both sweeps once, and reads each row's state.
     */
    @Test
    void expiredAndStalledSendsAreSwept() {
        String expired = "as_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // expires_at one minute in the past makes this send due for expiry.
        jdbc.update("INSERT INTO voucher_send (send_id, sender_pubkey, amount, status, current_state, expires_at)"
                + " VALUES (?, 's', 10, 'INITIATED', 'INITIATED', now() - interval '1 minute')", expired);
        // Delivered a while ago but never finalized.
        String stalled = "as_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        jdbc.update("INSERT INTO voucher_send (send_id, sender_pubkey, recipient_pubkey, amount, status,"
                + " current_state, send_token, last_state_change_at) VALUES (?, 's', 'r', 10, 'DM_SENT', 'DM_SENT',"
                + " 'cashuBsent', now() - interval '2 minutes')", stalled);

        sendRecoveryJob.expireOldSends();
        // Both sweeps run on the test thread, so the rows can be read right after they return.
        sendRecoveryJob.finalizeStalledSends();

        String state = "SELECT current_state FROM voucher_send WHERE send_id = ?";
        assertThat(jdbc.queryForObject(state, String.class, expired)).isEqualTo("EXPIRED");
        assertThat(jdbc.queryForObject(state, String.class, stalled)).isEqualTo("COMPLETED");
        // Finalizing also clears the stored send_token, so the delivered token is not kept once
        // the send is completed.
        assertThat(jdbc.queryForObject("SELECT send_token FROM voucher_send WHERE send_id = ?", String.class,
                stalled)).isNull();
    }
}
