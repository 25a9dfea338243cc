package xyz.lanlevio.gateway.core.atomic.webhook;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;

/**
 * Validates incoming payment webhooks using HMAC-SHA256 signatures.
 *
 * <h2>Security Model:</h2>
 * <ul>
 *   <li>{@code gateway.webhook.payment.secret} is MANDATORY - webhooks are rejected if not configured</li>
 *   <li>HMAC-SHA256 signatures are required</li>
 *   <li>Uses constant-time comparison to prevent timing attacks</li>
 * </ul>
 */
@Component
public class PaymentWebhookValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentWebhookValidator.class);

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * The empty default means a missing property leaves the secret empty, which every entry point
     * treats as reject-all.
     */
    @Value("${gateway.webhook.payment.secret:}")
    private String webhookSecret;

    /**
     * Allowed clock skew on the timestamp. A timestamp older or newer than
     * this is rejected so a captured (body, signature) pair can't be
     * replayed indefinitely.
     */
    private static final long MAX_TIMESTAMP_SKEW_SECONDS = 300L;

    private final ObjectMapper objectMapper;

    /**
     * Creates a new webhook validator.
     *
     * @param objectMapper JSON object mapper
     */
    public PaymentWebhookValidator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Validate a webhook payload against its signature, replay-bound to a
     * timestamp.
     *
     * <p>The HMAC is computed over the concatenation
     * {@code "<timestamp>." + rawBody}, with the timestamp in Unix epoch
     * seconds. Timestamps outside {@link #MAX_TIMESTAMP_SKEW_SECONDS} are
     * rejected as replay protection.
     *
     * <p>This is the preferred entry point - callers must read the raw bytes
     * of the HTTP request body and pass them here alongside the timestamp and
     * signature. Use {@link #validate(PaymentWebhookPayload, String)} only when
     * no timestamp is available.
     *
     * <p><strong>SECURITY:</strong> This method will REJECT any webhook if
     * validation is not properly configured (missing secret). There is no bypass.
     *
     * @param rawBody exact request body bytes as a string
     * @param timestamp send time in Unix epoch seconds
     * @param signature HMAC-SHA256 signature (base64 encoded)
     * @return true if signature is valid AND timestamp is within tolerance
     */
    public boolean validateRaw(String rawBody, String timestamp, String signature) {
        // Checked first, so an unconfigured gateway rejects before any parsing or HMAC work.
        if (webhookSecret == null || webhookSecret.isEmpty()) {
            LOGGER.warn("payment_webhook_rejected reason=no_secret_configured — set gateway.webhook.payment.secret to enable webhook processing");
            return false;
        }
        if (signature == null || signature.isEmpty()) {
            LOGGER.warn("payment_webhook_validation_failed reason=missing_signature");
            return false;
        }
        if (rawBody == null) {
            LOGGER.warn("payment_webhook_validation_failed reason=missing_body");
            return false;
        }
        if (timestamp == null || timestamp.isBlank()) {
            LOGGER.warn("payment_webhook_validation_failed reason=missing_timestamp");
            return false;
        }
        long sent;
        try {
            // trim tolerates surrounding whitespace; anything that is not a decimal long is
            // rejected.
            sent = Long.parseLong(timestamp.trim());
        } catch (NumberFormatException nfe) {
            LOGGER.warn("payment_webhook_validation_failed reason=malformed_timestamp");
            return false;
        }
        // The absolute difference also rejects timestamps too far in the future: now 1000, sent
        // 1400 gives a skew of 400, which exceeds 300.
        long skew = Math.abs(Instant.now().getEpochSecond() - sent);
        if (skew > MAX_TIMESTAMP_SKEW_SECONDS) {
            LOGGER.warn("payment_webhook_validation_failed reason=timestamp_outside_window skew_seconds={}", skew);
            return false;
        }

        // Built from the parsed number, not the raw header, so the sender must sign the plain
        // decimal form; "0123" is verified as "123".
        String signedPayload = sent + "." + rawBody;
        String expectedSignature = computeHmac(signedPayload);
        // Compares base64 text, so the sender must use standard padded base64 as Base64.getEncoder
        // produces. MessageDigest.isEqual's timing does not depend on where the bytes differ, and
        // unequal lengths return false.
        boolean valid = MessageDigest.isEqual(
                expectedSignature.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8)
        );
        if (!valid) {
            LOGGER.warn("payment_webhook_validation_failed reason=signature_mismatch");
        }
        return valid;
    }

    /**
     * Validate a webhook payload against its signature, without
     * replay-protection. The HMAC is computed over {@code ObjectMapper}-
     * serialised JSON of {@code payload}, which is fragile - JSON
     * round-tripping is not byte-stable across implementations and a
     * sender who formats their body differently will see a false reject.
     *
     * <p>Prefer {@link #validateRaw(String, String, String)} for any new
     * webhook handler.
     *
     * @param payload webhook payload to validate
     * @param signature HMAC-SHA256 signature (base64 encoded)
     * @return true if signature is valid
     */
    @Deprecated
    public boolean validate(PaymentWebhookPayload payload, String signature) {
        if (webhookSecret == null || webhookSecret.isEmpty()) {
            LOGGER.warn("payment_webhook_rejected reason=no_secret_configured — set gateway.webhook.payment.secret to enable webhook processing");
            return false;
        }

        if (signature == null || signature.isEmpty()) {
            LOGGER.warn("payment_webhook_validation_failed reason=missing_signature");
            return false;
        }

        try {
            // The signature covers this re-serialised JSON, so the sender's field order and
            // formatting must match what ObjectMapper writes.
            String payloadJson = objectMapper.writeValueAsString(payload);
            String expectedSignature = computeHmac(payloadJson);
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
            // A payload that cannot be serialised counts as invalid rather than surfacing an error
            // to the caller.
            LOGGER.error("payment_webhook_validation_failed reason=json_error quote_id={} error={}",
                payload.quoteId(), e.getMessage());
            return false;
        }
    }

    /**
     * Compute HMAC-SHA256 signature for the given payload.
     *
     * @param payload payload string to sign
     * @return base64-encoded signature
     */
    private String computeHmac(String payload) {
        try {
            // A new Mac per call, because Mac instances hold state, are not thread-safe, and this
            // component is shared.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(
                webhookSecret.getBytes(StandardCharsets.UTF_8),
                HMAC_ALGORITHM
            );
            mac.init(keySpec);
            byte[] hash = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // HmacSHA256 is required on every Java platform, so failures here are treated as a
            // configuration problem, not a bad webhook.
            throw new IllegalStateException("Failed to compute webhook signature", e);
        }
    }

    /**
     * Check if webhook signature validation is enabled.
     *
     * @return true if webhook secret is configured
     */
    public boolean isValidationEnabled() {
        // Same test the validators apply; false means every webhook is rejected.
        return webhookSecret != null && !webhookSecret.isEmpty();
    }
}
