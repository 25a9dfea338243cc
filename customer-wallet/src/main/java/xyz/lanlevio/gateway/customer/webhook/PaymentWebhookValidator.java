package xyz.lanlevio.gateway.customer.webhook;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;

/**
 * Validates payment webhook signatures to prevent spoofed payment confirmations.
 *
 * <h3>Protection Mechanism</h3>
 * <p>Uses HMAC-SHA256 with a shared secret ({@code gateway.webhook.payment.secret}).
 * The sender computes the HMAC over the serialized JSON payload using the same
 * secret and sends it Base64-encoded as the signature.
 *
 * <p><b>IMPORTANT:</b> If {@code gateway.webhook.payment.secret} is not configured,
 * all incoming webhooks are rejected.
 */
@Component
public class PaymentWebhookValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentWebhookValidator.class);
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    @Value("${gateway.webhook.payment.secret:}")
    private String webhookSecret;

    private final ObjectMapper objectMapper;

    public PaymentWebhookValidator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Validates the webhook signature.
     *
     * @param payload The webhook payload
     * @param signature The signature value (Base64-encoded HMAC-SHA256)
     * @return true if the signature is valid, false otherwise
     */
    public boolean validate(PaymentWebhookPayload payload, String signature) {
        // SECURITY: Reject if no secret configured - prevents unauthorized payment confirmations.
        if (webhookSecret == null || webhookSecret.isEmpty()) {
            LOGGER.warn("payment_webhook_rejected reason=no_secret_configured " +
                "— set gateway.webhook.payment.secret to enable webhook processing");
            return false;
        }

        // SECURITY: Reject if signature is missing
        if (signature == null || signature.isEmpty()) {
            LOGGER.warn("payment_webhook_validation_failed reason=missing_signature");
            return false;
        }

        try {
            // Serialize payload to JSON
            String payloadJson = objectMapper.writeValueAsString(payload);

            // Compute expected signature
            String expectedSignature = computeHmac(payloadJson);

            // Constant-time comparison to prevent timing attacks
            boolean valid = MessageDigest.isEqual(
                signature.getBytes(StandardCharsets.UTF_8),
                expectedSignature.getBytes(StandardCharsets.UTF_8)
            );

            if (!valid) {
                LOGGER.warn("payment_webhook_validation_failed reason=signature_mismatch quote_id={}",
                    payload.quoteId());
            }

            return valid;

        } catch (JsonProcessingException e) {
            LOGGER.error("payment_webhook_validation_failed reason=json_error quote_id={} error={}",
                payload.quoteId(), e.getMessage());
            return false;
        }
    }

    /**
     * Computes the HMAC-SHA256 signature for the given payload.
     */
    private String computeHmac(String payload) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(
                webhookSecret.getBytes(StandardCharsets.UTF_8),
                HMAC_ALGORITHM
            );
            mac.init(keySpec);
            byte[] hash = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Failed to compute webhook signature", e);
        }
    }

    /**
     * Returns true if webhook validation is properly configured (secret is set).
     */
    public boolean isValidationEnabled() {
        return webhookSecret != null && !webhookSecret.isEmpty();
    }
}
