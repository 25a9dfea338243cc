package xyz.lanlevio.gateway.core.atomic.recovery;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.core.atomic.service.VoucherSendJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendState;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateTransition;
import xyz.lanlevio.gateway.core.atomic.statemachine.TransitionActor;
import xyz.lanlevio.gateway.core.swap.MintRestoreClient;
import xyz.lanlevio.gateway.core.swap.MintSwapService;
import xyz.lanlevio.gateway.core.voucher.DenominationCalculator;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;

/**
 * D-A: recovers a send stuck in {@code SPLITTING} for which the pre-swap blinding outputs were persisted
 * but no split result was stored.
 *
 * <p>The service rebuilds the blinded messages from the persisted rows and asks the mint for the
 * matching {@code BlindSignature}s via NUT-09 {@code POST /v1/restore}.
 *
 * <h3>Match detection</h3>
 *
 * The response shape itself is the signal:
 * <ul>
 *   <li>{@code response.getBlindSignatures().size() == blindingOutputs.size()}: full match — the
 *       signatures are unblinded, the send/keep tokens are rebuilt and the send moves to
 *       {@code TOKEN_HELD}.
 *   <li>{@code size == 0}: zero match — the send is re-armed for a split retry
 *       ({@code SPLITTING → SPLIT_ERROR}), or terminated as {@code SPLIT_NEVER_SIGNED} once the split
 *       retries are exhausted.
 *   <li>{@code 0 < size != expected}: partial match — the send transitions {@code SPLITTING → FAILED}.
 * </ul>
 *
 * <h3>Attempts cap</h3>
 *
 * Each recovery pass on the same send increments the orphan recovery attempts counter; after
 * {@code cap} attempts with no answer the service transitions {@code SPLITTING → FAILED} with
 * {@code D_A_RECOVERY_EXHAUSTED}.
 *
 * <h3>Dependency wiring</h3>
 *
 * The recovery needs four optional dependencies — {@link MintRestoreClient}, {@link MintSwapService},
 * {@link CryptoAdapter}, {@link DenominationCalculator}. When any is missing the service falls back to
 * counter+log only and leaves the send in SPLITTING.
 */
@Service
public class OrphanedSwapRecoveryService {

    private static final Logger log = LoggerFactory.getLogger(OrphanedSwapRecoveryService.class);

    /** Terminal error code stamped when split retries are exhausted and the mint signed none of the outputs. */
    public static final String ERROR_CODE_SPLIT_NEVER_SIGNED = "SPLIT_NEVER_SIGNED";

    /** Result of a single recovery pass. */
    public enum Outcome {
        /** Mint returned signatures matching our B_s count; split state recovered to TOKEN_HELD. */
        RECOVERED,
        /**
         * No usable answer: no send / wrong state / no blinding rows, dependencies missing, or the mint
         * returned 0 signatures and the send was re-armed for a split retry.
         */
        NO_MATCH,
        /** Mint returned a partial set of signatures. Defensive path → transition to FAILED. */
        PARTIAL,
        /** Attempt cap exceeded without a match → transition SPLITTING → FAILED with D_A_RECOVERY_EXHAUSTED. */
        EXHAUSTED,
        /** The restore or the reconstruction failed; leave in SPLITTING for the next pass. */
        FAILED,
        /**
         * The mint signed none of our outputs and the split retries are exhausted. The send transitions
         * {@code SPLITTING → FAILED} with {@code SPLIT_NEVER_SIGNED}.
         */
        NEVER_SIGNED,
        /**
         * Another recovery pass already holds the per-send lease — skipped without calling the mint or
         * touching retry state.
         */
        BUSY
    }

    /**
     * Per-send lease length. The lease is held for the whole recovery pass, including the mint
     * round-trip, so that a second instance does not run the same pass concurrently.
     */
    static final Duration LEASE = Duration.ofMinutes(5);

