package xyz.lanlevio.messaging.messages.receipts;

/**
 * Queue payload for an encrypted payment receipt waiting for its sender to drain it.
 *
 * @param receiptId          receipt id (also the queue's duplicate-detection id)
 * @param senderPubkeyHex    hex pubkey of the payment's sender, who drains the receipt
 * @param recipientPubkeyHex hex pubkey of the authenticated party that posted the receipt
 * @param ciphertextBase64   encrypted receipt
 * @param enqueuedAt         epoch seconds
 */
public record PaymentReceiptIssuedEvent(
        String receiptId,
        String senderPubkeyHex,
        String recipientPubkeyHex,
        String ciphertextBase64,
        long enqueuedAt
) {
}
