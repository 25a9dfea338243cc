/*
 * Lets an operator list purchases needing manual attention and resolve one by retrying its payout
 * or opening a refund, each delegated to ManualAttentionService. Both POST actions capture the
 * current authentication name as the operator and run the service call through resolve. resolve
 * turns the returned state into a 200 body and maps the service and state-machine exceptions to
 * 404, 409 or 400 responses.
 */
package xyz.lanlevio.gateway.core.rest.controller;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.atomic.service.AtomicPurchaseService;
import xyz.lanlevio.gateway.core.atomic.service.ManualAttentionService;
import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.nap.spring.annotation.RequiresPermission;

/**
 * Operator resolution of manual-attention purchases.
 *
 * <p>Two explicit actions:
 * <ul>
 *   <li>{@code retry-payout} -- re-attempt the payout.</li>
 *   <li>{@code open-refund} -- open a refund; takes an explicit voucher disposition.</li>
 * </ul>
 */
@RestController
@RequestMapping("/internal/v1/atomic-purchases/manual-attention")
@RequiresPermission("admin")
@PreAuthorize("hasAuthority('admin')")
public class ManualAttentionAdminController {

    private static final Logger log = LoggerFactory.getLogger(ManualAttentionAdminController.class);

    private static final int MAX_LIST = 200;

    private final ManualAttentionService service;

    public ManualAttentionAdminController(ManualAttentionService service) {
        this.service = service;
    }

    public record RetryPayoutRequest(String note) {
    }

    /**
     * voucherDisposition is handed to openRefund as sent, including null when the field or the
     * whole body is absent.
     */
    public record OpenRefundRequest(ManualAttentionService.VoucherDisposition voucherDisposition, String note) {
    }

    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "50") int limit) {
        // Clamps the limit to the range 1 to 200: the default 50 stays 50, 0 or a negative value
        // becomes 1, and 500 becomes 200.
        int bounded = Math.max(1, Math.min(limit, MAX_LIST));
        return service.list(bounded).stream().map(ManualAttentionAdminController::summary).toList();
    }

    @PostMapping("/{purchaseId}/retry-payout")
    public ResponseEntity<Map<String, Object>> retryPayout(
            @PathVariable String purchaseId, @RequestBody RetryPayoutRequest body) {
        // Read before the lambda is built, on the request thread's SecurityContext; it is null
        // when no authentication is present.
        String operator = operator();
        // A null body gives a null note, and the result is the name of the returned state enum,
        // which resolve reports back under state.
        return resolve(purchaseId, "retry_payout",
                () -> service.retryPayout(purchaseId, operator, body == null ? null : body.note()).name());
    }

    @PostMapping("/{purchaseId}/open-refund")
    public ResponseEntity<Map<String, Object>> openRefund(
            @PathVariable String purchaseId, @RequestBody OpenRefundRequest body) {
        String operator = operator();
        return resolve(purchaseId, "open_refund", () -> service
                .openRefund(purchaseId, operator,
                        body == null ? null : body.voucherDisposition(),
                        body == null ? null : body.note())
                .name());
    }

    /**
     * The Supplier defers the service call so that this one method can catch its exceptions for
     * both actions; action labels both the log key and the success body.
     */
    private ResponseEntity<Map<String, Object>> resolve(String purchaseId, String action,
                                                        Supplier<String> call) {
        try {
            String state = call.get();
            // Map.of gives a fixed three-field body and would throw on a null value; the state
            // comes from an enum name and purchaseId from the path.
            return ResponseEntity.ok(Map.of(
                    "purchase_id", purchaseId, "action", action, "state", state));
        } catch (AtomicPurchaseService.PurchaseNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(Map.of("error", "purchase_not_found"));
        } catch (PurchaseStateMachine.InvalidStateTransitionException
                | PurchaseStateMachine.OptimisticLockException e) {
            // A rejected state transition and an optimistic-lock clash are both answered as a
            // concurrent change with 409, telling the operator to reload before retrying.
            log.warn("manual_attention_{}_raced purchase_id={} error={}",
                    action, purchaseId, e.getMessage());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                    "error", "concurrent_update", "message",
                    "the purchase changed; reload and retry"));
        } catch (ManualAttentionService.ResolutionRefusedException e) {
            log.warn("manual_attention_{}_refused purchase_id={} code={}", action, purchaseId, e.code());
            // Only not_in_manual_attention and escrow_not_held are treated as conflicts with the
            // purchase's current state; every other refusal code becomes 400.
            HttpStatus status = switch (e.code()) {
                case "not_in_manual_attention", "escrow_not_held" -> HttpStatus.CONFLICT;
                default -> HttpStatus.BAD_REQUEST;
            };
            return ResponseEntity.status(status).body(Map.of("error", e.code(), "message", e.getMessage()));
        }
    }

    private static String operator() {
        var auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null ? null : auth.getName();
    }

    /**
     * LinkedHashMap keeps the field order stable in the JSON and, unlike Map.of, accepts null
     * field values.
     */
    private static Map<String, Object> summary(VoucherPurchaseJdbcRepository.VoucherPurchase p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("purchase_id", p.purchaseId());
        m.put("amount_sats", p.amountSats());
        m.put("merchant_lud16", p.merchantLud16());
        m.put("voucher_id", p.voucherId());
        // Reports only whether a client mint attempt exists, as a boolean, rather than the attempt
        // id itself.
        m.put("client_mint", p.clientMintAttemptId() != null);
        m.put("retry_count", p.retryCount());
        m.put("last_state_change_at", p.lastStateChangeAt());
        return m;
    }
}