    /**
     * Only the four Optional dependencies may be absent. The repository, state machine and metrics
     * are used on every pass.
     */
    private final VoucherSendJdbcRepository sendRepository;
    private final SendStateMachine         stateMachine;
    private final AtomicSendMetrics        metrics;
    private final Optional<MintRestoreClient>      mintRestoreClient;
    private final Optional<MintSwapService>        mintSwapService;
    private final Optional<CryptoAdapter>          cryptoAdapter;
    private final Optional<DenominationCalculator> denominationCalculator;
    private final int attemptsCap;

    /** Max split retries before a zero-match pass terminates the send. Configurable. */
    private final int maxSplitRetries;

    /**
     * Spring uses this constructor. Both property defaults are 5.
     */
    @Autowired
    public OrphanedSwapRecoveryService(VoucherSendJdbcRepository sendRepository,
                                        SendStateMachine stateMachine,
                                        AtomicSendMetrics metrics,
                                        Optional<MintRestoreClient>    mintRestoreClient,
                                        Optional<MintSwapService>      mintSwapService,
                                        Optional<CryptoAdapter>        cryptoAdapter,
                                        Optional<DenominationCalculator> denominationCalculator,
                                        @Value("${gateway.atomic-send.recovery.orphan-attempts-cap:5}") int attemptsCap,
                                        // Read the retryCount cap so the never-signed check uses the configured value
                                        @Value("${gateway.atomic-send.retry.max-attempts:5}") int maxSplitRetries) {
        this.maxSplitRetries      = maxSplitRetries;
        this.sendRepository       = sendRepository;
        this.stateMachine         = stateMachine;
        this.metrics              = metrics;
        this.mintRestoreClient    = mintRestoreClient;
        this.mintSwapService      = mintSwapService;
        this.cryptoAdapter        = cryptoAdapter;
        this.denominationCalculator = denominationCalculator;
        this.attemptsCap          = attemptsCap;
    }

    /**
     * Constructor without the split-retry cap. Uses default maxSplitRetries=5.
     */
    public OrphanedSwapRecoveryService(VoucherSendJdbcRepository sendRepository,
                                        SendStateMachine stateMachine,
                                        AtomicSendMetrics metrics,
                                        Optional<MintRestoreClient>    mintRestoreClient,
                                        Optional<MintSwapService>      mintSwapService,
                                        Optional<CryptoAdapter>        cryptoAdapter,
                                        Optional<DenominationCalculator> denominationCalculator,
                                        int attemptsCap) {
        // The split-retry cap of 5 matches the default of the retry.max-attempts property.
        this(sendRepository, stateMachine, metrics, mintRestoreClient,
             mintSwapService, cryptoAdapter, denominationCalculator, attemptsCap, 5);
    }

    /**
     * Telescoping constructor with all four D-A dependencies empty (Optional.empty()), so the service
     * only counts and logs.
     */
    public OrphanedSwapRecoveryService(VoucherSendJdbcRepository sendRepository,
                                        SendStateMachine stateMachine,
                                        AtomicSendMetrics metrics,
                                        int attemptsCap) {
        // With all dependencies empty, every pass returns NO_MATCH, and the send reaches EXHAUSTED
        // after attemptsCap passes.
        this(sendRepository, stateMachine, metrics,
             Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
             attemptsCap);
    }

