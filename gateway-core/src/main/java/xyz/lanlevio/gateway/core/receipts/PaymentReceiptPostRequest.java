package xyz.lanlevio.gateway.core.receipts;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

/**
 * The JSON body posted when persisting a payment receipt.
 */
public record PaymentReceiptPostRequest(
        @NotBlank @Pattern(regexp = "^[0-9a-f]{64}$") String receiptId,
        @NotBlank @Pattern(regexp = "^[0-9a-f]{64}$") String senderPubkeyHex,
        @NotBlank @Pattern(regexp = "^[0-9a-f]{64}$") String recipientPubkeyHex,
        @NotBlank @Size(max = 12_000) String ciphertextBase64,
        @DecimalMin(value = "0", message = "faceValue must be >= 0") BigDecimal faceValue,
        @Pattern(regexp = "^[A-Za-z]{2,8}$") String faceUnit,
        @Size(max = 128) String merchantName,
        @Size(max = 128) String merchantNip05,
        @Size(max = 128) String recipientName) {
}
