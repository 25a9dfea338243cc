package xyz.lanlevio.gateway.core.atomic.service;

import io.micrometer.core.instrument.Timer;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.port.AtomicSendPort;
import xyz.lanlevio.gateway.core.atomic.client.WalletPortAdapter;
import xyz.lanlevio.gateway.core.atomic.config.AtomicSendProperties;
import xyz.lanlevio.gateway.core.atomic.delivery.DmPublisher;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.core.atomic.recovery.OrphanedSwapRecoveryService;
import xyz.lanlevio.gateway.core.atomic.saga.SendSagaOrchestrator;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendState;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateTransition;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendWorkAvailableEvent;
import xyz.lanlevio.gateway.core.atomic.statemachine.TransitionActor;
import xyz.lanlevio.gateway.core.incoming.IncomingNotificationEnvelope;
import xyz.lanlevio.gateway.core.incoming.IncomingNotificationService;
import xyz.lanlevio.gateway.core.service.PushNotificationService;
import xyz.lanlevio.gateway.core.swap.PriorSwapSignedException;
import xyz.lanlevio.gateway.core.swap.RequestScopedWitnesses;
import xyz.lanlevio.gateway.core.swap.SourceProofsNotUnspentException;

/**
 * Main service for atomic voucher send operations driven by the send
 * state machine.
 *
 * <p>This service orchestrates the complete send flow from token split through
 * recipient delivery (via DM), using {@link SendStateMachine}
 * for state transitions and
 * {@link VoucherSendJdbcRepository} for persistence.</p>
 *
 * <h3>Send Flow:</h3>
 * <pre>
 * INITIATED &rarr; SPLITTING &rarr; TOKEN_HELD &rarr; DM_SENT &rarr; COMPLETED
 *     &rarr; SPLIT_ERROR &rarr; SPLITTING (retry)
 *     &rarr; DM_ERROR &rarr; TOKEN_HELD (retry)
 *     &rarr; CANCELLED (user terminal)
 * </pre>
 *
 * <h3>Key Design Decisions:</h3>
 * <ul>
 *   <li>Saga progress logging for auditability</li>
 *   <li>Exponential backoff for retries</li>
 *   <li>User-initiated terminal transitions (cancel, reclaim)</li>
 * </ul>
 *
 * @see SendStateMachine
 * @see SendSagaOrchestrator
 * @see VoucherSendJdbcRepository
 */
@Service
@SuppressWarnings("unused")
public class AtomicSendService implements AtomicSendPort {

    private static final Logger log = LoggerFactory.getLogger(AtomicSendService.class);

    /** Total steps for progress calculation. */
    private static final int TOTAL_STEPS = 3;

    /** SSE URL prefix for progress events. */
    private static final String SSE_URL_PREFIX = "/api/v1/send/";

    /** SSE URL suffix. */
    private static final String SSE_URL_SUFFIX = "/events";

    /** Number of seconds in the synthetic same-window bundle_id window. */
    static final long SYNTHETIC_BUNDLE_WINDOW_SECONDS = 10L;

    // ── Error codes for source-proof rejection ──

    /**
     * Error code set on the send's last error code when the wallet's split
     * is rejected on the first attempt because the source voucher's proofs are
     * not unspent at the mint. The send is transitioned to {@link SendState#FAILED}.
     */
    public static final String ERROR_CODE_SOURCE_PROOFS_NOT_UNSPENT = "SOURCE_PROOFS_NOT_UNSPENT";

    /**
     * Error code set when the source proofs are reported not unspent on a retry,
     * i.e. after at least one prior split attempt. Distinct code lets clients look
     * up the prior send's keep_token rather than treating it as the generic
     * not-unspent error.
     */
    public static final String ERROR_CODE_PHANTOM_SPEND = "PHANTOM_SPEND";

    /**
     * Error code set when the wallet's split reports that pre-swap keep
     * blindings have already been signed by the mint. The send is routed to
     * orphan recovery.
     */
    public static final String ERROR_CODE_PRIOR_SWAP_SIGNED = "PRIOR_SWAP_SIGNED";

    /**
     * Error code set when the split fails because the mint reports the source
     * proofs as already used. This is a permanent failure for the voucher;
     * the send is transitioned to {@link SendState#FAILED}.
     */
    @Deprecated(since = "015")
    public static final String ERROR_CODE_SPLIT_PROOFS_SPENT = "SPLIT_PROOFS_SPENT";

    private final SendStateMachine stateMachine;
    private final SendSagaOrchestrator sagaOrchestrator;
    private final VoucherSendJdbcRepository sendRepository;
    private final WalletPortAdapter walletPortAdapter;
    private final ApplicationEventPublisher eventPublisher;
    private final AtomicSendProperties properties;
    private final AtomicSendMetrics metrics;
    private final DmPublisher dmPublisher;
    /**
     * These three collaborators may be absent. Their absence disables incoming notifications,
     * orphan recovery and recipient push respectively.
     */
    private final Optional<IncomingNotificationService> incomingNotifications;
    private final Optional<OrphanedSwapRecoveryService> orphanedSwapRecovery;
    private final Optional<PushNotificationService> pushNotifications;

    /**
     * Construct the service with all collaborators.
     */
    public AtomicSendService(
            SendStateMachine stateMachine,
            SendSagaOrchestrator sagaOrchestrator,
            @Qualifier("jdbcVoucherSendRepository") VoucherSendJdbcRepository sendRepository,
            WalletPortAdapter walletPortAdapter,
            ApplicationEventPublisher eventPublisher,
            AtomicSendProperties properties,
            AtomicSendMetrics metrics,
            DmPublisher dmPublisher,
            Optional<IncomingNotificationService> incomingNotifications,
            Optional<OrphanedSwapRecoveryService> orphanedSwapRecovery,
            Optional<PushNotificationService> pushNotifications) {
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.sendRepository = sendRepository;
        this.walletPortAdapter = walletPortAdapter;
        this.eventPublisher = eventPublisher;
        this.properties = properties;
        this.metrics = metrics;
        this.dmPublisher = dmPublisher;
        this.incomingNotifications = incomingNotifications;
        this.orphanedSwapRecovery = orphanedSwapRecovery;
        this.pushNotifications = pushNotifications;

        // Log the selected publisher bean's simple class name plus which
        // optional collaborators are wired, so the boot log shows the
        // effective configuration.
        log.info("atomic_send_service_created dm_publisher_type={} incoming_notifications={} d_a_recovery={} push_notifications={}",
                dmPublisher.getClass().getSimpleName(),
                incomingNotifications.isPresent() ? "enabled" : "disabled",
                orphanedSwapRecovery.isPresent() ? "enabled" : "disabled",
                pushNotifications.isPresent() ? "enabled" : "disabled");
    }