    /**
     * Attempts to recover one orphaned-swap send. The SPLITTING-state guards on the state-machine
     * transitions reject any racing actor that beat us to the cleanup, and the per-send lease keeps a
     * second instance from running the mint round-trip + retry-state mutations in parallel.
     *
     * @return the {@link Outcome} of this pass
     */
    public Outcome recover(String sendId) {
        // A null or blank id returns before any lookup, lease or counter change.
        if (sendId == null || sendId.isBlank()) return Outcome.NO_MATCH;
        Optional<VoucherSendJdbcRepository.VoucherSend> sendOpt = sendRepository.findById(sendId);
        if (sendOpt.isEmpty()) {
            log.debug("orphan_swap_recover_no_send send_id={}", sendId);
            return Outcome.NO_MATCH;
        }
        VoucherSendJdbcRepository.VoucherSend send = sendOpt.get();
        // This is a snapshot check made before the lease is taken. A race after this point is
        // rejected by the SPLITTING guard on each transition.
        if (!SendState.SPLITTING.name().equals(send.currentState())) {
            log.debug("orphan_swap_recover_wrong_state send_id={} state={}", sendId, send.currentState());
            return Outcome.NO_MATCH;
        }
        // Per-send lease — bails out of the mint round-trip + retry-state mutation paths when another
        // instance is already mid-recovery.
        Optional<java.sql.Timestamp> lease = sendRepository.tryClaimOrphanRecoveryLease(sendId, LEASE);
        if (lease.isEmpty()) {
            log.info("orphan_swap_recover_busy send_id={} — another recovery pass holds the lease", sendId);
            return Outcome.BUSY;
        }
        try {
            return recoverUnderLease(send);
        } finally {
            // The finally block returns the lease even when recoverUnderLease throws. It passes
            // back the timestamp returned by the claim, so the release is tied to the lease this
            // pass took.
            sendRepository.releaseOrphanRecoveryLease(sendId, lease.get());
        }
    }

    private Outcome recoverUnderLease(VoucherSendJdbcRepository.VoucherSend send) {
        String sendId = send.sendId();
        List<VoucherSendJdbcRepository.PreSwapBlindingOutput> blinding =
                sendRepository.loadPreSwapBlinding(sendId);
        if (blinding.isEmpty()) {
            log.debug("orphan_swap_recover_no_blinding_rows send_id={}", sendId);
            return Outcome.NO_MATCH;
        }

        // Bump the counter on EVERY recover pass — not just unexpected errors. The cap is the bound on
        // how many passes without an answer we tolerate before transitioning to FAILED.
        metrics.recordSplitSwappedButUnpersisted();
        // The counter is bumped before the mint call, so a pass that throws later is still
        // counted. Passes that return early before this line are not counted: no send, wrong
        // state, busy lease or no blinding rows.
        int attempts = sendRepository.incrementOrphanRecoveryAttempts(sendId);
        log.warn("orphan_swap_recover send_id={} attempts={} blinding_outputs={}",
                sendId, attempts, blinding.size());

        // Attempt the actual mint round-trip when all four deps are wired. Falls back to
        // counter+log only when any is missing.
        Outcome outcome;
        if (mintRestoreClient.isEmpty() || mintSwapService.isEmpty()
                || cryptoAdapter.isEmpty() || denominationCalculator.isEmpty()) {
            log.warn("orphan_swap_recover_dependencies_missing send_id={} — staying in SPLITTING (Phase 3a behavior)", sendId);
            outcome = Outcome.NO_MATCH;
        } else {
            try {
                // A MintRestoreException is logged as retryable. Both catch arms leave the send in
                // SPLITTING and let the cap decide.
                outcome = performRestore(send, blinding);
            } catch (MintRestoreClient.MintRestoreException e) {
                log.warn("orphan_swap_recover_mint_restore_failed send_id={} attempts={} error={} — will retry",
                        sendId, attempts, e.getMessage());
                outcome = Outcome.FAILED;
            } catch (Exception e) {
                log.error("orphan_swap_recover_unexpected_error send_id={} attempts={} error={}",
                        sendId, attempts, e.getMessage(), e);
                outcome = Outcome.FAILED;
            }
        }

        // Cap check: only fires when the pass produced NO answer (NO_MATCH or FAILED). For the NO_MATCH
        // case, we MUST verify the row didn't already move — performRestore may have advanced the state
        // (zero-match re-arm) while still returning NO_MATCH.
        boolean noAnswer = outcome == Outcome.FAILED
                || (outcome == Outcome.NO_MATCH && SendState.SPLITTING.name().equals(currentState(sendId)));
        // With the default cap of 5, the fifth pass that ends with no answer gives up. Passes that
        // end with missing dependencies also count, so a service with no D-A dependencies fails
        // every orphan after attemptsCap passes.
        if (noAnswer && attempts >= attemptsCap) {
            log.error("orphan_swap_recovery_exhausted send_id={} attempts={} cap={} — transitioning to FAILED",
                    sendId, attempts, attemptsCap);
            stateMachine.transition(sendId, SendState.SPLITTING, SendState.FAILED,
                    SendStateTransition.SPLIT_GIVE_UP,
                    TransitionActor.SCHEDULER,
                    "D_A_RECOVERY_EXHAUSTED after " + attempts + " attempts without a mint answer");
            sendRepository.updateLastErrorCode(sendId, "D_A_RECOVERY_EXHAUSTED");
            return Outcome.EXHAUSTED;
        }
        return outcome;
    }

