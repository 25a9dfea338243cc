/*
 * Thin layer over CustomerWalletClient that gives each voucher call a random UUID idempotency key
 * and turns the client's false result from a revoke into a RuntimeException.
 */
package xyz.lanlevio.gateway.atomic.rest.client;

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

/**
 * Delegates wallet operations to customer-wallet-service via REST.
 *
 * <p>Each call uses a freshly generated idempotency key.</p>
 */
@Component
public class WalletPortAdapter {

    private static final Logger log = LoggerFactory.getLogger(WalletPortAdapter.class);

    private final CustomerWalletClient client;

    public WalletPortAdapter(CustomerWalletClient client) {
        this.client = client;
    }

    public VoucherResponse createVoucher(CreateVoucherRequest request) {
        // A new key is made on each invocation, so two calls with an identical request reach the
        // wallet service under different keys.
        String idempotencyKey = UUID.randomUUID().toString();
        return client.createVoucher(request, idempotencyKey);
    }

    public void voidVoucher(String voucherId) {
        String idempotencyKey = UUID.randomUUID().toString();
        // Passing null sends a revoke body without a reason, the same as the two-argument client
        // overload.
        boolean success = client.voidVoucher(voucherId, idempotencyKey, null);
        // False covers every RestClientException the client swallowed, so callers of this method
        // see failures as exceptions.
        if (!success) {
            throw new RuntimeException("Failed to void voucher: " + voucherId);
        }
    }

    public void revokeVoucher(String voucherId, String reason) {
        // The reason is logged before the call, so it appears even when the revoke then fails.
        log.info("wallet_port_adapter_revoke_voucher voucher_id={} reason={}", voucherId, reason);
        String idempotencyKey = UUID.randomUUID().toString();
        boolean success = client.voidVoucher(voucherId, idempotencyKey, reason);
        if (!success) {
            throw new RuntimeException("Failed to revoke voucher: " + voucherId);
        }
    }

    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
        String idempotencyKey = UUID.randomUUID().toString();
        return client.executeVoucherSplit(request, idempotencyKey);
    }

    public ReceiveResponse receive(ReceiveRequest request) {
        // Every call ends here; no request is sent.
        throw new UnsupportedOperationException("receive not yet supported via HTTP");
    }
}
