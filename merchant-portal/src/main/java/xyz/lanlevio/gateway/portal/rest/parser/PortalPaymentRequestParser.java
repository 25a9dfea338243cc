package xyz.lanlevio.gateway.portal.rest.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.portal.rest.service.PortalRedemption;

/**
 * Resolves which payment requests were satisfied, read from the
 * {@code possa:paid-vreqs} app-data record.
 */
public class PortalPaymentRequestParser {

    /** d-tag of the outstanding-request registry record. */
    public static final String DTAG_PAYMENT_REQUESTS = "possa:payment-requests";

    /** d-tag of the paid-vreq record, the satisfaction source. */
    public static final String DTAG_PAID_VREQS = "possa:paid-vreqs";

    /**
     * Only events of this kind are considered by newestByDTag.
     */
    private static final int KIND_APP_DATA = 30078;
    private static final Logger LOGGER = LoggerFactory.getLogger(PortalPaymentRequestParser.class);

    private final ObjectMapper objectMapper;

    public PortalPaymentRequestParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Every redemption record in the <strong>newest</strong> (by {@code created_at})
     * {@code possa:paid-vreqs} event authored by the merchant.
     *
     * <p>Content that fails to parse is skipped rather than fatal, yielding no
     * redemptions.</p>
     *
     * @param events         the merchant's Nostr event set
     * @param merchantPubkey the merchant's identity key; only events authored by it are considered
     * @return the redemption records of the newest paid-vreq event, or an empty list when there is none
     */
    public List<PortalRedemption> resolveRedemptions(List<NostrEventDto> events, String merchantPubkey) {
        // These early returns give an immutable empty list, while the normal path returns a
        // mutable ArrayList.
        if (events == null || events.isEmpty() || merchantPubkey == null) {
            return List.of();
        }

        NostrEventDto paidEvent = newestByDTag(events, merchantPubkey, DTAG_PAID_VREQS);
        if (paidEvent == null) {
            return List.of();
        }

        List<PortalRedemption> redemptions = new ArrayList<>();
        // Only the newest event is read. If its content is unparseable, the result is empty even
        // when older paid-vreq events exist.
        parsePaidVreqs(paidEvent.content(), redemptions);
        LOGGER.debug("resolve_redemptions paid_event=true resolved={} merchant={}",
                redemptions.size(), truncate(merchantPubkey));
        return redemptions;
    }

    /** The newest app-data event authored by {@code merchantPubkey} with the given d-tag, or null. */
    private NostrEventDto newestByDTag(List<NostrEventDto> events, String merchantPubkey, String dTag) {
        NostrEventDto best = null;
        for (NostrEventDto event : events) {
            // Null entries, other kinds and events without a pubkey are skipped rather than
            // failing the scan.
            if (event == null || event.kind() != KIND_APP_DATA || event.pubkey() == null) {
                continue;
            }
            // Pubkeys are compared as exact strings, so hex that differs only in case does not
            // match.
            if (!event.pubkey().equals(merchantPubkey) || !dTag.equals(event.getDTag())) {
                continue;
            }
            // Strict greater-than keeps the earlier entry on a created_at tie, so list order
            // decides ties.
            if (best == null || event.createdAt() > best.createdAt()) {
                best = event;
            }
        }
        return best;
    }

    private void parsePaidVreqs(String content, List<PortalRedemption> out) {
        if (content == null || content.isBlank()) {
            return;
        }
        JsonNode root;
        try {
            root = objectMapper.readTree(content);
        } catch (Exception e) {
            LOGGER.debug("paid_vreqs_content_parse_failed error={}", e.getMessage());
            return;
        }
        if (root == null || !root.isObject()) {
            return;
        }
        // The object keys are ignored; each object-valued entry yields one redemption, and
        // non-object values are dropped.
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            JsonNode rec = entry.getValue();
            if (rec == null || !rec.isObject()) {
                continue;
            }
            // A missing or non-numeric amount becomes 0 rather than rejecting the record.
            long amount = rec.has("amount") ? rec.get("amount").asLong(0L) : 0L;
            String unit = text(rec, "unit");
            // Zero or negative seconds count as unreadable, so "paidAt": 0 also falls back to now.
            Instant paidAt = epochSeconds(rec, "paidAt");
            if (paidAt == null) {
                paidAt = Instant.now(); // missing or unreadable timestamp falls back to now
            }
            out.add(new PortalRedemption(amount, unit, paidAt));
        }
    }

    private static String text(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        String value = node.get(field).asText(null);
        // A blank unit becomes null, the same as a missing one.
        return value == null || value.isBlank() ? null : value;
    }

    private static Instant epochSeconds(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        long seconds = node.get(field).asLong(0L);
        return seconds > 0 ? Instant.ofEpochSecond(seconds) : null;
    }

    private static String truncate(String pubkey) {
        // Only the first 16 characters of the pubkey go into logs.
        return pubkey == null ? "null" : pubkey.substring(0, Math.min(16, pubkey.length()));
    }
}
