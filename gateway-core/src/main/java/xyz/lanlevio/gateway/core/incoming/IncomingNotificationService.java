package xyz.lanlevio.gateway.core.incoming;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.jms.JmsSelectors;

/**
 * Server-side incoming-payment notification queue. Publishes envelopes to the per-recipient
 * {@code incoming-notifications} queue, and supports preview (drain) and ack.
 *
 * <p>{@link #ack} and {@link #drain} log counts plus truncated identifiers only; envelope contents
 * are never logged.
 */
@Service
@Profile("receipts")
public class IncomingNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingNotificationService.class);

    /** Header names. */
    static final String HDR_RECIPIENT_PUBKEY = "JMS_HDR_RECIPIENT_PUBKEY";
    static final String HDR_SENDER_PUBKEY = "JMS_HDR_SENDER_PUBKEY";
    static final String HDR_AMQ_DUPL_ID = "_AMQ_DUPL_ID";
    static final String HDR_ENQUEUED_AT = "JMS_HDR_ENQUEUED_AT";

    static final int MAX_DRAIN_LIMIT = 200;
    static final int DEFAULT_DRAIN_LIMIT = 100;

    /** How long {@link #ack} waits to pop a single matching message. */
    static final long ACK_RECEIVE_TIMEOUT_MS = 2_000L;

    /** Per-call cap: bounds broker work on one ack call. */
    static final int MAX_ACK_BATCH = 50;

    private final JmsTemplate jmsTemplate;
    private final ObjectMapper objectMapper;
    private final Clock clock;

    @Autowired
    public IncomingNotificationService(JmsTemplate jmsTemplate, ObjectMapper objectMapper) {
        this(jmsTemplate, objectMapper, Clock.systemUTC());
    }

    IncomingNotificationService(JmsTemplate jmsTemplate, ObjectMapper objectMapper, Clock clock) {
        this.jmsTemplate = Objects.requireNonNull(jmsTemplate, "jmsTemplate");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Publish a single envelope to the per-recipient queue. Idempotent on
     * {@code notificationId} via {@code _AMQ_DUPL_ID}; a broker rejection of the dedup key is
     * treated as success.
     *
     * <p>Broker failures never fail the caller: they are logged and the method returns. Only a
     * serialization failure throws.
     *
     * @param envelope the notification envelope; {@code notificationId} +
     *                 {@code recipient.pubkeyHex} are required (used for broker dedup + selector routing)
     */
    public void publish(IncomingNotificationEnvelope envelope) {
        Objects.requireNonNull(envelope, "envelope");
        Objects.requireNonNull(envelope.notificationId(), "envelope.notificationId");
        Objects.requireNonNull(envelope.recipient(), "envelope.recipient");
        Objects.requireNonNull(envelope.recipient().pubkeyHex(), "envelope.recipient.pubkeyHex");
        final String body;
        try {
            body = objectMapper.writeValueAsString(envelope);
        } catch (Exception e) {
            throw new IncomingNotificationException("envelope serialization failed: " + e.getMessage(), e);
        }
        final long enqueuedAt = clock.instant().getEpochSecond();
        final String recipientHex = envelope.recipient().pubkeyHex();
        final String senderHex = envelope.sender() != null ? envelope.sender().pubkeyHex() : null;
        final String notificationId = envelope.notificationId();
        try {
            jmsTemplate.send("incoming-notifications::incoming-notifications.q", session -> {
                TextMessage msg = session.createTextMessage(body);
                msg.setJMSMessageID("ID:" + notificationId);
                msg.setStringProperty(HDR_AMQ_DUPL_ID, notificationId);
                msg.setStringProperty("JMSXGroupID", recipientHex);
                // Mirror routing hints into JMS headers so the consumer-side selector reads them.
                msg.setStringProperty(HDR_RECIPIENT_PUBKEY, recipientHex);
                if (senderHex != null) {
                    msg.setStringProperty(HDR_SENDER_PUBKEY, senderHex);
                }
                msg.setLongProperty(HDR_ENQUEUED_AT, enqueuedAt);
                return msg;
            });
            LOGGER.debug("[incoming-notif] published notificationId={} recipient={} sender={}",
                truncate(notificationId), truncate(recipientHex), truncate(senderHex));
        } catch (JmsException e) {
            String em = String.valueOf(e.getMessage());
            if (em.contains("Duplicate message") || em.contains("DuplicateAcceptable")) {
                // Broker-side dedup fired — treat as success (already published in a prior attempt).
                LOGGER.info("[incoming-notif] publish-duplicate notificationId={}",
                    truncate(notificationId));
                return;
            }
            // Publish failure never fails the caller.
            LOGGER.warn("[incoming-notif] publish failed notificationId={} error={}",
                truncate(notificationId), em);
        } catch (RuntimeException e) {
            LOGGER.warn("[incoming-notif] publish threw notificationId={} error={}",
                truncate(notificationId), e.getMessage(), e);
        }
    }

    /**
     * Non-destructive preview of pending envelopes for {@code authedRecipientPubkey}. Returns up to
     * {@code limit} envelopes (default 100, clamped to 200) in queue arrival order. Malformed
     * envelopes are skipped with a warning.
     *
     * @param authedRecipientPubkey the authenticated recipient pubkey; the only group from which
     *                              messages are read
     * @param limitOpt              max envelopes to return; {@code <= 0} or {@code null} → default; {@code > 200} → 200
     */
    public DrainResult drain(String authedRecipientPubkey, Integer limitOpt) {
        Objects.requireNonNull(authedRecipientPubkey, "authedRecipientPubkey");
        final int limit = clampLimit(limitOpt);
        final List<IncomingNotificationEnvelope> out = new ArrayList<>();
        // The overflow signal is decided inside the browser iteration.
        final Boolean moreAvailable = jmsTemplate.execute(session -> browseToList(session, authedRecipientPubkey, limit, out), true);
        final boolean more = Boolean.TRUE.equals(moreAvailable);
        LOGGER.info("[incoming-notif] drain pubkey={} returned={} more={}",
            truncate(authedRecipientPubkey), out.size(), more);
        return new DrainResult(out, more);
    }

    /**
     * Browses matching messages, parses envelopes, and stops when the limit is reached. Returns
     * {@code true} if another message remains on the queue once {@code limit} envelopes have been
     * collected.
     */
    private Boolean browseToList(Session session, String recipientHex, int limit,
                                 List<IncomingNotificationEnvelope> out) throws JMSException {
        String selector = JmsSelectors.byGroup(recipientHex);
        try (QueueBrowser browser = session.createBrowser(
                session.createQueue("incoming-notifications::incoming-notifications.q"), selector)) {
            Enumeration<?> en = browser.getEnumeration();
            while (en.hasMoreElements()) {
                Message msg = (Message) en.nextElement();
                if (out.size() >= limit) {
                    return Boolean.TRUE;
                }
                IncomingNotificationEnvelope env = parseEnvelope(msg);
                if (env != null) {
                    out.add(env);
                }
            }
            return Boolean.FALSE;
        }
    }

    private IncomingNotificationEnvelope parseEnvelope(Message msg) throws JMSException {
        if (msg instanceof TextMessage tm) {
            String body = tm.getText();
            if (body == null || body.isBlank()) {
                return null;
            }
            try {
                return objectMapper.readValue(body, IncomingNotificationEnvelope.class);
            } catch (Exception e) {
                LOGGER.warn("[incoming-notif] drain skipping malformed envelope id={} error={}",
                    msg.getJMSMessageID(), e.getMessage());
                return null;
            }
        }
        LOGGER.warn("[incoming-notif] drain skipping non-text message id={}",
            msg.getJMSMessageID());
        return null;
    }

    /**
     * Acknowledge previously-drained envelopes by {@code notification_id}. Per-call cap
     * ({@link #MAX_ACK_BATCH}) bounds broker effort. Per id:
     * <ul>
     *   <li>malformed id (blank or longer than 128 chars) → refused before any broker call.</li>
     *   <li>one-shot {@code receive(timeout)} with a selector on the recipient group and the dedup
     *       id — a non-existent id costs at most {@link #ACK_RECEIVE_TIMEOUT_MS}.</li>
     *   <li>broker errors are counted as failures; the message stays on the queue.</li>
     * </ul>
     *
     * @return the number of envelopes actually removed from the queue
     */
    public int ack(String authedRecipientPubkey, List<String> notificationIds) {
        Objects.requireNonNull(authedRecipientPubkey, "authedRecipientPubkey");
        if (notificationIds == null || notificationIds.isEmpty()) {
            return 0;
        }
        int removed = 0;
        int considered = 0;   // ids actually attempted against the broker (post cap + validity)
        int refused = 0;      // malformed ids refused before the broker
        int failed = 0;       // broker errors: the message stays on the queue
        boolean truncated = false;
        for (String id : notificationIds) {
            if (considered >= MAX_ACK_BATCH) {
                truncated = true;
                break;
            }
            if (id == null || id.isBlank() || id.length() > 128) {
                refused++;
                continue;
            }
            considered++;
            try {
                final String selector = JmsSelectors.byDuplicateIdInGroup(id, authedRecipientPubkey);
                Boolean took = jmsTemplate.execute(session -> {
                    try (MessageConsumer consumer = session.createConsumer(
                            session.createQueue("incoming-notifications::incoming-notifications.q"), selector)) {
                        return consumer.receive(ACK_RECEIVE_TIMEOUT_MS) != null;
                    }
                }, true);
                if (Boolean.TRUE.equals(took)) {
                    removed++;
                }
                // took == false → nothing matched (absent, or not in this recipient's group).
            } catch (JmsException e) {
                failed++;
                LOGGER.warn("[incoming-notif] ack failed notificationId={} error={}",
                    truncate(id), e.getMessage());
            }
        }
        // Summary logs: refused/truncated and broker failures are reported as counts.
        if (refused > 0 || truncated) {
            LOGGER.warn("[incoming-notif] ack pubkey={} requested={} refused={} truncated={} batch_cap={} "
                    + "— refused ids were malformed; truncated means the client sent more than one batch",
                truncate(authedRecipientPubkey), notificationIds.size(),
                refused, truncated, MAX_ACK_BATCH);
        }
        if (failed > 0) {
            LOGGER.warn("[incoming-notif] ack pubkey={} broker_failures={} of attempted={} — "
                    + "these envelopes will redeliver; not counted as not_on_queue",
                truncate(authedRecipientPubkey), failed, considered);
        }
        LOGGER.info("[incoming-notif] ack pubkey={} requested={} attempted={} removed={} not_on_queue={} failed={}",
            truncate(authedRecipientPubkey), notificationIds.size(), considered, removed,
            considered - removed - failed, failed);
        return removed;
    }

    private int clampLimit(Integer limitOpt) {
        if (limitOpt == null) return DEFAULT_DRAIN_LIMIT;
        int v = limitOpt;
        if (v <= 0) return DEFAULT_DRAIN_LIMIT;
        return Math.min(v, MAX_DRAIN_LIMIT);
    }

    private static String truncate(String hex) {
        if (hex == null) return "null";
        return hex.length() <= 8 ? hex : hex.substring(0, 8);
    }

    /**
     * Build a PENDING envelope from caller-supplied fields. The displayName is always absent.
     *
     * <p>The {@code notification_id} is deterministic on
     * {@code (recipient, sender, delivery_event_id, currency_unit)}; {@code minorUnits} is not
     * part of it, so republishing the same delivery yields the same id.
     *
     * @param deliveryEventId  the per-delivery correlation key; an absent one is treated as empty
     * @param currencyUnit     unit string (e.g. {@code "sat"})
     * @param currencyDecimals fallback decimals, used when the unit has no known digit count
     * @param minorUnits       the amount in the smallest unit of {@code currencyUnit}
     */
    public IncomingNotificationEnvelope buildPendingEnvelope(String recipientPubkeyHex,
                                                             String senderPubkeyHex,
                                                             String deliveryEventId,
                                                             String currencyUnit,
                                                             int currencyDecimals,
                                                             long minorUnits) {
        return buildPendingEnvelope(recipientPubkeyHex, senderPubkeyHex, deliveryEventId,
            currencyUnit, currencyDecimals, minorUnits, null);
    }

    /**
     * Variant that sets {@code correlation.bundleId}.
     */
    public IncomingNotificationEnvelope buildPendingEnvelope(String recipientPubkeyHex,
                                                             String senderPubkeyHex,
                                                             String deliveryEventId,
                                                             String currencyUnit,
                                                             int currencyDecimals,
                                                             long minorUnits,
                                                             String bundleId) {
        return buildPendingEnvelope(recipientPubkeyHex, senderPubkeyHex, deliveryEventId,
            currencyUnit, currencyDecimals, minorUnits, bundleId, null);
    }

    /**
     * Variant that additionally carries {@code correlation.paymentRequestId}. The field is
     * optional and does not affect the notification id.
     */
    public IncomingNotificationEnvelope buildPendingEnvelope(String recipientPubkeyHex,
                                                             String senderPubkeyHex,
                                                             String deliveryEventId,
                                                             String currencyUnit,
                                                             int currencyDecimals,
                                                             long minorUnits,
                                                             String bundleId,
                                                             String paymentRequestId) {
        return buildPendingEnvelope(recipientPubkeyHex, senderPubkeyHex, deliveryEventId,
            currencyUnit, currencyDecimals, minorUnits, bundleId, paymentRequestId, null, null);
    }

    /**
     * Variant that additionally carries a client-declared bundle shape
     * ({@code bundleTotal} / {@code bundlePartCount}).
     *
     * <p>The shape is copied onto {@code correlation} only when {@code bundleId} is non-blank,
     * {@code bundleTotal >= 0} and {@code bundlePartCount >= 1}; otherwise both are omitted, so a
     * partial shape is never sent.
     */
    public IncomingNotificationEnvelope buildPendingEnvelope(String recipientPubkeyHex,
                                                             String senderPubkeyHex,
                                                             String deliveryEventId,
                                                             String currencyUnit,
                                                             int currencyDecimals,
                                                             long minorUnits,
                                                             String bundleId,
                                                             String paymentRequestId,
                                                             Long bundleTotal,
                                                             Integer bundlePartCount) {
        boolean hintComplete = bundleId != null && !bundleId.isBlank()
            && bundleTotal != null && bundleTotal >= 0
            && bundlePartCount != null && bundlePartCount >= 1;
        Long wireBundleTotal = hintComplete ? bundleTotal : null;
        Integer wirePartCount = hintComplete ? bundlePartCount : null;
        String nowIso = DateTimeFormatter.ISO_INSTANT.format(Instant.now(clock));
        // correlationId is the delivery_event_id; falling back to "" keeps the id deterministic
        // for callers without one.
        String correlationId = deliveryEventId != null ? deliveryEventId : "";
        String notificationId = computeNotificationId(recipientPubkeyHex == null ? "" : recipientPubkeyHex,
            senderPubkeyHex == null ? "" : senderPubkeyHex,
            correlationId,
            currencyUnit == null ? "" : currencyUnit);
        int displayDecimals = decimalsForDisplay(currencyUnit, currencyDecimals);
        String display = formatMinorUnits(minorUnits, displayDecimals, currencyUnit);
        var amount = new IncomingNotificationEnvelope.Amount(minorUnits, display);
        var part = new IncomingNotificationEnvelope.Part("p1", deliveryEventId, null, amount, "pending");
        // Encoding a hex pubkey as bech32 npub is local data conversion only — no key generation,
        // no signing.
        String senderNpub = encodeNpub(senderPubkeyHex);
        String recipientNpub = encodeNpub(recipientPubkeyHex);
        return new IncomingNotificationEnvelope(
            IncomingNotificationEnvelope.VERSION,
            IncomingNotificationEnvelope.KIND,
            notificationId,
            IncomingNotificationEnvelope.STATE_PENDING,
            nowIso, nowIso, nowIso,
            new IncomingNotificationEnvelope.Correlation(bundleId, deliveryEventId, null, paymentRequestId,
                wireBundleTotal, wirePartCount),
            new IncomingNotificationEnvelope.Sender(senderPubkeyHex, senderNpub, null),
            new IncomingNotificationEnvelope.Recipient(recipientPubkeyHex, recipientNpub),
            new IncomingNotificationEnvelope.Currency(currencyUnit, displayDecimals),
            amount,
            List.of(part));
    }

    private static String encodeNpub(String pubkeyHex) {
        if (pubkeyHex == null) {
            return null;
        }
        try {
            return Bech32.toBech32(Bech32Prefix.NPUB, pubkeyHex);
        } catch (Exception e) {
            // Surface as a WARN rather than throwing, so one bad pubkey cannot break the envelope.
            LOGGER.warn("[incoming-notif] npub encode failed for hex={} error={}",
                truncate(pubkeyHex), e.getMessage());
            return null;
        }
    }

    static String computeNotificationId(String recipient, String sender, String correlationId,
                                        String currencyUnit) {
        String src = recipient + sender + correlationId + currencyUnit;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(src.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Returns the decimal-digit count used to display amounts in {@code unit}.
     *
     * <p>Resolution rules, checked in order:
     * <ol>
     *   <li>FCFA → 0</li>
     *   <li>SAT / SATS / MSAT / BTC → 0</li>
     *   <li>{@link Currency#getInstance(String)} reports {@code >= 0} digits → use it</li>
     *   <li>Otherwise → {@code Math.max(fallback, 0)}</li>
     * </ol>
     *
     * Visible to tests in the same package.
     */
    static int decimalsForDisplay(String unit, int fallback) {
        if (unit == null || unit.isBlank()) {
            return Math.max(fallback, 0);
        }
        String normalised = unit.trim().toUpperCase(Locale.ROOT);
        if ("FCFA".equals(normalised)) {
            return 0;
        }
        if ("SAT".equals(normalised) || "SATS".equals(normalised)
                || "MSAT".equals(normalised)
                || "BTC".equals(normalised)) {
            return 0;
        }
        try {
            int iso = Currency.getInstance(unit.trim().toUpperCase(Locale.ROOT))
                .getDefaultFractionDigits();
            if (iso >= 0) return iso;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            // fall through to provided fallback
        }
        return Math.max(fallback, 0);
    }

    /**
     * Format a {@code long minorUnits} with the unit's decimal-digit count, e.g.
     * {@code formatMinorUnits(50_000L, 2, "usd")} → {@code "500.00 usd"}. Visible to tests
     * in the same package.
     */
    static String formatMinorUnits(long minorUnits, int decimals, String currencyUnit) {
        String unit = currencyUnit == null ? "" : currencyUnit;
        if (decimals <= 0) {
            return minorUnits + " " + unit;
        }
        long divisor = 1L;
        for (int i = 0; i < decimals; i++) divisor *= 10L;
        long whole = minorUnits / divisor;
        long frac = minorUnits % divisor;
        String fmt = "%d.%0" + decimals + "d %s";
        return String.format(fmt, whole, frac, unit);
    }

    /**
     * @param envelopes      envelopes in queue arrival order
     * @param moreAvailable  {@code true} iff at least one further message remained on the queue
     *                       after {@code limit} envelopes were collected
     */
    public record DrainResult(List<IncomingNotificationEnvelope> envelopes, boolean moreAvailable) {}

    public static class IncomingNotificationException extends RuntimeException {
        IncomingNotificationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
