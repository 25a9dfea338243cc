package xyz.lanlevio.gateway.core.atomic.webhook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * One-tick sweep that re-dispatches webhook deliveries whose retry window has
 * arrived. Uses SchedulerLock for cross-node coordination and processes a
 * bounded batch per tick.
 *
 * <p>Each tick:
 * <ol>
 *   <li>Read up to {@code batchSize} due queue rows</li>
 *   <li>For each: build HMAC-SHA256 signature, POST to the target URL</li>
 *   <li>On 2xx: mark the row succeeded</li>
 *   <li>On non-2xx / transport error: increment the attempt count,
 *       store error, schedule the next retry per
 *       {@link WebhookRetryPolicy}; report exhaustion when the budget
 *       is used up</li>
 * </ol>
 */
@Component
@ConditionalOnProperty(name = "gateway.webhook-redelivery.enabled", havingValue = "true", matchIfMissing = true)
public class WebhookRedeliveryJob {

    private static final Logger log = LoggerFactory.getLogger(WebhookRedeliveryJob.class);

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final JdbcWebhookDeliveryQueueRepository queueRepository;
    private final WebhookRepository webhookRepository;
    private final HttpClient httpClient;
    private final Clock clock;
    private final int batchSize;

    @Autowired
    public WebhookRedeliveryJob(JdbcWebhookDeliveryQueueRepository queueRepository,
                                WebhookRepository webhookRepository,
                                @Value("${gateway.webhook-redelivery.batch-size:50}") int batchSize) {
        this(
                queueRepository,
                webhookRepository,
                HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build(),
                Clock.systemUTC(),
                batchSize);
    }

    /** Test seam: inject a custom HttpClient and a fixed clock. */
    public WebhookRedeliveryJob(JdbcWebhookDeliveryQueueRepository queueRepository,
                                WebhookRepository webhookRepository,
                                HttpClient httpClient,
                                Clock clock,
                                int batchSize) {
        this.queueRepository = queueRepository;
        this.webhookRepository = webhookRepository;
        this.httpClient = httpClient;
        this.clock = clock;
        this.batchSize = batchSize;
    }

    @Scheduled(fixedDelayString = "${gateway.webhook-redelivery.poll-interval-ms:60000}")
    @SchedulerLock(name = "webhook-redelivery", lockAtMostFor = "5m", lockAtLeastFor = "30s")
    public void sweep() {
        Instant now = clock.instant();
        List<JdbcWebhookDeliveryQueueRepository.WebhookDeliveryRecord> due = queueRepository.findDue(now, batchSize);

        if (due.isEmpty()) {
            log.debug("webhook_redelivery_sweep_empty");
            return;
        }
        log.info("webhook_redelivery_sweep_start batch_size={}", due.size());

        int succeeded = 0;
        int failedRetry = 0;
        int exhausted = 0;

        for (JdbcWebhookDeliveryQueueRepository.WebhookDeliveryRecord record : due) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            SweepOutcome outcome = dispatchOne(record, now);
            switch (outcome) {
                case SUCCESS -> succeeded++;
                case FAILED_RETRY -> failedRetry++;
                case FAILED_EXHAUSTED -> exhausted++;
            }
        }

