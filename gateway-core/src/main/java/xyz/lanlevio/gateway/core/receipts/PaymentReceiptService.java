package xyz.lanlevio.gateway.core.receipts;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.jms.JmsSelectors;
import xyz.lanlevio.messaging.messages.receipts.PaymentReceiptDelivery;
import xyz.lanlevio.messaging.messages.receipts.PaymentReceiptIssuedEvent;

/**
 * JMS-backed service for payment receipt persistence.
 *
 * <p>Three operations:
 * <ul>
 *   <li>{@link #enqueue} — builds a {@link PaymentReceiptIssuedEvent} and
 *       sends it to {@code payment-receipts::payment-receipts.q} with the
 *       broker-level dedup header, JMSXGroupID set to the sender pubkey and
 *       the {@code JMS_HDR_ENQUEUED_AT} + {@code JMS_HDR_RECIPIENT_PUBKEY}
 *       headers.</li>
 *   <li>{@link #drain} — browses the queue with a {@code QueueBrowser}
 *       bound to the sender's group selector; converts up to {@code limit}
 *       messages to {@link PaymentReceiptDelivery}s, each carrying an HMAC
 *       consume token bound to a per-call nonce. Browsed messages stay on
 *       the queue.</li>
 *   <li>{@link #ack} — browses the sender's group and consumes (commits),
 *       by receiptId, the messages whose re-minted consume token is among
 *       the submitted tokens; the others stay on the queue untouched.
 *       <p>
 *       AckResult's {@code ignored} count covers submitted tokens that were
 *       not acknowledged.</li>
 * </ul>
 */
