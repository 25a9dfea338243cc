/*
 * Drives NAP session handling end to end over HTTP: sessions are written straight into the
 * SessionStore, then presented as a session cookie to forward auth or handed to introspection with
 * service credentials. The manual-attention tests seed voucher_purchase and escrow_ledger rows
 * with SQL, push the purchase into MANUAL_ATTENTION through PurchaseStateMachine.transition, and
 * only then call the admin endpoints. The row must already be in MANUAL_ATTENTION before
 * open-refund or retry-payout is called. The payout test also moves real sats between LNbits
 * wallets so the escrow holds what the payout spends.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;
import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;

/**
 * NAP sessions: forward auth for the edge, session introspection for services, and the operator's
 * manual-attention admin that only an admin session may use. Escalation into MANUAL_ATTENTION goes
 * through the purchase state machine.
 */
class NapJobsTest extends CoreTestBase {

    @Autowired
    SessionStore sessionStore;

    @Autowired
    PurchaseStateMachine stateMachine;

    @Autowired
    JdbcTemplate jdbc;

    /** A live session for a fresh pubkey; returns its access token (the cookie value). */
    private String session(List<String> permissions, long expiresAt) {
        // One clock reading feeds every timestamp of the record, so its start, activity and limit
        // fields agree to the second.
        long now = Instant.now().getEpochSecond();
        // A random token per call keeps sessions from different tests apart in the shared store.
        String token = UUID.randomUUID().toString();
        // Each session belongs to a newly generated key pair, so no two sessions share a pubkey.
        String pubkey = new NostrUser().pubkey;
        // The record carries the role list customer, the caller's permissions and expiry, and one
        // more timestamp 86,400 seconds (a day) ahead; the token is passed separately as the
        // lookup key.
        sessionStore.create(new SessionRecord(UUID.randomUUID().toString(), pubkey, null, List.of("customer"),
                permissions, now, now, expiresAt, now + 86_400, now, null, null), token);
        return token;
    }

    @Test
    void forwardAuthValidatesSessionCookie() {
        long now = Instant.now().getEpochSecond();
        // Expires 600 seconds from now, well beyond the test's run.
        String live = session(List.of("wallet:read"), now + 600);

        Reply ok = call("GET", "/api/v1/auth/validate", null, "Cookie", "session=" + live);
        assertThat(ok.status()).isEqualTo(200);
        // A valid cookie makes forward auth answer 200 and pass the session's pubkey on in a
        // response header.
        assertThat(ok.headers().get("x-auth-pubkey")).isNotEmpty();

        // An expiry of now - 1 is already one second past, which exercises the expired branch
        // rather than the unknown-token one.
        String expired = session(List.of(), now - 1);
        Reply ended = call("GET", "/api/v1/auth/validate", null, "Cookie", "session=" + expired);
        assertThat(ended.status()).isEqualTo(401);
        // Expiry is told apart from other failures through the x-auth-reason header.
        assertThat(ended.headers().get("x-auth-reason")).containsExactly("expired");
        // An unknown token and a request with no cookie at all both end in 401, without the
        // expired reason being checked.
        assertThat(call("GET", "/api/v1/auth/validate", null, "Cookie", "session=unknown").status()).isEqualTo(401);
        assertThat(call("GET", "/api/v1/auth/validate", null).status()).isEqualTo(401);
    }

    @Test
    void servicesIntrospectSessions() {
        String live = session(List.of("wallet:read"), Instant.now().getEpochSecond() + 600);
        // Header name/value pairs passed as varargs; introspection is a service-to-service call
        // and needs this identity instead of a cookie.
        String[] service = {"X-Service-Id", "customer-wallet", "X-Service-Token", CUSTOMER_WALLET_TOKEN};

        JsonNode active = call("POST", "/internal/v1/sessions/introspect", map("accessToken", live), service).json();
        assertThat(active.get("active").asBoolean()).isTrue();
        // An unknown token still yields a JSON body, with active set to false.
        assertThat(call("POST", "/internal/v1/sessions/introspect", map("accessToken", "nope"), service)
                .json().get("active").asBoolean()).isFalse();
    }

