/*
 * Decodes a voucher token sent in a JSON body and returns, with 200, the metadata map produced by
 * VoucherSplitService.inspect. Bad input is answered with 400 and any other failure with 500.
 * Every error body carries error_code, error_message and operation, with operation set to
 * voucher_inspect.
 */
package xyz.lanlevio.gateway.core.atomic.controller;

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

import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.core.voucher.VoucherSplitService;

/**
 * Read-only voucher token inspection. Returns the metadata decoded by
 * {@link VoucherSplitService#inspect}, such as {@code issuer_id} and
 * {@code voucher_id}.
 */
@RestController
@RequestMapping("/api/v1/atomic/vouchers")
public class VoucherInspectController {

    private static final Logger log = LoggerFactory.getLogger(VoucherInspectController.class);

    private final VoucherSplitService voucherSplitService;

    public VoucherInspectController(VoucherSplitService voucherSplitService) {
        this.voucherSplitService = voucherSplitService;
    }

    @PostMapping("/inspect")
    public ResponseEntity<?> inspect(@RequestBody(required = false) Map<String, Object> body) {
        if (body == null) {
            return badRequest("MISSING_FIELD", "Request body is required");
        }
        Object tokenRaw = body.get("token");
        if (tokenRaw == null) {
            return badRequest("MISSING_FIELD", "token is required");
        }
        // Any JSON value under token is accepted and turned into text with toString, so a number
        // such as 42 is inspected as the string "42".
        String token = tokenRaw.toString();

        try {
            Map<String, Object> result = voucherSplitService.inspect(token);
            log.info("voucher_inspect_success issuer_id={} voucher_id={}",
                    result.get("issuer_id"), result.get("voucher_id"));
            return ResponseEntity.ok(result);
        } catch (WalletPort.InvalidTokenException e) {
            return badRequest("INVALID_TOKEN", e.getMessage());
        } catch (Exception e) {
            log.warn("voucher_inspect_failed error={}", e.getMessage());
            // The 500 body is built here with the same three keys as badRequest. If the exception
            // has no message, error_message is null.
            Map<String, Object> errBody = new LinkedHashMap<>();
            errBody.put("error_code", "INTERNAL_ERROR");
            errBody.put("error_message", e.getMessage());
            errBody.put("operation", "voucher_inspect");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errBody);
        }
    }

    private ResponseEntity<Map<String, Object>> badRequest(String code, String message) {
        // LinkedHashMap keeps insertion order, so the JSON keys come out as error_code,
        // error_message, operation.
        Map<String, Object> errBody = new LinkedHashMap<>();
        errBody.put("error_code", code);
        errBody.put("error_message", message);
        errBody.put("operation", "voucher_inspect");
        return ResponseEntity.badRequest().body(errBody);
    }
}
