/*
 * Drives each scheduled or background part of the wallet directly, one per test, and checks its
 * effect through SQL, the HTTP API or captured log lines. Where an effect may show up later, a
 * test polls in 200 ms steps up to a fixed bound instead of asserting at once. Rows are often
 * inserted or changed straight in the tables to set up the case a job must handle.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import xyz.lanlevio.gateway.customer.app.scheduled.CustomerWalletPurgeJob;
import xyz.lanlevio.gateway.customer.app.scheduled.FloatReplicationJob;
import xyz.lanlevio.gateway.customer.app.scheduled.PendingVoucherResumeJob;
import xyz.lanlevio.gateway.customer.burn.BurnService;
import xyz.lanlevio.gateway.customer.config.ReceiveEscrowConfiguration.ReceiveEscrowCleanupJob;
import xyz.lanlevio.gateway.customer.sync.EmergencySyncDrainScheduler;
import xyz.lanlevio.gateway.customer.sync.EmergencySyncStore;
import xyz.lanlevio.gateway.customer.wallet.StartupProofReconciler;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

/** The wallet's scheduled jobs, relay pumps and start-up pass, each run once on real input. */
class ScheduledJobsTest extends WalletTestBase {

    @Autowired JdbcTemplate jdbc;
    @Autowired BurnService burnService;
    @Autowired ReceiveEscrowCleanupJob escrowCleanupJob;
    @Autowired CustomerWalletPurgeJob purgeJob;
    @Autowired PendingVoucherResumeJob pendingVoucherResumeJob;
    @Autowired FloatReplicationJob floatReplicationJob;
    @Autowired IdentityKeyService identityKeyService;
    @Autowired EmergencySyncDrainScheduler emergencySyncDrain;
    @Autowired EmergencySyncStore emergencySyncStore;
    @Autowired StartupProofReconciler startupProofReconciler;
    @Autowired H2WalletService walletService;

    /**
     * Each test instance gets a fresh key. Its pubkey also serves as a unique 64-hex value for
     * rows inserted straight into tables.
     */
    private final Nip98 user = new Nip98();

    /** A job's lock outlives its run (lockAtLeastFor), also across back-to-back test runs: each test runs its job afresh. */
    @BeforeEach
    void releaseJobLocks() {
        jdbc.update("UPDATE shedlock SET lock_until = now()");
    }

    @Test
    void burnIntentIsMeltedAtTheMint() throws Exception {
        fund(user, 30);
        String voucherId = UUID.randomUUID().toString();
        internal("POST", "/internal/v1/wallet/vouchers/" + voucherId + "/burn-intent", "{\"mint_url\":\""
                + SERVERS.url("mint") + "\",\"amount\":4,\"unit\":\"sat\",\"merchant_pubkey\":\"" + user.pubkey + "\"}");

        // Polls up to 50 times at 200 ms, about ten seconds. Each round reads the voucher's first
        // burn transaction, nudges the retry scan, and stops as soon as the burn is no longer
        // pending.
        for (int i = 0; i < 50 && "pending".equals(burnService.getBurnTransactions(voucherId).get(0).status()); i++) {
            Thread.sleep(200);
            burnService.retryPendingBurns();
        }
        assertThat(burnService.getBurnTransactions(voucherId).get(0).status()).isEqualTo("completed");
    }

    @Test
    void burnRetryScanLeavesDueBurnsToTheInstanceHoldingItsLock() throws Exception {
        UUID burnId = UUID.randomUUID();
        // This PENDING burn is already due, with next_retry_at set to now and no retries yet, so
        // any scan allowed to run would pick it up.
        jdbc.update("INSERT INTO voucher_burn (burn_id, voucher_id, mint_url, amount, currency, status, retry_count,"
                + " max_retries, next_retry_at, created_at) VALUES (?, ?, ?, 1000000000, 'sat', 'PENDING', 0, 5, now(), now())",
                burnId, UUID.randomUUID().toString(), SERVERS.url("mint"));
        // This is an upsert because the lock row may already exist from earlier runs. It leaves
        // the lock held under another name for a minute, and the next test's releaseJobLocks frees
        // it.
        jdbc.update("INSERT INTO shedlock (name, lock_until, locked_at, locked_by)"
                + " VALUES ('burn-retry-scan', now() + interval '1 minute', now(), 'other-instance')"
                + " ON CONFLICT (name) DO UPDATE SET lock_until = EXCLUDED.lock_until, locked_by = EXCLUDED.locked_by");
        String retries = "SELECT retry_count FROM voucher_burn WHERE burn_id = ?";

        burnService.retryPendingBurns();

        // Waits about two seconds for retry_count to change, in case a retry happens later.
        // Staying at zero the whole time is the expected outcome.
        for (int i = 0; i < 10 && jdbc.queryForObject(retries, Integer.class, burnId) == 0; i++) {
            Thread.sleep(200);
        }
        int retried = jdbc.queryForObject(retries, Integer.class, burnId);
        // The row is deleted before the assertion, so a failing check leaves no due burn behind
        // for other tests.
        jdbc.update("DELETE FROM voucher_burn WHERE burn_id = ?", burnId);
        assertThat(retried).as("the other instance melts it").isZero();
    }