    @Test
    void adminResolvesManualAttentionPurchase() {
        // A UUID cut to its first 12 characters (8 hex digits, a hyphen, 3 hex digits) after the
        // ap_ prefix gives an id unique to this run.
        String purchaseId = "ap_" + UUID.randomUUID().toString().substring(0, 12);
        // Both status and current_state start as PAYMENT_ERROR at version 1, the state the
        // after-pivot escalation is taken from here.
        jdbc.update("INSERT INTO voucher_purchase (purchase_id, customer_pubkey, status, current_state, amount_sats,"
                + " version, created_at, last_state_change_at) VALUES (?, 'c', 'PAYMENT_ERROR', 'PAYMENT_ERROR', 100, 1, now(), now())",
                purchaseId);
        // The escrow holds the same 100 sats as the purchase, in HELD status.
        jdbc.update("INSERT INTO escrow_ledger (escrow_id, purchase_id, amount_sat, status, held_at)"
                + " VALUES (?, ?, 100, 'HELD', now())", "esc_" + purchaseId, purchaseId);
        // An after-pivot failure escalates whatever state it comes from.
        assertThat(stateMachine.transition(purchaseId, PurchaseStateTransition.MANUAL_ATTENTION_AFTER_PIVOT,
                "SYSTEM", null, Map.of())).isEqualTo(PurchaseState.MANUAL_ATTENTION);

        // Both sessions live 600 seconds; only the permission list differs, admin against
        // wallet:read.
        String admin = session(List.of("admin"), Instant.now().getEpochSecond() + 600);
        String customer = session(List.of("wallet:read"), Instant.now().getEpochSecond() + 600);
        String base = "/internal/v1/atomic-purchases/manual-attention";

        assertThat(call("GET", base, null, "Cookie", "session=" + admin).body()).contains(purchaseId);
        // Either rejection code passes, so the test holds whether the customer session is refused
        // as unauthenticated or as unauthorised.
        assertThat(call("GET", base, null, "Cookie", "session=" + customer).status()).isIn(401, 403);
        // Without a note the refund is refused with 400 and the purchase stays in the backlog for
        // the next call.
        assertThat(call("POST", base + "/" + purchaseId + "/open-refund", map("voucherDisposition", "NOT_DELIVERED"),
                "Cookie", "session=" + admin).status()).isEqualTo(400);
        Reply refund = call("POST", base + "/" + purchaseId + "/open-refund",
                map("voucherDisposition", "NOT_DELIVERED", "note", "merchant confirmed nothing was sent"),
                "Cookie", "session=" + admin);
        // The response body is attached as the assertion description, so a failure shows the
        // server's error.
        assertThat(refund.status()).as(refund.body()).isEqualTo(200);
        // Opening a refund moves the purchase from MANUAL_ATTENTION to REFUND_READY.
        assertThat(refund.json().get("state").asText()).isEqualTo("REFUND_READY");
        // An id with no row answers 404.
        assertThat(call("POST", base + "/ap_missing/open-refund",
                map("voucherDisposition", "NOT_DELIVERED", "note", "x"), "Cookie", "session=" + admin).status())
                .isEqualTo(404);
    }

    /**
     * Calls the LNbits server registered under lnbits in SERVERS; the key chooses which wallet the
     * call acts for.
     */
    private static JsonNode lnbits(String method, String path, String key, Object body) {
        return callUrl(method, SERVERS.url("lnbits") + path, body, "X-Api-Key", key).json();
    }

