package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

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
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.PurchaseStatusResponse;
import xyz.lanlevio.gateway.api.port.VoucherPurchasePort;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;

/**
 * REST controller for voucher purchase operations.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>POST /api/v1/voucher-purchase - Create a new purchase</li>
 *   <li>POST /api/v1/voucher-purchase/{purchaseId}/confirm - Confirm a purchase</li>
 *   <li>GET /api/v1/voucher-purchase/{purchaseId} - Get purchase status</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/voucher-purchase")
public class VoucherPurchaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherPurchaseController.class);

    private final VoucherPurchasePort voucherPurchasePort;

    /**
     * Creates a new VoucherPurchaseController.
     *
     * @param voucherPurchasePort the voucher purchase port
     */
    public VoucherPurchaseController(VoucherPurchasePort voucherPurchasePort) {
        this.voucherPurchasePort = voucherPurchasePort;
    }

    /**
     * Creates a new voucher purchase request.
     *
     * @param request purchase creation request
     * @param requestId optional request ID for tracing
     * @return purchase response
     */
    @PostMapping
    public ResponseEntity<CreatePurchaseResponse> createPurchase(
            @Valid @RequestBody CreatePurchaseRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        LOGGER.info("voucher_purchase_create_request customer={} face_value={} {} request_id={}",
                truncatePubkey(request.customerPubkey()),
                request.faceValue(),
                request.faceUnit(),
                requestId);

        try {
            CreatePurchaseResponse response = voucherPurchasePort.createPurchase(request);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("voucher_purchase_create_failed reason={} request_id={}",
                    e.getMessage(), requestId);
            return ResponseEntity.badRequest().build();
        } catch (Exception e) {
            // Handle DuplicatePaymentHashException if it exists as an exception class
            if (e.getClass().getSimpleName().equals("DuplicatePaymentHashException")) {
                LOGGER.warn("voucher_purchase_create_failed reason=duplicate_payment_hash request_id={}", requestId);
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Confirms a purchase.
     *
     * @param purchaseId unique purchase identifier
     * @param request confirmation request
     * @param requestId optional request ID for tracing
     * @return confirmation response
     */
    @PostMapping("/{purchaseId}/confirm")
    public ResponseEntity<ConfirmPurchaseResponse> confirmPurchase(
            @PathVariable String purchaseId,
            @Valid @RequestBody ConfirmPurchaseRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        LOGGER.info("voucher_purchase_confirm_request purchase_id={} request_id={}",
                purchaseId, requestId);

        try {
            ConfirmPurchaseResponse response = voucherPurchasePort.confirmPurchase(purchaseId, request);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Handle PurchaseNotFoundException if it exists as an exception class
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.voucherPurchase(purchaseId);
            }
            throw e;
        }
    }

    /**
     * Gets the current status of a purchase.
     *
     * @param purchaseId unique purchase identifier
     * @return purchase status response
     */
    @GetMapping("/{purchaseId}")
    public ResponseEntity<PurchaseStatusResponse> getPurchaseStatus(
            @PathVariable String purchaseId) {

        LOGGER.debug("voucher_purchase_status_request purchase_id={}", purchaseId);

        PurchaseStatusResponse response = voucherPurchasePort.getPurchaseStatus(purchaseId)
                .orElseThrow(() -> ResourceNotFoundException.voucherPurchase(purchaseId));

        return ResponseEntity.ok(response);
    }

    /**
     * Truncates a public key for logging.
     *
     * @param pubkey the full public key
     * @return truncated key
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }
}
