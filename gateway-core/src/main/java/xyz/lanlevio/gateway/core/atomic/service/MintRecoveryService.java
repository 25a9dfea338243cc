/*
 * Settles a purchase left in CLIENT_MINT_ABANDONED by picking one of two state machine
 * transitions. attemptMeltRefund loads the purchase and, only when the payer-refund flag is on, a
 * bolt11 payment hash exists and a mint URL is set, POSTs that hash to the mint's refund endpoint;
 * a 2xx reply moves the purchase to REFUNDED. Any other status, any thrown error, or any missing
 * precondition leads to handleOutcomeC, which logs an incident JSON and moves the purchase to
 * REFUND_READY. The HTTP client and ObjectMapper are built once in the constructor and reused for
 * every call.
 */
package xyz.lanlevio.gateway.core.atomic.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

@Service
public class MintRecoveryService {
    private static final Logger log = LoggerFactory.getLogger(MintRecoveryService.class);

    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final PurchaseStateMachine stateMachine;
    /**
     * Defaults to false, so unless the property is set every call takes the direct outcome C path.
     */
    private final boolean hasPayerRefund;
    /**
     * Defaults to an empty string, which isBlank treats as unconfigured; the value is joined to
     * the path with no separator handling.
     */
    private final String mintUrl;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    public MintRecoveryService(
            VoucherPurchaseJdbcRepository purchaseRepository,
            PurchaseStateMachine stateMachine,
            @Value("${gateway.atomic-purchase.mint-recovery.has-payer-refund:false}") boolean hasPayerRefund,
            @Value("${gateway.atomic-purchase.mint-recovery.mint-url:}") String mintUrl) {
        this.purchaseRepository = purchaseRepository;
        this.stateMachine = stateMachine;
        this.hasPayerRefund = hasPayerRefund;
        this.mintUrl = mintUrl;
        // The 5 second limit covers only opening the connection; the 15 second per-request timeout
        // bounds the whole exchange.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        this.objectMapper = new ObjectMapper();
    }

    public void attemptMeltRefund(String purchaseId) {
        // An unknown id throws before any network call or state change is made.
        VoucherPurchaseJdbcRepository.VoucherPurchase p = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new IllegalArgumentException("mint_recovery_no_purchase: " + purchaseId));

        if (hasPayerRefund && p.bolt11PaymentHash() != null && !mintUrl.isBlank()) {
            Optional<Boolean> refunded = callPayerRefundEndpoint(p);
            // orElse(false) treats a thrown error (empty) and a non-2xx reply (false) alike as
            // failure.
            if (refunded.orElse(false)) {
                log.info("mint_recovery_outcome_b_refunded purchase_id={} payment_hash={}",
                        purchaseId, redact(p.bolt11PaymentHash()));
                stateMachine.transition(purchaseId,
                        PurchaseState.CLIENT_MINT_ABANDONED, PurchaseState.REFUNDED,
                        PurchaseStateTransition.REFUND_FROM_CLIENT_MINT_ABANDONED, "SYSTEM");
                return;
            }
            log.info("mint_recovery_outcome_c_fallback purchase_id={} reason=refund_call_failed", purchaseId);
            handleOutcomeC(p, "mint_funds_unreachable");
        } else {
            // The reason names the first failing condition, checked in the same order as the if:
            // with the flag on, a hash present and a blank URL it logs mint_url_unconfigured.
            log.info("mint_recovery_outcome_c_direct purchase_id={} reason={}",
                    purchaseId,
                    !hasPayerRefund ? "no_payer_refund_endpoint" :
                            p.bolt11PaymentHash() == null ? "no_bolt11_hash" : "mint_url_unconfigured");
            handleOutcomeC(p, "mint_funds_unreachable");
        }
    }

    private Optional<Boolean> callPayerRefundEndpoint(VoucherPurchaseJdbcRepository.VoucherPurchase p) {
        try {
            ObjectNode body = objectMapper.createObjectNode();
            body.put("payment_hash", p.bolt11PaymentHash());
            String json = objectMapper.writeValueAsString(body);

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(mintUrl + "/v1/refund/by-invoice"))
                    .timeout(Duration.ofSeconds(15))
                    .header("content-type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            log.info("mint_recovery_payer_refund_called purchase_id={} status_code={}", p.purchaseId(), code);
            // Only status codes 200 to 299 count as refunded; for example 404 or 500 yield
            // Optional.of(false).
            return Optional.of(code >= 200 && code < 300);
        } catch (Exception e) {
            log.warn("mint_recovery_payer_refund_failed purchase_id={} error={}",
                    p.purchaseId(), e.getMessage());
            return Optional.empty();
        }
    }

    private void handleOutcomeC(
            VoucherPurchaseJdbcRepository.VoucherPurchase p,
            String blockerReason) {
        // The incident exists only as a log line; nothing here stores it.
        ObjectNode incident = objectMapper.createObjectNode();
        incident.put("incident_type", "client_mint_funds_unreachable");
        incident.put("purchase_id", p.purchaseId());
        incident.put("customer_pubkey", p.customerPubkey());
        incident.put("mint_url", mintUrl);
        if (p.bolt11PaymentHash() != null) {
            incident.put("bolt11_payment_hash", p.bolt11PaymentHash());
        }
        incident.put("refund_blocker", blockerReason);
        incident.put("timestamp", Instant.now().toString());
        log.warn("mint_recovery_outcome_c_incident incident_json={}", incident);

        // Every outcome C path ends here, so a failed or skipped refund always requests
        // REFUND_READY.
        stateMachine.transition(p.purchaseId(),
                PurchaseState.CLIENT_MINT_ABANDONED, PurchaseState.REFUND_READY,
                PurchaseStateTransition.REFUND_READY_FROM_CLIENT_MINT_ABANDONED, "SYSTEM");
    }

    private static String redact(String s) {
        // Shows the first 8 and last 4 characters, e.g. a 16-character "aaaaaaaabbbbcccc" becomes
        // "aaaaaaaa...cccc"; null or anything under 12 characters is fully masked so the two parts
        // never overlap.
        if (s == null || s.length() < 12) return "***";
        return s.substring(0, 8) + "..." + s.substring(s.length() - 4);
    }
}