    private String currentState(String sendId) {
        return sendRepository.findById(sendId)
                .map(VoucherSendJdbcRepository.VoucherSend::currentState)
                .orElse(null);
    }

    // ── NUT-09 /v1/restore round-trip + send-finalization ────────────────────────────────

    /**
     * Drives one end-to-end NUT-09 recovery pass for a {@code SPLITTING} send with persisted input rows:
     * <ol>
     *   <li>Build a {@link PostRestoreRequest} from the persisted B_s rows, in the order stored.
     *   <li>Call the mint's {@code /v1/restore}.
     *   <li>If {@code response.blindSignatures.size() == blindingOutputs.size()}: full match.
     *       Unblind each signature with the persisted blinding factor, build the output proofs, and
     *       finalize the send via {@code updateSplitResult}. Transition {@code SPLITTING → TOKEN_HELD}.
     *   <li>If {@code size == 0}: zero match. With split retries left, transition
     *       {@code SPLITTING → SPLIT_ERROR} for a retry; otherwise {@code SPLITTING → FAILED} with
     *       {@code SPLIT_NEVER_SIGNED}.
     *   <li>Any other size: partial match — defensive path. Transition {@code SPLITTING → FAILED} via
     *       {@code SPLIT_GIVE_UP} so the operator can investigate.
     * </ol>
     */
    private Outcome performRestore(VoucherSendJdbcRepository.VoucherSend send,
                                   List<VoucherSendJdbcRepository.PreSwapBlindingOutput> blinding) {
        String sendId = send.sendId();

        TokenV4 sourceToken;
        try {
            // An undeserialisable source token returns FAILED rather than throwing. It leaves the
            // send in SPLITTING and counts toward the cap.
            sourceToken = TokenV4.deserialize(send.sourceToken());
        } catch (Exception e) {
            log.error("orphan_swap_recover_source_token_deserialize_failed send_id={} error={}", sendId, e.getMessage(), e);
            return Outcome.FAILED;
        }
        java.util.List<TokenV4.TokenData> tds = sourceToken.getTokenDataList();
        if (tds == null || tds.isEmpty()) {
            log.error("orphan_swap_recover_source_token_empty send_id={}", sendId);
            return Outcome.FAILED;
        }
        // Only the first token data is read, and only as the keyset fallback.
        TokenV4.TokenData sourceTokenData = tds.get(0);
        String mintUrl = sourceToken.getMintUrl();
        String unit = sourceToken.getUnit();
        // Every restore output is built with one keyset. It comes from the first blinding row, or
        // from the source token's first token data when that row has no keyset.
        byte[] keysetId = blinding.get(0).keysetId() != null
                ? org.bouncycastle.util.encoders.Hex.decode(blinding.get(0).keysetId())
                : sourceTokenData.getKeySetId();
        // The keyset bytes are re-encoded to hex to build the KeysetId. The raw bytes are still
        // used for the mint key lookup and for the rebuilt tokens.
        KeysetId keysetIdObj = KeysetId.fromString(org.bouncycastle.util.encoders.Hex.toHexString(keysetId));

        // 1. Build the restore request — preserve the original B_s order.
        List<BlindedMessage> restoreOutputs = new ArrayList<>(blinding.size());
        for (VoucherSendJdbcRepository.PreSwapBlindingOutput row : blinding) {
            byte[] bytes;
            try {
                bytes = org.bouncycastle.util.encoders.Hex.decode(row.blindedMessageHex());
            } catch (Exception e) {
                log.error("orphan_swap_recover_bad_blinded_message_hex send_id={} index={} error={}",
                        sendId, row.outputIndex(), e.getMessage());
                return Outcome.FAILED;
            }
            BlindedMessage bm = BlindedMessage.builder()
                    .amount((int) row.amount())
                    .keySetId(keysetIdObj)
                    .blindedMessage(xyz.lanlevio.cashu.common.PublicKey.fromBytes(bytes, false))
                    .build();
            restoreOutputs.add(bm);
        }
        PostRestoreRequest restoreReq = new PostRestoreRequest(restoreOutputs);

        // 2. Call the mint's NUT-09 endpoint.
        PostRestoreResponse resp = mintRestoreClient.get().restore(mintUrl, restoreReq);
        // A null signature list is treated the same as an empty one, which is the zero-match path.
        int sigCount = resp.getBlindSignatures() != null ? resp.getBlindSignatures().size() : 0;
        int expected = blinding.size();

        if (sigCount == 0) {
            // The mint signed none of our outputs. Once the split retries are exhausted,
            // terminalize with SPLITTING → FAILED and stamp the never-signed code.
            if (send.retryCount() >= maxSplitRetries) {
                log.warn("orphan_swap_recover_never_signed send_id={} retries={} — terminal SPLIT_NEVER_SIGNED",
                        sendId, send.retryCount());
                stateMachine.transition(sendId, SendState.SPLITTING, SendState.FAILED,
                        SendStateTransition.SPLIT_GIVE_UP,
                        TransitionActor.SCHEDULER,
                        "Split retries exhausted and the mint signed none of the swap outputs; source proofs unspent, sender keeps the voucher");
                // The error code is stamped after the transition to FAILED, on every terminal
                // path.
                sendRepository.updateLastErrorCode(sendId, ERROR_CODE_SPLIT_NEVER_SIGNED);
                metrics.recordSendFailed();
                return Outcome.NEVER_SIGNED;
            }
            // Re-arm for a fresh split attempt: transition SPLITTING → SPLIT_ERROR.
            log.warn("orphan_swap_recover_zero_match send_id={} expected={} — re-arming for split retry", sendId, expected);
            stateMachine.transition(sendId, SendState.SPLITTING, SendState.SPLIT_ERROR,
                    SendStateTransition.SPLIT_FAILED,
                    TransitionActor.SCHEDULER,
                    "D-A recovery: mint /v1/restore returned zero matches; safe to retry split");
            // The zero-match re-arm records its own code so the retry path can be told apart from
            // the terminal one.
            sendRepository.updateLastErrorCode(sendId, "D_A_RECOVERY_ZERO_MATCH");
            return Outcome.NO_MATCH;
        }
        if (sigCount != expected) {
            log.error("orphan_swap_recover_partial_match send_id={} expected={} got={} — transitioning to FAILED",
                    sendId, expected, sigCount);
            stateMachine.transition(sendId, SendState.SPLITTING, SendState.FAILED,
                    SendStateTransition.SPLIT_GIVE_UP,
                    TransitionActor.SCHEDULER,
                    "D-A recovery: mint /v1/restore partial match (expected=" + expected
                            + " got=" + sigCount + ")");
            sendRepository.updateLastErrorCode(sendId, "D_A_RECOVERY_PARTIAL");
            return Outcome.PARTIAL;
        }

        // 3. Full match — unblind + persist + finalize.
        Map<Long, byte[]> mintKeys = mintSwapService.get().getMintPublicKeys(mintUrl, keysetId);
        List<TokenV4.TokenData.TokenProof> outputProofs = new ArrayList<>(blinding.size());
        List<BlindSignature> sigs = resp.getBlindSignatures();
        // Signature i is paired with blinding row i by position. This depends on the request
        // having kept the stored row order and on the response listing signatures in that same
        // order.
        for (int i = 0; i < blinding.size(); i++) {
            VoucherSendJdbcRepository.PreSwapBlindingOutput row = blinding.get(i);
            BlindSignature bs = sigs.get(i);
            byte[] mintPubkey = mintKeys.get(row.amount());
            // If no mint key exists for an amount, the whole pass fails. No partial set of proofs
            // is persisted.
            if (mintPubkey == null) {
                log.error("orphan_swap_recover_missing_mint_pubkey send_id={} amount={}", sendId, row.amount());
                return Outcome.FAILED;
            }
            // The blinding factor is stored as hex and must unblind as a fixed 32-byte scalar.
            byte[] r = leftPad32(new BigInteger(row.blindingFactorHex(), 16));
            byte[] blindedSig = bs.getBlindedSignature().getBytes();
            byte[] unblinded = cryptoAdapter.get().unblindSignature(blindedSig, r, mintPubkey);
            if (unblinded == null || unblinded.length == 0) {
                log.error("orphan_swap_recover_unblind_empty send_id={} index={}", sendId, i);
                return Outcome.FAILED;
            }
            TokenV4.TokenData.TokenProof proof = new TokenV4.TokenData.TokenProof();
            proof.setAmount((int) row.amount());
            proof.setSecret(row.secret());
            proof.setSignature(unblinded);
            outputProofs.add(proof);
        }

        // 4. Choose send/keep proofs via subset selection.
        long targetSendAmount = send.faceValue() != null ? send.faceValue() : send.amount();
        // The amounts list keeps the same order as outputProofs, so the partition indices address
        // outputProofs directly.
        List<Long> amounts = outputProofs.stream().map(p -> (long) p.getAmount()).toList();
        Optional<List<Integer>> sendIndices = denominationCalculator.get().findExactPartition(amounts, targetSendAmount);

        List<TokenV4.TokenData.TokenProof> sendProofs = new ArrayList<>();
        List<TokenV4.TokenData.TokenProof> keepProofs = new ArrayList<>();
        if (sendIndices.isPresent()) {
            Set<Integer> sendSet = new HashSet<>(sendIndices.get());
            for (int i = 0; i < outputProofs.size(); i++) {
                (sendSet.contains(i) ? sendProofs : keepProofs).add(outputProofs.get(i));
            }
        } else {
            // Greedy fallback when no exact partition was found.
            long acc = 0L;
            for (TokenV4.TokenData.TokenProof p : outputProofs) {
                // Greedy pass in stored order: a proof is taken only if it still fits under the
                // target. For example, amounts [3, 3, 4] with target 4 takes 3, rejects 3 (6) and
                // rejects 4 (7). That ends at acc=3, which hits the mismatch branch.
                if (acc < targetSendAmount && acc + p.getAmount() <= targetSendAmount) {
                    sendProofs.add(p);
                    acc += p.getAmount();
                } else {
                    keepProofs.add(p);
                }
            }
            // If the greedy pass cannot hit the target exactly, the pass returns FAILED and the
            // send stays in SPLITTING. It is then counted toward the attempts cap.
            if (acc != targetSendAmount) {
                log.error("orphan_swap_recover_partition_fallback_mismatch send_id={} target={} acc={}",
                        sendId, targetSendAmount, acc);
                return Outcome.FAILED;
            }
        }

        // If no proofs are left over, this is a full send. The keep token and keep face value are
        // then null.
        boolean isFullSend = keepProofs.isEmpty();
        String sendTokenStr = buildToken(mintUrl, unit, keysetId, sendProofs, send.memo());
        String keepTokenStr = isFullSend
                ? null
                : buildToken(mintUrl, unit, keysetId, keepProofs, null);
        // keepFaceValue is null when the target is not positive, even if keep proofs exist.
        Long keepFaceValue = isFullSend
                ? null
                : (targetSendAmount > 0 ? sumProofAmounts(keepProofs) : null);
        String backingStrategy = send.backingStrategy();

        // 5. Persist + transition SPLITTING → TOKEN_HELD.
        sendRepository.updateSplitResult(sendId, sendTokenStr, keepTokenStr, keepFaceValue,
                isFullSend, backingStrategy, send.sentVoucherId());
        stateMachine.transition(sendId, SendState.SPLITTING, SendState.TOKEN_HELD,
                SendStateTransition.SPLIT_COMPLETED,
                TransitionActor.SCHEDULER,
                "D-A recovery: NUT-09 restore reconstructed " + outputProofs.size()
                        + " output proofs without re-spending input proofs");

        log.info("orphan_swap_recover_completed send_id={} proofs={} send_proofs={} keep_proofs={} is_full_send={}",
                sendId, outputProofs.size(), sendProofs.size(), keepProofs.size(), isFullSend);
        return Outcome.RECOVERED;
    }

