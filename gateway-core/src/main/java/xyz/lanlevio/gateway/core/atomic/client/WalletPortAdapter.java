package xyz.lanlevio.gateway.core.atomic.client;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveResponse;
import xyz.lanlevio.gateway.core.voucher.VoucherSplitService;

/**
 * Adapter for wallet operations backed by CustomerWalletClient.
 * 
 * Voucher operations go to the Customer Wallet Service via HTTP;
 * voucher splits are delegated to VoucherSplitService.
 */
@Component
public class WalletPortAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(WalletPortAdapter.class);
    
    private final CustomerWalletClient client;
    private final VoucherSplitService voucherSplitService;
    
    public WalletPortAdapter(CustomerWalletClient client, VoucherSplitService voucherSplitService) {
        this.client = client;
        this.voucherSplitService = voucherSplitService;
    }
    
    /**
     * Create a new credit voucher.
     */
    public VoucherResponse createVoucher(CreateVoucherRequest request) {
        // A new random key is generated on every call, so the wallet treats each invocation as a
        // separate operation.
        String idempotencyKey = UUID.randomUUID().toString();
        return client.createVoucher(request, idempotencyKey);
    }
    
    /**
     * Get a voucher by ID.
     */
    public Optional<VoucherResponse> getVoucher(String voucherId) {
        return client.getVoucher(voucherId);
    }
    
    /**
     * Void/revoke a voucher.
     */
    public void voidVoucher(String voucherId) {
        String idempotencyKey = UUID.randomUUID().toString();
        // The client's false result, which is logged there with its cause, becomes an exception so
        // callers cannot ignore a failed void.
        boolean success = client.voidVoucher(voucherId, idempotencyKey, null);
        if (!success) {
            throw new RuntimeException("Failed to void voucher: " + voucherId);
        }
    }

    /**
     * Void/revoke a voucher with a specific reason.
     *
     * @param voucherId the voucher to revoke
     * @param reason the reason for revocation
     */
    public void revokeVoucher(String voucherId, String reason) {
        log.info("wallet_port_adapter_revoke_voucher voucher_id={} reason={}",
                voucherId, reason);
        String idempotencyKey = UUID.randomUUID().toString();
        boolean success = client.voidVoucher(voucherId, idempotencyKey, reason);
        if (!success) {
            throw new RuntimeException("Failed to revoke voucher: " + voucherId);
        }
    }

    /**
     * Execute a voucher split transaction via VoucherSplitService.
     */
    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
        // Splits go through VoucherSplitService, not through CustomerWalletClient.
        return voucherSplitService.executeVoucherSplit(request);
    }
    
    /**
     * Receive a Cashu token into the Customer Wallet (its internal swap endpoint).
     */
    public ReceiveResponse receive(ReceiveRequest request) {
        return client.receive(request, UUID.randomUUID().toString());
    }
}