        log.info("webhook_redelivery_sweep_complete succeeded={} failed_retry={} exhausted={}",
                succeeded, failedRetry, exhausted);
    }

    /**
     * Package-private seam: visible to tests so they can drive a single record
     * through the dispatch path without scheduler ceremony.
     */
    SweepOutcome dispatchOne(JdbcWebhookDeliveryQueueRepository.WebhookDeliveryRecord record, Instant now) {
        // Resolve the current Webhook row to retrieve the live signing secret.
        // If the secret was rotated between attempts, the recipient gets a
        // signature matching the latest secret.
        Optional<Webhook> webhookOpt = webhookRepository.findById(record.webhookId().toString());
        if (webhookOpt.isEmpty()) {
            // Webhook was deleted while the row was in flight. Mark exhausted
            // with a domain-meaningful reason — recovery is no longer possible.
            int newCount = WebhookRetryPolicy.MAX_ATTEMPTS;
            Instant nextAttempt = WebhookRetryPolicy.nextAttemptAt(newCount, now);
            queueRepository.recordFailedAttempt(
                    record.id(),
                    0, // 0 = "no HTTP attempt" sentinel
                    "webhook deleted while delivery pending",
                    newCount,
                    nextAttempt);
            log.error("webhook_redelivery_webhook_deleted id={} webhook_id={}",
                    record.id(), record.webhookId());
            return SweepOutcome.FAILED_EXHAUSTED;
        }

        Webhook webhook = webhookOpt.get();

        try {
            long timestamp = now.getEpochSecond();
            String signature = computeHmacSignature(timestamp, record.payloadJson(), webhook.getSecret());
            String signatureHeader = "t=" + timestamp + ",v1=" + signature;

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(record.targetUrl()))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header("X-Webhook-Signature", signatureHeader)
                    .header("X-Webhook-Id", record.webhookId().toString())
                    .header("X-Webhook-Delivery-Id", record.id().toString())
                    .POST(HttpRequest.BodyPublishers.ofString(record.payloadJson()))
                    .build();

            HttpResponse<String> response = httpClient.send(
                    request, HttpResponse.BodyHandlers.ofString());

            int status = response.statusCode();
            if (status >= 200 && status < 300) {
                queueRepository.markSucceeded(record.id(), status, now);
                log.info("webhook_redelivery_succeeded id={} webhook_id={} status={} attempts={}",
                        record.id(), record.webhookId(), status, record.attemptCount() + 1);
                return SweepOutcome.SUCCESS;
            }

            // Non-2xx — schedule retry.
            String errorBody = truncate(response.body(), 1024);
            return scheduleRetry(record, status, "HTTP " + status + ": " + errorBody, now);

        } catch (InterruptedException ex) {
            // Restore the interrupt flag so the executor can shut down cleanly.
            Thread.currentThread().interrupt();
            return scheduleRetry(record, 0,
                    "transport: InterruptedException: " + ex.getMessage(), now);
        } catch (Exception ex) {
            // Any other failure (network, DNS, TLS, etc.) is handled the same
            // way: schedule a retry.
            String errMsg = "transport: " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
            return scheduleRetry(record, 0, errMsg, now);
        }
    }

    private SweepOutcome scheduleRetry(JdbcWebhookDeliveryQueueRepository.WebhookDeliveryRecord record,
                                       int httpStatus,
                                       String errorMessage,
                                       Instant now) {
        int newCount = record.attemptCount() + 1;
        Instant nextAttempt = WebhookRetryPolicy.nextAttemptAt(newCount, now);
        queueRepository.recordFailedAttempt(record.id(), httpStatus, errorMessage, newCount, nextAttempt);

        if (WebhookRetryPolicy.isExhausted(newCount)) {
            log.error("webhook_redelivery_exhausted id={} webhook_id={} total_attempts={} last_status={} last_error={}",
                    record.id(), record.webhookId(), newCount, httpStatus, errorMessage);
            return SweepOutcome.FAILED_EXHAUSTED;
        }

        log.warn("webhook_redelivery_scheduled_retry id={} webhook_id={} attempt={} next_attempt_at={} http_status={}",
                record.id(), record.webhookId(), newCount, nextAttempt, httpStatus);
        return SweepOutcome.FAILED_RETRY;
    }

    static String computeHmacSignature(long timestamp, String payload, String secret) {
        try {
            String signedPayload = timestamp + "." + payload;
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM);
            mac.init(keySpec);
            byte[] hash = mac.doFinal(signedPayload.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Wrap rather than swallow so the failure surfaces.
            throw new IllegalStateException("Failed to compute webhook signature", e);
        }
    }

    private static String truncate(String s, int max) {
        if (s == null) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Outcome bucket of a single dispatch. */
    enum SweepOutcome {
        SUCCESS, FAILED_RETRY, FAILED_EXHAUSTED
    }
}
