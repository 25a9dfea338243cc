package xyz.lanlevio.gateway.core.receipts;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.jms.Message;

import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * DLQ observability for payment receipts.
 *
 * <p>Exposes the receipt queue and DLQ depth gauges and logs/counts DLQ entries
 * so that receipts which exhausted their delivery attempts stay visible to operators.
 */
@Component
@Profile("receipts")
public class PaymentReceiptListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentReceiptListener.class);
    private final Counter redeliveryCounter;
    /** Upper bound on the messages enumerated per depth sample. */
    private static final long DEPTH_SAMPLE_CAP = 5_000L;
    private final AtomicLong queueDepth = new AtomicLong(0);
    private final AtomicLong dlqDepth = new AtomicLong(0);
    private final JmsTemplate jmsTemplate;

    public PaymentReceiptListener(MeterRegistry meterRegistry, JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
        this.redeliveryCounter = Counter.builder("gateway.payment_receipts.redelivery_total")
                .description("Spec 014: DLQ-routed payment-receipt messages (exhausted Artemis redelivery attempts).")
                .register(meterRegistry);
        // Live depth gauges. Depth is sampled every 30s (below) because counting a JMS
        // queue requires an enumeration; the gauges read the cached value.
        meterRegistry.gauge("gateway.payment_receipts.queue_depth", queueDepth, AtomicLong::get);
        // The gauges read these AtomicLong fields. Micrometer holds gauge state objects weakly, so
        // the fields keep the values reachable.
        meterRegistry.gauge("gateway.payment_receipts.dlq_depth", dlqDepth, AtomicLong::get);
    }

    /**
     * DLQ consumer for messages that exhausted the Artemis redelivery attempts.
     * Logs the entry at WARN and increments the redelivery counter.
     */
    // Reads the exact DLQ queue, addressed in ADDRESS::QUEUE form. The queue is non-destructive
    // (ArtemisConfig), so reading an entry leaves it on the DLQ.
    @JmsListener(destination = "payment-receipts.dlq.address::payment-receipts.dlq")
    public void onDlqMessage(Message message) {
        try {
            String id = message.getJMSMessageID();
            String recipient = message.getStringProperty("JMS_HDR_RECIPIENT_PUBKEY");
            LOGGER.warn("[receipts] dlq-entry id={} recipient={}", id, truncate(recipient));
        } catch (Exception e) {
            LOGGER.warn("[receipts] dlq-introspect-fail err={}", e.getMessage());
        } finally {
            // Counted even when the message could not be introspected.
            redeliveryCounter.increment();
        }
    }

    /**
     * Samples the two queue depths every 30s into the gauges. A bounded
     * {@code QueueBrowser} enumeration counts the messages.
     */
    @Scheduled(fixedRate = 30_000, initialDelay = 30_000)
    public void sampleQueueDepths() {
        // sampleOne catches its own failures, so a failed main-queue sample never prevents the DLQ
        // sample.
        sampleOne("payment-receipts::payment-receipts.q", queueDepth);
        sampleOne("payment-receipts.dlq.address::payment-receipts.dlq", dlqDepth);
    }

    private void sampleOne(String queueName, AtomicLong gauge) {
        try {
            // Browsing is non-destructive. Enumeration stops past DEPTH_SAMPLE_CAP,
            // so the gauge is a floor, not an exact count, once the queue exceeds the cap.
            Long count = jmsTemplate.browse(queueName, (session, browser) -> {
                long n = 0;
                Enumeration<?> en = browser.getEnumeration();
                while (en.hasMoreElements()) {
                    en.nextElement();
                    n++;
                    // Counting stops one past the cap. A count of DEPTH_SAMPLE_CAP + 1 is the
                    // signal that the cap was hit. For example, a queue of 12,000 messages samples
                    // as 5,001.
                    if (n > DEPTH_SAMPLE_CAP) break;
                }
                return n;
            });
            // A null result from browse is recorded as an empty queue.
            long sampled = count != null ? count : 0;
            if (sampled > DEPTH_SAMPLE_CAP) {
                LOGGER.warn("[receipts] depth-sample-capped queue={} cap={} - the real depth is higher "
                        + "and this gauge is a floor", queueName, DEPTH_SAMPLE_CAP);
            }
            gauge.set(sampled);
        } catch (Exception e) {
            // Sampling failures are logged; the gauge keeps its last value.
            LOGGER.warn("[receipts] depth-sample-fail queue={} err={}", queueName, e.getMessage());
        }
    }

    private static String truncate(String s) {
        if (s == null) return "null";
        // Logs keep only the first 8 characters. For example, a 64-character key logs as 8
        // characters followed by "…".
        return s.length() > 8 ? s.substring(0, 8) + "…" : s;
    }
}
