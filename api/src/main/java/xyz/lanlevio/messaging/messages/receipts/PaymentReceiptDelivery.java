package xyz.lanlevio.messaging.messages.receipts;

/**
 * A drained payment receipt as handed to its sender, with the token that acknowledges it.
 *
 * @param receiptId          receipt id
 * @param ciphertextBase64   encrypted receipt
 * @param recipientPubkeyHex hex pubkey of the party that posted the receipt
 * @param enqueuedAt         epoch seconds
 * @param consumeToken       signed token to pass back on ack
 */
public record PaymentReceiptDelivery(
        String receiptId,
        String ciphertextBase64,
        String recipientPubkeyHex,
        long enqueuedAt,
        String consumeToken
) {
}