    @Test
    void adminRetriesTheStuckPayout() throws Exception {
        // A purchase whose payout failed after the voucher was issued; its 100 sats sit in escrow.
        String purchaseId = "ap_" + UUID.randomUUID().toString().substring(0, 12);
        // Unlike the refund test, this row carries a merchant_lud16 address on the test LNURL
        // domain, which the payout is sent to.
        jdbc.update("INSERT INTO voucher_purchase (purchase_id, customer_pubkey, status, current_state, amount_sats,"
                + " merchant_lud16, version, created_at, last_state_change_at)"
                + " VALUES (?, 'c', 'PAYMENT_ERROR', 'PAYMENT_ERROR', 100, ?, 1, now(), now())",
                purchaseId, "merchant@" + lnurlDomain());
        jdbc.update("INSERT INTO escrow_ledger (escrow_id, purchase_id, amount_sat, status, held_at)"
                + " VALUES (?, ?, 100, 'HELD', now())", "esc_" + purchaseId, purchaseId);
        // out false asks LNbits for an incoming invoice of 100 sats on the escrow wallet.
        String funding = lnbits("POST", "/api/v1/payments", "escrow-invoice-key", map("out", false, "amount", 100))
                .get("payment_request").asText();
        // The customer wallet pays that invoice, so the escrow wallet really holds the 100 sats
        // the row claims.
        lnbits("POST", "/api/v1/payments", "customer-admin-key", map("out", true, "bolt11", funding));
        stateMachine.transition(purchaseId, PurchaseStateTransition.MANUAL_ATTENTION_AFTER_PIVOT, "SYSTEM", null,
                Map.of());

        String admin = session(List.of("admin"), Instant.now().getEpochSecond() + 600);
        String retry = "/internal/v1/atomic-purchases/manual-attention/" + purchaseId + "/retry-payout";
        // The merchant's balance is read before the retry so only the payout's effect is measured.
        long before = lnbits("GET", "/api/v1/wallet", "merchant-admin-key", null).get("balance").asLong();
        Reply retried = call("POST", retry, map("note", "merchant wallet is back online"), "Cookie", "session=" + admin);
        assertThat(retried.status()).as(retried.body()).isEqualTo(200);
        // Any of three states passes, since after release the purchase may already have moved on
        // toward delivery.
        assertThat(retried.json().get("state").asText()).isIn("PAYMENT_RELEASED", "DELIVERY_PENDING", "DELIVERED");
        // LNbits reports balances in millisatoshis, so 100 sats shows up as 100 × 1000 = 100,000.
        assertThat(lnbits("GET", "/api/v1/wallet", "merchant-admin-key", null).get("balance").asLong() - before)
                .isEqualTo(100 * 1000L);
        // Paid out, the purchase has left the manual-attention backlog.
        assertThat(call("POST", retry, map("note", "merchant wallet is back online"), "Cookie", "session=" + admin)
                .status()).isEqualTo(409);
    }

    @Test
    void stateMachineRefusesEdgesItDoesNotHave() {
        // A fresh purchase id keeps this row apart from the other tests' purchases.
        String purchaseId = "ap_" + UUID.randomUUID().toString().substring(0, 12);
        // Only the columns the state machine needs are set; no escrow row is created.
        jdbc.update("INSERT INTO voucher_purchase (purchase_id, status, current_state, version, created_at)"
                + " VALUES (?, 'ESCROW_PENDING', 'ESCROW_PENDING', 1, now())", purchaseId);
        // ESCROW_PENDING cannot jump to MANUAL_ATTENTION, nor take an edge declared from another state.
        assertThatThrownBy(() -> stateMachine.transition(purchaseId,
                PurchaseStateTransition.MANUAL_ATTENTION_AFTER_PIVOT, "SYSTEM", null, Map.of()))
                .isInstanceOf(PurchaseStateMachine.InvalidStateTransitionException.class);
        assertThatThrownBy(() -> stateMachine.transition(purchaseId,
                PurchaseStateTransition.MANUAL_PAYOUT_RETRY, "SYSTEM", null, Map.of()))
                .isInstanceOf(PurchaseStateMachine.InvalidStateTransitionException.class);
        // Both refused transitions leave the stored state as it was.
        assertThat(stateMachine.getCurrentState(purchaseId)).isEqualTo(PurchaseState.ESCROW_PENDING);
    }
}
