package xyz.lanlevio.gateway.customer.rest.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.wallet.BalanceResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MeltRequest;
import xyz.lanlevio.gateway.api.dto.wallet.MeltResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintQuoteRequest;
import xyz.lanlevio.gateway.api.dto.wallet.MintQuoteResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintTokensResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveResponse;
import xyz.lanlevio.gateway.api.dto.wallet.SendRequest;
import xyz.lanlevio.gateway.api.dto.wallet.SendResponse;
import xyz.lanlevio.gateway.api.dto.wallet.TokenMetadataRequest;
import xyz.lanlevio.gateway.api.dto.wallet.TokenMetadataResponse;
import xyz.lanlevio.gateway.api.dto.wallet.TokenValidateRequest;
import xyz.lanlevio.gateway.api.dto.wallet.TokenValidateResponse;
import xyz.lanlevio.gateway.api.port.ReceiveEscrowPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.receive.ReceiveAlreadySettledException;
import xyz.lanlevio.gateway.customer.receive.ReceiveTokenGuard;
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.rest.exception.QuoteAccessDeniedException;
import xyz.lanlevio.gateway.customer.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.customer.sse.QuoteStatusService;
import xyz.lanlevio.gateway.customer.witness.RequestScopedWitnessSigner;
import xyz.lanlevio.gateway.customer.witness.WitnessHeaders;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

/**
 * REST controller for Cashu wallet operations.
 * Provides endpoints for balance queries, minting, sending, receiving, and melting operations.
 *
 * <h2>Receive idempotency and escrow</h2>
 * The receive endpoint deduplicates the swap on a stable id: callers may supply an
 * {@code Idempotency-Key} header, and when absent the server derives one from the
 * SHA-256 of the bearer token ({@code tkn_<hash>}). The key is then scoped by the caller.
 *
 * <p>Three guards keep a replayed token from being answered 200 with re-issued proofs:
 * <ol>
 *   <li><b>Idempotency cache</b> — a replay under the same {@code Idempotency-Key} returns
 *       the cached response without invoking the swap.</li>
 *   <li><b>Atomic claim</b> — {@link ReceiveEscrowPort#claim} serialises concurrent receives
 *       of the same idempotency key; a duplicate mid-flight gets {@code 409}.</li>
 *   <li><b>Token guard</b> — {@link ReceiveTokenGuard} binds a content key per token, so the
 *       SAME token re-submitted under a DIFFERENT idempotency key is refused before it
 *       would be swapped.</li>
 * </ol>
 * The claim is reserved before the swap and settled after; it is released only when the
 * mint rejected the token. Any other swap failure keeps the claim, so a retry is refused
 * instead of swapping again.
 */
