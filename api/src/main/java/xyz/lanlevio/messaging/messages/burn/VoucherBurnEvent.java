package xyz.lanlevio.messaging.messages.burn;

import java.time.Instant;

/**
 * Published when a voucher burn (melt of the backing tokens) changes state.
 *
 * @param burnId         burn record id
 * @param voucherId      the burned voucher
 * @param mintUrl        mint the tokens were melted at
 * @param amount         backing amount in the mint's unit
 * @param currency       voucher currency
 * @param status         burn status (PENDING, COMPLETED, FAILED, ...)
 * @param failureReason  last failure, or null
 * @param merchantPubkey issuing merchant's hex pubkey
 * @param occurredAt     when the event was published
 */
public record VoucherBurnEvent(
        String burnId,
        String voucherId,
        String mintUrl,
        long amount,
        String currency,
        String status,
        String failureReason,
        String merchantPubkey,
        Instant occurredAt
) {
}