    @Test
    void escrowCleanupExpiresHeldEscrowsAndReapsStrandedClaims() {
        String held = UUID.randomUUID().toString();
        String stranded = UUID.randomUUID().toString();
        // This row is held and an hour past its expiry, so the job must turn it to EXPIRED.
        jdbc.update("INSERT INTO receive_escrow (receive_id, recipient_pubkey, amount_sats, mint_url, status, expires_at)"
                + " VALUES (?, ?, 5, 'm', 'HELD', now() - interval '1 hour')", held, user.pubkey);
        // This claim is 31 days old, yet its expiry is still a day ahead. The row disappears
        // anyway, so its removal follows from claimed_at, not from expires_at.
        jdbc.update("INSERT INTO receive_escrow (receive_id, recipient_pubkey, amount_sats, mint_url, status, claimed_at,"
                + " expires_at) VALUES (?, ?, 0, '', 'CLAIMED', now() - interval '31 days', now() + interval '1 day')",
                stranded, user.pubkey);

        escrowCleanupJob.cleanupExpiredEscrows();

        assertThat(jdbc.queryForObject("SELECT status FROM receive_escrow WHERE receive_id = ?", String.class, held))
                .isEqualTo("EXPIRED");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM receive_escrow WHERE receive_id = ?", Integer.class, stranded))
                .isZero();
    }