    /**
     * Initiate a new atomic send operation.
     *
     * <p>This method creates a send in {@link SendState#INITIATED} state and
     * immediately publishes a work-available event for async processing.</p>
     *
     * @param request the send request containing recipient, amount, and token
     * @param senderPubkey the sender's Nostr public key
     * @param idempotencyKey client-provided key for dedup
     * @return the send response with initial status
     */
    @Override
    public AtomicSendResponse initiate(AtomicSendInitRequest request, String senderPubkey,
                                        String idempotencyKey) {
        log.info("atomic_send_initiate sender={} recipient={} amount={} idempotency_key={}",
                truncatePubkey(senderPubkey), truncatePubkey(request.recipientPubkey()),
                request.amount(), idempotencyKey);

        // ── Bundle metadata validation ──
        // If ANY of the 5 bundle fields are present they must be ALL present,
        // and the bundle_part_id invariant `"${bundle_id}:${bundle_part_index}"`
        // must hold.
        validateBundleMetadata(request);

        // Resolve effective bundle_id: either from request, or synthesized so
        // sends in the same 10-second window share one bundle_id.
        String effectiveBundleId = request.bundleId();
        // The source is logged so a synthesized bundle_id can be told apart from one the client
        // supplied.
        String bundleIdSource = effectiveBundleId != null ? "request" : "synthesized";
        if (effectiveBundleId == null) {
            // Integer division floors the time to the window start. With a 10-second window, epoch
            // seconds 123450 through 123459 all give 123450, while 123460 starts a new window. Two
            // sends one second apart can therefore fall into different bundles.
            long windowStart = (Instant.now().getEpochSecond() / SYNTHETIC_BUNDLE_WINDOW_SECONDS)
                    * SYNTHETIC_BUNDLE_WINDOW_SECONDS;
            // sha256(sender ':' recipient ':' face_unit ':' window) truncated to 32 hex chars
            String material = senderPubkey + ":" + request.recipientPubkey()
                    + ":" + request.faceUnit() + ":" + windowStart;
            // This keeps 32 of the 64 hex digits (128 of 256 bits). Sends from the same sender, to
            // the same recipient, in the same face unit and in the same window share a bundle_id.
            // A null recipient or face unit enters the material as the text "null".
            effectiveBundleId = sha256Hex(material).substring(0, 32);
        }
        log.info("atomic_send_bundle_id sender={} recipient={} bundle_id={} source={}",
                truncatePubkey(senderPubkey), truncatePubkey(request.recipientPubkey()),
                effectiveBundleId, bundleIdSource);

        // Check idempotency
        if (idempotencyKey != null) {
            Optional<VoucherSendJdbcRepository.VoucherSend> existing =
                    sendRepository.findByIdempotencyKey(idempotencyKey);
            if (existing.isPresent()) {
                var send = existing.get();
                // Verify request hash matches (sender, recipient, amount, voucher, memo)
                String requestHash = computeRequestHash(request, senderPubkey);
                // The stored and new hashes are compared with MessageDigest.isEqual. A stored row
                // with a null request hash skips the comparison and returns the existing send.
                if (send.requestHash() != null && !java.security.MessageDigest.isEqual(
                        send.requestHash().getBytes(StandardCharsets.UTF_8),
                        requestHash.getBytes(StandardCharsets.UTF_8))) {
                    throw new IdempotencyMismatchException(
                            "Idempotency key already used with different request parameters");
                }
                log.info("atomic_send_idempotent_return send_id={} key={}", send.sendId(), idempotencyKey);
                // A duplicate request returns the stored send's current status without saving a
                // row or publishing another work event.
                return buildStatusResponse(send);
            }
        }

        // Check for concurrent active send on same voucher
        if (request.voucherId() != null) {
            Optional<VoucherSendJdbcRepository.VoucherSend> activeSend =
                    sendRepository.findActiveByVoucherId(request.voucherId());
            if (activeSend.isPresent()) {
                throw new ConcurrentSendException(
                        "An active send already exists for voucher " + request.voucherId()
                                + " (send_id=" + activeSend.get().sendId() + ")");
            }
        }

        // Generate send ID
        String sendId = "as_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        // Compute metadata
        String requestHash = computeRequestHash(request, senderPubkey);
        String tokenFingerprint = computeTokenFingerprint(request.token());

        // Set expiry
        Instant now = Instant.now();
        Instant expiresAt = now.plus(properties.getSendExpiry());

        // Create send record
        var send = VoucherSendJdbcRepository.VoucherSend.builder()
                .sendId(sendId)
                .senderPubkey(senderPubkey)
                .recipientPubkey(request.recipientPubkey())
                .sourceToken(request.token())
                .amount(request.amount())
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .faceDecimals(request.faceDecimals())
                .voucherId(request.voucherId())
                .memo(request.memo())
                .paymentRequestId(request.paymentRequestId())
                .issuerId(request.issuerId())
                .backingStrategy(request.backingStrategy())
                .status(SendState.INITIATED.name())
                .currentState(SendState.INITIATED.name())
                .version(1)
                .retryCount(0)
                .expiresAt(expiresAt)
                .voucherExpiresAt(request.expiresAt() != null ? Instant.ofEpochSecond(request.expiresAt()) : null)
                .bundleId(effectiveBundleId)
                .bundleTotal(request.bundleTotal())
                .bundlePartIndex(request.bundlePartIndex())
                .bundlePartCount(request.bundlePartCount())
                .bundlePartId(request.bundlePartId())
                .bundleAttempt(request.bundleAttempt())
                .witnesses(request.witnesses())
                .lastStateChangeAt(now)
                .idempotencyKey(idempotencyKey)
                .requestHash(requestHash)
                .tokenFingerprint(tokenFingerprint)
                .createdAt(now)
                .updatedAt(now)
                // Full-send flag starts FALSE; the split result sets the real value.
                .fullSend(false)
                .build();

        // The row is saved before the work event is published. processSendWork looks the row up by
        // id, and it logs and returns if the row is not found.
        sendRepository.save(send);
        metrics.recordSendInitiated();
        metrics.recordAmount(request.amount());

        // Publish work-available event for async processing
        eventPublisher.publishEvent(new SendWorkAvailableEvent(sendId));

        log.info("atomic_send_initiated send_id={} sender={} recipient={} amount={} expires_at={}",
                sendId, truncatePubkey(senderPubkey), truncatePubkey(request.recipientPubkey()),
                request.amount(), expiresAt);

        // The response is built from the object just saved, so it reports INITIATED even if the
        // worker has already moved on.
        return buildStatusResponse(send);
    }

    /**
     * Get the current status of a send operation.
     *
     * @param sendId the send ID
     * @return the send status, or empty if not found
     */
    public Optional<AtomicSendResponse> getStatus(String sendId) {
        return sendRepository.findById(sendId)
                .map(this::buildStatusResponse);
    }

    /**
     * Get send status with ownership check.
     *
     * @param sendId the send ID
     * @param senderPubkey the requesting sender's pubkey
     * @return the send status, or empty if not found or not owned by the sender
     */
    @Override
    public Optional<AtomicSendResponse> getStatus(String sendId, String senderPubkey) {
        // A send owned by someone else gives the same empty result as a missing send.
        return sendRepository.findById(sendId)
                .filter(send -> send.senderPubkey().equals(senderPubkey))
                .map(this::buildStatusResponse);
    }

    /**
     * Acknowledge that the sender has safely stored the keep_token.
     *
     * @param sendId the send ID
     * @param senderPubkey the sender's pubkey (for ownership check)
     */
    @Override
    public void ackKeepToken(String sendId, String senderPubkey) {
        // This throws SendNotFoundException or UnauthorizedSendException before anything is
        // written.
        requireOwnedSend(sendId, senderPubkey);
        sendRepository.ackKeepToken(sendId);
        log.info("atomic_send_ack_keep_token send_id={} sender={}", sendId, truncatePubkey(senderPubkey));
    }

    /**
     * Cancel a send that has not yet started splitting.
     *
     * <p>Only valid when state is INITIATED. Transitions to CANCELLED.</p>
     *
     * @param sendId the send ID
     * @param senderPubkey the sender's pubkey
     * @param idempotencyKey idempotency key for request deduplication
     * @return updated send response
     * @throws InvalidSendStateException if state is not INITIATED
     */
    @Override
    public AtomicSendResponse cancel(String sendId, String senderPubkey, String idempotencyKey) {
        var send = requireOwnedSend(sendId, senderPubkey);

        // valueOf throws IllegalArgumentException for a stored state name SendState does not
        // define.
        SendState currentState = SendState.valueOf(send.currentState());
        if (currentState != SendState.INITIATED) {
            throw new InvalidSendStateException(
                    "Cannot cancel send in state " + currentState + " (only INITIATED is cancellable)");
        }

        // The state read above is passed as the expected from-state.
        stateMachine.transition(sendId, SendState.INITIATED, SendState.CANCELLED,
                SendStateTransition.CANCEL, TransitionActor.USER);

        metrics.recordSendCancelled();
        log.info("atomic_send_cancelled send_id={} sender={}", sendId, truncatePubkey(senderPubkey));

        // Re-fetch to get updated state
        return sendRepository.findById(sendId)
                .map(this::buildStatusResponse)
                .orElseThrow(() -> new SendNotFoundException("Send not found after cancel: " + sendId));
    }

