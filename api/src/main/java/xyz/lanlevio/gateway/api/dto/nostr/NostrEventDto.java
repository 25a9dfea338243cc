package xyz.lanlevio.gateway.api.dto.nostr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Nostr event DTO.
 *
 * <p>Represents a Nostr event as exposed by the API. Supports standard Nostr
 * event fields plus NIP-60 wallet-specific event kinds.</p>
 *
 * <p>Common event kinds:</p>
 * <ul>
 *   <li>0 - User metadata (profile)</li>
 *   <li>1 - Text note</li>
 *   <li>4 - Encrypted direct message</li>
 *   <li>7 - Reaction</li>
 *   <li>1059 - Gift wrap</li>
 *   <li>7375 - NIP-60 proof</li>
 *   <li>7376 - NIP-60 history</li>
 *   <li>17375 - NIP-60 wallet</li>
 *   <li>37375 - NIP-60 wallet replaceable</li>
 * </ul>
 *
 * @param id        Event ID
 * @param pubkey    Author public key
 * @param createdAt Unix timestamp (seconds)
 * @param kind      Event kind
 * @param tags      Event tags (list of string lists)
 * @param content   Event content
 * @param sig       Event signature
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NostrEventDto(
        String id,
        String pubkey,
        long createdAt,
        int kind,
        List<List<String>> tags,
        String content,
        String sig
) {

    /**
     * Standard event kinds.
     */
    public static final int KIND_PROFILE = 0;
    public static final int KIND_TEXT_NOTE = 1;
    public static final int KIND_ENCRYPTED_DM = 4;
    public static final int KIND_REACTION = 7;
    public static final int KIND_GIFT_WRAP = 1059;

    /**
     * NIP-60 wallet event kinds.
     */
    public static final int KIND_NIP60_PROOF = 7375;
    public static final int KIND_NIP60_HISTORY = 7376;
    public static final int KIND_NIP60_WALLET = 17375;
    public static final int KIND_NIP60_WALLET_REPLACEABLE = 37375;

    /**
     * Each inner tag list and the outer list are copied into unmodifiable lists, so later changes
     * to the caller's lists don't reach this event. List.copyOf throws NullPointerException on a
     * null tag or a null tag value. Null tags stay null, which is why the tag getters check for
     * it.
     */
    public NostrEventDto {
        // Defensive copy
        tags = tags == null ? null : tags.stream()
                .map(List::copyOf)
                .toList();
    }

    /**
     * Create a minimal event DTO without tags or signature.
     */
    public static NostrEventDto of(String id, String pubkey, long createdAt, int kind, String content) {
        // Uses an empty tag list rather than null, so the tag getters need no null path; a null
        // sig marks the event unsigned.
        return new NostrEventDto(id, pubkey, createdAt, kind, List.of(), content, null);
    }

    /**
     * Get the d-tag value (for replaceable events like NIP-60).
     */
    @JsonIgnore
    public String getDTag() {
        if (tags == null) {
            return null;
        }
        // Only the first "d" tag counts. Tags with fewer than two entries are skipped, and values
        // after index 1 are ignored.
        return tags.stream()
                .filter(tag -> tag.size() >= 2 && "d".equals(tag.get(0)))
                .findFirst()
                .map(tag -> tag.get(1))
                .orElse(null);
    }

    /**
     * Get all values for a specific tag name.
     */
    @JsonIgnore
    public List<String> getTagValues(String tagName) {
        if (tags == null) {
            return List.of();
        }
        // Returns one value per matching tag, in tag order, with duplicates kept. tagName is
        // matched exactly (e.g. "p", not "#p"). A null tagName throws once any tag has two or more
        // entries.
        return tags.stream()
                .filter(tag -> tag.size() >= 2 && tagName.equals(tag.get(0)))
                .map(tag -> tag.get(1))
                .toList();
    }

    /**
     * Check if this is a NIP-60 wallet event.
     */
    @JsonIgnore
    public boolean isNip60Event() {
        // Only these four kinds count as NIP-60; other kinds return false.
        return kind == KIND_NIP60_PROOF ||
               kind == KIND_NIP60_HISTORY ||
               kind == KIND_NIP60_WALLET ||
               kind == KIND_NIP60_WALLET_REPLACEABLE;
    }
}
