package xyz.lanlevio.gateway.portal.rest.cashback;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.portal.rest.money.CurrencyUnit;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecord;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecordRepository;

/**
 * Cashback business service.
 *
 * <h3>Transactional discipline</h3>
 * {@link #generate} combines a wallet-core mint, a remote holding-store
 * call and a database insert:
 * <ul>
 *   <li>If the holding-store call fails, the voucher is revoked via
 *       walletPort and the error is rethrown. A failed revoke surfaces as
 *       {@link CashbackException#manualAttention}.</li>
 *   <li>Repeated requests with the same
 *       {@code (merchant_pubkey, idempotency_key)} return the existing
 *       record without minting again.</li>
 * </ul>
 *
 * <p>{@link #expireLapsed(CashbackRecord)} is protected so tests can drive
 * the transition without depending on a scheduler.
 */
@Service
public class CashbackService {

    private static final Logger LOG = LoggerFactory.getLogger(CashbackService.class);

    /** Default claim window in days when the request gives none. */
    private static final int DEFAULT_EXPIRY_DAYS = 30;

    /**
     * Default batch size for one expiry-sweep invocation, bounded so a sweep
     * over a large backlog of lapsed rows does not load an unbounded result
     * set.
     */
    private static final int DEFAULT_EXPIRY_SWEEP_BATCH = 200;

    /**
     * Claim-window clamp. Merchants can't request arbitrarily long windows.
     */
    private static final int MAX_EXPIRY_DAYS = 90;
    private static final int MIN_EXPIRY_DAYS = 1;

    private final CashbackRecordRepository repo;
    private final WalletPort walletPort;
    private final CashbackClaimClient claimClient;
    private final CashbackObservability metrics;
    private final String mintUrl;
    /**
     * Injected after construction. If the service is built directly without Spring, the field
     * initializer supplies the default.
     */
    @Value("${portal.cashback.expiry-sweep-batch-size:" + DEFAULT_EXPIRY_SWEEP_BATCH + "}")
    private int expirySweepBatchSize = DEFAULT_EXPIRY_SWEEP_BATCH;

    public CashbackService(CashbackRecordRepository repo,
                           WalletPort walletPort,
                           CashbackClaimClient claimClient,
                           CashbackObservability metrics,
                           @Value("${gateway.portal.mint-url:}") String mintUrl) {
        this.repo = repo;
        this.walletPort = walletPort;
        this.claimClient = claimClient;
        this.metrics = metrics;
        this.mintUrl = mintUrl;
    }

    /**
     * Generate a new cashback. The flow:
     * <ol>
     *   <li>Validate the amount. A non-positive amount throws
     *       {@link CashbackException#invalidAmount}.</li>
     *   <li>Idempotency lookup. If a record already exists for
     *       {@code (merchantPubkey, idempotencyKey)}, return it as-is —
     *       never re-mint.</li>
     *   <li>Mint the voucher via {@link WalletPort#createVoucher(CreateVoucherRequest)}.
     *       Failures throw {@link CashbackException#mintUnavailable}.</li>
     *   <li>Generate the claim code + encrypt the voucher token.</li>
     *   <li>Deposit to the holding store. On failure, compensate by revoking
     *       the voucher; if revoke fails too, throw
     *       {@link CashbackException#manualAttention}.</li>
     *   <li>Persist the row.</li>
     * </ol>
     *
     * @param req                  generate request body
     * @param merchantPubkeyHex    caller merchant pubkey (hex)
     * @return the canonical {@link CashbackDtos.CashbackResponse}
     * @throws CashbackException   on validation, mint or holding-store failure
     */
    @Transactional
    public CashbackDtos.CashbackResponse generate(CashbackDtos.GenerateRequest req,
                                                   String merchantPubkeyHex) {
        // Only CashbackException is labelled and timed. Any other exception, such as a malformed
        // hex key from parseHex, propagates without a generate metric.
        final long start = System.nanoTime();
        try {
            CashbackDtos.CashbackResponse out = doGenerate(req, merchantPubkeyHex);
            metrics.recordGenerate("ok", System.nanoTime() - start);
            return out;
        } catch (CashbackException ce) {
            metrics.recordGenerate(metricLabel(ce), System.nanoTime() - start);
            throw ce;
        }
    }