    /**
     * Reclaim a send in TOKEN_HELD or DM failure states.
     *
     * <p>Redeems the send_token back to the sender's own pubkey via the wallet,
     * then transitions to RECLAIMED and clears the server-side send_token.</p>
     *
     * @param sendId the send ID
     * @param senderPubkey the sender's pubkey
     * @param idempotencyKey idempotency key for request deduplication
     * @return updated send response
     */
    @Override
    public AtomicSendResponse reclaim(String sendId, String senderPubkey, String idempotencyKey) {
        var send = requireOwnedSend(sendId, senderPubkey);

        SendState currentState = SendState.valueOf(send.currentState());
        if (!currentState.isReclaimable()) {
            throw new InvalidSendStateException(
                    "Cannot reclaim send in state " + currentState
                            + " (reclaimable states: TOKEN_HELD, DM_ERROR, DM_RETRY_PENDING, RECLAIM_READY)");
        }

        // Attempt to reclaim token via wallet
        String sendToken = send.sendToken();
        // A null or blank send_token fails the reclaim with no wallet call and no state change.
        if (sendToken != null && !sendToken.isBlank()) {
            try {
                // The wallet receive runs before any state change. A failure here leaves both the
                // state and the stored send_token untouched.
                walletPortAdapter.receive(ReceiveRequest.builder()
                        .token(sendToken)
                        .callerPubkey(senderPubkey)
                        .build());
            } catch (UnsupportedOperationException e) {
                // Wallet receive endpoint not available — fail without a state change
                throw new ReclaimFailedException("Reclaim requires HTTP receive endpoint which is not yet available. " +
                        "Send token is preserved server-side for manual recovery. send_id=" + sendId);
            } catch (Exception e) {
                // Any other wallet failure is rethrown carrying only its message, and the state is
                // left unchanged.
                throw new ReclaimFailedException("Reclaim failed for send " + sendId + ": " + e.getMessage());
            }

            // Determine transition based on current state
            SendStateTransition transition = switch (currentState) {
                case TOKEN_HELD -> SendStateTransition.RECLAIM_FROM_TOKEN_HELD;
                case DM_ERROR -> SendStateTransition.RECLAIM_FROM_DM_ERROR;
                case DM_RETRY_PENDING -> SendStateTransition.RECLAIM_FROM_DM_RETRY;
                case RECLAIM_READY -> SendStateTransition.RECLAIM_FROM_READY;
                default -> throw new InvalidSendStateException("Unexpected reclaimable state: " + currentState);
            };

            stateMachine.transition(sendId, currentState, SendState.RECLAIMED,
                    transition, TransitionActor.USER);

            // Clear server-side send_token
            sendRepository.clearSendToken(sendId);

            metrics.recordReclaim("success");
            log.info("atomic_send_reclaimed send_id={} sender={} from_state={}",
                    sendId, truncatePubkey(senderPubkey), currentState);
        } else {
            throw new ReclaimFailedException("No send_token available for reclaim on send " + sendId);
        }

        return sendRepository.findById(sendId)
                .map(this::buildStatusResponse)
                .orElseThrow(() -> new SendNotFoundException("Send not found after reclaim: " + sendId));
    }

    /**
     * Get send history for a sender.
     *
     * @param senderPubkey the sender's pubkey
     * @param limit maximum results
     * @param offset pagination offset
     * @return list of send responses
     */
    @Override
    public List<AtomicSendResponse> history(String senderPubkey, int limit, int offset) {
        return sendRepository.findBySenderPubkey(senderPubkey, limit, offset).stream()
                .map(this::buildStatusResponse)
                .toList();
    }

    // ── Orphan recovery hook ──────────────────────────────────────────────────

    /**
     * Recovery hook for a send whose swap output could not be persisted.
     *
     * <p>When an {@link OrphanedSwapRecoveryService} is available, delegates to it and
     * logs the outcome. Otherwise emits a structured warning and a metric only; the
     * send's state is not changed here.</p>
     *
     * @param sendId the send whose swap output could not be persisted
     */
    public void recoverOrphanedOutputProofs(String sendId) {
        // Here the recovery outcome is only logged; unlike runOrphanRecovery, DM delivery is not
        // re-driven.
        if (orphanedSwapRecovery.isPresent()) {
            OrphanedSwapRecoveryService.Outcome outcome = orphanedSwapRecovery.get().recover(sendId);
            log.info("atomic_send_orphan_recover_invoked send_id={} outcome={}", sendId, outcome);
            return;
        }

        // No recovery service wired: surface the orphan via log + counter only.
        log.warn("atomic_send_orphan_recover_no_orchestrator send_id={} — recording counter only",
                sendId);
        metrics.recordSplitSwappedButUnpersisted();
    }

    // ── Async state machine processors ────────────────────────────────────────

    /**
     * Process a send work-available event.
     *
     * <p>Routes to the appropriate processor based on current state.</p>
     *
     * @param sendId the send ID
     */
    public void processSendWork(String sendId) {
        log.info("atomic_send_process_work send_id={}", sendId);

        Optional<VoucherSendJdbcRepository.VoucherSend> optSend = sendRepository.findById(sendId);
        if (optSend.isEmpty()) {
            log.warn("atomic_send_work_not_found send_id={}", sendId);
            return;
        }

        var send = optSend.get();
        SendState currentState = SendState.valueOf(send.currentState());

        switch (currentState) {
            case INITIATED -> {
                // Begin split
                stateMachine.transition(sendId, SendState.INITIATED, SendState.SPLITTING,
                        SendStateTransition.START_SPLIT, TransitionActor.SYSTEM);
                // The split runs synchronously on this thread right after the transition.
                processSplit(sendId);
            }
            case SPLITTING -> {
                // ── Crash recovery: ──
                // A row found in SPLITTING may have pre-swap blinding rows
                // persisted before the interruption, in which case the mint
                // may already have committed the swap.
                //
                // Decision tree:
                //   - blinding rows PRESENT and recovery service wired →
                //     delegate to the orphaned-swap recovery service
                //   - otherwise → transition to SPLIT_ERROR so the split
                //     is retried normally
                boolean hasBlinding = !sendRepository.loadPreSwapBlinding(sendId).isEmpty();
                // When blinding rows exist but no recovery service is wired, this falls through to
                // the SPLIT_ERROR path.
                if (hasBlinding && orphanedSwapRecovery.isPresent()) {
                    log.warn("atomic_send_crash_recovery_d_a send_id={} pre_swap_blinding_rows=present — invoking D-A recovery",
                            sendId);
                    OrphanedSwapRecoveryService.Outcome outcome =
                            orphanedSwapRecovery.get().recover(sendId);
                    log.info("atomic_send_crash_recovery_d_a_outcome send_id={} outcome={}",
                            sendId, outcome);
                    return;
                }

                log.warn("atomic_send_crash_recovery send_id={} found_state=SPLITTING blinding_rows=absent — transitioning to SPLIT_ERROR for retry",
                        sendId);
                stateMachine.transition(sendId, SendState.SPLITTING, SendState.SPLIT_ERROR,
                        SendStateTransition.SPLIT_FAILED, TransitionActor.SYSTEM,
                        "Crash recovery: row found pinned in SPLITTING (no D-A blinding)");
                sendRepository.updateLastErrorCode(sendId, "SPLIT_CRASH_RECOVERED");
                // Backoff is based on the retry_count from the snapshot; this branch does not
                // increment it.
                computeAndSetNextRetryAt(sendId, send.retryCount());
            }
            case SPLIT_ERROR -> {
                // When the retry budget is exhausted and pre-swap blindings
                // are present, hand off to orphan recovery instead of the
                // terminal FAILED transition. Otherwise retry or give up.
                if (send.retryCount() >= properties.getMaxRetries()) {
                    // True means orphan recovery took the row. break leaves the switch without the
                    // FAILED transition.
                    if (handOffExhaustedSplitToRecovery(send, TransitionActor.SYSTEM)) {
                        break;
                    }
                    log.warn("atomic_send_split_retries_exhausted send_id={} retries={}",
                            sendId, send.retryCount());
                    stateMachine.transition(sendId, SendState.SPLIT_ERROR, SendState.FAILED,
                            SendStateTransition.SPLIT_GIVE_UP, TransitionActor.SYSTEM,
                            "Split retries exhausted after " + send.retryCount() + " attempts");
                    metrics.recordSendFailed();
                    break;
                }
                // The counter is raised before the split runs, so the retry's processSplit reads a
                // retry_count above zero. That is what makes a source-proof rejection on a retry
                // come out as PHANTOM_SPEND rather than SOURCE_PROOFS_NOT_UNSPENT.
                sendRepository.incrementRetryCount(sendId);
                stateMachine.transition(sendId, SendState.SPLIT_ERROR, SendState.SPLITTING,
                        SendStateTransition.SPLIT_RETRY, TransitionActor.SYSTEM);
                processSplit(sendId);
            }
            case TOKEN_HELD -> {
                // Begin DM delivery
                processDmDelivery(sendId);
            }
            case DM_ERROR -> {
                // Retry budget exhausted: park in DM_RETRY_PENDING with backoff.
                if (send.retryCount() >= properties.getMaxRetries()) {
                    log.warn("atomic_send_dm_retries_exhausted send_id={} retries={}",
                            sendId, send.retryCount());
                    stateMachine.transition(sendId, SendState.DM_ERROR, SendState.DM_RETRY_PENDING,
                            SendStateTransition.DM_SCHEDULE_RETRY, TransitionActor.SYSTEM);
                    // The count here is already at or above maxRetries, so each park waits at
                    // least as long as the last one until maxBackoff is reached.
                    computeAndSetNextRetryAt(sendId, send.retryCount());
                    break;
                }
                sendRepository.incrementRetryCount(sendId);
                stateMachine.transition(sendId, SendState.DM_ERROR, SendState.TOKEN_HELD,
                        SendStateTransition.DM_RETRY_FROM_ERROR, TransitionActor.SYSTEM);
                processDmDelivery(sendId);
            }
            case DM_RETRY_PENDING -> {
                // Retry DM delivery
                sendRepository.incrementRetryCount(sendId);
                stateMachine.transition(sendId, SendState.DM_RETRY_PENDING, SendState.TOKEN_HELD,
                        SendStateTransition.DM_RETRY, TransitionActor.SYSTEM);
                processDmDelivery(sendId);
            }
            case DM_SENT -> {
                // Finalize: transition to COMPLETED, clear send_token
                finalizeSend(sendId);
            }
            default -> {
                // This covers terminal states and any state without a handler here; the row is
                // left unchanged.
                log.debug("atomic_send_work_no_action send_id={} state={}", sendId, currentState);
            }
        }
    }