@RestController
@RequestMapping("/api/v1/wallet")
public class WalletController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletController.class);

    @SuppressWarnings("unused")
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final WalletPort walletPort;
    private final AuditLogger auditLogger;
    private final PaymentStatusBroadcaster paymentStatusBroadcaster;
    private final QuoteStatusService quoteStatusService;
    private final ReceiveEscrowPort receiveEscrowPort;
    private final ReceiveTokenGuard receiveTokenGuard;
    private final long defaultSseTimeoutSeconds;
    private final long maxSseTimeoutSeconds;

    /**
     * Creates a new WalletController.
     *
     * @param walletPort               the wallet port implementation
     * @param auditLogger              the audit logger for security events
     * @param paymentStatusBroadcaster the SSE payment-status broadcaster
     * @param quoteStatusService       the SSE quote-ownership guard
     * @param receiveEscrowPort        receive escrow/idempotency store
     * @param receiveTokenGuard        per-token settled-receive guard
     * @param defaultSseTimeoutSeconds default SSE timeout in seconds
     * @param maxSseTimeoutSeconds     maximum SSE timeout in seconds
     */
    public WalletController(
            WalletPort walletPort,
            AuditLogger auditLogger,
            PaymentStatusBroadcaster paymentStatusBroadcaster,
            QuoteStatusService quoteStatusService,
            ReceiveEscrowPort receiveEscrowPort,
            ReceiveTokenGuard receiveTokenGuard,
            @Value("${gateway.webhook.sse.default-timeout:300}") long defaultSseTimeoutSeconds,
            @Value("${gateway.webhook.sse.max-timeout:600}") long maxSseTimeoutSeconds) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
        this.paymentStatusBroadcaster = paymentStatusBroadcaster;
        this.quoteStatusService = quoteStatusService;
        this.receiveEscrowPort = receiveEscrowPort;
        this.receiveTokenGuard = receiveTokenGuard;
        this.defaultSseTimeoutSeconds = defaultSseTimeoutSeconds;
        this.maxSseTimeoutSeconds = maxSseTimeoutSeconds;
    }

    /**
     * Gets the wallet balance.
     *
     * @param unit    optional unit filter (e.g., "sat")
     * @param mintUrl optional mint URL filter
     * @return the balance response
     */
    @GetMapping("/balance")
    public ResponseEntity<BalanceResponse> getBalance(
            @RequestParam(name = "unit", required = false) String unit,
            @RequestParam(name = "mint_url", required = false) String mintUrl) {
        String clientId = CallerIdentity.require();
        LOGGER.debug("get_balance_request client_id={} unit={} mint_url={}",
                clientId, unit, mintUrl);

        BalanceResponse response = walletPort.getBalance(unit, mintUrl);
        return ResponseEntity.ok(response);
    }

    /**
     * Creates a mint quote (Lightning invoice) for depositing funds.
     *
     * <p>The caller is recorded as the owner of the returned quote so the subsequent
     * {@code GET /mint/quote/{id}/subscribe} can be ownership-checked — only the
     * client that created a quote may subscribe to its status.
     *
     * @param request   the mint quote request
     * @param requestId optional request ID for audit tracking
     * @return the mint quote response including Lightning invoice
     */
    @PostMapping("/mint/quote")
    public ResponseEntity<MintQuoteResponse> createMintQuote(
            @Valid @RequestBody MintQuoteRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();
        LOGGER.info("create_mint_quote_request client_id={} amount={} unit={} mint_url={} request_id={}",
                clientId, request.amount(), request.unit(), request.mintUrl(), requestId);

        // Create mint quote via wallet port
        MintQuoteResponse response = walletPort.createMintQuote(request);

        // Record the caller as the quote owner so the SSE subscribe endpoint can authorize it.
        quoteStatusService.registerQuoteOwner(response.quoteId(), clientId);

        // Audit log
        auditLogger.logWalletOperation(clientId, requestId, "create_mint_quote",
                request.amount(), request.unit(), true);

        // Return 201 Created
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Gets the status of a mint quote.
     *
     * @param quoteId the quote ID
     * @return the mint quote status
     */
    @GetMapping("/mint/quote/{quoteId}")
    public ResponseEntity<MintQuoteResponse> getMintQuote(
            @PathVariable("quoteId") String quoteId) {

        String clientId = CallerIdentity.require();
        LOGGER.debug("get_mint_quote_request client_id={} quote_id={}", clientId, quoteId);

        MintQuoteResponse response = walletPort.getMintQuote(quoteId);
        return ResponseEntity.ok(response);
    }

    /**
     * Subscribes to real-time payment-status updates for a mint quote over Server-Sent
     * Events, as an alternative to polling {@code GET /mint/quote/{quoteId}}.
     *
     * <p><b>Ownership-checked:</b> only the client that created the quote
     * ({@code POST /mint/quote}) may subscribe; any other caller is refused.
     *
     * @param quoteId the quote ID to subscribe to
     * @param timeout maximum connection duration in seconds (capped at the configured max)
     * @return an {@link SseEmitter} that streams status-change events
     */
    @GetMapping(value = "/mint/quote/{quoteId}/subscribe", produces = "text/event-stream")
    public SseEmitter subscribeToQuoteStatus(
            @PathVariable("quoteId") String quoteId,
            @RequestParam(name = "timeout", defaultValue = "${gateway.webhook.sse.default-timeout:300}") int timeout) {

        String clientId = CallerIdentity.require();
        LOGGER.info("subscribe_quote_status_request client_id={} quote_id={} timeout={}",
                clientId, quoteId, timeout);

        // Only the quote creator may subscribe to its status.
        if (!quoteStatusService.isQuoteOwner(quoteId, clientId)) {
            LOGGER.warn("subscribe_quote_status_denied client_id={} quote_id={} reason=not_owner",
                    clientId, quoteId);
            throw new QuoteAccessDeniedException(quoteId);
        }

        if (timeout < 1) {
            throw new IllegalArgumentException("Timeout must be at least 1 second");
        }

        // Cap the timeout at the configured maximum.
        long timeoutSeconds = Math.min(timeout, maxSseTimeoutSeconds);
        long timeoutMs = timeoutSeconds * 1000;

        return paymentStatusBroadcaster.subscribe(quoteId, timeoutMs);
    }

    /**
     * Mints tokens from a paid quote.
     *
     * @param quoteId   the quote ID
     * @param requestId optional request ID for audit tracking
     * @return the minted tokens
     */
    @PostMapping("/mint/{quoteId}")
    public ResponseEntity<MintTokensResponse> mintTokens(
            @PathVariable("quoteId") String quoteId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();
        LOGGER.info("mint_tokens_request client_id={} quote_id={} request_id={}",
                clientId, quoteId, requestId);

        MintTokensResponse response = walletPort.mintTokens(quoteId);

        // The quote has been minted; drop its ownership entry.
        quoteStatusService.consumeQuote(quoteId);

        // Audit log
        auditLogger.logWalletOperation(clientId, requestId, "mint_tokens",
                response.amount(), response.unit(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Sends ecash tokens to a recipient.
     *
     * @param request   the send request
     * @param requestId optional request ID for audit tracking
     * @return the send response with the token string
     */
    @PostMapping("/send")
    public ResponseEntity<SendResponse> send(
            @Valid @RequestBody SendRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId,
            @RequestHeader(value = "X-Cashu-Witnesses", required = false) String witnessesJson) {

        String clientId = CallerIdentity.require();
        LOGGER.info("send_request client_id={} amount={} unit={} method={} request_id={}",
                clientId, request.amount(), request.unit(), request.method(), requestId);

        try {
            RequestScopedWitnessSigner.install(WitnessHeaders.parse(witnessesJson, clientId));
            SendResponse response = walletPort.send(request);
            auditLogger.logWalletOperation(clientId, requestId, "send", request.amount(), request.unit(),
                    "SUCCESS".equals(response.status()));
            return ResponseEntity.ok(response);
        } finally {
            RequestScopedWitnessSigner.clear();
        }
    }

    /**
     * Gets metadata for an ecash token string.
     * Does not resolve the caller's identity.
     *
     * @param request the token metadata request
     * @return the token metadata response
     */
    @PostMapping("/token/metadata")
    public ResponseEntity<TokenMetadataResponse> getTokenMetadata(
            @Valid @RequestBody TokenMetadataRequest request) {

        LOGGER.debug("get_token_metadata_request token_preview={}",
                truncateToken(request.token()));

        TokenMetadataResponse response = walletPort.getTokenMetadata(request.token());
        return ResponseEntity.ok(response);
    }

    /**
     * Validates ecash token proofs.
     * Does not resolve the caller's identity.
     *
     * @param request the token validation request
     * @return the token validation response
     */
    @PostMapping("/token/validate")
    public ResponseEntity<TokenValidateResponse> validateToken(
            @Valid @RequestBody TokenValidateRequest request) {

        LOGGER.debug("validate_token_request token_preview={}",
                truncateToken(request.token()));

        TokenValidateResponse response = walletPort.validateToken(request.token());
        return ResponseEntity.ok(response);
    }

    /**
     * Receives ecash tokens into the wallet.
     *
     * @param request   the receive request
     * @param requestId optional request ID for audit tracking
     * @return the receive response with amount received
     */
    @PostMapping("/receive")
    public ResponseEntity<ReceiveResponse> receive(
            @Valid @RequestBody ReceiveRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Cashu-Witnesses", required = false) String witnessesJson) {

        String recipientPubkey = CallerIdentity.require();
        String clientId = recipientPubkey;
        LOGGER.info("receive_request caller={} token_preview={} request_id={}",
                clientId, truncateToken(request.token()), requestId);

        // Scope the token fingerprint by the recipient, so the same token hashes differently
        // for each caller.
        String tokenKey = tokenHash(recipientPubkey + ":" + request.token());

        // Resolve the op id: a missing key is derived from the token and prefixed "tkn_".
        // The key is then scoped by the recipient so one caller never reaches another
        // caller's escrow entries.
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "tkn_" + tokenHash(request.token());
        }
        idempotencyKey = "rcv_" + tokenHash(recipientPubkey + ":" + idempotencyKey);

        // Return the cached result for a genuine retry of a successfully-received token.
        try {
            Optional<ReceiveEscrowPort.EscrowedReceive> existing = receiveEscrowPort.findByIdempotencyKey(idempotencyKey);
            if (existing.isPresent()) {
                ReceiveEscrowPort.EscrowedReceive esc = existing.get();
                if (("HELD".equals(esc.status()) || "ACKNOWLEDGED".equals(esc.status()))
                        && recipientPubkey.equals(esc.recipientPubkey())) {
                    LOGGER.info("receive_idempotent_hit client_id={} receive_id={} idempotency_key={}",
                            clientId, esc.receiveId(), idempotencyKey);
                    ReceiveResponse cachedResponse = ReceiveResponse.builder()
                            .amount(esc.amountSats())
                            .unit("sat")
                            .mintUrl(esc.mintUrl())
                            .faceValue(esc.faceValue())
                            .originalFaceValue(esc.originalFaceValue())
                            .faceValueSource(esc.faceValueSource())
                            .faceUnit(esc.faceUnit())
                            .faceDecimals(esc.faceDecimals())
                            .tokenAmount(esc.amountSats())
                            .originalTokenAmount(esc.originalTokenAmount())
                            .backingStrategy(esc.backingStrategy())
                            .issuanceRatio(esc.issuanceRatio())
                            .issuerId(esc.issuerId())
                            .receiveId(esc.receiveId())
                            .build();
                    auditLogger.logWalletOperation(clientId, requestId, "receive_idempotent",
                            esc.amountSats(), esc.faceUnit(), true);
                    return ResponseEntity.ok(cachedResponse);
                }
                // Entries in any other status do not block a fresh receive.
            }
        } catch (Exception e) {
            // Idempotency check is best-effort; fall through to real processing
            LOGGER.warn("receive_idempotency_check_failed client_id={} error={}", clientId, e.getMessage());
        }

        // Refuse a replayed token before swapping it. The idempotency cache above only catches
        // the same idempotency key; this catches the same token re-submitted under a different
        // key. Best-effort: a guard lookup failure is logged and processing continues.
        try {
            receiveTokenGuard.findSettled(tokenKey).ifPresent(settled -> {
                throw alreadySettled(settled, clientId, requestId);
            });
        } catch (ReceiveAlreadySettledException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.warn("receive_token_check_failed client_id={} error={}", clientId, e.getMessage());
        }

        // Atomically claim, then bind the token to the claim. A duplicate in flight loses the
        // claim (or the token bind) and is refused before it can reach the swap.
        String receiveId = UUID.randomUUID().toString();
        boolean claimed;
        try {
            claimed = receiveEscrowPort.claim(idempotencyKey, receiveId, recipientPubkey,
                    claimExpiry());
        } catch (Exception e) {
            LOGGER.error("receive_claim_failed client_id={} error={}", clientId, e.getMessage());
            throw e;
        }
        if (!claimed) {
            LOGGER.info("receive_claim_lost client_id={} idempotency_key={} — duplicate in flight",
                    clientId, idempotencyKey);
            return duplicateInFlight(clientId, requestId);
        }

        boolean bound;
        try {
            bound = receiveTokenGuard.bind(tokenKey, receiveId);
        } catch (Exception e) {
            LOGGER.error("receive_token_bind_failed client_id={} receive_id={} error={}",
                    clientId, receiveId, e.getMessage());
            releaseClaimQuietly(idempotencyKey, clientId);
            throw e;
        }
        if (!bound) {
            // Same token already claimed/settled (e.g. a replay under a different key).
            releaseClaimQuietly(idempotencyKey, clientId);
            Optional<ReceiveTokenGuard.SettledReceive> settled = receiveTokenGuard.findSettled(tokenKey);
            if (settled.isPresent()) {
                throw alreadySettled(settled.get(), clientId, requestId);
            }
            LOGGER.info("receive_token_in_flight client_id={} — same token being received under another key", clientId);
            return duplicateInFlight(clientId, requestId);
        }

        // Receive via wallet port; inject the caller's pubkey.
        ReceiveRequest enrichedRequest = request.withCallerPubkey(recipientPubkey);

        // Parse the caller-attached witnesses and install the request-scoped signer before
        // invoking the wallet port; cleared in finally below.
        ReceiveResponse response;
        try {
            RequestScopedWitnessSigner.install(WitnessHeaders.parse(witnessesJson, clientId));
            response = walletPort.receive(enrichedRequest);
        } catch (WalletPort.InvalidTokenException failure) {
            // The token was rejected, so no proofs were produced: safe to release the claim.
            releaseClaimQuietly(idempotencyKey, clientId);
            throw failure;
        } catch (Throwable failure) {
            // Any other failure is ambiguous: the swap may have happened. Keep the claim and
            // token binding (bounded by the claim expiry) so a re-submission is refused by the
            // guards instead of swapping again.
            LOGGER.error("receive_claim_held_after_ambiguous_failure client_id={} receive_id={} error={} — swap outcome unknown, claim kept",
                    clientId, receiveId, failure.toString());
            throw failure;
        } finally {
            RequestScopedWitnessSigner.clear();
        }

        // Settle the escrow now that the value-bearing result is final.
        settleClaimWithRetry(receiveId, response, clientId);

        ReceiveResponse enrichedResponse = ReceiveResponse.builder()
                .amount(response.amount())
                .unit(response.unit())
                .mintUrl(response.mintUrl())
                .importedCount(response.importedCount())
                .duplicateCount(response.duplicateCount())
                .receivedAt(response.receivedAt())
                .token(response.token())
                .faceValue(response.faceValue())
                .originalFaceValue(response.originalFaceValue())
                .faceValueSource(response.faceValueSource())
                .faceUnit(response.faceUnit())
                .faceDecimals(response.faceDecimals())
                .tokenAmount(response.tokenAmount())
                .originalTokenAmount(response.originalTokenAmount())
                .backingStrategy(response.backingStrategy())
                .issuanceRatio(response.issuanceRatio())
                .issuerId(response.issuerId())
                .receiveId(receiveId)
                .build();

        auditLogger.logWalletOperation(clientId, requestId, "receive",
                response.amount(), response.unit(), true);

        return ResponseEntity.ok(enrichedResponse);
    }

    private static Instant claimExpiry() {
        return Instant.now().plus(Duration.ofDays(30));
    }

    /**
     * Settles a claim, retrying briefly. If every attempt fails the claim stays CLAIMED, so the
     * token remains barred from a second swap; an error-level {@code [alert]} is logged.
     */
    private void settleClaimWithRetry(String receiveId, ReceiveResponse response, String clientId) {
        final int maxAttempts = 3;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                boolean settled = receiveEscrowPort.settleClaim(receiveId,
                        new ReceiveEscrowPort.SettledValue(
                                response.amount(),
                                response.mintUrl(),
                                response.faceValue(),
                                response.originalFaceValue(),
                                response.faceValueSource(),
                                response.faceUnit(),
                                response.faceDecimals(),
                                response.originalTokenAmount(),
                                response.backingStrategy(),
                                response.issuanceRatio(),
                                response.issuerId()));
                if (settled) {
                    LOGGER.info("receive_escrow_settled receive_id={} client_id={} attempt={}",
                            receiveId, clientId, attempt);
                } else {
                    LOGGER.warn("receive_escrow_settle_noop receive_id={} client_id={}", receiveId, clientId);
                }
                return;
            } catch (Exception e) {
                LOGGER.warn("receive_escrow_settle_failed client_id={} attempt={}/{} error={}",
                        clientId, attempt, maxAttempts, e.getMessage());
                if (attempt < maxAttempts) {
                    try {
                        // Short linear backoff: 100ms, 200ms.
                        Thread.sleep(100L * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        LOGGER.error("[alert] receive_escrow_settle_exhausted receive_id={} client_id={} amount={} mint_url={} — claim stays CLAIMED, token remains barred from a second swap",
                receiveId, clientId, response.amount(), response.mintUrl());
    }

    /**
     * Best-effort release of an un-settled claim; never throws.
     */
    private void releaseClaimQuietly(String idempotencyKey, String clientId) {
        try {
            boolean released = receiveEscrowPort.releaseClaim(idempotencyKey);
            LOGGER.info("receive_claim_released client_id={} released={} — swap produced nothing",
                    clientId, released);
        } catch (Exception releaseError) {
            LOGGER.warn("receive_claim_release_failed client_id={} error={} — claim expires on TTL",
                    clientId, releaseError.getMessage());
        }
    }

    /**
     * Produces the duplicate-in-flight response: {@code 409} with a {@code Retry-After} hint.
     */
    private ResponseEntity<ReceiveResponse> duplicateInFlight(String clientId, String requestId) {
        auditLogger.logWalletOperation(clientId, requestId, "receive_duplicate_refused", 0, null, false);
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .header("Retry-After", "2")
                .<ReceiveResponse>body(null);
    }

    /**
     * Builds (does not throw) the already-settled refusal for a token that was previously
     * received under a different idempotency key.
     */
    private ReceiveAlreadySettledException alreadySettled(
            ReceiveTokenGuard.SettledReceive settled, String clientId, String requestId) {
        LOGGER.warn("receive_already_settled client_id={} receive_id={} status={} amount_sats={} — same token re-submitted under a new key, swap skipped",
                clientId, settled.receiveId(), settled.status(), settled.amountSats());
        auditLogger.logWalletOperation(clientId, requestId, "receive_already_settled",
                settled.amountSats(), "sat", false);
        return new ReceiveAlreadySettledException(settled.receiveId(), settled.status());
    }

    /** Hex SHA-256 fingerprint of a string, used for token keys and idempotency keys. */
    private static String tokenHash(String token) {
        byte[] hash = DigestPool.sha256(token.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash);
    }

    /**
     * Explicitly acknowledges a pending receive escrow.
     *
     * @param receiveId the receive escrow identifier
     * @return 200 OK on success
     */
    @PostMapping("/receive/{receiveId}/ack")
    public ResponseEntity<Void> acknowledgeReceive(
            @PathVariable("receiveId") String receiveId) {

        String pubkey = CallerIdentity.require();
        LOGGER.info("receive_ack_request receive_id={} pubkey={}", receiveId, pubkey);

        receiveEscrowPort.acknowledge(receiveId, pubkey);
        LOGGER.info("receive_ack_success receive_id={}", receiveId);

        return ResponseEntity.ok().build();
    }

    /**
     * Gets pending receive escrows for the calling user.
     *
     * @return list of pending receive escrows
     */
    @GetMapping("/receive/pending")
    public ResponseEntity<List<ReceiveEscrowPort.PendingReceive>> getPendingReceives() {

        String pubkey = CallerIdentity.require();
        LOGGER.debug("receive_pending_request pubkey={}", pubkey);

        List<ReceiveEscrowPort.PendingReceive> pending = receiveEscrowPort.getPendingReceives(pubkey);
        LOGGER.info("receive_pending_response pubkey={} count={}", pubkey, pending.size());

        return ResponseEntity.ok(pending);
    }

    /**
     * Melts (redeems) ecash tokens for Lightning payment.
     *
     * @param request   the melt request with Lightning invoice
     * @param requestId optional request ID for audit tracking
     * @return the melt response with payment status
     */
    @PostMapping("/melt")
    public ResponseEntity<MeltResponse> melt(
            @Valid @RequestBody MeltRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId,
            @RequestHeader(value = "X-Cashu-Witnesses", required = false) String witnessesJson) {

        String clientId = CallerIdentity.require();
        LOGGER.info("melt_request client_id={} amount={} unit={} mint_url={} request_id={}",
                clientId, request.amount(), request.unit(), request.mintUrl(), requestId);

        try {
            RequestScopedWitnessSigner.install(WitnessHeaders.parse(witnessesJson, clientId));
            MeltResponse response = walletPort.melt(request);
            auditLogger.logWalletOperation(clientId, requestId, "melt", request.amount(), request.unit(),
                    "SUCCESS".equals(response.status()));
            return ResponseEntity.ok(response);
        } finally {
            RequestScopedWitnessSigner.clear();
        }
    }

    /**
     * Truncates a token string for logging purposes.
     *
     * @param token the token to truncate
     * @return truncated token string
     */
    private String truncateToken(String token) {
        if (token == null) {
            return "(null)";
        }
        return token.length() <= 20 ? token : token.substring(0, 20) + "...";
    }
}
