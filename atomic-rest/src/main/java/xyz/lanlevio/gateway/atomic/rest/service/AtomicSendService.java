package xyz.lanlevio.gateway.atomic.rest.service;

import io.micrometer.core.instrument.Timer;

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
import xyz.lanlevio.gateway.atomic.rest.client.WalletPortAdapter;
import xyz.lanlevio.gateway.atomic.rest.config.AtomicSendProperties;
import xyz.lanlevio.gateway.atomic.rest.delivery.DmPublisher;
import xyz.lanlevio.gateway.atomic.rest.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.atomic.rest.saga.SendSagaOrchestrator;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendState;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendStateTransition;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendWorkAvailableEvent;
import xyz.lanlevio.gateway.atomic.rest.statemachine.TransitionActor;

/**
 * Core service orchestrating the atomic send saga (INITIATED -> ... -> COMPLETED).
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li><b>Initiate:</b> Check for idempotency and concurrent sends,
 *       create the voucher_send record with INITIATED state</li>
 *   <li><b>Status query:</b> Look up a send by ID (with optional sender authorization)</li>
 *   <li><b>ACK keep token:</b> Clear sensitive change tokens after durable storage</li>
 *   <li><b>Cancel:</b> Allow sender to cancel before split begins</li>
 *   <li><b>Reclaim:</b> Allow sender to reclaim stuck tokens by receiving them back</li>
 *   <li><b>Process work:</b> Event-driven state machine driver — picks up send work
 *       after initiate or retry polling</li>
 * </ul>
 *
 * @see AtomicSendPort for the port interface
 * @see SendStateMachine for state transition logic
 * @see SendSagaOrchestrator for saga progress logging
 */
@Service
public class AtomicSendService implements AtomicSendPort {

    private static final Logger log = LoggerFactory.getLogger(AtomicSendService.class);

    /**
     * The three client-visible steps match the saga steps logged below: split, DM delivery and
     * finalize.
     */
    private static final int TOTAL_STEPS = 3;
    /**
     * Status responses link to the prefix, the send id and the suffix, for example
     * /api/v1/send/as_3f9a01c2b7d84e61/events.
     */
    private static final String SSE_URL_PREFIX = "/api/v1/send/";
    private static final String SSE_URL_SUFFIX = "/events";

    /**
     * Thrown when an idempotency key is reused with different request parameters.
     */
    public static class IdempotencyMismatchException extends RuntimeException {
        public IdempotencyMismatchException(String message) { super(message); }
    }

    /**
     * Thrown when a concurrent send is already in progress for the same voucher.
     */
    public static class ConcurrentSendException extends RuntimeException {
        public ConcurrentSendException(String message) { super(message); }
    }

    private final SendStateMachine stateMachine;
    private final SendSagaOrchestrator sagaOrchestrator;
    private final VoucherSendJdbcRepository sendRepository;
    private final WalletPortAdapter walletPortAdapter;
    private final ApplicationEventPublisher eventPublisher;
    private final AtomicSendProperties properties;
    private final AtomicSendMetrics metrics;
    private final DmPublisher dmPublisher;

    /**
     * Constructs the service with all required dependencies.
     *
     * @param stateMachine   state machine for durable state transitions
     * @param sagaOrchestrator saga step coordinator and progress logger
     * @param sendRepository JDBC repository for voucher_send persistence
     * @param walletPortAdapter adapter for wallet operations (split, receive)
     * @param eventPublisher Spring event publisher for async work dispatch
     * @param properties     atomic send configuration
     * @param metrics        Micrometer metrics instrumentation
     * @param dmPublisher    DM publisher used for delivery to the recipient
     */
    public AtomicSendService(
            SendStateMachine stateMachine,
            SendSagaOrchestrator sagaOrchestrator,
            @Qualifier("jdbcVoucherSendRepository") VoucherSendJdbcRepository sendRepository,
            WalletPortAdapter walletPortAdapter,
            ApplicationEventPublisher eventPublisher,
            AtomicSendProperties properties,
            AtomicSendMetrics metrics,
            DmPublisher dmPublisher) {
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.sendRepository = sendRepository;
        this.walletPortAdapter = walletPortAdapter;
        this.eventPublisher = eventPublisher;
        this.properties = properties;
        this.metrics = metrics;
        this.dmPublisher = dmPublisher;
        // The publisher's class name is logged so the active delivery implementation shows at
        // startup.
        log.info("atomic_send_service_created dm_publisher_type={}", dmPublisher.getClass().getSimpleName());
    }

    // =========================================================================
    // AtomicSendPort implementation
    // =========================================================================