    /**
     * Process the token split phase.
     *
     * <p>Delegates to the wallet's voucher split and transitions
     * to TOKEN_HELD on success, or to SPLIT_ERROR / FAILED on failure.</p>
     *
     * @param sendId the send ID
     */
    public void processSplit(String sendId) {
        // The split timer is recorded only on success.
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_send_split_start send_id={}", sendId);

        Optional<VoucherSendJdbcRepository.VoucherSend> optSend = sendRepository.findById(sendId);
        if (optSend.isEmpty()) {
            log.error("atomic_send_split_not_found send_id={}", sendId);
            return;
        }

        var send = optSend.get();
        // The attempt time is stamped before the wallet call, so it is recorded even when the call
        // throws.
        sendRepository.updateSplitAttemptedAt(sendId);

        // Any exception raised in this block lands in the catch below. That includes the
        // IllegalStateException from validateSplitResponse and errors from the state transition.
        // When the row has no face value, the split is requested for the amount.
        try {
            // Build split request
            VoucherSplitRequest splitRequest = VoucherSplitRequest.builder()
                    .token(send.sourceToken())
                    .sendFaceValue(send.faceValue() != null ? send.faceValue() : send.amount())
                    .memo(send.memo())
                    .allowSwap(true)
                    // Pass send_id through to the wallet's split.
                    .sendId(sendId)
                    .build();

            // Install the send's witnesses on the calling thread for the
            // duration of the split. Always clear in finally so the
            // ThreadLocal does not leak across pooled threads.
            RequestScopedWitnesses.install(send.witnesses());
            VoucherSplitResponse splitResponse;
            try {
                splitResponse = walletPortAdapter.executeVoucherSplit(splitRequest);
            } finally {
                RequestScopedWitnesses.clear();
            }

            // ── Invariants asserted: full-send shape ──
            //   - send_token must be present (else we have no voucher to DM)
            //   - if is_full_send == true → keep_token must be null and
            //     keep_face_value must be 0
            //   - if is_full_send == false → keep_token must be present and
            //     keep_face_value > 0
            //   - send_face_value must echo what we requested
            validateSplitResponse(sendId, splitResponse, splitRequest.sendFaceValue());

            // Update send with split results. The backing strategy reported by
            // the wallet takes precedence; otherwise the row's existing value
            // is kept.
            String backingStrategy = splitResponse.backingStrategy() != null
                    ? splitResponse.backingStrategy().name()
                    : send.backingStrategy();
            // On a full send the keep_face_value is stored as null. validateSplitResponse has
            // already checked that it is 0.
            sendRepository.updateSplitResult(
                    sendId,
                    splitResponse.sendToken(),
                    splitResponse.keepToken(),
                    splitResponse.isFullSend() ? null : splitResponse.keepFaceValue(),
                    splitResponse.isFullSend(),
                    backingStrategy,
                    splitResponse.sentVoucherId()
            );

            // Consume the witnesses once the split has succeeded.
            sendRepository.clearWitnesses(sendId);

            // Transition to TOKEN_HELD
            stateMachine.transition(sendId, SendState.SPLITTING, SendState.TOKEN_HELD,
                    SendStateTransition.SPLIT_COMPLETED, TransitionActor.SYSTEM);

            metrics.recordSplit("success");
            metrics.timeSplit(timer);
            log.info("atomic_send_split_completed send_id={} is_full_send={}",
                    sendId, splitResponse.isFullSend());

            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.SPLIT_TOKEN,
                    SendSagaOrchestrator.StepResult.success(SendSagaOrchestrator.SagaStep.SPLIT_TOKEN));

            // Chain: automatically start DM delivery
            processDmDelivery(sendId);

        } catch (Exception e) {
            log.error("atomic_send_split_failed send_id={} error={}", sendId, e.getMessage(), e);

            // If the wallet rejected the split because pre-swap keep
            // blindings have already been signed, the prior swap committed
            // remotely. Record the error code and hand off to orphan
            // recovery (which leaves the row in SPLITTING when no recovery
            // service is wired).
            PriorSwapSignedException priorSwapEx =
                    unwrap(e, PriorSwapSignedException.class);
            // The order of the checks matters. A signed prior swap is tested first, then a typed
            // source-proof rejection, then the message markers, and only then the generic retry
            // path. A cause chain that holds more than one of these is classified by the earliest
            // match.
            if (priorSwapEx != null) {
                log.warn("atomic_send_split_prior_swap_signed send_id={} signed={} — routing to D-A recovery",
                        sendId, priorSwapEx.getSigned());
                sendRepository.updateLastErrorCode(sendId, ERROR_CODE_PRIOR_SWAP_SIGNED);
                // This branch makes no FAILED or SPLIT_ERROR transition and schedules no retry.
                // The row stays in SPLITTING unless the recovery service moves it, and the split
                // timer is not recorded.
                runOrphanRecovery(sendId);
                return;
            }

            // The wallet rejected the split because the source voucher's
            // proofs are not unspent at the mint. Fail permanently.
            SourceProofsNotUnspentException sourceProofsEx = unwrapSourceProofsNotUnspent(e);
            if (sourceProofsEx != null) {
                // retry_count tells us which side of the prior-attempt boundary we are on:
                //   retry_count == 0  → first attempt on this send
                //   retry_count  > 0  → at least one prior attempt was made
                String errorCode = send.retryCount() > 0
                        ? ERROR_CODE_PHANTOM_SPEND
                        : ERROR_CODE_SOURCE_PROOFS_NOT_UNSPENT;
                String reason = send.retryCount() > 0
                        ? "Saga's prior split attempt spent the source proofs but did not commit locally. Recover the prior send_id's keep_token; do NOT retry split."
                        : "Source voucher proofs are not unspent at the mint. Pick a different voucher and trigger client-side reconciliation (Defense D).";
                sendRepository.updateLastErrorCode(sendId, errorCode);
                // The not-unspent counter counts only first-attempt rejections, not PHANTOM_SPEND.
                if (errorCode.equals(ERROR_CODE_SOURCE_PROOFS_NOT_UNSPENT)) {
                    metrics.recordSourceProofsNotUnspent();
                }
                // A failing transition is logged, and the failure metric and log still follow, so
                // the error code stays recorded even if the state did not move.
                try {
                    stateMachine.transition(sendId, SendState.SPLITTING, SendState.FAILED,
                            SendStateTransition.SPLIT_GIVE_UP, TransitionActor.SYSTEM,
                            reason);
                } catch (Exception transitionError) {
                    log.error("atomic_send_split_transition_failed send_id={} error={}",
                            sendId, transitionError.getMessage());
                }
                metrics.recordSendFailed();
                log.warn("atomic_send_split_permanent_failure send_id={} retry_count={} error_code={}",
                        sendId, send.retryCount(), errorCode);
                return;
            }

            // Permanent failures: skip stepwise retry. If the mint reports
            // the source proofs are already spent, retrying will just hit
            // the same wall — give up on the first attempt so the saga
            // ends in FAILED with the right error code.
            String errorMessage = String.valueOf(e.getMessage());
            boolean permanentSpent = errorMessage != null && (
                    errorMessage.contains("verify_proof_already_used_error")
                            || errorMessage.toLowerCase().contains("proof already used"));
            if (permanentSpent) {
                // The deprecated code is still written on this path.
                sendRepository.updateLastErrorCode(sendId, ERROR_CODE_SPLIT_PROOFS_SPENT);
                try {
                    stateMachine.transition(sendId, SendState.SPLITTING, SendState.FAILED,
                            SendStateTransition.SPLIT_GIVE_UP, TransitionActor.SYSTEM,
                            "Source voucher proofs have already been spent at the mint. "
                                    + "Client should clear this voucher from local storage and recover any keep_token from a prior send.");
                } catch (Exception transitionError) {
                    log.error("atomic_send_split_transition_failed send_id={} error={}",
                            sendId, transitionError.getMessage());
                }
                metrics.recordSendFailed();
                log.warn("atomic_send_split_permanent_failure send_id={} reason=proofs_already_spent", sendId);
                return;
            }

            sendRepository.updateLastErrorCode(sendId, "SPLIT_ERROR");

            // Transition to SPLIT_ERROR
            try {
                stateMachine.transition(sendId, SendState.SPLITTING, SendState.SPLIT_ERROR,
                        SendStateTransition.SPLIT_FAILED, TransitionActor.SYSTEM,
                        e.getMessage());
            } catch (Exception transitionError) {
                log.error("atomic_send_split_transition_failed send_id={} error={}",
                        sendId, transitionError.getMessage());
            }

            metrics.recordSplit("failure");

            // After this, the row is re-read so the backoff uses the stored retry count. If the
            // row is missing, no retry is scheduled.
            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.SPLIT_TOKEN,
                    SendSagaOrchestrator.StepResult.failure(
                            SendSagaOrchestrator.SagaStep.SPLIT_TOKEN, e));

