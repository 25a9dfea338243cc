package xyz.lanlevio.gateway.customer.rest.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.validation.Valid;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.portal.PortalIssuanceLimitsResponse;
import xyz.lanlevio.gateway.api.dto.transaction.VoucherTransactionListResponse;
import xyz.lanlevio.gateway.api.dto.voucher.ConsolidateVouchersRequest;
import xyz.lanlevio.gateway.api.dto.voucher.ConsolidateVouchersResponse;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.PaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.voucher.RedeemVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.RevokeVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherListResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitPreviewRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitPreviewResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.ratelimit.IssuerIdentityContext;
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.rest.exception.IssuerNotPermittedException;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.customer.voucher.IssuanceCeiling;
import xyz.lanlevio.gateway.customer.voucher.TerminalCredentialVerifier;
import xyz.lanlevio.gateway.customer.witness.RequestScopedWitnessSigner;
import xyz.lanlevio.gateway.customer.witness.WitnessHeaders;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * Voucher wallet REST controller for Imani voucher operations.
 *
 * <p>Provides endpoints for voucher management, among them:
 * <ul>
 *   <li>GET  /api/v1/wallet/vouchers - List vouchers</li>
 *   <li>POST /api/v1/wallet/vouchers - Create voucher</li>
 *   <li>POST /api/v1/wallet/vouchers/{id}/redeem - Redeem voucher</li>
 *   <li>POST /api/v1/wallet/vouchers/{id}/revoke - Revoke voucher</li>
 * </ul>
 */