    /**
     * Initiates an atomic voucher send. Checks for idempotency
     * duplicates and concurrent sends, creates the voucher_send record in INITIATED state,
     * and dispatches async processing via an application event.
     *
     * <h4>Idempotency</h4>
     * If an Idempotency-Key is provided and a record with that key already exists,
     * the existing record's response is returned (same request hash required).
     *
     * <h4>Concurrent send guard</h4>
     * If voucher_id is specified and an active send already exists for that voucher,
     * the request is rejected with {@link ConcurrentSendException}.
     *
     * @param request        the send initiation request
     * @param senderPubkey   the authenticated sender's pubkey
     * @param idempotencyKey optional idempotency key
     * @return status response with send_id and status info
     */
    @Override
    public AtomicSendResponse initiate(AtomicSendInitRequest request, String senderPubkey, String idempotencyKey) {
        // Pubkeys are truncated for the log, but the idempotency key is logged in full.
        log.info("atomic_send_initiate sender={} recipient={} amount={} idempotency_key={}",
                truncatePubkey(senderPubkey), truncatePubkey(request.recipientPubkey()),
                request.amount(), idempotencyKey);

        // 1. Idempotency check
        if (idempotencyKey != null) {
            // Idempotency is checked before the concurrent-send guard. A replayed key whose send
            // is still active therefore returns that send instead of being rejected as concurrent.
            Optional<VoucherSendJdbcRepository.VoucherSend> existing = sendRepository.findByIdempotencyKey(idempotencyKey);
            if (existing.isPresent()) {
                VoucherSendJdbcRepository.VoucherSend send = existing.get();
                // Verify request hash matches for true idempotency
                String requestHash = computeRequestHash(request, senderPubkey);
                // A stored row with no request hash accepts any replay of its key. The comparison
                // covers only the fields fed into computeRequestHash, so a replay that differs in
                // token, face value or other fields returns the stored send unchanged.
                if (send.requestHash() != null && !send.requestHash().equals(requestHash)) {
                    throw new IdempotencyMismatchException(
                            "Idempotency key already used with different request parameters");
                }
                log.info("atomic_send_idempotent_return send_id={} key={}", send.sendId(), idempotencyKey);
                return buildStatusResponse(send);
            }
        }

        // 2. Concurrent send lock check (by voucher_id)
        if (request.voucherId() != null) {
            Optional<VoucherSendJdbcRepository.VoucherSend> activeSend =
                    sendRepository.findActiveByVoucherId(request.voucherId());
            if (activeSend.isPresent()) {
                throw new ConcurrentSendException(
                        "An active send already exists for voucher " + request.voucherId()
                                + " (send_id=" + activeSend.get().sendId() + ")");
            }
        }

        // 3. Generate send_id
        String sendId = "as_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        // 4. Compute hashes
        String requestHash = computeRequestHash(request, senderPubkey);
        // The send id above keeps 16 of the 32 hex digits of a random UUID, giving a 19-character
        // id such as as_3f9a01c2b7d84e61. The thirteenth hex digit of a random UUID is always the
        // version digit 4, so 60 of the 64 kept bits vary.
        String tokenFingerprint = computeTokenFingerprint(request.token());

        // 5. Create the voucher_send record
        Instant now = Instant.now();
        // The expiry is fixed here from the configured send expiry. No path in this class moves it
        // when retries happen.
        Instant expiresAt = now.plus(properties.getSendExpiry());

        // Every new row starts with both status and current_state set to INITIATED, at version 1
        // with zero retries. fullSend stays false until the split result overwrites it.
        VoucherSendJdbcRepository.VoucherSend send = VoucherSendJdbcRepository.VoucherSend.builder()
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
                .lastStateChangeAt(now)
                .idempotencyKey(idempotencyKey)
                .requestHash(requestHash)
                .tokenFingerprint(tokenFingerprint)
                .createdAt(now)
                .updatedAt(now)
                .fullSend(false)
                .build();

        // The row is saved before the work event below is published, so a listener that loads the
        // send by id finds it in INITIATED.
        sendRepository.save(send);

        // 6. Record initiation metric
        metrics.recordSendInitiated();
        metrics.recordAmount(request.amount());

        // 7. Publish event to trigger async work
        eventPublisher.publishEvent(new SendWorkAvailableEvent(sendId));

        log.info("atomic_send_initiated send_id={} sender={} recipient={} amount={} expires_at={}",
                sendId, truncatePubkey(senderPubkey), truncatePubkey(request.recipientPubkey()),
                request.amount(), expiresAt);

        return buildStatusResponse(send);
    }

    // =========================================================================
    // Status query
    // =========================================================================

    /**
     * Returns the current status of a send by ID.
     * This method does NOT check sender ownership (internal use).
     * Use {@link #getStatus(String, String)} for authorized access.
     *
     * @param sendId the send identifier
     * @return Optional containing the status response, or empty if not found
     */
    public Optional<AtomicSendResponse> getStatus(String sendId) {
        return sendRepository.findById(sendId)
                .map(this::buildStatusResponse);
    }

    /**
     * Returns the current status of a send by ID, verifying sender ownership.
     *
     * @param sendId      the send identifier
     * @param senderPubkey the authenticated sender's pubkey
     * @return Optional containing the status response, or empty if not found or not owned
     */
    @Override
    public Optional<AtomicSendResponse> getStatus(String sendId, String senderPubkey) {
        // Sends owned by someone else come back empty, exactly like missing ones, so callers
        // cannot tell the two apart.
        return sendRepository.findById(sendId)
                .filter(send -> send.senderPubkey().equals(senderPubkey))
                .map(this::buildStatusResponse);
    }

    // =========================================================================
    // ACK keep token
    // =========================================================================

    /**
     * Acknowledges that the sender has durably stored the keep-change token,
     * after verifying the send belongs to the authenticated sender.
     *
     * @param sendId    the send identifier
     * @param senderPubkey the authenticated sender's pubkey
     * @throws SendNotFoundException if the send does not exist
     * @throws UnauthorizedSendException if the sender does not own this send
     */
    @Override
    public void ackKeepToken(String sendId, String senderPubkey) {
        requireOwnedSend(sendId, senderPubkey);

        // Reached only for a send the caller owns; otherwise requireOwnedSend has already thrown.
        sendRepository.ackKeepToken(sendId);
        log.info("atomic_send_ack_keep_token send_id={} sender={}", sendId, truncatePubkey(senderPubkey));
    }