    private CashbackDtos.CashbackResponse doGenerate(CashbackDtos.GenerateRequest req,
                                                      String merchantPubkeyHex) {
        // 1. Validation first so we never touch the DB/mint with bad inputs.
        if (req.amountMinor() <= 0L) {
            throw CashbackException.invalidAmount("amountMinor must be positive");
        }
        // HexFormat.parseHex throws IllegalArgumentException on odd length or non-hex characters,
        // before any repository or remote call.
        byte[] merchantPubkey = HexFormat.of().parseHex(merchantPubkeyHex);

        // 2. Idempotency lookup — return existing record without re-minting.
        Optional<CashbackRecord> existing = repo.findByMerchantPubkeyAndIdempotencyKey(
                merchantPubkey, req.idempotencyKey());
        // A replay goes through toResponse, so claimKey is null. Only the first successful
        // generate for a (merchant, idempotency key) pair returns the key.
        if (existing.isPresent()) {
            // The claim key is only returned on the original generate call,
            // never on a replay.
            return toResponse(existing.get());
        }

        // 3. Mint voucher via wallet-core.
        int expiryDays = clampExpiry(req.expiryDays());
        Instant now = Instant.now();
        // With the clamp, a null request gives 30 days, 0 gives 1 day, and 120 gives 90 days from
        // now.
        Instant expiresAt = now.plus(Duration.ofDays(expiryDays));
        // The id is created before minting so the same value can be written into the voucher
        // metadata, sent with the deposit, and persisted as the row key.
        UUID cashbackId = UUID.randomUUID();

        CreateVoucherRequest createReq = CreateVoucherRequest.builder()
                .faceValue(req.amountMinor())
                .faceUnit(req.unit())
                .faceDecimals(CurrencyUnit.decimalsFor(req.unit()))
                .backingStrategy(BackingStrategy.PROPORTIONAL)
                // Unset means the wallet's own mint: the request takes null there, not "".
                .mintUrl(mintUrl.isBlank() ? null : mintUrl)
                .issuerId(merchantPubkeyHex)
                .memo(req.memo())
                .expiresInDays(null) // the claim window is tracked here via
                                     // {@code expiresAt}; no voucher-level
                                     // lapse is requested from wallet-core.
                .merchantMetadata(Map.of("cashback_id", cashbackId.toString()))
                .build();

        VoucherResponse voucher;
        try {
            // Any exception from the mint becomes mintUnavailable, with the original message
            // appended.
            voucher = walletPort.createVoucher(createReq);
        } catch (Exception mintErr) {
            LOG.warn("cashback.mint failed merchant={} err={}",
                    shortPub(merchantPubkeyHex), mintErr.toString());
            throw CashbackException.mintUnavailable("createVoucher failed: " + mintErr.getMessage());
        }

        // A voucher returned without a token is still pending; poll
        // getVoucher() until it is finalized or the bounded wait elapses.
        if (voucher.token() == null || voucher.token().isBlank()) {
            voucher = awaitFinalization(voucher.voucherId(), voucher, merchantPubkeyHex);
        }

        // 4. Claim code + encryption of the voucher token.
        // The key is derived from the claim code and a random salt; it is
        // returned once to the caller in the response body (claim_key field).
        String claimCode = generateClaimCode();
        // This is a fresh 16-byte salt per cashback. It is persisted Base64URL without padding
        // next to the claim code, because deriveKey takes both.
        byte[] keySalt = new byte[16];
        CODE_RANDOM.nextBytes(keySalt);
        byte[] derivedKey = TokenEncryption.deriveKey(claimCode, keySalt);
        TokenEncryption.Encrypted enc = TokenEncryption.encryptWithKey(voucher.token(), derivedKey);

        // 5. Holding-store deposit. On failure, compensate by revoking the
        //    voucher.
        long depositStart = System.nanoTime();
        CashbackClaimClient.DepositResult deposit;
        try {
            deposit = claimClient.deposit(
                    enc.ciphertextBase64Url(), enc.ivBase64Url(),
                    expiresAt, merchantPubkeyHex, req.idempotencyKey(), cashbackId);
            metrics.recordHoldingStoreCall("deposit",
                    deposit.wasDuplicate() ? "duplicate" : "ok",
                    System.nanoTime() - depositStart);
        } catch (CashbackException ce) {
            // Every CashbackException from deposit is labelled "5xx" here, whatever its code.
            metrics.recordHoldingStoreCall("deposit", "5xx",
                    System.nanoTime() - depositStart);
            // If the revoke also fails, compensate throws manualAttention, and that exception
            // replaces ce. The deposit error is rethrown only after a successful revoke.
            compensate(voucher);
            throw ce;
        }

        if (deposit.wasDuplicate()) {
            // The holding store kept an earlier deposit for this idempotency key, so this
            // voucher has no entry there and the new key cannot open the stored one.
            LOG.error("cashback.deposit duplicate without local record merchant={} claimRef={}",
                    shortPub(merchantPubkeyHex), deposit.claimRef());
            compensate(voucher);
            throw CashbackException.manualAttention(
                    "holding store already holds a deposit for this idempotency key — operator action required");
        }

        // 6. Persist.
        Instant effectiveExpiry = deposit.expiresAt() != null ? deposit.expiresAt() : expiresAt;
        CashbackRecord rec = new CashbackRecord(
                cashbackId, merchantPubkey, req.idempotencyKey(),
                req.amountMinor(), req.unit(), req.memo(),
                mintUrl,
                voucher.voucherId(), deposit.claimRef(), deposit.claimUrl(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(keySalt),
                effectiveExpiry,
                CashbackRecord.Status.Unclaimed,
                now,
                claimCode);
        CashbackRecord saved = repo.save(rec);
        return toResponseWithKey(saved, enc.keyBase64Url());
    }

    private void compensate(VoucherResponse voucher) {
        try {
            walletPort.revokeVoucher(voucher.voucherId(), "cashback_deposit_failed");
            metrics.recordCompensation("revoked");
        } catch (Exception revokeErr) {
            LOG.error("cashback.compensation.revoke_failed voucherId={}",
                    voucher.voucherId(), revokeErr);
            metrics.recordCompensation("manual_attention");
            throw CashbackException.manualAttention(
                    "mint succeeded, deposit failed, revoke failed — operator action required");
        }
    }

    /** Get a single cashback by id, scoped to the caller merchant. */
    @Transactional
    public CashbackDtos.CashbackResponse get(UUID cashbackId, String merchantPubkeyHex) {
        byte[] pubkey = HexFormat.of().parseHex(merchantPubkeyHex);
        // The lookup is keyed by both id and merchant, so another merchant's id yields the same
        // NOT_FOUND as a missing one.
        CashbackRecord rec = repo.findByCashbackIdAndMerchantPubkey(cashbackId, pubkey)
                .orElseThrow(() -> new CashbackException(
                        "NOT_FOUND", "cashback not found", false,
                        HttpStatus.NOT_FOUND));
        return toResponse(rec);
    }

    /**
     * Get the lightweight status preview for a cashback. If the local
     * record still says {@code Unclaimed} but the holding-store says
     * {@code claimed}, the local record is flipped to {@code Claimed}
     * inside this call. If the holding-store call fails, the cached local
     * status is returned instead.
     */
    @Transactional
    public CashbackDtos.StatusResponse getStatus(UUID cashbackId, String merchantPubkeyHex) {
        byte[] pubkey = HexFormat.of().parseHex(merchantPubkeyHex);
        CashbackRecord rec = repo.findByCashbackIdAndMerchantPubkey(cashbackId, pubkey)
                .orElseThrow(() -> new CashbackException(
                        "NOT_FOUND", "cashback not found", false,
                        HttpStatus.NOT_FOUND));
        // ManualAttention counts as terminal here, so such rows are neither re-polled nor
        // re-expired on the read path.
        if (isTerminal(rec.getStatus())) {
            return statusOf(rec);
        }

        // Enforce the claim window on the request path too: once it has
        // passed, expire the record here instead of waiting for the sweep.
        Instant now = Instant.now();
        // Only reached for non-terminal rows. Once the window has passed, the expiry revoke runs
        // on this request rather than waiting for the sweep.
        if (now.isAfter(rec.getExpiresAt())) {
            rec = expireLapsed(rec);
            return statusOf(rec);
        }

        // Try a refresh; if the holding store disagrees with us, flip
        // local state.
        try {
            CashbackClaimClient.StatusResponse remote = claimClient.getStatus(rec.getClaimRef());
            // The remote status is compared case-insensitively. Any other remote status leaves the
            // local row unchanged.
            if ("claimed".equalsIgnoreCase(remote.status())
                    && rec.getStatus() == CashbackRecord.Status.Unclaimed) {
                rec.setStatus(CashbackRecord.Status.Claimed);
                // Falls back to the local clock when the holding store gives no claim time.
                rec.setClaimedAt(remote.claimedAt() != null ? remote.claimedAt() : now);
                metrics.recordTerminalTransition("Claimed");
                CashbackRecord flipped = repo.save(rec);
                return statusOf(flipped);
            }
        } catch (CashbackException ignored) {
            // Holding store unavailable; fall through to local cache.
        }
        return statusOf(rec);
    }

    /**
     * Revoke an unclaimed cashback.
     *
     * <p>An already revoked record is returned unchanged; any other
     * non-{@code Unclaimed} status throws {@link CashbackException#notRevocable}.
     *
     * <p>Revoke order is holding-store → wallet-core. If the holding store
     * reports {@code ALREADY_CLAIMED}, the record flips to {@code Claimed}
     * and {@link CashbackException#notRevocable} is thrown. If the
     * holding-store revoke succeeds but the wallet-core revoke fails, the
     * record flips to {@link CashbackRecord.Status#ManualAttention} with
     * {@code compensationState=revoke_failed} and
     * {@link CashbackException#manualAttention} is thrown. Both recorded states are committed
     * although the exception is thrown.
     */
    @Transactional(noRollbackFor = CashbackException.class)
    public CashbackDtos.CashbackResponse revoke(UUID cashbackId, String merchantPubkeyHex) {
        byte[] pubkey = HexFormat.of().parseHex(merchantPubkeyHex);
        CashbackRecord rec = repo.findByCashbackIdAndMerchantPubkey(cashbackId, pubkey)
                .orElseThrow(() -> new CashbackException(
                        "NOT_FOUND", "cashback not found", false,
                        HttpStatus.NOT_FOUND));
        // A repeated revoke returns the stored row without calling either remote system again.
        if (rec.getStatus() == CashbackRecord.Status.Revoked) {
            // Idempotent — already revoked.
            return toResponse(rec);
        }
        if (rec.getStatus() != CashbackRecord.Status.Unclaimed) {
            throw CashbackException.notRevocable(
                    "status=" + rec.getStatus());
        }

        try {
            // The holding store is revoked before wallet-core, so a cashback the customer already
            // claimed is detected here and its voucher is never revoked.
            claimClient.revoke(rec.getClaimRef());
        } catch (CashbackException ce) {
            // The customer claimed before the revoke landed: record the
            // claim and report the cashback as not revocable. Any other
            // failure propagates unchanged.
            if ("ALREADY_CLAIMED".equals(ce.code())) {
                rec.setStatus(CashbackRecord.Status.Claimed);
                // The actual claim time is not known on this path, so the revoke time stands in as
                // claimedAt.
                rec.setClaimedAt(Instant.now());
                repo.save(rec);
                metrics.recordTerminalTransition("Claimed");
                throw CashbackException.notRevocable(
                        "voucher claimed before revoke landed");
            }
            throw ce;
        }
        try {
            walletPort.revokeVoucher(rec.getVoucherId(), "merchant_cashback_revoke");
        } catch (Exception err) {
            LOG.error("cashback.revoke walletPort.revokeVoucher failed cashbackId={} ",
                    cashbackId, err);
            // At this point the holding-store entry is already revoked but the voucher is still
            // live. Revoked and ManualAttention are distinct statuses, so this row is not treated
            // as an idempotent revoke on retry; the Unclaimed check throws notRevocable instead.
            rec.setStatus(CashbackRecord.Status.ManualAttention);
            rec.setCompensationState(CashbackRecord.CompensationState.revoke_failed);
            repo.save(rec);
            metrics.recordCompensation("manual_attention");
            throw CashbackException.manualAttention(
                    "walletPort.revokeVoucher failed");
        }
        rec.setStatus(CashbackRecord.Status.Revoked);
        rec.setRevokedAt(Instant.now());
        metrics.recordTerminalTransition("Revoked");
        return toResponse(repo.save(rec));
    }

    /** Paginated list of cashbacks for the caller merchant. */
    public CashbackDtos.ListResponse list(String merchantPubkeyHex, int limit, UUID before) {
        byte[] pubkey = HexFormat.of().parseHex(merchantPubkeyHex);
        // The limit is clamped to the range 1..200. For example, 0 becomes 1 and 500 becomes 200.
        int safeLimit = Math.max(1, Math.min(limit, 200));
        List<CashbackRecord> rows = repo.page(pubkey, safeLimit, before);
        // A cursor is produced only for a full page. When the last page is exactly full, the next
        // call returns an empty list with a null cursor.
        UUID nextBefore = rows.size() == safeLimit
                ? rows.get(rows.size() - 1).getCashbackId() : null;
        return new CashbackDtos.ListResponse(
                rows.stream().map(CashbackService::toResponse).toList(),
                nextBefore);
    }

    /**
     * Internal expiry transition — driven from the scheduled sweep and the
     * status read, called directly from tests. A failed wallet-core revoke
     * flips the record to {@code ManualAttention} with
     * {@code compensationState=burn_failed}.
     */
    protected CashbackRecord expireLapsed(CashbackRecord rec) {
        try {
            // The holding-store revoke runs first and its failure is ignored. Only the wallet-core
            // revoke decides between Expired and ManualAttention.
            claimClient.revoke(rec.getClaimRef());
        } catch (Exception cleanupErr) {
            // Best effort; the voucher revoke below decides the outcome.
        }
        try {
            walletPort.revokeVoucher(rec.getVoucherId(), "cashback_claim_window_lapsed");
        } catch (Exception burnErr) {
            LOG.error("cashback.expire walletPort.revokeVoucher failed cashbackId={}",
                    rec.getCashbackId(), burnErr);
            rec.setStatus(CashbackRecord.Status.ManualAttention);
            rec.setCompensationState(CashbackRecord.CompensationState.burn_failed);
            metrics.recordCompensation("manual_attention");
            // Returns instead of throwing, so both the sweep and getStatus receive the
            // ManualAttention row as a normal result.
            return repo.save(rec);
        }
        rec.setStatus(CashbackRecord.Status.Expired);
        metrics.recordTerminalTransition("Expired");
        return repo.save(rec);
    }

    /**
     * Scheduled expiry sweep.
     *
     * <p>Reads lapsed {@code Unclaimed} rows <strong>bounded to
     * {@code portal.cashback.expiry-sweep-batch-size}</strong> rows per
     * tick and routes them through {@link #expireLapsed(CashbackRecord)}
     * one at a time. A failure on an individual row is logged with the
     * cashback id and the loop moves on; the row remains {@code Unclaimed}
     * and is considered again on the next sweep.
     *
     * <p>A full batch is logged as a warning, since the backlog may need
     * more than one tick to drain.
     */
    @Scheduled(fixedDelayString = "${portal.cashback.expiry-sweep-interval:PT15M}")
    public void expireLapsedCashbacks() {
        // A zero or negative configured batch size falls back to 200. PageRequest.of rejects a
        // page size below 1.
        int batch = expirySweepBatchSize > 0 ? expirySweepBatchSize : DEFAULT_EXPIRY_SWEEP_BATCH;
        // The sweep always reads page 0. Rows that become Expired or ManualAttention leave the
        // Unclaimed filter, so the next tick sees the rows after them. A row whose expireLapsed
        // call throws stays Unclaimed and is selected again.
        List<CashbackRecord> lapsed =
                repo.findLapsed(CashbackRecord.Status.Unclaimed, Instant.now(),
                        PageRequest.of(0, batch));
        if (lapsed.isEmpty()) {
            return;
        }
        int expired = 0;
        int manualAttention = 0;
        for (CashbackRecord rec : lapsed) {
            try {
                CashbackRecord saved = expireLapsed(rec);
                // expireLapsed returns only Expired or ManualAttention, so anything other than
                // Expired counts as manual attention. Rows that threw are in neither count.
                if (saved.getStatus() == CashbackRecord.Status.Expired) expired++;
                else manualAttention++;
            } catch (Exception ex) {
                // Per-row failure — a stuck row never blocks the rest of
                // the batch.
                LOG.warn("cashback.expiry_sweep skipped cashbackId={}",
                        rec.getCashbackId(), ex);
            }
        }
        // A full batch means the backlog may need further ticks to drain.
        if (lapsed.size() == batch) {
            LOG.warn("cashback.expiry_sweep batch_full swept={} batch={} — backlog may "
                            + "exceed one tick; the next tick will continue",
                    lapsed.size(), batch);
        }
        LOG.info("cashback.expiry_sweep swept={} expired={} manual_attention={}",
                lapsed.size(), expired, manualAttention);
    }

    private static int clampExpiry(Integer raw) {
        if (raw == null) return DEFAULT_EXPIRY_DAYS;
        if (raw < MIN_EXPIRY_DAYS) return MIN_EXPIRY_DAYS;
        return Math.min(raw, MAX_EXPIRY_DAYS);
    }

    private static boolean isTerminal(CashbackRecord.Status s) {
        return s == CashbackRecord.Status.Claimed
                || s == CashbackRecord.Status.Expired
                || s == CashbackRecord.Status.Revoked
                || s == CashbackRecord.Status.ManualAttention;
    }

    private static CashbackDtos.StatusResponse statusOf(CashbackRecord rec) {
        return new CashbackDtos.StatusResponse(
                rec.getCashbackId(), rec.getStatus().name(),
                rec.getClaimedAt(), rec.getExpiresAt(), rec.getRevokedAt());
    }

    static CashbackDtos.CashbackResponse toResponse(CashbackRecord rec) {
        return toResponseWithKey(rec, null);
    }

    /**
     * Build the response. The optional {@code claimKey} is non-null only
     * on the generate response — the single moment the key is returned.
     * Records without a stored claim code fall back to the legacy
     * {@link #claimCodeFor(UUID)} synthesis.
     */
    static CashbackDtos.CashbackResponse toResponseWithKey(CashbackRecord rec, String claimKey) {
        // A stored claim code wins. Rows without one get the deterministic legacy shape.
        return new CashbackDtos.CashbackResponse(
                rec.getCashbackId(), rec.getIdempotencyKey(), rec.getAmountMinor(),
                rec.getUnit(), rec.getMemo(),
                rec.getClaimCode() != null ? rec.getClaimCode() : claimCodeFor(rec.getCashbackId()),
                rec.getClaimUrl(),
                rec.getExpiresAt(), rec.getStatus().name(),
                rec.getCreatedAt(), rec.getClaimedAt(), rec.getRevokedAt(),
                claimKey);
    }

    // ---- random claim-code generator ----------------------------------

    /**
     * Unambiguous claim-code alphabet (excludes 0, 1, I, L, O, U).
     * 30 symbols → ~4.9 bits/char; 10 chars → ~49 bits of entropy.
     * Format on the wire: {@code CB-XXXXX-XXXXX}.
     */
    private static final char[] CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    /**
     * 30 symbols and 10 characters give 30^10, about 5.9e14 codes, or roughly 49 bits.
     */
    private static final int CODE_LENGTH = 10;
    private static final SecureRandom CODE_RANDOM = new SecureRandom();

    /**
     * Bounded synchronous wait on {@link WalletPort#getVoucher(String)} until
     * a {@code pending} voucher has been finalized (token non-empty) or the
     * timeout expires.
     *
     * <p>The portal blocks for at most {@link #FINALIZE_TIMEOUT_MS}, polling
     * every {@link #FINALIZE_POLL_INTERVAL_MS}; on timeout it throws
     * {@link CashbackException#mintUnavailable}.
     */
    private static final long FINALIZE_TIMEOUT_MS = 3_000L;
    private static final long FINALIZE_POLL_INTERVAL_MS = 400L;

    private VoucherResponse awaitFinalization(String vid, VoucherResponse pending,
                                              String merchantPubkeyHex) {
        // The deadline uses wall-clock time, and the token check comes before the deadline check.
        // Ignoring call latency, polls run at about 0, 400, ..., 2800 and 3200 ms, so there are at
        // most 9 getVoucher calls and the wait can run a little past 3000 ms.
        long deadline = System.currentTimeMillis() + FINALIZE_TIMEOUT_MS;
        VoucherResponse latest = pending;
        int attempts = 0;
        while (true) {
            attempts++;
            try {
                latest = walletPort.getVoucher(vid)
                        .orElseThrow(() -> CashbackException.mintUnavailable(
                                "getVoucher returned empty for voucher_id=" + vid));
            } catch (CashbackException ce) {
                // The empty-Optional case already throws a CashbackException. It is rethrown as-is
                // here so the generic branch below does not wrap it a second time.
                throw ce;
            } catch (Exception e) {
                LOG.warn("cashback.finalize failed merchant={} voucher_id={} attempts={} err={}",
                        shortPub(merchantPubkeyHex), vid, attempts, e.toString());
                throw CashbackException.mintUnavailable(
                        "getVoucher failed: " + e.getMessage());
            }
            if (latest.token() != null && !latest.token().isBlank()) {
                LOG.info("cashback.finalize ok merchant={} voucher_id={} attempts={}",
                        shortPub(merchantPubkeyHex), vid, attempts);
                return latest;
            }
            // This check comes after the token test, so a token that arrives on the last poll is
            // still used rather than discarded by the timeout.
            if (System.currentTimeMillis() >= deadline) {
                LOG.warn("cashback.finalize timeout merchant={} voucher_id={} attempts={}",
                        shortPub(merchantPubkeyHex), vid, attempts);
                throw CashbackException.mintUnavailable(
                        "voucher remained pending after finalize voucher_id=" + vid);
            }
            try {
                Thread.sleep(FINALIZE_POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // Restore the interrupt flag before converting to mintUnavailable, so callers
                // further up can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw CashbackException.mintUnavailable(
                        "interrupted awaiting voucher finalize voucher_id=" + vid);
            }
        }
    }

    /**
     * Codes not listed here are all reported under the single "internal" label.
     */
    private static String metricLabel(CashbackException ce) {
        return switch (ce.code()) {
            case "INVALID_AMOUNT", "CURRENCY_MISMATCH" -> "validation_error";
            case "INSUFFICIENT_BALANCE" -> "insufficient_balance";
            case "HOLDING_STORE_UNAVAILABLE" -> "holding_store_unavailable";
            case "MINT_UNAVAILABLE" -> "mint_unavailable";
            case "MANUAL_ATTENTION" -> "manual_attention";
            default -> "internal";
        };
    }

    /**
     * Generate a fresh 10-char uppercase+digit claim code with the
     * unambiguous alphabet. Format on the wire: {@code CB-XXXXX-XXXXX}.
     */
    private static String generateClaimCode() {
        StringBuilder sb = new StringBuilder("CB-");
        for (int i = 0; i < CODE_LENGTH; i++) {
            // A hyphen is inserted before index 5, giving "CB-" plus 5 chars, "-", and 5 chars, 14
            // characters in all.
            if (i > 0 && i % 5 == 0) {
                sb.append('-');
            }
            // nextInt(bound) draws uniformly over the 30 symbols, so no symbol is favoured.
            sb.append(CODE_ALPHABET[CODE_RANDOM.nextInt(CODE_ALPHABET.length)]);
        }
        return sb.toString();
    }

    /**
     * DEPRECATED — legacy deterministic claim-code shape, used only for
     * records without a stored claim code.
     *
     * <p>Synthesis: {@code CB-XXXX-XX} from the first 6 hex chars of the
     * cashbackId, uppercased. It is deterministic and not meant to be
     * unguessable.
     */
    @Deprecated
    private static String claimCodeFor(UUID cashbackId) {
        // For a UUID beginning "1b4e28ba-...", the first six hex digits are "1B4E28", which gives
        // "CB-1B4E-28". Only 24 bits of the id are used.
        String hex = cashbackId.toString().replace("-", "");
        String upper = hex.substring(0, 6).toUpperCase();
        return "CB-" + upper.substring(0, 4) + "-" + upper.substring(4, 6);
    }

    private static String shortPub(String hex) {
        // A null or shorter-than-16-char key is logged as is. Longer keys are cut to their first 8
        // chars plus "...".
        return hex == null || hex.length() < 16 ? hex : hex.substring(0, 8) + "...";
    }
}