            // Schedule retry
            sendRepository.findById(sendId).ifPresent(s ->
                    computeAndSetNextRetryAt(sendId, s.retryCount()));
        }
    }

    /**
     * Process the DM delivery phase.
     *
     * <p>Sends the sender's token to the recipient via the configured
     * {@link DmPublisher} and transitions the state machine:</p>
     * <ul>
     *   <li>Published → persist the {@code dm_event_id}, transition
     *       TOKEN_HELD → DM_SENT and finalize the send.</li>
     *   <li>Error result → record the reported error code on the send row
     *       and transition TOKEN_HELD → DM_ERROR.</li>
     *   <li>Any runtime exception thrown by the publisher → treated as
     *       {@code DM_ERROR} so the send does not stay in TOKEN_HELD.</li>
     * </ul>
     *
     * @param sendId the send ID
     */
public void processDmDelivery(String sendId) {
Timer.Sample timer = metrics.startTimer();
log.info("atomic_send_dm_delivery_start send_id={}", sendId);

// The attempt time is stamped before the row is read, even when the row turns out to be missing.
sendRepository.updateDmAttemptedAt(sendId);

// Fetch the row to assemble the DM publish request, including bundle
// metadata and sent_voucher_id.
var sendOpt = sendRepository.findById(sendId);
if (sendOpt.isEmpty()) {
log.error("atomic_send_dm_delivery_row_missing send_id={}", sendId);
// transitionToDmError still attempts TOKEN_HELD to DM_ERROR on a missing row, and it only logs if
// that throws.
transitionToDmError(sendId, "SEND_ROW_MISSING", "voucher_send row not found");
metrics.recordDm("failure");
return;
}
var send = sendOpt.get();

DmPublisher.PublishRequest request;
try {
// An IllegalArgumentException while building the request is mapped to INVALID_DM_REQUEST instead
// of reaching the publisher.
request = new DmPublisher.PublishRequest(
sendId,
send.senderPubkey(),
send.recipientPubkey(),
send.sendToken(),
send.memo(),
send.faceValue(),
send.faceUnit(),
send.faceDecimals(),
send.amount(),
send.issuerId(),
send.voucherExpiresAt() != null ? send.voucherExpiresAt().getEpochSecond() : null,
send.bundleId(),
send.bundleTotal(),
send.bundlePartIndex(),
send.bundlePartCount(),
send.bundlePartId(),
send.bundleAttempt(),
send.sentVoucherId(),
send.paymentRequestId()
);
} catch (IllegalArgumentException e) {
log.error("atomic_send_dm_delivery_invalid_request send_id={} error={}", sendId, e.getMessage());
transitionToDmError(sendId, "INVALID_DM_REQUEST", e.getMessage());
metrics.recordDm("failure");
return;
}

DmPublisher.PublishResult result;
try {
// Only RuntimeException is caught here. A published result and an error result are handled by the
// branches below.
result = dmPublisher.publish(request);
} catch (RuntimeException e) {
// A throwing publisher still moves the send to DM_ERROR so it
// doesn't get stranded in TOKEN_HELD.
log.error("atomic_send_dm_publisher_threw send_id={} error={}", sendId, e.getMessage(), e);
transitionToDmError(sendId, "DM_PUBLISHER_THREW", e.getMessage());
metrics.recordDm("failure");
sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.DELIVER_DM,
SendSagaOrchestrator.StepResult.failure(
SendSagaOrchestrator.SagaStep.DELIVER_DM, e));
return;
}

if (result.isPublished()) {
// The dm_event_id is written before the transition. If the transition then fails, the row keeps
// the event id while it stays in TOKEN_HELD.
sendRepository.updateDmEventId(sendId, result.dmEventId());

try {
stateMachine.transition(sendId, SendState.TOKEN_HELD, SendState.DM_SENT,
SendStateTransition.DM_PUBLISHED, TransitionActor.SYSTEM);
} catch (Exception transitionError) {
// On this path the send is not moved to DM_ERROR and no saga progress is logged. The DM has been
// published, but the row keeps its current state.
log.error("atomic_send_dm_transition_published_failed send_id={} error={}",
sendId, transitionError.getMessage());
metrics.recordDm("failure");
return;
}

metrics.recordDm("success");
metrics.timeDmDelivery(timer);

sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.DELIVER_DM,
SendSagaOrchestrator.StepResult.success(
SendSagaOrchestrator.SagaStep.DELIVER_DM));
log.info("atomic_send_dm_delivery_published send_id={} dm_event_id={} relay_urls={}",
sendId, result.dmEventId(), result.relayUrls());