    private static String buildToken(String mintUrl, String unit, byte[] keysetId,
                                     List<TokenV4.TokenData.TokenProof> proofs, String memo) {
        TokenV4 token = new TokenV4();
        token.setMintUrl(mintUrl);
        token.setUnit(unit);
        // Cap the carried memo at 255 characters.
        if (memo != null && !memo.isBlank()) {
            // The memo is cut at 255 UTF-16 chars. A blank memo is not carried at all.
            String truncated = memo.length() > 255 ? memo.substring(0, 255) : memo;
            token.setMemo(truncated);
        }
        TokenV4.TokenData td = new TokenV4.TokenData();
        td.setKeySetId(keysetId);
        td.setProofs(proofs);
        // Every rebuilt token holds one token data, all under the single recovery keyset.
        token.setTokenDataList(List.of(td));
        return token.serialize(false);
    }

    /** Encodes the blinding factor as exactly 32 big-endian bytes. */
    private static byte[] leftPad32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == 32) return bytes;
        // BigInteger.toByteArray is two's complement, so a 32-byte value whose top bit is set
        // gains a leading 0x00 sign byte, giving 33 bytes. For example, a factor starting with
        // 0x80 encodes to 33 bytes and is stripped back to 32.
        if (bytes.length == 33 && bytes[0] == 0) {
            byte[] stripped = new byte[32];
            System.arraycopy(bytes, 1, stripped, 0, 32);
            return stripped;
        }
        // Short values are left-padded with zeros. For example, a factor of 0x01 encodes to 1 byte
        // and becomes 31 zero bytes followed by 0x01.
        if (bytes.length < 32) {
            byte[] padded = new byte[32];
            System.arraycopy(bytes, 0, padded, 32 - bytes.length, bytes.length);
            return padded;
        }
        // This throws when the magnitude needs more than 32 bytes. Inside performRestore it is
        // caught by the generic handler in recoverUnderLease and becomes FAILED.
        throw new IllegalStateException("Blinding factor BigInteger encodes to "
                + bytes.length + " bytes (expected 32 or 33)");
    }

    private static long sumProofAmounts(List<TokenV4.TokenData.TokenProof> proofs) {
        long sum = 0L;
        for (TokenV4.TokenData.TokenProof p : proofs) sum += p.getAmount();
        return sum;
    }
}