    // =========================================================================
    // Cancel
    // =========================================================================

    /**
     * Cancels a send that has not yet started processing.
     * Only allowed when state is INITIATED. Transitions to CANCELLED.
     *
     * @param sendId        the send identifier
     * @param senderPubkey  the authenticated sender's pubkey
     * @param idempotencyKey optional idempotency key (ignored for cancel)
     * @return updated status response
     * @throws SendNotFoundException if the send does not exist
     * @throws UnauthorizedSendException if the sender does not own this send
     * @throws InvalidSendStateException if state is not INITIATED
     */
    @Override
    public AtomicSendResponse cancel(String sendId, String senderPubkey, String idempotencyKey) {
        VoucherSendJdbcRepository.VoucherSend send = requireOwnedSend(sendId, senderPubkey);

        // valueOf throws IllegalArgumentException for a stored name that is not a SendState
        // constant.
        SendState currentState = SendState.valueOf(send.currentState());
        if (currentState != SendState.INITIATED) {
            throw new InvalidSendStateException(
                    "Cannot cancel send in state " + currentState + " (only INITIATED is cancellable)");
        }

        // The expected from-state is passed explicitly, matching the check above.
        stateMachine.transition(sendId, SendState.INITIATED, SendState.CANCELLED,
                SendStateTransition.CANCEL, TransitionActor.USER);

        metrics.recordSendCancelled();

        log.info("atomic_send_cancelled send_id={} sender={}", sendId, truncatePubkey(senderPubkey));

        // The row is re-read so the response shows CANCELLED and the version after the transition.
        return sendRepository.findById(sendId)
                .map(this::buildStatusResponse)
                .orElseThrow(() -> new SendNotFoundException("Send not found after cancel: " + sendId));
    }

    // =========================================================================
    // Reclaim
    // =========================================================================

    /**
     * Reclaims a send token back to the sender.
     * Allowed from states: TOKEN_HELD, DM_ERROR, DM_RETRY_PENDING, RECLAIM_READY.
     * The send_token is received back into the sender's wallet. On success,
     * transitions to RECLAIMED and clears send_token.
     *
     * @param sendId        the send identifier
     * @param senderPubkey  the authenticated sender's pubkey
     * @param idempotencyKey optional idempotency key
     * @return updated status response
     * @throws SendNotFoundException if the send does not exist
     * @throws UnauthorizedSendException if the sender does not own this send
     * @throws InvalidSendStateException if state is not reclaimable
     * @throws ReclaimFailedException if no send_token is available or the wallet call fails
     */
    @Override
    public AtomicSendResponse reclaim(String sendId, String senderPubkey, String idempotencyKey) {
        // Ownership is checked before state, so a caller who does not own the send learns nothing
        // about its state.
        VoucherSendJdbcRepository.VoucherSend send = requireOwnedSend(sendId, senderPubkey);

        SendState currentState = SendState.valueOf(send.currentState());
        if (!currentState.isReclaimable()) {
            throw new InvalidSendStateException(
                    "Cannot reclaim send in state " + currentState
                            + " (reclaimable states: TOKEN_HELD, DM_ERROR, DM_RETRY_PENDING, RECLAIM_READY)");
        }

        // Receive the send_token back into the sender's wallet. Any failure
        // aborts the reclaim; the state is left unchanged.
        String sendToken = send.sendToken();
        // A null or blank send_token fails the reclaim before the wallet is called, and the state
        // is left as it was.
        if (sendToken != null && !sendToken.isBlank()) {
            try {
                // The token is received back before any state change; the RECLAIMED transition and
                // token clearing follow only after the wallet accepts it. The
                // UnsupportedOperationException catch must stay ahead of the general one, because
                // Java rejects a catch for a subtype placed after its supertype.
                walletPortAdapter.receive(ReceiveRequest.builder()
                        .token(sendToken)
                        .callerPubkey(senderPubkey)
                        .build());
            } catch (UnsupportedOperationException e) {
                // Receive is not supported by the adapter; send_token stays
                // stored server-side for manual recovery.
                throw new ReclaimFailedException(
                        "Reclaim requires HTTP receive endpoint which is not yet available. "
                        + "Send token is preserved server-side for manual recovery. send_id=" + sendId);
            } catch (Exception e) {
                throw new ReclaimFailedException(
                        "Reclaim failed for send " + sendId + ": " + e.getMessage());
            }

            // Transition state based on current state
            SendStateTransition transition = switch (currentState) {
                // Each reclaimable state has its own transition. A state that isReclaimable
                // accepts but this switch does not list ends in the default and throws.
                case TOKEN_HELD -> SendStateTransition.RECLAIM_FROM_TOKEN_HELD;
                case DM_ERROR -> SendStateTransition.RECLAIM_FROM_DM_ERROR;
                case DM_RETRY_PENDING -> SendStateTransition.RECLAIM_FROM_DM_RETRY;
                case RECLAIM_READY -> SendStateTransition.RECLAIM_FROM_READY;
                default -> throw new InvalidSendStateException("Unexpected reclaimable state: " + currentState);
            };

            stateMachine.transition(sendId, currentState, SendState.RECLAIMED,
                    transition, TransitionActor.USER);

            // Clear send_token once reclaimed
            sendRepository.clearSendToken(sendId);

            metrics.recordReclaim("success");

            log.info("atomic_send_reclaimed send_id={} sender={} from_state={}",
                    sendId, truncatePubkey(senderPubkey), currentState);
        } else {
            throw new ReclaimFailedException("No send_token available for reclaim on send " + sendId);
        }

        // The row is re-read so the response shows RECLAIMED and the version written by the
        // transition.
        return sendRepository.findById(sendId)
                .map(this::buildStatusResponse)
                .orElseThrow(() -> new SendNotFoundException("Send not found after reclaim: " + sendId));
    }