// Chain: finalize the send (DM_SENT → COMPLETED) before the
// recipient-side notifications below, whose failures are caught
// and only logged.
finalizeSend(sendId);

// ── Recipient-side notification emit ──
incomingNotifications.ifPresent(svc -> {
try {
int decimals = (send.faceDecimals() != null)
? send.faceDecimals()
: 2; // default when the row has no face decimals
long minorUnits = (send.faceValue() != null)
? send.faceValue()
: 0L; // fallback when the row has no face value
IncomingNotificationEnvelope env =
svc.buildPendingEnvelope(
send.recipientPubkey(),
send.senderPubkey(),
result.dmEventId(),
send.faceUnit(),
decimals,
minorUnits,
send.bundleId(),
send.paymentRequestId(),
send.bundleTotal(),
send.bundlePartCount()
);
svc.publish(env);
log.info("atomic_send_incoming_notification_emitted send_id={} notification_id={} recipient={} bundle_id={}",
sendId, env.notificationId(),
send.recipientPubkey() != null
? send.recipientPubkey().substring(0, Math.min(8, send.recipientPubkey().length()))
: "null",
send.bundleId());
} catch (RuntimeException e) {
// Orchestration must not fail because the emit failed.
log.warn("atomic_send_incoming_notification_emit_failed send_id={} error={}",
sendId, e.getMessage());
}
});

// ── Recipient push surface (opt-in) ──
//
// Fire-and-forget like the incoming-notification emit above:
// orchestration MUST NOT fail because a push send failed.
pushNotifications.ifPresent(push -> {
try {
// Both notification blocks use the row snapshot read before publishing, so nothing changed by
// finalizeSend is visible to them. They run whether or not finalizeSend succeeded.
push.notifyVoucherReceived(
    send.recipientPubkey(),
    truncatePubkey(send.senderPubkey()),
    send.faceValue() != null
        ? BigDecimal.valueOf(send.faceValue())
        : null,
    send.faceUnit(),
    null,                // voucherId
    send.memo());        // message — the send's memo
log.info("atomic_send_recipient_push_emitted send_id={} recipient={}",
    sendId, truncatePubkey(send.recipientPubkey()));
} catch (RuntimeException e) {
log.warn("atomic_send_recipient_push_failed send_id={} error={}",
    sendId, e.getMessage());
}
});
} else {
// Null code or message from the publisher fall back to generic text, so the row always gets a
// non-null error code.
String errorCode = result.errorCode() != null ? result.errorCode() : "DM_ERROR";
String errorMessage = result.errorMessage() != null ? result.errorMessage() : "publisher returned ERROR";
log.warn("atomic_send_dm_delivery_error send_id={} error_code={} error_message={}",
sendId, errorCode, errorMessage);

transitionToDmError(sendId, errorCode, errorMessage);

metrics.recordDm("failure");

sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.DELIVER_DM,
SendSagaOrchestrator.StepResult.failure(
SendSagaOrchestrator.SagaStep.DELIVER_DM,
new RuntimeException(errorCode + ": " + errorMessage)));
}
}

/**
 * Move a send to {@link SendState#DM_ERROR} with the supplied error code +
 * message. A failing transition is caught and logged so it cannot mask
 * the underlying publish failure.
 */
private void transitionToDmError(String sendId, String errorCode, String errorMessage) {
// The error code is written before the transition, so it is kept even when the transition fails.
sendRepository.updateLastErrorCode(sendId, errorCode);
try {
// The from-state is always TOKEN_HELD. Callers reach this only from processDmDelivery, which is
// entered in TOKEN_HELD.
stateMachine.transition(sendId, SendState.TOKEN_HELD, SendState.DM_ERROR,
SendStateTransition.DM_FAILED, TransitionActor.SYSTEM, errorMessage);
} catch (Exception transitionError) {
log.error("atomic_send_dm_transition_failed send_id={} error_code={} transition_error={}",
sendId, errorCode, transitionError.getMessage());
}
}

/**
 * Finalize a send operation after successful DM delivery.
 *
 * <p>Transitions to COMPLETED, clears send_token from DB, and calls the
 * recipient push and ledger hooks.</p>
 *
 * @param sendId the send ID
 */
public void finalizeSend(String sendId) {
log.info("atomic_send_finalize send_id={}", sendId);

try {
// The transition comes first. If it throws, the send_token is not cleared and the row stays in
// DM_SENT, where the DM_SENT branch of processSendWork will call finalizeSend again.
stateMachine.transition(sendId, SendState.DM_SENT, SendState.COMPLETED,
SendStateTransition.FINALIZE, TransitionActor.SYSTEM);

// Clear server-side send_token
sendRepository.clearSendToken(sendId);
sendRepository.markCompleted(sendId);

metrics.recordSendCompleted();
metrics.recordSendCompletedTotal();

sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.FINALIZE,
SendSagaOrchestrator.StepResult.success(SendSagaOrchestrator.SagaStep.FINALIZE));

notifyRecipientPush(sendId);

publishLedgerRedeemed(sendId);

log.info("atomic_send_completed send_id={}", sendId);

} catch (Exception e) {
// Any failure from the transition, the token clear, markCompleted or the hooks is only logged.
// Steps before the failing one have already taken effect.
log.error("atomic_send_finalize_failed send_id={} error={}", sendId, e.getMessage(), e);
// Errors are logged only; no transition to FAILED.
}
}

// ── Private helpers ───────────────────────────────────────────────────────

/** Bounded chase limit when walking the cause chain to find a typed Throwable. */
private static final int CAUSE_CHAIN_LIMIT = 16;

/**
 * Locate the {@link SourceProofsNotUnspentException} anywhere in the
 * throwable's cause chain, or null when absent.
 */
private static SourceProofsNotUnspentException unwrapSourceProofsNotUnspent(Throwable t) {
return unwrap(t, SourceProofsNotUnspentException.class);
}

/**
 * Walk the cause chain looking for an instance of {@code type}. Returns the
 * typed exception, or null when absent.
 * Bounded to {@link #CAUSE_CHAIN_LIMIT} frames to avoid pathological cycles.
 */
private static <T extends Throwable> T unwrap(Throwable t, Class<T> type) {
Throwable cur = t;
int i = 0;
// The walk stops after 16 frames, so a cause cycle cannot loop forever. A match deeper than 16
// levels is reported as absent.
while (cur != null && i < CAUSE_CHAIN_LIMIT) {
if (type.isInstance(cur)) {
return type.cast(cur);
}
cur = cur.getCause();
i++;
}
return null;
}

/**
 * Invoke {@link OrphanedSwapRecoveryService#recover}, then re-drive the DM
 * delivery if the outcome is {@code RECOVERED}. Used by:
 *
 * <ul>
 *   <li>{@link #processSplit} when the wallet's split throws
 *       {@link PriorSwapSignedException};</li>
 *   <li>{@link #handOffExhaustedSplitToRecovery} when the retry budget
 *       is exhausted.</li>
 * </ul>
 *
 * <p>Lost-race tolerant: {@link SendStateMachine.OptimisticLockException}
 * and {@link SendStateMachine.InvalidStateTransitionException} thrown by
 * recovery are logged at WARN and the row is left for whoever won.</p>
 */