    @Test
    void purgeDeletesExpiredRowsAndAuditsItsRun() {
        // This row expired a minute ago, so the purge must remove it.
        jdbc.update("INSERT INTO voucher_token_hash (token_hash, expires_at) VALUES (?, now() - interval '1 minute')",
                user.pubkey);

        purgeJob.purgeExpired();

        assertThat(jdbc.queryForObject("SELECT count(*) FROM voucher_token_hash WHERE token_hash = ?", Integer.class,
                user.pubkey)).isZero();
        // Counts any audit row from the last minute, which this run's audit entry must supply.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM purge_job_audit WHERE ran_at > now() - interval '1 minute'",
                Integer.class)).isPositive();
    }

    @Test
    void paidPendingVoucherIsFinishedByTheResumeJob() throws Exception {
        Reply created = call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":1000000,\"face_unit\":\"sat\","
                + "\"face_decimals\":0,\"backing_strategy\":\"MINIMAL\",\"expires_in_days\":30}", user);
        assertThat(created.json().path("status").asText()).as(created.brief()).isEqualTo("PENDING");
        String id = created.json().path("voucher_id").asText();
        payInvoice(created.json().path("payment_hash").asText());
        // With the invoice paid, the pending row is made five minutes old before the job runs. The
        // row's removal shows the job finished the voucher.
        jdbc.update("UPDATE pending_voucher SET created_at = now() - interval '5 minutes' WHERE voucher_id = ?", id);

        pendingVoucherResumeJob.resume();

        assertThat(jdbc.queryForObject("SELECT count(*) FROM pending_voucher WHERE voucher_id = ?", Integer.class, id)).isZero();
    }

    @Test
    void floatIsReplicatedToTheRelayAndIngestedBack() throws Exception {
        fund(user, 16);
        // The wallet's own Nostr identity, which authors the replicated events the relay query
        // looks for.
        String self = identityKeyService.loadOrCreate().publicKeyHex();

        floatReplicationJob.replicateFloat();

        assertThat(queryUntil("{\"kinds\":[7375],\"authors\":[\"" + self + "\"]}", self)).contains(self);
    }

    @Test
    void giftWrapAddressedToTheWalletIsIngestedFromTheRelay() throws Exception {
        fund(user, 10);
        String self = identityKeyService.loadOrCreate().publicKeyHex();
        // Sends a token by DM to the wallet's own pubkey, so the kind-1059 event the relay then
        // holds is p-tagged to the wallet itself.
        call("POST", "/api/v1/dm/tokens/send", "{\"recipient_pubkey\":\"" + self + "\",\"token\":\"" + send(user, 2) + "\"}", user);

        assertThat(queryUntil("{\"kinds\":[1059],\"pTags\":[\"" + self + "\"]}", "1059")).contains("1059");
    }

    /** The wallet's answer to a Nostr query, asked again for up to ten seconds until it holds {@code expected}. */
    private String queryUntil(String filter, String expected) throws InterruptedException {
        String found = "";
        // found starts empty, so the first round always queries. After 50 rounds the last answer
        // is returned even without the expected text, leaving the assertion to show what came
        // back.
        for (int i = 0; i < 50 && !found.contains(expected); i++) {
            Thread.sleep(200);
            // Sent with no signer, so the query endpoint is reached without a NIP-98 header.
            found = call("POST", "/api/v1/nostr/query", filter, null).json().toString();
        }
        return found;
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void emergencySyncPayloadsAreDrainedIntoWalletSyncs(CapturedOutput output) throws Exception {
        long now = Instant.now().getEpochSecond();
        List<Nip98> users = List.of(user, new Nip98(), new Nip98());
        // Drained first so that the size check and the snapshot count below see only this test's
        // three payloads.
        emergencySyncStore.drain(); // payloads other tests left
        for (Nip98 u : users) {
            // Each user signs over pubkey:seconds, the same second that goes into created_at as an
            // ISO instant. The request is posted without a NIP-98 header.
            call("POST", "/api/v1/wallet/sync/emergency", "{\"pubkey\":\"" + u.pubkey + "\",\"sequence\":1,"
                    + "\"idempotency_key\":\"d-" + u.pubkey + "\",\"created_at\":\"" + Instant.ofEpochSecond(now)
                    + "\",\"auth_token\":\"" + u.signHash(u.pubkey + ":" + now) + "\",\"pending_ids\":[\"p1\"],"
                    + "\"payload_hash\":\"h\"}", null);
        }
        assertThat(emergencySyncStore.size()).isPositive();
        // Marks where the captured output stands now, so only log lines written after the drain
        // starts are counted.
        int from = output.length();

        // one sync per pubkey, at once: each publishes the same snapshot event and must get the relay's answer
        ReflectionTestUtils.invokeMethod(emergencySyncDrain, "drainAndSync");

        assertThat(emergencySyncStore.size()).isZero();
        // Publishing may finish after drainAndSync returns, so the log is polled for up to ten
        // seconds until there is one snapshot_published line per user.
        for (int i = 0; i < 50 && published(output, from) < users.size(); i++) {
            Thread.sleep(200);
        }
        assertThat(published(output, from)).isEqualTo(users.size());
    }

    private static long published(CapturedOutput output, int from) {
        return output.toString().substring(from).lines().filter(l -> l.contains("snapshot_published")).count();
    }

    @Test
    void startupReconciliationRetiresProofsTheMintHasSeenSpent() throws Exception {
        fund(user, 40);
        JdbcTemplate wallet = new JdbcTemplate(walletService.getDataSource());
        // Proof ids are captured before the melt so that a proof the melt spent can be found among
        // them later. Change proofs made by the melt are not in this list.
        List<Long> unspent = wallet.queryForList("SELECT id FROM wallet_proof WHERE state = 'UNSPENT'", Long.class);
        call("POST", "/api/v1/wallet/melt", "{\"amount\":20,\"unit\":\"sat\",\"mint_url\":\"" + SERVERS.url("mint")
                + "\",\"invoice\":\"" + merchantInvoice(20) + "\"}", user);
        // a proof the melt spent at the mint, made selectable again as a crash mid-melt would leave it
        String state = "SELECT state FROM wallet_proof WHERE id = ?";
        // orElseThrow fails the test if the melt spent none of the earlier proofs.
        Long spent = unspent.stream().filter(id -> "SPENT".equals(wallet.queryForObject(state, String.class, id)))
                .findFirst().orElseThrow();
        wallet.update("UPDATE wallet_proof SET state = 'UNSPENT' WHERE id = ?", spent);

        // the pass ran once as the program started; run it again on this state
        assertThat(((AtomicBoolean) ReflectionTestUtils.getField(startupProofReconciler, "ran")).getAndSet(false)).isTrue();
        startupProofReconciler.onApplicationReady();

        assertThat(wallet.queryForObject(state, String.class, spent)).isEqualTo("SPENT");
    }
}
