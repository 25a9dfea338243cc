package xyz.lanlevio.gateway.rest.webhook;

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
 * Validates incoming payment webhooks using HMAC-SHA256 signatures.
 *
 * <p>When a webhook secret is configured, this validator ensures that
 * webhook requests are authentic by verifying the X-Webhook-Signature header
 * against the expected HMAC of the request body as it was sent.</p>
 */
@Component
public class PaymentWebhookValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentWebhookValidator.class);
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    @Value("${gateway.webhook.payment.secret:}")
    private String webhookSecret;

    /**
     * Validates a webhook payload against the provided signature.
     *
     * @param rawBody   the webhook request body exactly as received
     * @param signature the X-Webhook-Signature header value (Base64-encoded HMAC)
     * @return true if the signature is valid, false otherwise
     */
    public boolean validate(String rawBody, String signature) {
        if (webhookSecret == null || webhookSecret.isEmpty()) {
            // Secret not configured - reject, since authenticity cannot be verified
            LOGGER.warn("payment_webhook_validation_failed reason=no_secret_configured");
            return false;
        }

        if (signature == null || signature.isEmpty()) {
            LOGGER.warn("payment_webhook_validation_failed reason=missing_signature");
            return false;
        }

        // Compute expected signature over the body as the sender signed it
        String expectedSignature = computeHmac(rawBody);

        // Compare signatures using constant-time comparison
        boolean valid = MessageDigest.isEqual(
                signature.getBytes(StandardCharsets.UTF_8),
                expectedSignature.getBytes(StandardCharsets.UTF_8));

        if (!valid) {
            LOGGER.warn("payment_webhook_validation_failed reason=signature_mismatch");
        }

        return valid;
    }

    private String computeHmac(String payload) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(
                    webhookSecret.getBytes(StandardCharsets.UTF_8),
                    HMAC_ALGORITHM);
            mac.init(keySpec);

            byte[] hash = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Failed to compute webhook signature", e);
        }
    }

    /**
     * Checks if webhook validation is enabled (secret is configured).
     *
     * @return true if validation is enabled
     */
    public boolean isValidationEnabled() {
        return webhookSecret != null && !webhookSecret.isEmpty();
    }
}
