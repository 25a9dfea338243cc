/*
 * Signals that a voucher's backing strategy forbids splitting, reusing the wallet operation
 * exception type.
 */
package xyz.lanlevio.gateway.rest.voucher;

import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.port.WalletPort;

public class UnsplittableVoucherException extends WalletPort.WalletOperationException {

    public UnsplittableVoucherException(BackingStrategy backingStrategy) {
        // The message names the rejected strategy and suggests MINIMAL or PROPORTIONAL.
        super("Voucher split failed. Reason: backing strategy " + backingStrategy
                + " does not allow splitting. Suggestion: request a MINIMAL or PROPORTIONAL voucher.");
    }
}