    // =========================================================================
    // History query
    // =========================================================================

    /**
     * Returns paginated history of all sends initiated by the sender.
     *
     * @param senderPubkey the authenticated sender's pubkey
     * @param limit        maximum number of results
     * @param offset       offset for pagination
     * @return list of send status responses
     */
    @Override
    public List<AtomicSendResponse> history(String senderPubkey, int limit, int offset) {
        // limit and offset are passed to the repository unchanged; no bounds are applied here.
        List<VoucherSendJdbcRepository.VoucherSend> sends =
                sendRepository.findBySenderPubkey(senderPubkey, limit, offset);

        return sends.stream()
                .map(this::buildStatusResponse)
                .toList();
    }

    // =========================================================================
    // Event-driven state machine driver
    // =========================================================================

    /**
     * Processes the next step in the atomic send saga for the given send_id.
     * This method is event-driven: it reads the current state and advances
     * the saga by one step.
     *
     * @param sendId the send to process
     */
    public void processSendWork(String sendId) {
        log.info("atomic_send_process_work send_id={}", sendId);

        Optional<VoucherSendJdbcRepository.VoucherSend> optSend = sendRepository.findById(sendId);
        if (optSend.isEmpty()) {
            log.warn("atomic_send_work_not_found send_id={}", sendId);
            return;
        }

        VoucherSendJdbcRepository.VoucherSend send = optSend.get();
        SendState currentState = SendState.valueOf(send.currentState());

        // Each call acts on the stored state only. A successful split still chains straight into
        // DM delivery, and a published DM chains into finalize. States not listed, including the
        // terminal ones, are left untouched.
        switch (currentState) {
            case INITIATED -> processSplit(sendId);
            case TOKEN_HELD -> processDmDelivery(sendId);
            case SPLIT_ERROR -> {
                // The retry count is compared before it is incremented. With max retries 3, counts
                // 0, 1 and 2 each allow another split, and a count of 3 fails the send.
                if (send.retryCount() >= properties.getMaxRetries()) {
                    log.warn("atomic_send_split_retries_exhausted send_id={} retries={}",
                            sendId, send.retryCount());
                    stateMachine.transition(sendId, SendState.SPLIT_ERROR, SendState.FAILED,
                            SendStateTransition.SPLIT_GIVE_UP, TransitionActor.SYSTEM,
                            "Split retries exhausted after " + send.retryCount() + " attempts");
                    metrics.recordSendFailed();
                } else {
                    sendRepository.incrementRetryCount(sendId);
                    stateMachine.transition(sendId, SendState.SPLIT_ERROR, SendState.SPLITTING,
                            SendStateTransition.SPLIT_RETRY, TransitionActor.SYSTEM);
                    processSplit(sendId);
                }
            }
            case DM_ERROR -> {
                // Exhausted DM retries do not fail the send. It is parked in DM_RETRY_PENDING with
                // next_retry_at set by the backoff, and from there the sender can still reclaim.
                if (send.retryCount() >= properties.getMaxRetries()) {
                    log.warn("atomic_send_dm_retries_exhausted send_id={} retries={}",
                            sendId, send.retryCount());
                    stateMachine.transition(sendId, SendState.DM_ERROR, SendState.DM_RETRY_PENDING,
                            SendStateTransition.DM_SCHEDULE_RETRY, TransitionActor.SYSTEM);
                    computeAndSetNextRetryAt(sendId, send.retryCount());
                } else {
                    sendRepository.incrementRetryCount(sendId);
                    stateMachine.transition(sendId, SendState.DM_ERROR, SendState.TOKEN_HELD,
                            SendStateTransition.DM_RETRY_FROM_ERROR, TransitionActor.SYSTEM);
                    processDmDelivery(sendId);
                }
            }
            case DM_RETRY_PENDING -> {
                // A retry from DM_RETRY_PENDING always proceeds. The incremented count only
                // lengthens the backoff computed if delivery fails again and the send comes back
                // through DM_ERROR.
                sendRepository.incrementRetryCount(sendId);
                stateMachine.transition(sendId, SendState.DM_RETRY_PENDING, SendState.TOKEN_HELD,
                        SendStateTransition.DM_RETRY, TransitionActor.SYSTEM);
                processDmDelivery(sendId);
            }
            // This also lets a send left in DM_SENT by a failed finalize be completed on a later
            // pass.
            case DM_SENT -> finalizeSend(sendId);
            default -> log.debug("atomic_send_work_no_action send_id={} state={}", sendId, currentState);
        }
    }

    // =========================================================================
    // Split step (INITIATED -> SPLITTING -> TOKEN_HELD or SPLIT_ERROR)
    // =========================================================================

