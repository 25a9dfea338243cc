package xyz.lanlevio.gateway.portal.rest.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.portal.PortalSseEvent;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;
import xyz.lanlevio.gateway.api.port.PortalEventParserPort;

/**
 * Parses Nostr voucher events (kind 7376) and voucher-ledger events (kind 30078 with
 * d tag {@code voucher:*}) into portal DTOs.
 */
public class PortalVoucherEventParser implements PortalEventParserPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalVoucherEventParser.class);

    private final ObjectMapper objectMapper;
    private final Set<String> trustedPublishers;

    public PortalVoucherEventParser(ObjectMapper objectMapper) {
        this(objectMapper, Set.of());
    }

    public PortalVoucherEventParser(ObjectMapper objectMapper, Set<String> trustedPublishers) {
        this.objectMapper = objectMapper;
        this.trustedPublishers = trustedPublishers == null
                ? Set.of()
                : trustedPublishers.stream()
                        .filter(k -> k != null && !k.isBlank())
                        .map(k -> k.trim().toLowerCase(Locale.ROOT))
                        .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Checks whether the given publisher is the merchant themselves or an explicitly trusted
     * publisher. Used to authorize Portal ledger consumption.
     */
    public boolean isTrustedAuthor(String author, String merchantPubkey) {
        if (author == null || merchantPubkey == null) {
            return false;
        }
        String normalizedAuthor = author.trim().toLowerCase(Locale.ROOT);
        String normalizedMerchant = merchantPubkey.trim().toLowerCase(Locale.ROOT);
        if (normalizedAuthor.equals(normalizedMerchant)) {
            return true;
        }
        return trustedPublishers.contains(normalizedAuthor);
    }

    /**
     * Internal representation of a voucher event extracted from a Nostr event.
     *
     * @param voucherId unique voucher identifier
     * @param action    issue, redeem, or revoke
     * @param faceValueMinor face value in minor units
     * @param currency  currency or unit of the face value
     * @param createdAt event timestamp
     * @param expiresAt expiry timestamp (null if no expiry)
     * @param redeemedAt redemption timestamp (null if not redeemed)
     * @param campaignId campaign identifier (null if absent)
     * @param memo      optional memo
     * @param issuerPubkey Nostr pubkey of the publisher of this event
     * @param isSplit        true when the content carries a non-empty
     *                       {@code parent_contributions} array or an explicit
     *                       {@code "is_split"} flag.
     */
    public record VoucherEvent(
            String voucherId,
            String action,
            long faceValueMinor,
            String currency,
            Instant createdAt,
            Instant expiresAt,
            Instant redeemedAt,
            String campaignId,
            String memo,
            String issuerPubkey,
            boolean isSplit
    ) {}

    /**
     * Resolved voucher with current status derived from event history.
     */
    public record ResolvedVoucher(
            String voucherId,
            long faceValueMinor,
            String currency,
            PortalVoucherStatus status,
            Instant createdAt,
            Instant expiresAt,
            Instant redeemedAt,
            String campaignId,
            String memo,
            boolean isSplit,
            String parentVoucherId
    ) {}

    /**
     * Parses a list of Nostr voucher events into structured {@link VoucherEvent} records.
     */
    public List<VoucherEvent> parseEvents(List<NostrEventDto> events) {
        List<VoucherEvent> parsed = new ArrayList<>();
        for (NostrEventDto event : events) {
            try {
                VoucherEvent ve = parseEvent(event);
                if (ve != null) {
                    parsed.add(ve);
                }
            } catch (Exception e) {
                LOGGER.debug("voucher_event_parse_failed event_id={} error={}",
                        event.id(), e.getMessage());
            }
        }
        return parsed;
    }

    /**
     * Resolves raw voucher events into deduplicated, state-derived views.
     *
     * <p>Events are grouped by {@code voucherId} and processed in chronological order;
     * the last {@code redeem} or {@code revoke} event determines the status. If no such
     * event exists and the current time is past the expiry of the earliest event, the
     * voucher is EXPIRED.
     *
     * @param events raw Nostr events
     * @return resolved vouchers with current status
     */
    public List<ResolvedVoucher> resolveVouchers(List<NostrEventDto> events) {
        List<VoucherEvent> parsed = parseEvents(events);

        // Group by voucherId
        Map<String, List<VoucherEvent>> grouped = new HashMap<>();
        for (VoucherEvent ve : parsed) {
            grouped.computeIfAbsent(ve.voucherId(), k -> new ArrayList<>()).add(ve);
        }

        List<ResolvedVoucher> resolved = new ArrayList<>();
        Instant now = Instant.now();

        for (Map.Entry<String, List<VoucherEvent>> entry : grouped.entrySet()) {
            List<VoucherEvent> voucherEvents = entry.getValue();
            voucherEvents.sort(Comparator.comparing(VoucherEvent::createdAt));

            VoucherEvent issued = voucherEvents.get(0);
            PortalVoucherStatus status = PortalVoucherStatus.ISSUED;
            Instant redeemedAt = null;

            for (VoucherEvent ve : voucherEvents) {
                if ("redeem".equals(ve.action())) {
                    status = PortalVoucherStatus.REDEEMED;
                    redeemedAt = ve.createdAt();
                } else if ("revoke".equals(ve.action())) {
                    status = PortalVoucherStatus.REVOKED;
                }
            }

            if (status == PortalVoucherStatus.ISSUED && issued.expiresAt() != null
                    && now.isAfter(issued.expiresAt())) {
                status = PortalVoucherStatus.EXPIRED;
            }

            resolved.add(new ResolvedVoucher(
                    entry.getKey(),
                    issued.faceValueMinor(),
                    issued.currency(),
                    status,
                    issued.createdAt(),
                    issued.expiresAt(),
                    redeemedAt,
                    issued.campaignId(),
                    issued.memo(),
                    issued.isSplit(),
                    null));
        }

        return resolved;
    }

    private VoucherEvent parseEvent(NostrEventDto event) {
        if (event.kind() != 7376) {
            return null;
        }

        String voucherId = null;
        String campaignId = null;
        String action = "issue";

        if (event.tags() != null) {
            for (List<String> tag : event.tags()) {
                if (tag.size() >= 2) {
                    switch (tag.get(0)) {
                        case "voucher_id" -> voucherId = tag.get(1);
                        case "campaign_id" -> campaignId = tag.get(1);
                        case "action" -> action = tag.get(1);
                        default -> { /* ignore other tags */ }
                    }
                }
            }
        }

        if (voucherId == null) {
            voucherId = extractFromContent(event.content(), "voucher_id");
        }
        if (voucherId == null) {
            return null;
        }

        long faceValueMinor = 0;
        String currency = null;
        String memo = null;
        Instant expiresAt = null;
        boolean isSplit = false;

        if (event.content() != null && !event.content().isBlank()) {
            try {
                JsonNode node = objectMapper.readTree(event.content());
                if (node.has("face_value_minor")) {
                    faceValueMinor = node.get("face_value_minor").asLong();
                } else if (node.has("face_value")) {
                    faceValueMinor = node.get("face_value").asLong();
                }
                if (node.has("currency")) {
                    currency = node.get("currency").asText();
                } else if (node.has("face_unit")) {
                    currency = node.get("face_unit").asText();
                }
                if (node.has("memo")) {
                    memo = node.get("memo").asText();
                }
                if (node.has("expires_at") && !node.get("expires_at").isNull()) {
                    expiresAt = Instant.parse(node.get("expires_at").asText());
                }
                if (campaignId == null && node.has("campaign_id")) {
                    campaignId = node.get("campaign_id").asText();
                }
                if (action.equals("issue") && node.has("action")) {
                    action = node.get("action").asText();
                }
                // A non-empty parent_contributions array marks a split voucher.
                if (node.has("parent_contributions") && node.get("parent_contributions").isArray()
                        && node.get("parent_contributions").size() > 0) {
                    isSplit = true;
                }
                if (node.has("is_split") && node.get("is_split").asBoolean()) {
                    isSplit = true;
                }
            } catch (JsonProcessingException e) {
                LOGGER.debug("voucher_content_parse_failed event_id={}", event.id());
            }
        }

        return new VoucherEvent(voucherId, action, faceValueMinor, currency,
                Instant.ofEpochSecond(event.createdAt()),
                expiresAt,
                "redeem".equals(action) ? Instant.ofEpochSecond(event.createdAt()) : null,
                campaignId, memo,
                event.pubkey(),
                isSplit);
    }

    /**
     * Resolves voucher-ledger Nostr events (DTag {@code "voucher:" + voucherIdHex}) into
     * state-derived views.
     *
     * <p>Parses the JSON content to extract voucher state. Reads the {@code status} from the
     * content or, failing that, from the {@code status} tag; otherwise derives status from
     * {@code expiresAt}.
     *
     * <p>Validates event author against trusted publishers and rejects forged events.
     *
     * @param events the list of voucher-ledger Nostr events
     * @param merchantPubkey the trusted merchant pubkey
     * @return list of resolved vouchers parsed from the events
     */
    public List<ResolvedVoucher> resolveVoucherLedgerEvents(List<NostrEventDto> events,
                                                            String merchantPubkey) {
        List<ResolvedVoucher> resolved = new ArrayList<>();
        Instant now = Instant.now();
        int totalEvents = events.size();
        int kindFiltered = 0;
        int dtagFiltered = 0;
        int issuerFiltered = 0;

        for (NostrEventDto event : events) {
            // Filter to kind 30078 (voucher-ledger addressable)
            if (event.kind() != 30078) {
                kindFiltered++;
                continue;
            }

            // Check if DTag starts with "voucher:"
            String dTag = getDTag(event);
            if (dTag == null || !dTag.startsWith("voucher:")) {
                dtagFiltered++;
                continue;
            }

            try {
                ResolvedVoucher rv = parseLedgerEvent(event, merchantPubkey, now);
                if (rv != null) {
                    resolved.add(rv);
                } else {
                    issuerFiltered++;
                }
            } catch (Exception e) {
                LOGGER.debug("voucher_ledger_event_parse_failed event_id={} error={}",
                        event.id(), e.getMessage());
            }
        }

        LOGGER.debug("resolve_voucher_ledger total={} kind_filtered={} dtag_filtered={} issuer_filtered={} resolved={} merchant={}",
                totalEvents, kindFiltered, dtagFiltered, issuerFiltered, resolved.size(),
                merchantPubkey != null ? merchantPubkey.substring(0, Math.min(16, merchantPubkey.length())) : "null");
        return resolved;
    }

    /**
     * Parses a single voucher-ledger Nostr event into a {@link ResolvedVoucher}.
     *
     * <p>Extracts the voucher state from JSON content. Reads the status from the content or
     * the {@code status} tag, otherwise derives it from {@code expiresAt}. Validates the event
     * author against trusted publishers (merchant + configured set) and the {@code issuerId}
     * against the merchant. Rejects events that fail validation.
     */
    private ResolvedVoucher parseLedgerEvent(NostrEventDto event, String merchantPubkey,
                                             Instant now) {
        // Parse JSON content to extract voucher state
        if (event.content() == null || event.content().isBlank()) {
            return null;
        }

        if (!isTrustedAuthor(event.pubkey(), merchantPubkey)) {
            LOGGER.warn("voucher_ledger_event_rejected reason=untrusted_author event_id={} author={} claimed_issuer={}",
                    event.id(), truncatePubkey(event.pubkey()), truncatePubkey(merchantPubkey));
            return null;
        }

        try {
            JsonNode root = objectMapper.readTree(event.content());
            JsonNode voucherNode = root.has("voucher") ? root.get("voucher") : root;

            // Validate issuerId matches merchantPubkey
            String issuerId = voucherNode.has("issuerId")
                    ? voucherNode.get("issuerId").asText() : null;
            if (issuerId == null || !issuerId.equals(merchantPubkey)) {
                return null;
            }

            // REJECT if no voucherId in content
            String voucherId = voucherNode.has("voucherId")
                    ? voucherNode.get("voucherId").asText() : null;
            if (voucherId == null) {
                return null;
            }

            long faceValue = voucherNode.has("faceValue") ? voucherNode.get("faceValue").asLong() : 0;
            String currency = voucherNode.has("unit") ? voucherNode.get("unit").asText() : null;
            String memo = voucherNode.has("memo") ? voucherNode.get("memo").asText(null) : null;
            Instant expiresAt = null;
            if (voucherNode.has("expiresAt") && !voucherNode.get("expiresAt").isNull()) {
                expiresAt = Instant.ofEpochSecond(voucherNode.get("expiresAt").asLong());
            }

            // Read status from content JSON or fall back to the status tag.
            String statusStr = root.has("status") ? root.get("status").asText()
                    : getTagValue(event, "status");
            PortalVoucherStatus status = mapLedgerStatus(statusStr, expiresAt, now);

            // The campaign id may be written as campaignId or campaign_id in the voucher payload.
            String campaignId = voucherNode.has("campaignId")
                    ? voucherNode.get("campaignId").asText(null) : null;
            if (campaignId == null && voucherNode.has("campaign_id")) {
                campaignId = voucherNode.get("campaign_id").asText(null);
            }

            // A non-empty parentContributions array or an isSplit flag marks a split voucher.
            boolean isSplit = false;
            if (voucherNode.has("parentContributions") && voucherNode.get("parentContributions").isArray()
                    && voucherNode.get("parentContributions").size() > 0) {
                isSplit = true;
            }
            if (voucherNode.has("isSplit") && voucherNode.get("isSplit").asBoolean()) {
                isSplit = true;
            }

            // Extract parentVoucherId if present
            String parentVoucherId = voucherNode.has("parentVoucherId")
                    ? voucherNode.get("parentVoucherId").asText(null) : null;

            // Otherwise fall back to the "parent" tag
            if (parentVoucherId == null) {
                String parentTag = getTagValue(event, "parent");
                if (parentTag != null) {
                    parentVoucherId = parentTag;
                }
            }

            Instant createdAt = Instant.ofEpochSecond(event.createdAt());
            Instant redeemedAt = status == PortalVoucherStatus.REDEEMED ? createdAt : null;

            return new ResolvedVoucher(voucherId, faceValue, currency, status,
                    createdAt, expiresAt, redeemedAt, campaignId, memo, isSplit, parentVoucherId);
        } catch (JsonProcessingException e) {
            LOGGER.debug("voucher_ledger_content_parse_failed event_id={}", event.id());
            return null;
        }
    }

    /**
     * Maps a ledger status string (as stored in the event's "status" tag or top-level
     * content JSON) to a {@link PortalVoucherStatus}. A missing status, or any value other
     * than REDEEMED, REVOKED or EXPIRED, derives EXPIRED or ISSUED from expiresAt.
     */
    private PortalVoucherStatus mapLedgerStatus(String status, Instant expiresAt, Instant now) {
        if (status == null) {
            status = "";
        }
        return switch (status.toUpperCase()) {
            case "REDEEMED" -> PortalVoucherStatus.REDEEMED;
            case "REVOKED" -> PortalVoucherStatus.REVOKED;
            case "EXPIRED" -> PortalVoucherStatus.EXPIRED;
            // Any other value: derive from expiry
            default -> {
                if (expiresAt != null && now.isAfter(expiresAt)) {
                    yield PortalVoucherStatus.EXPIRED;
                }
                yield PortalVoucherStatus.ISSUED;
            }
        };
    }

    /**
     * Extracts the DTag (d tag) from a Nostr event.
     */
    private String getDTag(NostrEventDto event) {
        if (event.tags() == null) {
            return null;
        }
        for (List<String> tag : event.tags()) {
            if (tag.size() >= 2 && "d".equals(tag.get(0))) {
                return tag.get(1);
            }
        }
        return null;
    }

    /**
     * Extracts a tag value by tag name from a Nostr event.
     *
     * @param event   the Nostr event
     * @param tagName the tag name (e.g., "status")
     * @return the tag value, or null if not found
     */
    private String getTagValue(NostrEventDto event, String tagName) {
        if (event.tags() == null) {
            return null;
        }
        for (List<String> tag : event.tags()) {
            if (tag.size() >= 2 && tagName.equals(tag.get(0))) {
                return tag.get(1);
            }
        }
        return null;
    }

    @Override
    public List<PortalEventParserPort.ParsedPortalEvent> parseToSseEvents(NostrEventDto event) {
        if (event.kind() == 30078) {
            // Handle voucher-ledger format
            return parseLedgerEventToSse(event);
        }

        List<VoucherEvent> parsed = parseEvents(List.of(event));
        return parsed.stream()
                .map(ve -> new PortalEventParserPort.ParsedPortalEvent(
                        new PortalSseEvent(ve.voucherId(), ve.campaignId(),
                                ve.faceValueMinor(), ve.currency(), ve.createdAt()),
                        ve.action()))
                .toList();
    }

    @Override
    public String extractIssuerId(NostrEventDto event) {
        if (event.content() == null || event.content().isBlank()) {
            return null;
        }
        try {
            JsonNode root = objectMapper.readTree(event.content());
            JsonNode voucherNode = root.has("voucher") ? root.get("voucher") : root;
            return voucherNode.has("issuerId") ? voucherNode.get("issuerId").asText() : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Parses a voucher-ledger event (kind 30078 with DTag "voucher:*") into PortalSseEvent.
     *
     * Expects event.content JSON with shape:
     * {
     *   "voucher": { voucherId, faceValue, unit, campaignId },
     *   "status": "ISSUED"
     * }
     * The status may also come from the "status" tag.
     */
    private List<PortalEventParserPort.ParsedPortalEvent> parseLedgerEventToSse(NostrEventDto event) {
        String dTag = getDTag(event);
        if (dTag == null || !dTag.startsWith("voucher:")) {
            return List.of();
        }

        if (event.content() == null || event.content().isBlank()) {
            return List.of();
        }

        try {
            JsonNode root = objectMapper.readTree(event.content());
            // Voucher-ledger payload may be nested under "voucher" key or at the root.
            JsonNode voucherNode = root.has("voucher") ? root.get("voucher") : root;

            String voucherId = voucherNode.has("voucherId")
                    ? voucherNode.get("voucherId").asText() : null;
            if (voucherId == null) {
                return List.of();
            }

            long faceValue = voucherNode.has("faceValue") ? voucherNode.get("faceValue").asLong() : 0;
            String currency = voucherNode.has("unit") ? voucherNode.get("unit").asText() : null;
            String campaignId = voucherNode.has("campaignId")
                    ? voucherNode.get("campaignId").asText(null) : null;

            // Extract status from JSON root or tag to determine action
            String statusStr = root.has("status") ? root.get("status").asText()
                    : getTagValue(event, "status");
            String action = switch (statusStr != null ? statusStr.toUpperCase() : "ISSUED") {
                case "REDEEMED" -> "redeem";
                case "REVOKED" -> "revoke";
                default -> "issue";
            };

            Instant occurredAt = Instant.ofEpochSecond(event.createdAt());

            PortalSseEvent sseEvent = new PortalSseEvent(
                    voucherId, campaignId, faceValue, currency, occurredAt);

            return List.of(new PortalEventParserPort.ParsedPortalEvent(sseEvent, action));
        } catch (JsonProcessingException e) {
            LOGGER.debug("voucher_ledger_sse_parse_failed event_id={}", event.id());
            return List.of();
        }
    }

    private String extractFromContent(String content, String field) {
        if (content == null || content.isBlank()) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(content);
            return node.has(field) ? node.get(field).asText() : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Constant-time string comparison for security-sensitive pubkey checks.
     */
    private static boolean constantTimeEquals(String a, String b) {
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Truncates a pubkey for safe logging: shows first and last 8 characters.
     */
    private static String truncatePubkey(String pubkey) {
        if (pubkey == null) {
            return "(null)";
        }
        return pubkey.length() <= 16
                ? pubkey
                : pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