@RestController
@RequestMapping({"/api/v1/wallet/vouchers", "/internal/v1/wallet/vouchers"})
public class VoucherController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherController.class);

    private static final String UNAUTHENTICATED = "unauthenticated";

    /** The role permitted to name the issuer directly. */
    private static final String ROLE_INTERNAL_SERVICE = "ROLE_INTERNAL_SERVICE";

    /** The header a merchant terminal presents its provisioned credential on. */
    private static final String CREDENTIAL_HEADER = "X-Imani-Terminal-Credential";

    private IssuanceCeiling issuanceCeiling;

    private final WalletPort walletPort;
    private final TerminalCredentialVerifier terminalCredentials;
    private final BurnPort burnPort;
    private final AuditLogger auditLogger;
    private final String defaultMintUrl;

    /**
     * Constructor for voucher controller.
     *
     * @param walletPort The wallet port to use
     * @param burnPort The burn port to use
     * @param auditLogger The audit logger for security events
     * @param defaultMintUrl Default mint URL for burn operations
     */
    public VoucherController(
            WalletPort walletPort,
            BurnPort burnPort,
            AuditLogger auditLogger,
            @Value("${gateway.wallet.mint-url:http://imani-mint-rest:7777}") String defaultMintUrl) {
        this.walletPort = walletPort;
        this.terminalCredentials = new TerminalCredentialVerifier(walletPort);
        this.burnPort = burnPort;
        this.auditLogger = auditLogger;
        this.defaultMintUrl = defaultMintUrl;
    }

    /**
     * Wires the per-caller issuance ceiling. Optional: without it, vouchers are
     * issued unconstrained.
     */
    @Autowired(required = false)
    public void setIssuanceCeiling(IssuanceCeiling issuanceCeiling) {
        this.issuanceCeiling = issuanceCeiling;
    }

    @GetMapping
    public ResponseEntity<VoucherListResponse> listVouchers(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {

        String clientId = CallerIdentity.require();

        LOGGER.debug("list_vouchers_request client_id={} status={} page={} page_size={}",
                clientId, status, page, pageSize);

        List<VoucherResponse> vouchers = walletPort.listVouchers(status, page, pageSize);
        VoucherListResponse response = VoucherListResponse.of(vouchers);

        return ResponseEntity.ok(response);
    }

    /**
     * Create a new voucher (delegates with null idempotency key).
     */
    public ResponseEntity<VoucherResponse> createVoucher(
            CreateVoucherRequest request,
            String requestId,
            String terminalCredential) {
        return createVoucher(request, requestId, terminalCredential, null);
    }

    /**
     * Create a new voucher with idempotency support.
     *
     * <p>If an {@code Idempotency-Key} header is present, a caffeine cache prevents
     * double-minting within a 24-hour window.
     */
    @PostMapping
    public ResponseEntity<VoucherResponse> createVoucher(
            @Valid @RequestBody CreateVoucherRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId,
            @RequestHeader(value = CREDENTIAL_HEADER, required = false) String terminalCredential,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey) {

        String clientId = CallerIdentity.require();

        LOGGER.info("create_voucher_request client_id={} face_value={} face_unit={} request_id={}",
                clientId, request.faceValue(), request.faceUnit(), requestId);

        // Idempotency check
        String cacheKey = null;
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            cacheKey = clientId + ":" + idempotencyKey;
            VoucherResponse cached = createIdempotencyCache.getIfPresent(cacheKey);
            if (cached != null) {
                LOGGER.info("create_voucher_idempotent_replay client_id={} voucher_id={}",
                        clientId, cached.voucherId());
                return ResponseEntity.status(HttpStatus.CREATED).body(cached);
            }
        }

        CreateVoucherRequest effectiveRequest = applyDefaults(request, clientId, terminalCredential);

        // Make the resolved issuer available to downstream calls for the duration of the issuance.
        IssuerIdentityContext.install(effectiveRequest.issuerId());
        VoucherResponse response;
        try {
            Supplier<VoucherResponse> issue = () -> (issuanceCeiling != null && effectiveRequest.faceValue() != null)
                    ? issuanceCeiling.withinCeiling(effectiveRequest.issuerId(),
                            effectiveRequest.faceUnit(), effectiveRequest.faceValue(),
                            () -> walletPort.createVoucher(effectiveRequest))
                    : walletPort.createVoucher(effectiveRequest);
            // A concurrent request with the same key waits for this issuance and receives its result.
            response = cacheKey != null
                    ? createIdempotencyCache.get(cacheKey, k -> issue.get())
                    : issue.get();
        } finally {
            IssuerIdentityContext.clear();
        }

        // Store in idempotency cache
        if (cacheKey != null && response != null) {
            createIdempotencyCache.put(cacheKey, response);
        }

        auditLogger.logWalletOperation(
                clientId,
                requestId,
                "create_voucher",
                request.faceValue(),
                request.faceUnit(),
                true
        );

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    // Idempotency cache: 24-hour TTL, max 10K entries
    private final Cache<String, VoucherResponse> createIdempotencyCache = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofHours(24))
            .maximumSize(10_000)
            .build();

    /**
     * Read-only issuance limits for one unit. Returns {@code 204} when the wired
     * port reports no limits.
     */
    @GetMapping("/issuance-limits")
    public ResponseEntity<PortalIssuanceLimitsResponse> issuanceLimits(
            @RequestParam("currency") String currency,
            @RequestParam(value = "decimals", defaultValue = "2") int decimals) {
        return walletPort.issuanceLimits(currency, decimals)
                .<ResponseEntity<PortalIssuanceLimitsResponse>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    /**
     * Resolves the issuer the voucher is issued for.
     *
     * <p>A terminal credential, when presented, alone determines the stall; a request
     * naming a different issuer is refused. The internal service may name the issuer
     * directly. Any other authenticated caller may only issue as itself, and an
     * unauthenticated call is refused.
     *
     * @throws IssuerNotPermittedException when the request cannot be resolved to an issuer
     */
    private String resolveIssuer(CreateVoucherRequest request, String principal, String terminalCredential) {
        String requested = request.issuerId();

        // A presented terminal credential determines the stall on its own. A request
        // naming a different issuer is refused rather than silently overridden, and a
        // credential that authorises no stall is refused as well.
        if (terminalCredential != null && !terminalCredential.isBlank()) {
            Optional<String> stall = terminalCredentials.stallFor(terminalCredential, principal);
            if (stall.isPresent()) {
                String authorised = stall.get();
                if (requested != null && !requested.isBlank() && !requested.equalsIgnoreCase(authorised)) {
                    LOGGER.warn("create_voucher_credential_mismatch stall={} requested={}",
                            truncate(authorised), truncate(requested));
                    throw new IssuerNotPermittedException(
                            "This credential authorises issuing for a different stall.", requested);
                }
                return authorised;
            }
            LOGGER.warn("create_voucher_credential_rejected principal={}", truncate(principal));
            throw new IssuerNotPermittedException(
                    "The terminal credential presented does not authorise issuing.", requested);
        }

        // The internal service names the stall on a customer's behalf.
        if (isInternalService() && requested != null && !requested.isBlank()) {
            LOGGER.debug("create_voucher_delegated principal={} issuer={}",
                    truncate(principal), truncate(requested));
            return requested;
        }

        // An unauthenticated call is refused outright: falling through to `principal`
        // would treat the literal sentinel "unauthenticated" as an issuer id.
        if (UNAUTHENTICATED.equals(principal)) {
            LOGGER.warn("create_voucher_unauthenticated requested_issuer={} — refused", truncate(requested));
            throw new IssuerNotPermittedException(
                    "Issuing a voucher requires authentication.", requested);
        }

        // A caller may name only itself as issuer.
        if (requested != null && !requested.isBlank()) {
            if (requested.equalsIgnoreCase(principal)) {
                return principal;
            }
            LOGGER.warn("create_voucher_issuer_refused principal={} requested_issuer={} — a caller may only issue as itself",
                    truncate(principal), truncate(requested));
            throw new IssuerNotPermittedException(
                    "A voucher may only name its issuer as the authenticated caller.", requested);
        }
        return principal;
    }

    private static boolean isInternalService() {
        Authentication authentication =
                SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        return authentication.getAuthorities().stream()
                .anyMatch(a -> ROLE_INTERNAL_SERVICE.equals(a.getAuthority()));
    }

    private static String truncate(String value) {
        return (value != null && value.length() > 12) ? value.substring(0, 12) + "..." : value;
    }

    // Centralized default so an unset expiry is an identified undecided default
    // (logged below), never a silent literal.
    private static final int DEFAULT_EXPIRES_IN_DAYS = 90;

    private CreateVoucherRequest applyDefaults(CreateVoucherRequest request, String clientId, String terminalCredential) {
        // The issuer is resolved from the caller's identity, and a request that names
        // someone else is refused rather than corrected.
        String issuerId = resolveIssuer(request, clientId, terminalCredential);

        Integer expiresInDays = request.expiresInDays();
        if (expiresInDays == null) {
            // Log the undecided default rather than picking it silently.
            LOGGER.warn("create_voucher_missing_expiry client_id={} issuer_id={} face_unit={} "
                            + "applying_default_days={} — caller did not resolve merchant voucher validity; "
                            + "voucher may age out on the wrong schedule",
                    clientId, issuerId, request.faceUnit(), DEFAULT_EXPIRES_IN_DAYS);
            expiresInDays = DEFAULT_EXPIRES_IN_DAYS;
        }

        if (issuerId.equals(request.issuerId()) && expiresInDays.equals(request.expiresInDays())) {
            return request;
        }

        return CreateVoucherRequest.builder()
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .faceDecimals(request.faceDecimals())
                .backingStrategy(request.backingStrategy())
                .mintUrl(request.mintUrl())
                .issuerId(issuerId)
                .memo(request.memo())
                .expiresInDays(expiresInDays)
                .merchantMetadata(request.merchantMetadata())
                .recipientPubkey(request.recipientPubkey())
                .denominationCents(request.denominationCents())
                .voucherUnit(request.voucherUnit())
                .voucherDecimals(request.voucherDecimals())
                .backingSats(request.backingSats())
                .unit(request.unit())
                .issuanceWarrant(request.issuanceWarrant())
                .build();
    }

    /**
     * Redeem a voucher.
     *
     * <p>Creates a burn intent after successful redemption to release the backing.
     */
    @PostMapping("/{voucherId}/redeem")
    public ResponseEntity<VoucherResponse> redeemVoucher(
            @PathVariable String voucherId,
            @RequestBody(required = false) RedeemVoucherRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();
        String redeemerId = request != null ? request.redeemerId() : null;

        LOGGER.info("redeem_voucher_request client_id={} voucher_id={} redeemer_id={} request_id={}",
                clientId, voucherId, redeemerId, requestId);

        VoucherResponse response = walletPort.redeemVoucher(voucherId, redeemerId);

        // Create burn intent to release backing sats.
        // Burn intent errors are logged but do NOT fail the redemption.
        try {
            burnPort.createBurnIntent(voucherId, defaultMintUrl, response.faceValue(), response.unit(), clientId);
            LOGGER.info("burn_intent_wired voucher_id={} amount={}", voucherId, response.faceValue());
        } catch (Exception e) {
            LOGGER.warn("burn_intent_failed voucher_id={} error={}", voucherId, e.getMessage());
        }

        auditLogger.logWalletOperation(
                clientId,
                requestId,
                "redeem_voucher",
                response.faceValue(),
                response.unit(),
                true
        );

        return ResponseEntity.ok(response);
    }

    @PostMapping("/{voucherId}/revoke")
    public ResponseEntity<VoucherResponse> revokeVoucher(
            @PathVariable String voucherId,
            @RequestBody(required = false) RevokeVoucherRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();
        String reason = request != null ? request.reason() : null;

        LOGGER.info("revoke_voucher_request client_id={} voucher_id={} reason={} request_id={}",
                clientId, voucherId, reason, requestId);

        VoucherResponse response = walletPort.revokeVoucher(voucherId, reason);

        auditLogger.logWalletOperation(
                clientId,
                requestId,
                "revoke_voucher",
                response.faceValue(),
                response.unit(),
                true
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Get payment status for a voucher.
     *
     * @param voucherId Voucher ID
     * @return Payment status response
     */
    @GetMapping("/{voucherId}/payment-status")
    public ResponseEntity<PaymentStatusResponse> getPaymentStatus(@PathVariable String voucherId) {
        String clientId = CallerIdentity.require();

        LOGGER.debug("get_payment_status_request client_id={} voucher_id={}", clientId, voucherId);

        PaymentStatusResponse response = walletPort.getVoucherPaymentStatus(voucherId);
        if (response == null) {
            throw ResourceNotFoundException.voucher(voucherId);
        }

        return ResponseEntity.ok(response);
    }

    // ==================== Split/Cashout ====================

    /**
     * Preview a voucher split operation without executing.
     *
     * <p>Shows the resulting voucher configurations without performing the split.
     *
     * @param request Split preview request with amounts
     * @return Preview of the split
     */
    @PostMapping("/split/preview")
    public ResponseEntity<VoucherSplitPreviewResponse> previewSplit(
            @RequestBody VoucherSplitPreviewRequest request) {

        String clientId = CallerIdentity.require();

        LOGGER.info("voucher_split_preview_request client_id={}", clientId);

        VoucherSplitPreviewResponse response = walletPort.previewVoucherSplit(request);

        auditLogger.logWalletOperation(
                clientId,
                null,
                "voucher_split_preview",
                response.send().faceValue(),
                response.backingStrategy().name(),
                true
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Execute a voucher split operation.
     *
     * @param request Split request with amounts and voucher attributes
     * @param witnessesJson optional {@code X-Cashu-Witnesses} header, parsed into a
     *        request-scoped witness signer for the duration of the split
     * @return Split response
     */
    @PostMapping("/split")
    public ResponseEntity<VoucherSplitResponse> executeSplit(
            @RequestBody VoucherSplitRequest request,
            @RequestHeader(value = "X-Cashu-Witnesses", required = false) String witnessesJson) {

        String clientId = CallerIdentity.require();

        LOGGER.info("voucher_split_execute_request client_id={}", clientId);

        try {
            RequestScopedWitnessSigner.install(WitnessHeaders.parse(witnessesJson, clientId));
            VoucherSplitResponse response = walletPort.executeVoucherSplit(request);

            auditLogger.logWalletOperation(
                    clientId,
                    null,
                    "voucher_split_execute",
                    response.sendFaceValue(),
                    response.backingStrategy().name(),
                    true
            );

            return ResponseEntity.ok(response);
        } finally {
            RequestScopedWitnessSigner.clear();
        }
    }

    /**
     * List voucher transactions.
     *
     * @param txType Filter by transaction type (optional)
     * @param voucherId Filter by specific voucher ID (optional)
     * @param limit Page size (default 50, clamped to 1..100)
     * @param offset Pagination offset (negative values become 0)
     * @return List of voucher transactions
     */
    @GetMapping("/transactions")
    public ResponseEntity<VoucherTransactionListResponse> listVoucherTransactions(
            @RequestParam(name = "tx_type", required = false) String txType,
            @RequestParam(name = "voucher_id", required = false) String voucherId,
            @RequestParam(name = "limit", defaultValue = "50") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        String clientId = CallerIdentity.require();

        LOGGER.debug("list_voucher_transactions_request client_id={} tx_type={} voucher_id={} limit={} offset={}",
                clientId, txType, voucherId, limit, offset);

        limit = Math.min(Math.max(1, limit), 100);
        offset = Math.max(0, offset);

        VoucherTransactionListResponse response = walletPort.listVoucherTransactions(
                txType, voucherId, limit, offset);

        return ResponseEntity.ok(response);
    }

    @PostMapping("/consolidate")
    public ResponseEntity<ConsolidateVouchersResponse> consolidateVouchers(
            @RequestBody ConsolidateVouchersRequest request) {

        String clientId = CallerIdentity.require();

        int tokenCount = request.tokens() != null ? request.tokens().size() : 0;
        LOGGER.info("voucher_consolidate_request client_id={} token_count={}", clientId, tokenCount);

        ConsolidateVouchersResponse response = walletPort.consolidateVouchers(request);

        auditLogger.logWalletOperation(
                clientId,
                null,
                "voucher_consolidate",
                response.faceValue(),
                response.faceUnit(),
                true
        );

        return ResponseEntity.ok(response);
    }
}
