/*
 * Turns a merchant's cash confirmation into a voucher in two steps and records the outcome in the
 * workflow store's sagaStatuses map under the invoice ref. Step one mints through the customer
 * wallet; if that throws, a FAILED status is stored and the error is rethrown. Step two stores a
 * COMPLETED status with the voucher data; if that throws, the minted voucher is voided before
 * rethrowing. getSagaStatus and claimVoucher only read that map.
 */
package xyz.lanlevio.gateway.atomic.rest.service;

import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;
import xyz.lanlevio.gateway.atomic.rest.client.CustomerWalletClient;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

@Service
public class StandaloneCashPaymentSagaService implements CashPaymentSagaPort {

    private static final Logger log = LoggerFactory.getLogger(StandaloneCashPaymentSagaService.class);

    private final AtomicWorkflowStore workflowStore;
    private final CustomerWalletClient customerWalletClient;
    private final AuditLogger auditLogger;

    public StandaloneCashPaymentSagaService(AtomicWorkflowStore workflowStore,
                                            CustomerWalletClient customerWalletClient,
                                            AuditLogger auditLogger) {
        this.workflowStore = workflowStore;
        this.customerWalletClient = customerWalletClient;
        this.auditLogger = auditLogger;
    }

    @Override
    public void processAfterCashConfirmation(String ref, Long amount, String unit, String customerPubkey, String merchantPubkey) {
        // Step 1: call customer wallet to mint the voucher.
        VoucherResponse voucher;
        try {
            // The mint key is "cash-" plus the ref, so a repeated confirmation for one ref reaches
            // the wallet with the same key; a null unit is sent as sat with 0 decimals, sat in any
            // letter case also gives 0, and any other unit such as usd gives 2.
            voucher = customerWalletClient.createVoucher(CreateVoucherRequest.builder()
                    .faceValue(amount)
                    .faceUnit(unit == null ? "sat" : unit)
                    .faceDecimals(unit == null || "sat".equalsIgnoreCase(unit) ? 0 : 2)
                    .backingStrategy(BackingStrategy.PROPORTIONAL)
                    .issuerId(merchantPubkey)
                    .memo("Cash payment " + ref)
                    .merchantMetadata(Map.of("invoice_ref", ref))
                    .build(), "cash-" + ref);
        } catch (Exception e) {
            // Minting failed — record the failure and rethrow.
            log.error("cash_saga_mint_failed ref={} amount={} reason={}", ref, amount, e.getMessage());
            // A null amount is audited as 0.
            auditLogger.logWalletOperation(merchantPubkey, null, "cash_saga_mint_failed",
                    amount == null ? 0L : amount, unit, false);
            workflowStore.sagaStatuses().put(ref, CashPaymentStatusResponse.builder()
                    .ref(ref)
                    .status("FAILED")
                    .amount(amount)
                    .unit(unit)
                    .customerPubkey(customerPubkey)
                    .message("Voucher creation failed: " + e.getMessage())
                    .updatedAt(Instant.now())
                    .build());
            // The cause is kept, and the FAILED status stays in the map for getInvoice to show.
            throw new IllegalStateException("Cash saga voucher creation failed for ref " + ref, e);
        }

        // Step 2: update state — completed.
        // If this step fails after a successful mint, compensate by voiding the voucher.
        try {
            // The COMPLETED record copies the token and the voucher's face and backing details; a
            // null backingStrategy is stored as null rather than a name.
            workflowStore.sagaStatuses().put(ref, CashPaymentStatusResponse.builder()
                    .ref(ref)
                    .status("COMPLETED")
                    .amount(amount)
                    .unit(unit)
                    .voucherId(voucher.voucherId())
                    .token(voucher.token())
                    .customerPubkey(customerPubkey)
                    .message("Voucher created from cash confirmation")
                    .updatedAt(Instant.now())
                    .faceValue(voucher.faceValue())
                    .faceUnit(voucher.faceUnit())
                    .faceDecimals(voucher.faceDecimals())
                    .tokenAmount(voucher.tokenAmount())
                    .issuanceRatio(voucher.issuanceRatio())
                    .backingStrategy(voucher.backingStrategy() == null ? null : voucher.backingStrategy().name())
                    .build());
            auditLogger.logWalletOperation(merchantPubkey, null, "cash_saga_completed",
                    amount == null ? 0L : amount, unit, true);
        } catch (Exception e) {
            log.error("cash_saga_post_mint_failed ref={} voucher_id={} — initiating compensation",
                    ref, voucher.voucherId());
            // Compensation voids by voucherId with the key "void_cash_" plus the ref; if
            // voidVoucher itself throws, that exception leaves the method instead and no
            // compensation audit entry is written.
            customerWalletClient.voidVoucher(voucher.voucherId(), "void_cash_" + ref);
            auditLogger.logWalletOperation(merchantPubkey, null, "cash_saga_compensation",
                    amount == null ? 0L : amount, unit, false);
            throw new IllegalStateException("Cash saga post-mint state update failed for ref " + ref, e);
        }
    }

    @Override
    public CashPaymentStatusResponse getSagaStatus(String ref) {
        // Returns null when no saga status exists for the ref, which getInvoice takes as nothing
        // to merge.
        return workflowStore.sagaStatuses().get(ref);
    }

    @Override
    public String claimVoucher(String ref, String customerPubkey) {
        CashPaymentStatusResponse response = workflowStore.sagaStatuses().get(ref);
        // No status, or a stored customer other than the caller, gives null; a status with no
        // customer hands its token to any caller.
        if (response == null
                || response.customerPubkey() != null && !response.customerPubkey().equals(customerPubkey)) {
            return null;
        }
        return response.token();
    }
}