@Service
@Profile("receipts")
public class PaymentReceiptService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentReceiptService.class);

    static final String HDR_ENQUEUED_AT = "JMS_HDR_ENQUEUED_AT";
    static final String HDR_RECIPIENT_PUBKEY = "JMS_HDR_RECIPIENT_PUBKEY";
    /**
     * This is the Artemis duplicate-detection property. The receiptId is its value, so the broker
     * turns away a second send of the same receipt.
     */
    static final String HDR_AMQ_DUPL_ID = "_AMQ_DUPL_ID";

    /**
     * Drain and ack each handle at most 200 items per call.
     */
    static final int MAX_DRAIN_LIMIT = 200;
    static final int DEFAULT_DRAIN_LIMIT = 100;
    static final int MAX_ACK_TOKENS = 200;

    private final JmsTemplate jmsTemplate;
    private final ConsumeTokenSigner consumeTokenSigner;
    private final Clock clock;
    private final SecureRandom rng;
    private final Counter enqueuedOk;
    private final Counter enqueuedDuplicate;
    private final Counter enqueuedRejected;
    private final Counter drained;
    private final Counter ackedOk;
    private final Counter ackedInvalidToken;

    public PaymentReceiptService(JmsTemplate jmsTemplate,
                                 ConsumeTokenSigner consumeTokenSigner,
                                 Clock clock,
                                 MeterRegistry meterRegistry) {
        // Receipts use local transactions: the broker reports a duplicate receiptId only when a
        // send commits, and an ack commits just the receipts whose token matched.
        this.jmsTemplate = new JmsTemplate(jmsTemplate.getConnectionFactory());
        this.jmsTemplate.setMessageConverter(jmsTemplate.getMessageConverter());
        this.jmsTemplate.setSessionTransacted(true);
        this.consumeTokenSigner = consumeTokenSigner;
        this.clock = clock;
        this.rng = new SecureRandom();

        this.enqueuedOk = Counter.builder("gateway.payment_receipts.enqueued_total")
                .description("Spec 014 T077: receipts accepted by /api/v1/payment-receipts.")
                .tag("result", "ok")
                .register(meterRegistry);
        this.enqueuedDuplicate = Counter.builder("gateway.payment_receipts.enqueued_total")
                .description("Spec 014 T077: re-POSTs caught by Artemis _AMQ_DUPL_ID dedup.")
                .tag("result", "duplicate")
                .register(meterRegistry);
        this.enqueuedRejected = Counter.builder("gateway.payment_receipts.enqueued_total")
                .description("Spec 014 T077: enqueue attempts that errored (non-dedup).")
                .tag("result", "rejected")
                .register(meterRegistry);
        this.drained = Counter.builder("gateway.payment_receipts.drained_total")
                .description("Spec 014 T077: receipts returned by /drain (incremented by .receipts.size() per drain call).")
                .register(meterRegistry);
        this.ackedOk = Counter.builder("gateway.payment_receipts.acked_total")
                .description("Spec 014 T077: receipts removed from the queue by /ack.")
                .tag("result", "ok")
                .register(meterRegistry);
        this.ackedInvalidToken = Counter.builder("gateway.payment_receipts.acked_total")
                .description("Spec 014 T077: /ack tokens that failed HMAC validation.")
                .tag("result", "invalid_token")
                .register(meterRegistry);
    }

    /** Outcome of an enqueue attempt. */
    public enum EnqueueResult {
        /** Receipt accepted onto the queue. */
        OK,
        /** Same {@code receiptId} as an earlier enqueue, caught by broker dedup. */
        DUPLICATE
    }

    /**
     * Persists a payment receipt onto the queue.
     *
     * @param req                    admitted POST body
     * @param authedRecipientPubkey  authenticated recipient pubkey
     * @return {@code OK} or {@code DUPLICATE}
     */
    public EnqueueResult enqueue(PaymentReceiptPostRequest req, String authedRecipientPubkey) {
        // The time is in epoch seconds, from the injected clock.
        long enqueuedAt = clock.instant().getEpochSecond();
        // The recipient comes from the authenticated caller, not from the request body.
        PaymentReceiptIssuedEvent event = new PaymentReceiptIssuedEvent(
                req.receiptId(),
                req.senderPubkeyHex(),
                authedRecipientPubkey,
                req.ciphertextBase64(),
                enqueuedAt);

        try {
            jmsTemplate.convertAndSend("payment-receipts::payment-receipts.q",
                    event,
                    msg -> {
                        msg.setJMSMessageID("ID:" + event.receiptId());
                        msg.setStringProperty(HDR_AMQ_DUPL_ID, event.receiptId());
                        // Drain and ack both select with JmsSelectors.byGroup on the sender
                        // pubkey, so this property ties a receipt to its sender's calls.
                        msg.setStringProperty("JMSXGroupID", event.senderPubkeyHex());
                        // When drain builds a delivery, this header takes precedence over the
                        // enqueuedAt in the body.
                        msg.setLongProperty(HDR_ENQUEUED_AT, event.enqueuedAt());
                        msg.setStringProperty(HDR_RECIPIENT_PUBKEY, event.recipientPubkeyHex());
                        return msg;
                    });
            LOGGER.debug("[receipts] enqueued receiptId={} senderPubkey={}",
                    truncate(event.receiptId()), truncate(event.senderPubkeyHex()));
            enqueuedOk.increment();
            return EnqueueResult.OK;
        } catch (JmsException e) {
            // The broker's text is on the root cause. String.valueOf turns a null message into "null".
            String msg = String.valueOf(e.getMostSpecificCause().getMessage());
            // Duplicates are recognised only from this exception text. Other wording falls through
            // to the rejected path and is rethrown.
            if (msg.contains("Duplicate message") || msg.contains("DuplicateAcceptable")) {
                LOGGER.info("[receipts] enqueue-duplicate receiptId={}",
                        truncate(event.receiptId()));
                enqueuedDuplicate.increment();
                return EnqueueResult.DUPLICATE;
            }
            // Non-duplicate JmsExceptions are counted and rethrown. Other exception types leave
            // uncounted.
            enqueuedRejected.increment();
            throw e;
        }
    }

    /**
     * Drains up to {@code limit} receipts in the group of {@code authedSenderPubkey}.
     *
     * <p>Reads via {@link QueueBrowser} so it does NOT mutate the queue;
     * a subsequent {@code /ack} carries the per-receipt HMAC token to
     * confirm consumption.
     */
    public DrainResult drain(String authedSenderPubkey, Integer limitOpt) {
        int limit = clampDrainLimit(limitOpt);
        // Each drain gets a fresh nonce. Its tokens match only in an ack that passes this same
        // nonce.
        String nonce = newNonce();

        List<PaymentReceiptDelivery> out = new ArrayList<>();
        boolean moreAvailable = false;

        // Passing true starts the connection so the browser receives messages.
        Object countObj = jmsTemplate.execute(session -> browseToList(session, authedSenderPubkey,
                limit, nonce, out), true);
        // A null or non-Boolean result leaves moreAvailable false.
        if (countObj instanceof Boolean b) {
            moreAvailable = b;
        }

        LOGGER.info("[receipts] drain pubkey={} returned={} more={}",
                truncate(authedSenderPubkey), out.size(), moreAvailable);
        if (!out.isEmpty()) {
            drained.increment(out.size());
        }
        return new DrainResult(out, nonce, moreAvailable);
    }

    /** Helper that drives the browser inside the JmsTemplate callback. */
    private Boolean browseToList(Session session,
                                 String authedSenderPubkey,
                                 int limit,
                                 String nonce,
                                 List<PaymentReceiptDelivery> out) throws JMSException {
        String selector = JmsSelectors.byGroup(authedSenderPubkey);
        try (QueueBrowser browser = session.createBrowser(
                session.createQueue("payment-receipts::payment-receipts.q"),
                selector)) {
            Enumeration<?> en = browser.getEnumeration();
            while (en.hasMoreElements()) {
                Message msg = (Message) en.nextElement();
                // The limit is checked after the next element is fetched, so true proves at least
                // one more matching message exists. With limit 100 and exactly 100 messages, the
                // result is false.
                if (out.size() >= limit) {
                    return true;  // browser confirmed has-more
                }
                PaymentReceiptDelivery delivery = toDelivery(msg, authedSenderPubkey, nonce);
                // Non-text messages are skipped and do not count toward the limit.
                if (delivery != null) {
                    out.add(delivery);
                }
            }
            return false;
        }
    }

    /** Convert a JMS message on the queue into a {@link PaymentReceiptDelivery}. */
    private PaymentReceiptDelivery toDelivery(Message msg,
                                              String senderPubkey,
                                              String nonce) throws JMSException {
        if (msg instanceof TextMessage tm) {
            String json = tm.getText();
            PaymentReceiptIssuedEvent ev =
                    JsonCodec.read(json, PaymentReceiptIssuedEvent.class);
            // The header takes precedence; the body value is used only when the header is absent.
            long enqueuedAt = msg.propertyExists(HDR_ENQUEUED_AT)
                    ? msg.getLongProperty(HDR_ENQUEUED_AT)
                    : ev.enqueuedAt();
            // The token binds receiptId, sender pubkey and this call's nonce.
            String token = consumeTokenSigner.sign(ev.receiptId(), senderPubkey, nonce);
            return new PaymentReceiptDelivery(
                    ev.receiptId(),
                    ev.ciphertextBase64(),
                    ev.recipientPubkeyHex(),
                    enqueuedAt,
                    token);
        }
        LOGGER.warn("[receipts] drain skipping non-text message id={}", msg.getJMSMessageID());
        return null;
    }

    /** Drain result record. */
    public record DrainResult(List<PaymentReceiptDelivery> receipts, String nonce, boolean moreAvailable) {
    }

    /**
     * Acknowledges a batch of consume tokens. The {@code nonce} is the one
     * the drain call used when signing the tokens; each queued receipt's
     * token is re-minted with it and compared.
     */
    public AckResult ack(String authedSenderPubkey,
                         String nonce,
                         List<String> tokensIn) {
        // A null or empty list returns (0, 0) without touching the broker.
        if (tokensIn == null || tokensIn.isEmpty()) {
            return new AckResult(0, 0);
        }
        // Only the first 200 tokens are checked. The rest are counted as neither acknowledged nor
        // ignored. A null element makes List.copyOf throw NullPointerException. Duplicate tokens
        // collapse in the set but still count in tokens.size().
        List<String> tokens = tokensIn.size() > MAX_ACK_TOKENS
                ? List.copyOf(tokensIn.subList(0, MAX_ACK_TOKENS))
                : List.copyOf(tokensIn);

        // Build the set of accepted tokens up front so subsequent comparisons are O(1).
        java.util.Set<String> tokenSet = java.util.Set.copyOf(tokens);

        // A one-element-per-count array lets the session lambda update the counts.
        final int[] counters = new int[]{0, 0};  // [acknowledged, ignored]

        jmsTemplate.execute(session -> {
            String selector = JmsSelectors.byGroup(authedSenderPubkey);
            // The sender's group is browsed, and only a receipt whose token matches is received,
            // by its receiptId. The others are never received, so no rollback redelivers them or
            // counts a delivery attempt against them.
            try (QueueBrowser browser = session.createBrowser(
                    session.createQueue("payment-receipts::payment-receipts.q"),
                    selector)) {
                // The whole loop has a 2-second budget. Each receive waits up to 200 ms, and the
                // end of the browsed group ends the loop.
                long deadline = System.currentTimeMillis() + 2_000L;
                Enumeration<?> en = browser.getEnumeration();
                // The loop stops once as many messages are acknowledged as tokens were submitted.
                while (counters[0] < tokens.size() && System.currentTimeMillis() < deadline
                        && en.hasMoreElements()) {
                    Message msg = (Message) en.nextElement();
                    String receiptId = readReceiptId(msg);
                    // A message without a readable receiptId is passed over.
                    if (receiptId == null) {
                        continue;
                    }
                    String expected = consumeTokenSigner.sign(receiptId, authedSenderPubkey, nonce);
                    if (tokenSet.contains(expected)) {
                        try (MessageConsumer consumer = session.createConsumer(
                                session.createQueue("payment-receipts::payment-receipts.q"),
                                JmsSelectors.byDuplicateIdInGroup(receiptId, authedSenderPubkey))) {
                            // A receipt already taken by another ack receives null and is not
                            // counted.
                            if (consumer.receive(200L) != null) {
                                counters[0]++;
                                session.commit();
                            }
                        }
                    }
                }
                return null;
            }
        }, true);

        // Ignored is submitted minus acknowledged; for example, 5 tokens with 3 matches give 2
        // ignored. This covers tokens whose message was never reached before the deadline or the
        // queue ran dry. All of them go to the invalid_token counter.
        int unacked = tokens.size() - counters[0];
        counters[1] = Math.max(0, unacked);

        LOGGER.info("[receipts] ack pubkey={} acknowledged={} ignored={}",
                truncate(authedSenderPubkey), counters[0], counters[1]);
        if (counters[0] > 0) {
            ackedOk.increment(counters[0]);
        }
        if (counters[1] > 0) {
            ackedInvalidToken.increment(counters[1]);
        }
        return new AckResult(counters[0], counters[1]);
    }

    /** ack() result. */
    public record AckResult(int acknowledged, int ignored) {
    }

    /**
     * Reads the {@code receiptId} from a JMS {@link Message} body.
     * Returns null for malformed messages so the caller can keep scanning.
     */
    private static String readReceiptId(Message msg) throws JMSException {
        if (msg instanceof TextMessage tm) {
            String body = tm.getText();
            try {
                PaymentReceiptIssuedEvent ev = JsonCodec.read(body, PaymentReceiptIssuedEvent.class);
                return ev.receiptId();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A null limit gives 100, zero or below gives 1, and 500 gives 200.
     */
    static int clampDrainLimit(Integer limitOpt) {
        if (limitOpt == null) {
            return DEFAULT_DRAIN_LIMIT;
        }
        int v = limitOpt;
        if (v < 1) {
            return 1;
        }
        return Math.min(v, MAX_DRAIN_LIMIT);
    }

    private String newNonce() {
        // 16 random bytes encode to 22 URL-safe Base64 characters without padding.
        byte[] buf = new byte[16];
        rng.nextBytes(buf);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    /**
     * A null becomes "null". Longer strings keep their first 8 chars plus "…".
     */
    private static String truncate(String s) {
        if (s == null) {
            return "null";
        }
        return s.length() > 8 ? s.substring(0, 8) + "…" : s;
    }
}
