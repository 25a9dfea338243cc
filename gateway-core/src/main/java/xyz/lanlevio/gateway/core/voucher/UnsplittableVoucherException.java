package xyz.lanlevio.gateway.core.voucher;

import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.port.WalletPort;

/**
 * Thrown when a voucher's backing strategy does not allow splitting
 * but partial redemption was requested.
 *
 * <p>FIXED backing strategy vouchers cannot be split because:
 * <ul>
 *   <li>They have a fixed backing amount</li>
 *   <li>Change cannot be computed without ambiguity</li>
 *   <li>The voucher must be consumed entirely or not at all</li>
 * </ul>
 *
 * <p>To redeem a FIXED voucher, the full face value must be redeemed
 * in a single transaction.
 */
public class UnsplittableVoucherException extends WalletPort.WalletOperationException {

    /**
     * Creates a new UnsplittableVoucherException.
     *
     * @param backingStrategy the non-splittable backing strategy
     */
    public UnsplittableVoucherException(BackingStrategy backingStrategy) {
        // The message follows a "Reason: ... Suggestion: ..." layout. The strategy is concatenated
        // through toString, so a null argument prints as "null".
        super("Voucher split failed. Reason: backing strategy " + backingStrategy + " does not allow splitting. " +
                "Suggestion: request a MINIMAL or PROPORTIONAL voucher.");
    }
}
