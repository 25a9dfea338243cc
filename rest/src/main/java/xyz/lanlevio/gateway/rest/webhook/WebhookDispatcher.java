package xyz.lanlevio.gateway.rest.webhook;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.webhook.WebhookPayload;

/**
 * Dispatcher for delivering webhook events to registered endpoints.
 *
 * <p>This component handles the delivery of webhook events:
 * <ul>
 *   <li>Looks up webhooks subscribed to the event type</li>
 *   <li>Signs payloads with HMAC-SHA256</li>
 *   <li>Delivers events via HTTP POST</li>
 *   <li>Retries failed deliveries with increasing delays</li>
 *   <li>Records all delivery attempts</li>
 * </ul>
 *
 * <p>Events are delivered asynchronously to avoid blocking the caller.
 *
 * @see Webhook
 * @see WebhookDelivery
 */
@Component
public class WebhookDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookDispatcher.class);

    /**
     * MAX_RETRIES counts all attempts, the first included. A delay runs only between attempts,
     * picked by the attempt that just failed.
     */
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final int MAX_RETRIES = 3;
    private static final long[] RETRY_DELAYS_MS = {1000L, 5000L, 30000L};

    private final WebhookService webhookService;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    /**
     * Constructs a new WebhookDispatcher.
     *
     * @param webhookService service for webhook operations
     * @param objectMapper JSON serializer
     */
    public WebhookDispatcher(WebhookService webhookService, ObjectMapper objectMapper) {
        this.webhookService = webhookService;
        this.objectMapper = objectMapper;
        // Connecting may take up to 10 s; REQUEST_TIMEOUT caps each attempt at 30 s. This client
        // follows no redirects, so a 3xx counts as a failure.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Dispatches a webhook event to all subscribed endpoints.
     *
     * <p>This method is asynchronous so it doesn't block the caller.
     *
     * @param eventType the event type
     * @param data the event data
     */
    @Async
    public void dispatchEvent(String eventType, Map<String, Object> data) {
        // "evt_" plus 16 hex chars, 20 in all. One id per dispatch, shared by every webhook and
        // attempt, so receivers can spot repeats.
        String eventId = "evt_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        LOGGER.info("webhook_dispatch_start event_id={} event_type={}", eventId, eventType);

        List<Webhook> webhooks = webhookService.findSubscribedWebhooks(eventType);

        // With no subscribers nothing is sent and no delivery record is written.
        if (webhooks.isEmpty()) {
            LOGGER.debug("webhook_dispatch_no_subscribers event_id={} event_type={}", eventId, eventType);
            return;
        }

        LOGGER.info("webhook_dispatch_found_subscribers event_id={} event_type={} count={}",
                eventId, eventType, webhooks.size());

        // Called on this same instance, so the loop waits out each webhook's attempts and pauses
        // before starting the next.
        for (Webhook webhook : webhooks) {
            deliverWithRetry(webhook, eventId, eventType, data);
        }
    }

    /**
     * Delivers an event to a webhook with retry logic.
     *
     * @param webhook the webhook
     * @param eventId the event ID
     * @param eventType the event type
     * @param data the event data
     */
    @Async
    public void deliverWithRetry(Webhook webhook, String eventId, String eventType, Map<String, Object> data) {
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            // A fresh record per attempt, numbered from 1.
            WebhookDelivery delivery = webhookService.createDelivery(
                    webhook.getId(), eventId, eventType, attempt);

            try {
                boolean success = deliver(webhook, eventId, eventType, data, delivery);
                // Saved on both outcomes; deliver has already marked it as success or failure.
                webhookService.saveDelivery(delivery);

                if (success) {
                    webhookService.recordDeliverySuccess(webhook.getId());
                    LOGGER.info(
                            "webhook_delivery_success webhook_id={} event_id={} attempt={}",
                            webhook.getId(), eventId, attempt);
                    return;
                }

            } catch (Exception e) {
                LOGGER.warn("webhook_delivery_error webhook_id={} event_id={} attempt={} error={}",
                        webhook.getId(), eventId, attempt, e.getMessage());

                // No response exists here, so the status is null and the duration 0.
                delivery.markFailed(null, 0L, e.getMessage());
                webhookService.saveDelivery(delivery);

                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Wait before retry
            if (attempt < MAX_RETRIES) {
                try {
                    // Attempt 1 fails, then wait 1000 ms; attempt 2 fails, then wait 5000 ms;
                    // attempt 3 follows.
                    long delay = RETRY_DELAYS_MS[attempt - 1];
                    LOGGER.debug("webhook_delivery_retry_wait webhook_id={} event_id={} delay_ms={}",
                            webhook.getId(), eventId, delay);
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the break still falls through to
                    // recordDeliveryFailure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // All retries failed
        webhookService.recordDeliveryFailure(webhook.getId());
        LOGGER.error("webhook_delivery_failed webhook_id={} event_id={} max_retries_exceeded",
                webhook.getId(), eventId);
    }

    /**
     * Delivers an event to a specific webhook.
     *
     * @param webhook the webhook
     * @param eventId the event ID
     * @param eventType the event type
     * @param data the event data
     * @param delivery the delivery record to update
     * @return true if delivery was successful
     */
    private boolean deliver(Webhook webhook, String eventId, String eventType,
                            Map<String, Object> data, WebhookDelivery delivery) throws Exception {

        // Build payload
        WebhookPayload payload = WebhookPayload.builder()
                .id(eventId)
                .type(eventType)
                .createdAt(Instant.now())
                .webhookId(webhook.getId())
                .data(data)
                .build();

        // Rebuilt on each attempt, so createdAt, body and signature differ between attempts while
        // the id stays the same.
        String jsonPayload = objectMapper.writeValueAsString(payload);

        // Compute signature
        long timestamp = Instant.now().getEpochSecond();
        // The signature covers "<seconds>.<json>", so a receiver must verify against the exact raw
        // body bytes.
        String signature = computeSignature(timestamp, jsonPayload, webhook.getSecret());
        String signatureHeader = String.format("t=%d,v1=%s", timestamp, signature);

        // Build request
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhook.getUrl()))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("X-Webhook-Signature", signatureHeader)
                .header("X-Webhook-ID", webhook.getId())
                .header("X-Event-ID", eventId)
                .header("X-Event-Type", eventType)
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
                .build();

        // Send request
        long startTime = System.currentTimeMillis();
        // I/O errors and timeouts propagate to deliverWithRetry, which records them as a failed
        // attempt.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        long durationMs = System.currentTimeMillis() - startTime;

        // Check response
        int statusCode = response.statusCode();
        // Only 200 through 299 count as delivered.
        if (statusCode >= 200 && statusCode < 300) {
            delivery.markSuccess(statusCode, durationMs);
            return true;
        } else {
            // Keeps at most 200 body chars plus "...", so the stored message stays short.
            String errorMessage = String.format("HTTP %d: %s", statusCode,
                    truncate(response.body(), 200));
            delivery.markFailed(statusCode, durationMs, errorMessage);
            return false;
        }
    }

    /**
     * Computes HMAC-SHA256 signature.
     *
     * @param timestamp Unix timestamp
     * @param payload JSON payload
     * @param secret webhook secret
     * @return hex-encoded signature
     */
    private String computeSignature(long timestamp, String payload, String secret) {
        try {
            String signedPayload = timestamp + "." + payload;
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8),
                    HMAC_ALGORITHM);
            mac.init(keySpec);
            // SHA-256 yields 32 bytes, which HexFormat turns into 64 lowercase hex chars.
            byte[] hash = mac.doFinal(signedPayload.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Failed to compute webhook signature", e);
        }
    }

    /**
     * Truncates a string to a maximum length.
     *
     * @param str the string
     * @param maxLength maximum length
     * @return truncated string
     */
    private String truncate(String str, int maxLength) {
        if (str == null) {
            return null;
        }
        // Longer strings keep maxLength chars plus "...", up to maxLength + 3 in all.
        return str.length() > maxLength ? str.substring(0, maxLength) + "..." : str;
    }
}