private void runOrphanRecovery(String sendId) {
// Without a recovery service the row is not transitioned, so it stays in whatever state the caller
// left it.
if (orphanedSwapRecovery.isEmpty()) {
// No recovery service wired — leave the row in SPLITTING.
log.error("atomic_send_orphan_recover_unavailable send_id={} — left in SPLITTING for the orphan scan", sendId);
return;
}
try {
var outcome = orphanedSwapRecovery.get().recover(sendId);
log.info("atomic_send_orphan_recover_invoked send_id={} outcome={}", sendId, outcome);
if (outcome == OrphanedSwapRecoveryService.Outcome.RECOVERED) {
// DM delivery is re-driven only for the RECOVERED outcome. Every other outcome leaves the row
// where recovery put it.
processDmDelivery(sendId);
}
} catch (SendStateMachine.OptimisticLockException
 | SendStateMachine.InvalidStateTransitionException race) {
// Lost race against a concurrent writer — defer to whoever won.
log.warn("atomic_send_orphan_recover_lost_race send_id={} error={}",
sendId, race.getMessage());
} catch (RuntimeException recoveryErr) {
log.error("atomic_send_orphan_recover_failed send_id={} error={}",
sendId, recoveryErr.getMessage(), recoveryErr);
}
}

/**
 * Decide whether to hand off a retry-budget-exhausted SPLIT_ERROR row to
 * orphan recovery, or let the caller fall through to the terminal FAILED
 * transition.
 *
 * <p>The hand-off fires when pre-swap blinding rows are present for the
 * send. It transitions SPLIT_ERROR → SPLITTING and runs orphan recovery.
 * If that transition loses a race ({@link SendStateMachine.OptimisticLockException}
 * or {@link SendStateMachine.InvalidStateTransitionException}), the race is
 * logged at WARN and the row is left for whoever won.</p>
 *
 * @param send        the current row (snapshot from the worker tick)
 * @param actor       actor on the SPLIT_RETRY transition
 * @return {@code true} when the hand-off branch fired (caller must NOT
 *         fall through to the FAILED transition); {@code false}
 *         when no pre-swap blindings exist.
 */
public boolean handOffExhaustedSplitToRecovery(
        VoucherSendJdbcRepository.VoucherSend send, TransitionActor actor) {
    String sendId = send.sendId();
    // Without pre-swap blindings there is nothing to recover from.
    if (sendRepository.loadPreSwapBlinding(sendId).isEmpty()) {
        return false;
    }
    log.warn("atomic_send_split_give_up_deferred_to_recovery send_id={} retries={} actor={}",
            sendId, send.retryCount(), actor);
    try {
        // The hand-off reuses the SPLIT_RETRY edge of the state machine.
        stateMachine.transition(sendId,
                SendState.SPLIT_ERROR, SendState.SPLITTING,
                SendStateTransition.SPLIT_RETRY, actor,
                "Retries exhausted with pre-swap blindings present; D-A recovery");
    } catch (SendStateMachine.OptimisticLockException
             | SendStateMachine.InvalidStateTransitionException race) {
        log.warn("atomic_send_split_hand_off_lost_race send_id={} error={}",
                sendId, race.getMessage());
        // A lost race still returns true, so the caller does not push a row another writer has
        // already moved into FAILED.
        return true;
    }
    // The split attempt time is stamped after a successful hand-off transition, just as a normal
    // split attempt would stamp it.
    sendRepository.updateSplitAttemptedAt(sendId);
    runOrphanRecovery(sendId);
    return true;
}

/**
 * Compute the next retry time using exponential backoff.
 *
 * <p>Formula: backoff = min(initialBackoff * 2^min(retryCount, 20), maxBackoff)</p>
 *
 * @param sendId the send ID
 * @param retryCount current retry count (used as exponent)
 */
private void computeAndSetNextRetryAt(String sendId, int retryCount) {
    Duration initialBackoff = properties.getRetryInitialBackoff();
    Duration maxBackoff = properties.getRetryMaxBackoff();

    // Exponential backoff: initial * 2^retryCount, capped at max
    long backoffMillis = initialBackoff.toMillis() * (1L << Math.min(retryCount, 20));
    // Example: with a 300 s maximum and retry_count 9, 1000 × 512 = 512000 ms is cut to 300000 ms.
    Duration backoff = Duration.ofMillis(Math.min(backoffMillis, maxBackoff.toMillis()));

    Instant nextRetryAt = Instant.now().plus(backoff);
    sendRepository.updateNextRetryAt(sendId, nextRetryAt);

    log.debug("atomic_send_next_retry send_id={} retry_count={} backoff={} next_retry_at={}",
            sendId, retryCount, backoff, nextRetryAt);
}

/**
 * Validate the VoucherSplitResponse against the full-send shape invariants.
 *
 * <p>These checks guard against malformed wallet responses. Either the
 * response is well-shaped or we throw an {@link IllegalStateException}
 * so the split is treated as failed.</p>
 */
static void validateSplitResponse(String sendId, VoucherSplitResponse splitResponse,
                                  long requestedSendFaceValue) {
    if (splitResponse == null) {
        throw new IllegalStateException("wallet split returned null response (sendId=" + sendId + ")");
    }
    if (splitResponse.sendToken() == null || splitResponse.sendToken().isBlank()) {
        throw new IllegalStateException("wallet split returned no send_token (sendId=" + sendId + ")");
    }
    if (splitResponse.isFullSend()) {
        // Full send: keep_token == null AND keep_face_value == 0.
        if (splitResponse.keepToken() != null) {
            throw new IllegalStateException("wallet split flagged is_full_send but returned a keep_token (sendId=" + sendId + ")");
        }
        if (splitResponse.keepFaceValue() != 0L) {
            throw new IllegalStateException("wallet split flagged is_full_send but returned non-zero keep_face_value="
                    + splitResponse.keepFaceValue() + " (sendId=" + sendId + ")");
        }
    } else {
        // Partial-draw branch — keep_token MUST be present and keep_face_value positive.
        if (splitResponse.keepToken() == null || splitResponse.keepToken().isBlank()) {
            throw new IllegalStateException("wallet split is partial-draw but missing keep_token (sendId=" + sendId + ")");
        }
        if (splitResponse.keepFaceValue() <= 0L) {
            throw new IllegalStateException("wallet split is partial-draw but keep_face_value="
                    + splitResponse.keepFaceValue() + " is not positive (sendId=" + sendId + ")");
        }
    }
    // send_face_value echoed back from the wallet must match what we requested.
    if (splitResponse.sendFaceValue() != requestedSendFaceValue) {
        throw new IllegalStateException("wallet split send_face_value=" + splitResponse.sendFaceValue()
                + " does not match requested=" + requestedSendFaceValue
                + " (sendId=" + sendId + ")");
    }
}

/**
 * Build a response DTO from the repository entity.
 */
private AtomicSendResponse buildStatusResponse(VoucherSendJdbcRepository.VoucherSend send) {
    // A null current_state falls back to the legacy status field for status and message, and its
    // progress is reported as "unknown".
    SendState currentState = send.currentState() != null ? SendState.valueOf(send.currentState()) : null;

    return AtomicSendResponse.builder()
            .sendId(send.sendId())
            .status(send.currentState() != null ? send.currentState() : send.status())
            .message(currentState != null ? currentState.getDescription() : send.status())
            .recipientPubkey(send.recipientPubkey())
            .amount(send.amount())
            .keepToken(send.keepToken())
            .keepFaceValue(send.keepFaceValue())
            .dmEventId(send.dmEventId())
            .faceValue(send.faceValue())
            .faceUnit(send.faceUnit())
            .faceDecimals(send.faceDecimals())
            .voucherId(send.voucherId())
            .sentVoucherId(send.sentVoucherId())
            .stateVersion(send.version())
            .errorCode(send.lastErrorCode())
            .stateReason(currentState != null ? currentState.getDescription() : null)
            .nextRetryAt(send.nextRetryAt())
            .progress(calculateProgress(currentState))
            .createdAt(send.createdAt())
            .completedAt(send.completedAt())
            .canCancel(currentState == SendState.INITIATED)
            .canReclaim(currentState != null && currentState.isReclaimable())
            .sseUrl(SSE_URL_PREFIX + send.sendId() + SSE_URL_SUFFIX)
            // Surface the full-send flag stored from the split result.
            .isFullSend(send.fullSend())
            .build();
}

