package xyz.lanlevio.gateway.core.atomic.controller;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.atomic.service.VoucherSendJdbcRepository;

/**
 * Given a payment request id, returns whether the voucher has been delivered
 * and, if so, the issued {@code send_id} and issuer id.
 *
 * <p>A 200 with {@code fulfilled:false} signals "not yet, keep polling";
 * ids shorter than the minimum length are rejected with 400.
 */
@RestController
@RequestMapping("/api/v1/atomic/fulfilment")
public class VoucherFulfilmentController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherFulfilmentController.class);

    /** Minimum accepted payment request id length. */
    private static final int MINIMUM_ID_LENGTH = 16;

    private final VoucherSendJdbcRepository sendRepository;

    public VoucherFulfilmentController(VoucherSendJdbcRepository sendRepository) {
        this.sendRepository = sendRepository;
    }

    @GetMapping("/{paymentRequestId}")
    public ResponseEntity<FulfilmentResponse> check(@PathVariable String paymentRequestId) {
        // Ids shorter than 16 characters are rejected with 400 before the repository is queried.
        if (paymentRequestId == null || paymentRequestId.length() < MINIMUM_ID_LENGTH) {
            return ResponseEntity.badRequest().build();
        }
        Optional<VoucherSendJdbcRepository.VoucherSend> send =
                sendRepository.findDeliveredByPaymentRequestId(paymentRequestId);
        if (send.isEmpty()) {
            // A voucher that has not been delivered yet is not an error. The response is 200 with
            // fulfilled=false, and the null ids are left out of the JSON.
            return ResponseEntity.ok(new FulfilmentResponse(false, null, null));
        }
        VoucherSendJdbcRepository.VoucherSend s = send.get();
        LOGGER.debug("voucher_fulfilment_confirmed payment_request_id={} send_id={}",
                truncate(paymentRequestId), truncate(s.sendId()));
        return ResponseEntity.ok(new FulfilmentResponse(true, s.sendId(), s.issuerId()));
    }

    /**
     * Keeps 12 characters plus "...", so a 20-character id logs as 15 characters. Ids of 12 or
     * fewer characters are unchanged.
     */
    private static String truncate(String s) {
        if (s == null) return null;
        return s.length() > 12 ? s.substring(0, 12) + "..." : s;
    }

    /**
     * NON_NULL drops sendId and issuerId when they are null. The primitive fulfilled flag is
     * always written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record FulfilmentResponse(boolean fulfilled, String sendId, String issuerId) {}
}