    /**
     * Executes the voucher split step: calls the injected
     * {@link WalletPortAdapter} to split the source token into send_token
     * and keep_token.
     *
     * <ul>
     *   <li>Full-send: keep_token must be null</li>
     *   <li>Partial-send: keep_token and a positive keep_face_value are required</li>
     *   <li>backingStrategy comes from the split response, falling back to the stored send</li>
     * </ul>
     *
     * @param sendId the send to process
     */
    public void processSplit(String sendId) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_send_split_start send_id={}", sendId);

        Optional<VoucherSendJdbcRepository.VoucherSend> optSend = sendRepository.findById(sendId);
        if (optSend.isEmpty()) {
            log.error("atomic_send_split_not_found send_id={}", sendId);
            return;
        }

        VoucherSendJdbcRepository.VoucherSend send = optSend.get();

        // Transition to SPLITTING; skip if the current state does not allow it
        try {
            // This transition is resolved from the stored state rather than an explicit
            // from-state. If the stored state does not allow START_SPLIT, the method returns
            // without splitting or recording an error.
            stateMachine.transition(sendId, SendStateTransition.START_SPLIT, TransitionActor.SYSTEM);
        } catch (SendStateMachine.InvalidStateTransitionException e) {
            log.warn("atomic_send_split_invalid_state send_id={} error={}", sendId, e.getMessage());
            return;
        }

        // The attempt time is stamped only after SPLITTING is entered, so a skipped call leaves it
        // unchanged.
        sendRepository.updateSplitAttemptedAt(sendId);

        // The face value, converted with longValue(), is sent when present; otherwise the amount
        // is used. The source token and memo come from the row loaded before the transition.
        try {
            // Execute the voucher split via the injected adapter
            VoucherSplitRequest splitRequest = VoucherSplitRequest.builder()
                    .token(send.sourceToken())
                    .sendFaceValue(send.faceValue() != null ? send.faceValue().longValue() : send.amount())
                    .memo(send.memo())
                    .allowSwap(true)
                    .build();

            VoucherSplitResponse splitResponse = walletPortAdapter.executeVoucherSplit(splitRequest);

            // Validate split response shape
            if (!splitResponse.isFullSend()) {
                // These shape checks throw inside the try. A malformed split response is therefore
                // handled like any other split failure and moves the send to SPLIT_ERROR.
                if (splitResponse.keepToken() == null || splitResponse.keepFaceValue() <= 0) {
                    throw new IllegalStateException("split_response_invalid: partial draw must include keep_token and keep_face_value > 0; got keep_token=" + (splitResponse.keepToken() == null ? "null" : "present") + " keep_face_value=" + splitResponse.keepFaceValue());
                }
            } else {
                if (splitResponse.keepToken() != null) {
                    throw new IllegalStateException("split_response_invalid: full draw must NOT include keep_token");
                }
            }

            // The backing strategy in the response wins, and the value stored at initiate is used
            // only when the response has none. Tokens and strategy are written before the
            // TOKEN_HELD transition, so DM delivery and reclaim read send_token from the row once
            // that state is reached.
            String backingStrategy = splitResponse.backingStrategy() != null
                    ? splitResponse.backingStrategy().name()
                    : send.backingStrategy();

            // Store split result
            sendRepository.updateSplitResult(sendId, splitResponse.sendToken(),
                    splitResponse.keepToken(), splitResponse.keepFaceValue(),
                    splitResponse.isFullSend(), backingStrategy);

            // Transition SPLITTING -> TOKEN_HELD
            stateMachine.transition(sendId, SendState.SPLITTING, SendState.TOKEN_HELD,
                    SendStateTransition.SPLIT_COMPLETED, TransitionActor.SYSTEM);

            metrics.recordSplit("success");
            // Split duration is recorded only on success; failed attempts are counted but not
            // timed.
            metrics.timeSplit(timer);

            log.info("atomic_send_split_completed send_id={} is_full_send={}",
                    sendId, splitResponse.isFullSend());

            // Log saga progress
            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.SPLIT_TOKEN,
                    SendSagaOrchestrator.StepResult.success(SendSagaOrchestrator.SagaStep.SPLIT_TOKEN));

