/*
 * Exposes voucher purchases over HTTP: creating a purchase, confirming its payment, reading one
 * purchase's status and paging through purchases by customer or by merchant. Each handler logs the
 * request, delegates to VoucherPurchasePort and turns the outcome into a response. Failures from
 * the port are mapped here: IllegalArgumentException on create becomes 400, an exception whose
 * simple class name is DuplicatePaymentHashException becomes 409, and a missing purchase is raised
 * as ResourceNotFoundException. The port is the only state the controller holds.
 */
package xyz.lanlevio.gateway.customer.rest.controller;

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

import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.PurchaseStatusResponse;
import xyz.lanlevio.gateway.api.port.VoucherPurchasePort;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;

/**
 * REST controller for voucher purchase operations.
 */
@RestController
@RequestMapping("/api/v1/voucher-purchase")
public class VoucherPurchaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherPurchaseController.class);

    private final VoucherPurchasePort voucherPurchasePort;

    public VoucherPurchaseController(VoucherPurchasePort voucherPurchasePort) {
        this.voucherPurchasePort = voucherPurchasePort;
    }

    /**
     * Creates a new voucher purchase request.
     *
     * @param request the purchase request
     * @param requestId optional request ID for correlation
     * @return purchase response with invoice details
     */
    @PostMapping
    public ResponseEntity<CreatePurchaseResponse> createPurchase(
            @Valid @RequestBody CreatePurchaseRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        LOGGER.info("voucher_purchase_create_request customer={} face_value={} {} request_id={}",
            truncatePubkey(request.customerPubkey()), request.faceValue(), request.faceUnit(), requestId);

        try {
            CreatePurchaseResponse response = voucherPurchasePort.createPurchase(request);

            // A successful create answers 201 Created rather than 200, with the port's response as
            // the body.
            return ResponseEntity.status(HttpStatus.CREATED).body(response);

        } catch (IllegalArgumentException e) {
            LOGGER.warn("voucher_purchase_create_failed reason={} request_id={}", e.getMessage(), requestId);
            // The 400 response has an empty body; the exception message reaches only the log.
            return ResponseEntity.badRequest().build();
        } catch (Exception e) {
            // The exception is matched by its simple class name, not its type, so any class with
            // that name in any package matches, and renaming the class makes such failures fall
            // through to the rethrow instead of producing 409.
            if (e.getClass().getSimpleName().equals("DuplicatePaymentHashException")) {
                LOGGER.warn("voucher_purchase_create_failed reason=duplicate_payment_hash request_id={}", requestId);
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            // Rethrowing the caught Exception compiles without a throws clause because Java's
            // precise rethrow only sees the unchecked exceptions the try body can throw; they
            // propagate unchanged to Spring's exception handling.
            throw e;
        }
    }

    /**
     * Confirms payment for a voucher purchase.
     *
     * @param purchaseId the purchase ID
     * @param request the confirmation request
     * @param requestId optional request ID for correlation
     * @return confirmation response
     */
    @PostMapping("/{purchaseId}/confirm")
    public ResponseEntity<ConfirmPurchaseResponse> confirmPurchase(
            @PathVariable String purchaseId,
            @Valid @RequestBody ConfirmPurchaseRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        LOGGER.info("voucher_purchase_confirm_request purchase_id={} request_id={}", purchaseId, requestId);

        try {
            ConfirmPurchaseResponse response = voucherPurchasePort.confirmPurchase(purchaseId, request);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Same name-based match as in createPurchase; only this exception becomes a not-found
            // error, and everything else, including validation failures from the port, is rethrown
            // as is.
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.voucherPurchase(purchaseId);
            }
            throw e;
        }
    }

    /**
     * Gets the status of a purchase.
     *
     * @param purchaseId the purchase ID
     * @return purchase status
     */
    @GetMapping("/{purchaseId}")
    public ResponseEntity<PurchaseStatusResponse> getPurchaseStatus(@PathVariable String purchaseId) {
        LOGGER.debug("voucher_purchase_status_request purchase_id={}", purchaseId);

        // An empty Optional from the port means the purchase does not exist and is reported
        // through ResourceNotFoundException.
        PurchaseStatusResponse response = voucherPurchasePort.getPurchaseStatus(purchaseId)
                .orElseThrow(() -> ResourceNotFoundException.voucherPurchase(purchaseId));

        return ResponseEntity.ok(response);
    }

    /**
     * Lists purchases by customer or sales by merchant.
     *
     * @param customerPubkey optional filter for customer purchases
     * @param merchantPubkey optional filter for merchant sales
     * @param limit page size
     * @param offset page offset
     * @return list of purchases
     */
    @GetMapping
    public ResponseEntity<List<PurchaseStatusResponse>> listPurchases(
            @RequestParam(value = "customer_pubkey", required = false) String customerPubkey,
            @RequestParam(value = "merchant_pubkey", required = false) String merchantPubkey,
            @RequestParam(value = "limit", defaultValue = "20") int limit,
            @RequestParam(value = "offset", defaultValue = "0") int offset) {

        // Validate pagination parameters
        if (limit < 1) {
            // A limit below 1 falls back to the default of 20 rather than to 1, so limit=0 gives
            // 20, while limit=250 is capped to 100 and offset=-5 becomes 0.
            limit = 20;
        }
        if (limit > 100) {
            limit = 100;
        }
        if (offset < 0) {
            offset = 0;
        }

        // Route based on query params; merchant filter takes precedence
        if (merchantPubkey != null && !merchantPubkey.isBlank()) {
            // Query by merchant
            LOGGER.debug("voucher_purchase_list_by_merchant merchant={} limit={} offset={}",
                truncatePubkey(merchantPubkey), limit, offset);

            // When both filters are supplied, only the merchant filter is used and customer_pubkey
            // is ignored; a blank merchant value counts as absent and falls through to the
            // customer branch.
            List<PurchaseStatusResponse> sales = voucherPurchasePort.listByMerchant(merchantPubkey, limit, offset);
            return ResponseEntity.ok(sales);

        } else if (customerPubkey != null && !customerPubkey.isBlank()) {
            // Query by customer
            LOGGER.debug("voucher_purchase_list_by_customer customer={} limit={} offset={}",
                truncatePubkey(customerPubkey), limit, offset);

            List<PurchaseStatusResponse> purchases = voucherPurchasePort.listByCustomer(customerPubkey, limit, offset);
            return ResponseEntity.ok(purchases);

        } else {
            // No filter - return empty list
            LOGGER.debug("voucher_purchase_list_no_filter returning_empty");
            // With neither filter present, or both blank, the endpoint returns an empty list and
            // never queries the port, so there is no way to list all purchases.
            return ResponseEntity.ok(List.of());
        }
    }

    /**
     * Shortens keys for log output only: a 64-character hex pubkey logs as its first 8 characters
     * plus "...". Values of 16 characters or fewer, and null, are returned unchanged.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
