package xyz.lanlevio.gateway.customer.rest.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;

/**
 * Wallet-authenticated REST endpoint for reading voucher state.
 */
@RestController
@RequestMapping("/api/v1/wallet/vouchers")
public class PublicVoucherReadController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublicVoucherReadController.class);

    private final WalletPort walletPort;

    public PublicVoucherReadController(WalletPort walletPort) {
        this.walletPort = walletPort;
    }

    /**
     * Retrieves a voucher by ID for the authenticated wallet.
     *
     * <p>Vouchers issued by another wallet are not returned.</p>
     *
     * @param voucherId the voucher ID
     * @return the voucher response
     * @throws ResourceNotFoundException if the voucher does not exist or does not belong to the caller
     */
    @GetMapping("/{voucherId}")
    public ResponseEntity<VoucherResponse> getVoucher(@PathVariable String voucherId) {
        // The caller identity is used both in the log line and as the issuer the voucher must
        // match.
        String clientId = CallerIdentity.require();

        LOGGER.debug("get_voucher_request client_id={} voucher_id={}", clientId, voucherId);

        // Authorization: wallet can only read vouchers it issued
        VoucherResponse voucher = walletPort.getVoucher(voucherId)
                .filter(v -> isReadableBy(v, clientId))
                .orElseThrow(() -> ResourceNotFoundException.voucher(voucherId));

        // A voucher that exists but belongs to another wallet produces the same not-found
        // exception as a missing one. The caller cannot tell the two cases apart.
        return ResponseEntity.ok(voucher);
    }

    /**
     * A voucher with a null issuer can't be read by any caller. Issuer and caller are compared
     * ignoring case, and each denial is logged.
     */
    private static boolean isReadableBy(VoucherResponse voucher, String clientId) {
        if (voucher.issuerId() == null || !voucher.issuerId().equalsIgnoreCase(clientId)) {
            LOGGER.warn("get_voucher_denied client_id={} voucher_id={} reason=not_issuer",
                    clientId, voucher.voucherId());
            return false;
        }
        return true;
    }
}