/**
 * Calculate progress info for a send state.
 */
private AtomicSendResponse.ProgressInfo calculateProgress(SendState state) {
    if (state == null) {
        return new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "unknown", 0);
    }

    // This switch expression has no default, so adding a SendState constant without a case here
    // fails compilation. The percentages are not monotonic: DM_ERROR shows 50 while DM_SENT shows
    // 66, and FAILED shows 0.
    return switch (state) {
        case INITIATED -> new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "initiated", 0);
        case SPLITTING -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "splitting", 15);
        case SPLIT_ERROR -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "split_error", 15);
        case TOKEN_HELD -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "token_held", 33);
        case DM_SENT -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "dm_sent", 66);
        case DM_ERROR -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "dm_error", 50);
        case DM_RETRY_PENDING -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "dm_retry_pending", 50);
        case COMPLETED -> new AtomicSendResponse.ProgressInfo(TOTAL_STEPS, TOTAL_STEPS, "completed", 100);
        case RECLAIMED -> new AtomicSendResponse.ProgressInfo(TOTAL_STEPS, TOTAL_STEPS, "reclaimed", 100);
        case CANCELLED -> new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "cancelled", 0);
        case FAILED -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "failed", 0);
        case EXPIRED -> new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "expired", 0);
        case RECLAIM_READY -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "reclaim_ready", 50);
    };
}

/**
 * Get send with ownership check.
 */
private VoucherSendJdbcRepository.VoucherSend requireOwnedSend(String sendId, String senderPubkey) {
    var send = sendRepository.findById(sendId)
            .orElseThrow(() -> new SendNotFoundException("Send not found: " + sendId));
    if (!send.senderPubkey().equals(senderPubkey)) {
        throw new UnauthorizedSendException("Not authorized to access send " + sendId);
    }
    return send;
}

/**
 * Recipient push hook for a completed send; currently only logs.
 *
 * @param sendId the send that was completed
 */
private void notifyRecipientPush(String sendId) {
    log.debug("atomic_send_push_stub send_id={} -- PushNotificationTrigger not available", sendId);
}

/**
 * Ledger redemption hook for a completed send; currently only logs.
 *
 * @param sendId the send that was completed
 */
private void publishLedgerRedeemed(String sendId) {
    log.debug("atomic_send_ledger_stub send_id={} -- Ledger event publishing not available", sendId);
}

/**
 * Compute SHA-256 hash of the request for idempotency dedup.
 */
static String computeRequestHash(AtomicSendInitRequest request, String senderPubkey) {
    // Fields are joined with "|", and a null field contributes the text "null".
    String raw = senderPubkey + "|" + request.recipientPubkey() + "|" + request.amount()
            + "|" + request.voucherId() + "|" + request.memo();
    return sha256Hex(raw);
}

/**
 * Compute a fingerprint of the token for replay detection.
 */
static String computeTokenFingerprint(String token) {
    if (token == null || token.isBlank()) {
        return null;
    }
    // Use first 32 chars of SHA-256 as fingerprint
    String hash = sha256Hex(token);
    // The SHA-256 hex is always 64 characters, so this keeps 32 of them.
    return hash.substring(0, Math.min(32, hash.length()));
}

/**
 * Compute SHA-256 hex digest.
 */
static String sha256Hex(String input) {
    try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, 64 characters for SHA-256.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException("SHA-256 not available", e);
    }
}

/**
 * Truncate pubkey for logging (first 8 chars + ellipsis).
 */
private static String truncatePubkey(String pubkey) {
    // Values of 8 characters or fewer, and null, are returned unchanged.
    return pubkey != null && pubkey.length() > 8
            ? pubkey.substring(0, 8) + "..." : pubkey;
}

// ── Exception types ───────────────────────────────────────────────────────

/**
 * Send not found exception.
 */
public static class SendNotFoundException extends RuntimeException {
    public SendNotFoundException(String message) {
        super(message);
    }
}

/**
 * Validation failure for the inbound {@link AtomicSendInitRequest}.
 */
public static class InvalidSendRequestException extends RuntimeException {
    public InvalidSendRequestException(String message) {
        super(message);
    }
}

/**
 * Invalid state for the requested operation.
 */
public static class InvalidSendStateException extends RuntimeException {
    public InvalidSendStateException(String message) {
        super(message);
    }
}

/**
 * Unauthorized access attempt.
 */
public static class UnauthorizedSendException extends RuntimeException {
    public UnauthorizedSendException(String message) {
        super(message);
    }
}

/**
 * Reclaim operation failed.
 */
public static class ReclaimFailedException extends RuntimeException {
    public ReclaimFailedException(String message) {
        super(message);
    }
}

/**
 * Idempotency key reused with different parameters.
 */
public static class IdempotencyMismatchException extends RuntimeException {
    public IdempotencyMismatchException(String message) {
        super(message);
    }
}

/**
 * Concurrent send on same voucher.
 */
public static class ConcurrentSendException extends RuntimeException {
    public ConcurrentSendException(String message) {
        super(message);
    }
}

/**
 * Validate the structural integrity of the {@code bundle_*} fields on a
 * {@link AtomicSendInitRequest}.
 *
 * <p>Rules:</p>
 * <ol>
 *   <li>The 5 bundle fields ({@code bundle_id}, {@code bundle_total},
 *       {@code bundle_part_index}, {@code bundle_part_count},
 *       {@code bundle_part_id}) must be either <em>all</em> present or
 *       <em>all</em> absent — partial metadata is rejected.</li>
 *   <li>When present, {@code bundle_part_id} must equal
 *       {@code "${bundle_id}:${bundle_part_index}"} exactly.</li>
 *   <li>{@code bundle_part_index} must be less than
 *       {@code bundle_part_count}.</li>
 * </ol>
 *
 * @param request the inbound init request
 * @throws InvalidSendRequestException if any rule is violated
 */
private static void validateBundleMetadata(AtomicSendInitRequest request) {
    // bundle_attempt is not one of the five fields, so it may be sent alone.
    boolean hasBundleId = request.bundleId() != null;
    boolean hasBundleTotal = request.bundleTotal() != null;
    boolean hasBundlePartIndex = request.bundlePartIndex() != null;
    boolean hasBundlePartCount = request.bundlePartCount() != null;
    boolean hasBundlePartId = request.bundlePartId() != null;

    boolean anyPresent = hasBundleId || hasBundleTotal || hasBundlePartIndex
            || hasBundlePartCount || hasBundlePartId;
    boolean allPresent = hasBundleId && hasBundleTotal && hasBundlePartIndex
            && hasBundlePartCount && hasBundlePartId;

    if (anyPresent && !allPresent) {
        throw new InvalidSendRequestException(
                "bundle_metadata_incomplete: when any of bundle_id, bundle_total, "
                        + "bundle_part_index, bundle_part_count, or bundle_part_id is "
                        + "present, all five must be present");
    }

    // Without bundle fields, initiate synthesizes a bundle_id from the time window.
    if (!anyPresent) {
        // Plain non-bundled send — nothing else to validate.
        return;
    }

    // bundle_part_id derivation check
    String expected = request.bundleId() + ":" + request.bundlePartIndex();
    // Example: bundle_id "abc" with bundle_part_index 2 requires bundle_part_id "abc:2".
    if (!expected.equals(request.bundlePartId())) {
        throw new InvalidSendRequestException(
                "invalid_bundle_part_id: bundle_part_id must equal "
                        + "'${bundle_id}:${bundle_part_index}' (expected '" + expected
                        + "', got '" + request.bundlePartId() + "')");
    }

    // part_index < part_count guard
    if (request.bundlePartIndex() >= request.bundlePartCount()) {
        // Example: a part count of 3 allows indexes 0, 1 and 2. bundle_total is not checked
        // against the parts.
        throw new InvalidSendRequestException(
                "invalid_bundle_part_index: bundle_part_index ("
                        + request.bundlePartIndex() + ") must be less than "
                        + "bundle_part_count (" + request.bundlePartCount() + ")");
    }
}
}
