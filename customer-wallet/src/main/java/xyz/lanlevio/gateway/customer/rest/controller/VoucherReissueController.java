/*
 * Exposes a POST endpoint that hands a reissue request to the voucher reissue service and turns
 * its outcome into an HTTP reply. The handler reads the caller identity, builds the service
 * request from three body fields, and returns the signed secret on success. On refusal it logs a
 * shortened caller with the reason and picks the status from the refusal kind.
 */
package xyz.lanlevio.gateway.customer.rest.controller;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.voucher.ReissueVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.ReissueVoucherResponse;
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.voucher.VoucherReissueService;

/**
 * Reissues a voucher through {@link VoucherReissueService}. Only registered when
 * that service is available.
 */
@RestController
@ConditionalOnBean(VoucherReissueService.class)
@RequestMapping("/api/v1/wallet/vouchers")
public class VoucherReissueController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherReissueController.class);

    private final VoucherReissueService reissueService;

    public VoucherReissueController(VoucherReissueService reissueService) {
        this.reissueService = reissueService;
    }

    /**
     * Reissue a voucher into a fresh secret.
     *
     * <p>A 200 carries the signed secret. A refusal is answered with 409 when the
     * predecessor is not spent, and with 422 for any other refusal.
     */
    @PostMapping("/reissue")
    public ResponseEntity<ReissueVoucherResponse> reissue(
            @Valid @RequestBody ReissueVoucherRequest request) {
        // Fetched before the service call, but used here only in the refusal log line.
        String caller = CallerIdentity.require();

        // The body fields are passed by position as predecessor, proposed secret and lock
        // authorization, so this order must match the constructor.
        VoucherReissueService.Outcome outcome = reissueService.reissue(
                new VoucherReissueService.Request(
                        request.predecessorSecret(),
                        request.proposedSecret(),
                        request.lockAuthorization()));

        if (outcome.isSigned()) {
            return ResponseEntity.ok(ReissueVoucherResponse.signed(outcome.signedSecret()));
        }

        LOGGER.info("voucher_reissue_refused caller={} reason={}",
                truncate(caller), outcome.refusal());

        // PREDECESSOR_NOT_SPENT maps to 409, and every other refusal value maps to 422.
        HttpStatus status = outcome.refusal() == VoucherReissueService.Refusal.PREDECESSOR_NOT_SPENT
                ? HttpStatus.CONFLICT
                : HttpStatus.UNPROCESSABLE_ENTITY;

        // The body carries the refusal's enum name, for example "PREDECESSOR_NOT_SPENT".
        return ResponseEntity.status(status).body(ReissueVoucherResponse.refused(outcome.refusal().name()));
    }

    private static String truncate(String principal) {
        if (principal == null) {
            return "null";
        }
        // Keeps at most the first 12 characters: a 20-character principal is cut to 12, and a
        // 5-character one is returned whole, so substring never goes out of range.
        return principal.substring(0, Math.min(12, principal.length()));
    }
}
