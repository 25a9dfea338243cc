package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for voucher operations.
 *
 * <p>This controller provides endpoints for:</p>
 * <ul>
 *   <li>Listing vouchers with optional status filtering and pagination</li>
 *   <li>Creating vouchers</li>
 *   <li>Retrieving voucher details</li>
 *   <li>Redeeming vouchers</li>
 *   <li>Revoking vouchers</li>
 *   <li>Splitting and consolidating vouchers</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/wallet/vouchers")
public class VoucherController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherController.class);

    private final WalletPort walletPort;
    private final AuditLogger auditLogger;
    private static final int DEFAULT_EXPIRES_IN_DAYS = 90;

    /**
     * Creates a new VoucherController.
     *
     * @param walletPort  the wallet port for voucher operations
     * @param auditLogger the audit logger for security events
     */
    public VoucherController(WalletPort walletPort, AuditLogger auditLogger) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists vouchers with optional status filtering and pagination.
     *
     * @param status    optional status filter
     * @param page      page number (default: 1)
     * @param pageSize  vouchers per page (default: 20)
     * @return 200 OK with paginated voucher list
     */
    @GetMapping
    public ResponseEntity<VoucherListResponse> listVouchers(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.debug("list_vouchers_request client_id={} status={} page={} page_size={}",
                clientId, status, page, pageSize);

        List<VoucherResponse> vouchers = walletPort.listVouchers(status, page, pageSize);
        VoucherListResponse response = VoucherListResponse.of(vouchers);

        return ResponseEntity.ok(response);
    }

    /**
     * Creates a new voucher.
     *
     * <p>The {@code issuerId} is automatically set to the authenticated client if not
     * provided in the request. If {@code expiresInDays} is not provided, a default of
     * 90 days is applied.</p>
     *
     * @param request   the voucher creation request
     * @param requestId the optional request ID
     * @return 201 Created with the voucher details
     */
    @PostMapping
    public ResponseEntity<VoucherResponse> createVoucher(
            @Valid @RequestBody CreateVoucherRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("create_voucher_request client_id={} face_value={} face_unit={} request_id={}",
                clientId, request.faceValue(), request.faceUnit(), requestId);

        CreateVoucherRequest effectiveRequest = applyDefaults(request, clientId);

        VoucherResponse response = walletPort.createVoucher(effectiveRequest);

        auditLogger.logWalletOperation(clientId, requestId, "create_voucher",
                request.faceValue(), request.faceUnit(), true);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Applies default values to the creation request if not provided.
     * Sets issuerId to the authenticated client and expiresInDays to 90 if not specified.
     */
    private CreateVoucherRequest applyDefaults(CreateVoucherRequest request, String clientId) {
        String mintUrl = request.mintUrl();
        String issuerId = request.issuerId();
        Integer expiresInDays = request.expiresInDays();

        if (issuerId == null || issuerId.isBlank()) {
            issuerId = clientId;
        }
        if (expiresInDays == null) {
            expiresInDays = DEFAULT_EXPIRES_IN_DAYS;
        }

        // Only rebuild if values changed
        if (mintUrl == request.mintUrl() && issuerId.equals(request.issuerId())
                && expiresInDays.equals(request.expiresInDays())) {
            return request;
        }

        return CreateVoucherRequest.builder()
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .faceDecimals(request.faceDecimals())
                .backingStrategy(request.backingStrategy())
                .mintUrl(mintUrl)
                .issuerId(issuerId)
                .memo(request.memo())
                .expiresInDays(expiresInDays)
                .merchantMetadata(request.merchantMetadata())
                .unit(request.unit())
                .build();
    }

    /**
     * Gets details of a specific voucher.
     *
     * @param voucherId the voucher ID
     * @return 200 OK with voucher details, or 404 if not found
     */
    @GetMapping("/{voucherId}")
    public ResponseEntity<VoucherResponse> getVoucher(@PathVariable String voucherId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.debug("get_voucher_request client_id={} voucher_id={}", clientId, voucherId);

        VoucherResponse response = walletPort.getVoucher(voucherId)
                .orElseThrow(() -> ResourceNotFoundException.voucher(voucherId));

        return ResponseEntity.ok(response);
    }

    /**
     * Redeems a voucher.
     *
     * @param voucherId the voucher ID
     * @param request   the optional redemption request
     * @param requestId the optional request ID
     * @return 200 OK with the redeemed voucher details
     */
    @PostMapping("/{voucherId}/redeem")
    public ResponseEntity<VoucherResponse> redeemVoucher(
            @PathVariable String voucherId,
            @RequestBody(required = false) RedeemVoucherRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        String redeemerId = request != null ? request.redeemerId() : null;
        LOGGER.info("redeem_voucher_request client_id={} voucher_id={} redeemer_id={} request_id={}",
                clientId, voucherId, redeemerId, requestId);

        VoucherResponse response = walletPort.redeemVoucher(voucherId, redeemerId);

        auditLogger.logWalletOperation(clientId, requestId, "redeem_voucher",
                response.faceValue(), response.unit(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Revokes a voucher.
     *
     * @param voucherId the voucher ID
     * @param request   the optional revocation request
     * @param requestId the optional request ID
     * @return 200 OK with the revoked voucher details
     */
    @PostMapping("/{voucherId}/revoke")
    public ResponseEntity<VoucherResponse> revokeVoucher(
            @PathVariable String voucherId,
            @RequestBody(required = false) RevokeVoucherRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        String reason = request != null ? request.reason() : null;
        LOGGER.info("revoke_voucher_request client_id={} voucher_id={} reason={} request_id={}",
                clientId, voucherId, reason, requestId);

        VoucherResponse response = walletPort.revokeVoucher(voucherId, reason);

        auditLogger.logWalletOperation(clientId, requestId, "revoke_voucher",
                response.faceValue(), response.unit(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Gets the payment status for a voucher.
     *
     * @param voucherId the voucher ID
     * @return 200 OK with payment status
     */
    @GetMapping("/{voucherId}/payment-status")
    public ResponseEntity<PaymentStatusResponse> getPaymentStatus(
            @PathVariable String voucherId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.debug("get_payment_status_request client_id={} voucher_id={}", clientId, voucherId);

        PaymentStatusResponse response = walletPort.getVoucherPaymentStatus(voucherId);

        return ResponseEntity.ok(response);
    }

    // =========================================================================
    // Split & Consolidation
    // =========================================================================

    /**
     * Previews a voucher split without executing it.
     *
     * @param request the split preview request
     * @return 200 OK with split preview details
     */
    @PostMapping("/split/preview")
    public ResponseEntity<VoucherSplitPreviewResponse> previewSplit(
            @RequestBody VoucherSplitPreviewRequest request) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("voucher_split_preview_request client_id={}", clientId);

        VoucherSplitPreviewResponse response = walletPort.previewVoucherSplit(request);

        auditLogger.logWalletOperation(clientId, null, "voucher_split_preview",
                response.send().faceValue(), response.backingStrategy().name(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Executes a voucher split.
     *
     * @param request the split request
     * @return 200 OK with split result
     */
    @PostMapping("/split")
    public ResponseEntity<VoucherSplitResponse> executeSplit(
            @RequestBody VoucherSplitRequest request) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("voucher_split_execute_request client_id={}", clientId);

        VoucherSplitResponse response = walletPort.executeVoucherSplit(request);

        auditLogger.logWalletOperation(clientId, null, "voucher_split_execute",
                response.sendFaceValue(), response.backingStrategy().name(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Consolidates multiple vouchers.
     *
     * @param request the consolidation request
     * @return 200 OK with consolidation result
     */
    @PostMapping("/consolidate")
    public ResponseEntity<ConsolidateVouchersResponse> consolidateVouchers(
            @RequestBody ConsolidateVouchersRequest request) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        int tokenCount = request.tokens() != null ? request.tokens().size() : 0;
        LOGGER.info("voucher_consolidate_request client_id={} token_count={}",
                clientId, tokenCount);

        ConsolidateVouchersResponse response = walletPort.consolidateVouchers(request);

        auditLogger.logWalletOperation(clientId, null, "voucher_consolidate",
                response.faceValue(), response.faceUnit(), true);

        return ResponseEntity.ok(response);
    }
}