            // Continue to next step: DM delivery
            processDmDelivery(sendId);

        } catch (Exception e) {
            log.error("atomic_send_split_failed send_id={} error={}", sendId, e.getMessage(), e);

            // The error code is written before the SPLIT_ERROR transition, so it is kept even if
            // that transition is rejected.
            sendRepository.updateLastErrorCode(sendId, "SPLIT_ERROR");

            // Transition SPLITTING -> SPLIT_ERROR
            try {
                // A rejected transition is only logged, so the original split failure remains the
                // reported outcome. The retry time is computed from a fresh read of the row, not
                // the snapshot taken at the start.
                stateMachine.transition(sendId, SendState.SPLITTING, SendState.SPLIT_ERROR,
                        SendStateTransition.SPLIT_FAILED, TransitionActor.SYSTEM, e.getMessage());
            } catch (Exception transitionError) {
                log.error("atomic_send_split_transition_failed send_id={} error={}",
                        sendId, transitionError.getMessage());
            }

            metrics.recordSplit("failure");

            // Log saga progress
            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.SPLIT_TOKEN,
                    SendSagaOrchestrator.StepResult.failure(SendSagaOrchestrator.SagaStep.SPLIT_TOKEN, e));

            // Compute next retry time
            sendRepository.findById(sendId).ifPresent(s -> computeAndSetNextRetryAt(sendId, s.retryCount()));
        }
    }

    // =========================================================================
    // DM delivery step (TOKEN_HELD -> DM_SENT or DM_ERROR)
    // =========================================================================

    /**
     * Executes the DM delivery step via the injected {@link DmPublisher}.
     * The synchronous publish is fired; the result is recorded in the state machine:
     *
     * <ul>
     *   <li>Published → {@code TOKEN_HELD → DM_SENT} via {@code DM_PUBLISHED}, then
     *       immediately {@code DM_SENT → COMPLETED} via {@code FINALIZE}.</li>
     *   <li>Not published, an invalid publish request, or a thrown runtime exception →
     *       {@code TOKEN_HELD → DM_ERROR} via {@code DM_FAILED}, with the
     *       error code/message recorded for operator triage.</li>
     * </ul>
     *
     * @param sendId the send to deliver
     */
    public void processDmDelivery(String sendId) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_send_dm_delivery_start send_id={}", sendId);

        // The attempt time is stamped before the row is read, so it is recorded even when the row
        // is missing.
        sendRepository.updateDmAttemptedAt(sendId);

        // 1. Re-fetch the row to get current DM payload fields
        Optional<VoucherSendJdbcRepository.VoucherSend> sendOpt = sendRepository.findById(sendId);
        if (sendOpt.isEmpty()) {
            log.error("atomic_send_dm_delivery_row_missing send_id={}", sendId);
            // With no row, the DM_ERROR transition is still attempted. transitionToDmError logs a
            // refusal rather than throwing.
            transitionToDmError(sendId, "SEND_ROW_MISSING", "voucher_send row not found");
            metrics.recordDm("failure");
            return;
        }
        VoucherSendJdbcRepository.VoucherSend send = sendOpt.get();

        // 2. Build the publish request; an invalid request maps to DM_ERROR
        DmPublisher.PublishRequest request;
        try {
            // An IllegalArgumentException raised while building the request is recorded as
            // INVALID_DM_REQUEST, and nothing is published.
            request = new DmPublisher.PublishRequest(
                    sendId,
                    send.senderPubkey(),
                    send.recipientPubkey(),
                    send.sendToken(),
                    send.memo());
        } catch (IllegalArgumentException e) {
            log.error("atomic_send_dm_delivery_invalid_request send_id={} error={}", sendId, e.getMessage());
            transitionToDmError(sendId, "INVALID_DM_REQUEST", e.getMessage());
            metrics.recordDm("failure");
            return;
        }

        // 3. Invoke the DmPublisher. Any runtime exception is mapped to DM_ERROR.
        DmPublisher.PublishResult result;
        try {
            result = dmPublisher.publish(request);
        } catch (RuntimeException e) {
            // Runtime exceptions from the publisher become DM_PUBLISHER_THREW and leave the send
            // for the DM_ERROR retry path.
            log.error("atomic_send_dm_publisher_threw send_id={} error={}", sendId, e.getMessage(), e);
            transitionToDmError(sendId, "DM_PUBLISHER_THREW", e.getMessage());
            metrics.recordDm("failure");
            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.DELIVER_DM,
                    SendSagaOrchestrator.StepResult.failure(SendSagaOrchestrator.SagaStep.DELIVER_DM, e));
            return;
        }

        // 4. React to publish outcome
        if (result.isPublished()) {
            // 4a. Persist dm_event_id and transition TOKEN_HELD -> DM_SENT
            sendRepository.updateDmEventId(sendId, result.dmEventId());
            // dm_event_id was saved just above, before this transition, so the event id stays on
            // the row even if the transition is rejected and the method returns early.
            try {
                stateMachine.transition(sendId, SendState.TOKEN_HELD, SendState.DM_SENT,
                        SendStateTransition.DM_PUBLISHED, TransitionActor.SYSTEM);
            } catch (Exception transitionError) {
                log.error("atomic_send_dm_transition_published_failed send_id={} error={}",
                        sendId, transitionError.getMessage());
                metrics.recordDm("failure");
                // After a rejected DM_SENT transition, finalize is skipped, no success is timed
                // and no saga progress is logged.
                return;
            }

            metrics.recordDm("success");
            metrics.timeDmDelivery(timer);

            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.DELIVER_DM,
                    SendSagaOrchestrator.StepResult.success(SendSagaOrchestrator.SagaStep.DELIVER_DM));

            log.info("atomic_send_dm_delivery_published send_id={} dm_event_id={} relay_urls={}",
                    sendId, result.dmEventId(), result.relayUrls());

            // Finalize: DM_SENT -> COMPLETED
            finalizeSend(sendId);
        } else {
            // 4b. Publisher did not publish
            String errorCode = result.errorCode() != null ? result.errorCode() : "DM_ERROR";
            // These defaults keep last_error_code and the saga failure message non-null when the
            // publisher returns no details.
            String errorMessage = result.errorMessage() != null ? result.errorMessage() : "publisher returned ERROR";
            log.warn("atomic_send_dm_delivery_error send_id={} error_code={} error_message={}",
                    sendId, errorCode, errorMessage);

            transitionToDmError(sendId, errorCode, errorMessage);
            metrics.recordDm("failure");

            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.DELIVER_DM,
                    SendSagaOrchestrator.StepResult.failure(SendSagaOrchestrator.SagaStep.DELIVER_DM,
                            new RuntimeException(errorCode + ": " + errorMessage)));
        }
    }

    /**
     * Helper: persist last_error_code and transition TOKEN_HELD -> DM_ERROR.
     * Tolerates transition failures so a corrupted-state retry does
     * not bubble up as an unhandled exception.
     */
    private void transitionToDmError(String sendId, String errorCode, String errorMessage) {
        // The error code is saved first, so it is kept even when the transition is refused. The
        // transition always expects TOKEN_HELD; from any other state, the refusal is only logged.
        sendRepository.updateLastErrorCode(sendId, errorCode);
        try {
            stateMachine.transition(sendId, SendState.TOKEN_HELD, SendState.DM_ERROR,
                    SendStateTransition.DM_FAILED, TransitionActor.SYSTEM, errorMessage);
        } catch (Exception transitionError) {
            log.error("atomic_send_dm_transition_failed send_id={} error_code={} transition_error={}",
                    sendId, errorCode, transitionError.getMessage());
        }
    }

    // =========================================================================
    // Finalize (DM_SENT -> COMPLETED)
    // =========================================================================

    /**
     * Finalizes a send that has been successfully delivered. Transitions
     * DM_SENT to COMPLETED, clears any remaining send_token, marks the send
     * completed and invokes the push-notification and ledger hooks
     * (currently log-only placeholders). Failures are logged, not thrown.
     *
     * @param sendId the send to finalize
     */
    public void finalizeSend(String sendId) {
        log.info("atomic_send_finalize send_id={}", sendId);

        try {
            // send_token is cleared and the send marked completed only after the COMPLETED
            // transition succeeds. Any failure here is logged, not rethrown, so the send may stay
            // in DM_SENT until a later processSendWork pass finalizes it.
            stateMachine.transition(sendId, SendState.DM_SENT, SendState.COMPLETED,
                    SendStateTransition.FINALIZE, TransitionActor.SYSTEM);

            // Clear send_token on terminal state
            sendRepository.clearSendToken(sendId);
            sendRepository.markCompleted(sendId);

            metrics.recordSendCompleted();

            sagaOrchestrator.logSagaProgress(sendId, SendSagaOrchestrator.SagaStep.FINALIZE,
                    SendSagaOrchestrator.StepResult.success(SendSagaOrchestrator.SagaStep.FINALIZE));

            // Hook 1: Push notification to recipient
            notifyRecipientPush(sendId);

            // Hook 2: Ledger event for redemption
            publishLedgerRedeemed(sendId);

            log.info("atomic_send_completed send_id={}", sendId);
        } catch (Exception e) {
            log.error("atomic_send_finalize_failed send_id={} error={}", sendId, e.getMessage(), e);
        }
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /**
     * Computes the next retry time using exponential backoff.
     *
     * @param sendId     the send identifier
     * @param retryCount the current retry count
     */
    private void computeAndSetNextRetryAt(String sendId, int retryCount) {
        Duration initialBackoff = properties.getRetryInitialBackoff();
        Duration maxBackoff = properties.getRetryMaxBackoff();
        // Exponential backoff: initial * 2^retryCount, capped at max
        long backoffMillis = initialBackoff.toMillis() * (1L << Math.min(retryCount, 20));
        // The cap is applied after the multiply, so the delay never exceeds the configured max.
        // With a 1 s initial backoff, a 60 s max and a retry count of 6, the 64 s result is cut to
        // 60 s.
        Duration backoff = Duration.ofMillis(Math.min(backoffMillis, maxBackoff.toMillis()));
        Instant nextRetryAt = Instant.now().plus(backoff);
        sendRepository.updateNextRetryAt(sendId, nextRetryAt);
        log.debug("atomic_send_next_retry send_id={} retry_count={} backoff={} next_retry_at={}",
                sendId, retryCount, backoff, nextRetryAt);
    }

    /**
     * Builds a client-facing status response from the database entity.
     */
    private AtomicSendResponse buildStatusResponse(VoucherSendJdbcRepository.VoucherSend send) {
        // When current_state is null, both status and message fall back to the status column,
        // progress reports unknown, and neither cancel nor reclaim is offered.
        SendState currentState = send.currentState() != null
                ? SendState.valueOf(send.currentState()) : null;

        return AtomicSendResponse.builder()
                .sendId(send.sendId())
                .status(send.currentState() != null ? send.currentState() : send.status())
                .message(currentState != null ? currentState.getDescription() : send.status())
                .recipientPubkey(send.recipientPubkey())
                .amount(send.amount())
                .keepToken(send.keepToken())
                .keepFaceValue(send.keepFaceValue())
                // Include recipient_dm_event_id once delivered
                .dmEventId(send.dmEventId())
                .faceValue(send.faceValue())
                .faceUnit(send.faceUnit())
                .faceDecimals(send.faceDecimals())
                .voucherId(send.voucherId())
                .stateVersion(send.version())
                .errorCode(send.lastErrorCode())
                .stateReason(currentState != null ? currentState.getDescription() : null)
                .nextRetryAt(send.nextRetryAt())
                .progress(calculateProgress(currentState))
                .createdAt(send.createdAt())
                .completedAt(send.completedAt())
                // Cancel/reclaim eligibility
                .canCancel(currentState == SendState.INITIATED)
                .canReclaim(currentState != null && currentState.isReclaimable())
                .sseUrl(SSE_URL_PREFIX + send.sendId() + SSE_URL_SUFFIX)
                .isFullSend(send.fullSend())
                .build();
    }

    /**
     * Maps current state to the 3-step progress indicator for the client.
     *
     * @param state the current send state, or null if unknown
     * @return progress info with completed_steps, total_steps, label, and percentage
     */
    private AtomicSendResponse.ProgressInfo calculateProgress(SendState state) {
        if (state == null) {
            return new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "unknown", 0);
        }
        // The switch has no default, so adding a SendState constant without a case here fails
        // compilation. Percentages do not follow completed steps: SPLIT_ERROR shows 1 step at 15%,
        // FAILED 1 step at 0%, and RECLAIMED counts as 3 steps at 100%.
        return switch (state) {
            case INITIATED -> new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "initiated", 0);
            case SPLITTING -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "splitting", 15);
            case SPLIT_ERROR -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "split_error", 15);
            case TOKEN_HELD -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "token_held", 33);
            case DM_ERROR -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "dm_error", 50);
            case DM_RETRY_PENDING -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "dm_retry_pending", 50);
            case DM_SENT -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "dm_sent", 66);
            case RECLAIM_READY -> new AtomicSendResponse.ProgressInfo(2, TOTAL_STEPS, "reclaim_ready", 50);
            case COMPLETED -> new AtomicSendResponse.ProgressInfo(3, TOTAL_STEPS, "completed", 100);
            case CANCELLED -> new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "cancelled", 0);
            case FAILED -> new AtomicSendResponse.ProgressInfo(1, TOTAL_STEPS, "failed", 0);
            case EXPIRED -> new AtomicSendResponse.ProgressInfo(0, TOTAL_STEPS, "expired", 0);
            case RECLAIMED -> new AtomicSendResponse.ProgressInfo(3, TOTAL_STEPS, "reclaimed", 100);
        };
    }

    /**
     * Loads a send and verifies the caller owns it.
     *
     * @param sendId       the send identifier
     * @param senderPubkey the caller's pubkey
     * @return the send entity
     * @throws SendNotFoundException if not found
     * @throws UnauthorizedSendException if caller does not own the send
     */
    private VoucherSendJdbcRepository.VoucherSend requireOwnedSend(String sendId, String senderPubkey) {
        VoucherSendJdbcRepository.VoucherSend send = sendRepository.findById(sendId)
                .orElseThrow(() -> new SendNotFoundException("Send not found: " + sendId));

        if (!send.senderPubkey().equals(senderPubkey)) {
            throw new UnauthorizedSendException("Not authorized to access send " + sendId);
        }

        return send;
    }

    /**
     * Placeholder hook for notifying the recipient after COMPLETED;
     * currently only logs.
     *
     * @param sendId the completed send
     */
    private void notifyRecipientPush(String sendId) {
        log.debug("atomic_send_push_stub send_id={} -- PushNotificationTrigger not available", sendId);
    }

    /**
     * Placeholder hook for publishing a ledger_redeemed event after COMPLETED;
     * currently only logs.
     *
     * @param sendId the completed send
     */
    private void publishLedgerRedeemed(String sendId) {
        log.debug("atomic_send_ledger_stub send_id={} -- Ledger event publishing not available", sendId);
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    /**
     * Computes a SHA-256 hash of the significant request fields for idempotency
     * mismatch detection.
     *
     * @param request      the send request
     * @param senderPubkey the sender's pubkey
     * @return hex-encoded SHA-256 hash
     */
    static String computeRequestHash(AtomicSendInitRequest request, String senderPubkey) {
        // String concatenation renders null fields as the text null. The token, face fields,
        // issuer and backing strategy take no part in the hash.
        String raw = senderPubkey + "|" + request.recipientPubkey()
                + "|" + request.amount() + "|" + request.voucherId() + "|" + request.memo();
        return sha256Hex(raw);
    }

    /**
     * Computes the first 32 hex characters of the token's SHA-256 hash.
     * Useful for debugging and support without exposing the full token.
     *
     * @param token the raw token string
     * @return first 32 hex chars of the hash, or null if token is null/blank
     */
    static String computeTokenFingerprint(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String hash = sha256Hex(token);
        // A SHA-256 hex string is always 64 characters, so this keeps the first 32, which is 128
        // bits of the digest.
        return hash.substring(0, Math.min(32, hash.length()));
    }

    /**
     * Computes the SHA-256 hash of the input string, returned as a lowercase hex string.
     *
     * @param input the string to hash
     * @return hex-encoded SHA-256 hash
     */
    static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits and prints a negative byte as its unsigned
                // value, so -1 becomes ff. The result is 64 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Truncates a pubkey for safe logging.
     */
    private static String truncatePubkey(String pubkey) {
        // Keeps the first 8 characters plus "..."; values of 8 characters or fewer, and null, are
        // returned unchanged.
        return pubkey != null && pubkey.length() > 8 ? pubkey.substring(0, 8) + "..." : pubkey;
    }

    // =========================================================================
    // Exception types
    // =========================================================================

    /**
     * Thrown when a send ID is not found.
     */
    public static class SendNotFoundException extends RuntimeException {
        public SendNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when an operation is attempted on a send in an invalid state.
     */
    public static class InvalidSendStateException extends RuntimeException {
        public InvalidSendStateException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the send request fails validation.
     */
    public static class InvalidSendRequestException extends RuntimeException {
        public InvalidSendRequestException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a sender tries to access a send they do not own.
     */
    public static class UnauthorizedSendException extends RuntimeException {
        public UnauthorizedSendException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a reclaim operation fails at the wallet level.
     */
    public static class ReclaimFailedException extends RuntimeException {
        public ReclaimFailedException(String message) {
            super(message);
        }
    }
}
