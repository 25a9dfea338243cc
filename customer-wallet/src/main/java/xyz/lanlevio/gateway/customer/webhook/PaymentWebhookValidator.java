package xyz.lanlevio.gateway.customer.webhook;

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

/**
 * Validates payment webhook signatures to prevent spoofed payment confirmations.
 *
 * <h3>Protection Mechanism</h3>
 * <p>Uses HMAC-SHA256 with a shared secret ({@code gateway.webhook.payment.secret}).
 * The sender computes the HMAC over the request body as it sends it, using the same
 * secret, and sends it Base64-encoded as the signature.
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

    /**
     * Validates the webhook signature.
     *
     * @param rawBody The request body exactly as received
     * @param signature The signature value (Base64-encoded HMAC-SHA256)
     * @return true if the signature is valid, false otherwise
     */
    public boolean validate(String rawBody, String signature) {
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

        // Compute expected signature over the body as the sender signed it
        String expectedSignature = computeHmac(rawBody);

        // Constant-time comparison to prevent timing attacks
        boolean valid = MessageDigest.isEqual(
            signature.getBytes(StandardCharsets.UTF_8),
            expectedSignature.getBytes(StandardCharsets.UTF_8)
        );

        if (!valid) {
            LOGGER.warn("payment_webhook_validation_failed reason=signature_mismatch");
        }

        return valid;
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
