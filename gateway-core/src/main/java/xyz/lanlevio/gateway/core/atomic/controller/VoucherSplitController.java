/*
 * Runs a voucher split for a validated request and returns the VoucherSplitResponse with 200. Only
 * the split fields are copied into a new request before VoucherSplitService executes it. Each
 * known failure type is turned into a fixed status and error code: INVALID_TOKEN and SPLIT_FAILED
 * as 400, SWAP_REJECTED as 409, and anything else as INTERNAL_ERROR with 500. Error bodies share
 * the error_code, error_message and operation keys, with operation set to voucher_split.
 */
package xyz.lanlevio.gateway.core.atomic.controller;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.core.swap.MintSwapService;
import xyz.lanlevio.gateway.core.voucher.VoucherSplitService;

/**
 * HTTP entrypoint for the voucher split, delegating to {@link VoucherSplitService}.
 *
 * <p>Errors are returned with an {@code error_code} field so callers can
 * branch on it uniformly.
 */
@RestController
@RequestMapping("/api/v1/atomic/vouchers")
public class VoucherSplitController {

    private static final Logger log = LoggerFactory.getLogger(VoucherSplitController.class);

    private final VoucherSplitService voucherSplitService;

    public VoucherSplitController(VoucherSplitService voucherSplitService) {
        this.voucherSplitService = voucherSplitService;
    }

    @PostMapping("/split")
    public ResponseEntity<?> split(@Valid @RequestBody VoucherSplitRequest request) {
        // Copy only the split fields into a fresh request before handing off
        VoucherSplitRequest scoped = VoucherSplitRequest.builder()
                .token(request.token())
                .sendFaceValue(request.sendFaceValue())
                .roundingMode(request.roundingMode())
                .memo(request.memo())
                .allowSwap(request.allowSwap())
                .build();

        try {
            VoucherSplitResponse response = voucherSplitService.executeVoucherSplit(scoped);
            // The success log records only face values and flags, never the token itself.
            log.info("voucher_split_http send_face_value={} keep_face_value={} swap_performed={} full_send={}",
                    response.sendFaceValue(), response.keepFaceValue(),
                    response.swapPerformed(), response.isFullSend());
            return ResponseEntity.ok(response);
        } catch (WalletPort.InvalidTokenException e) {
            return error(HttpStatus.BAD_REQUEST, "INVALID_TOKEN", e.getMessage());
        } catch (MintSwapService.SwapRejectedException e) {
            log.warn("voucher_split_http_swap_rejected error={}", e.getMessage());
            return error(HttpStatus.CONFLICT, "SWAP_REJECTED", e.getMessage());
        } catch (WalletPort.WalletOperationException e) {
            // Wallet failures not matched by the catches above become 400 SPLIT_FAILED without a
            // log line.
            return error(HttpStatus.BAD_REQUEST, "SPLIT_FAILED", e.getMessage());
        } catch (Exception e) {
            // Unexpected errors are logged with their stack trace, and their message is still
            // returned in the 500 body.
            log.error("voucher_split_http_failed error={}", e.getMessage(), e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "INTERNAL_ERROR", e.getMessage());
        }
    }

    private ResponseEntity<Map<String, Object>> error(HttpStatus status, String code, String message) {
        // Insertion order of the LinkedHashMap fixes the JSON key order to error_code,
        // error_message, operation.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_code", code);
        body.put("error_message", message);
        body.put("operation", "voucher_split");
        return ResponseEntity.status(status).body(body);
    }
}
