// Stand-in for the commons library (xyz.lanlevio.commons.nostr.relay): see the README's stubs section.
package xyz.lanlevio.commons.nostr.relay;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;
import nostr.event.impl.GenericEvent;

/**
 * Checks a signed NIP-65 relay list event (kind 10002) before it is published for an author.
 * Every failure is an {@link IllegalArgumentException}.
 */
public class RelayListEventValidator {

    private static final int RELAY_LIST_KIND = 10002;

    private final RelayListParser parser = new RelayListParser();

    /**
     * @param authenticatedPubkey the caller, who must be the event's author
     * @param relayList           {"read":[...],"write":[...]} the tags must state, or null to skip
     *                            that comparison
     */
    public void validate(String authenticatedPubkey, String id, String pubkey, Long createdAt, Integer kind,
                         List<List<String>> tags, String content, String sig, JsonNode relayList) {
        if (pubkey == null || !pubkey.equalsIgnoreCase(authenticatedPubkey)) {
            throw new IllegalArgumentException("Relay list event must be signed by the authenticated pubkey");
        }
        if (kind == null || kind != RELAY_LIST_KIND) {
            throw new IllegalArgumentException("Relay list event must be kind " + RELAY_LIST_KIND);
        }
        if (createdAt == null || id == null || sig == null) {
            throw new IllegalArgumentException("Relay list event needs id, created_at and sig");
        }
        List<List<String>> eventTags = tags == null ? List.of() : tags;
        String expectedId = GenericEvent.computeId(pubkey, createdAt, kind, eventTags, content);
        if (!expectedId.equalsIgnoreCase(id)) {
            throw new IllegalArgumentException("Relay list event id does not match its content");
        }
        boolean signed;
        try {
            HexFormat hex = HexFormat.of();
            signed = Schnorr.verify(hex.parseHex(expectedId), hex.parseHex(pubkey), hex.parseHex(sig));
        } catch (SchnorrException | IllegalArgumentException e) {
            signed = false;
        }
        if (!signed) {
            throw new IllegalArgumentException("Relay list event signature is invalid");
        }
        if (relayList != null && !relayList.isNull()) {
            RelayListMetadata stated = parser.parse(eventTags);
            if (!Set.copyOf(stated.read()).equals(urls(relayList.get("read")))
                    || !Set.copyOf(stated.write()).equals(urls(relayList.get("write")))) {
                throw new IllegalArgumentException("Relay list does not match the signed event's tags");
            }
        }
    }

    private static Set<String> urls(JsonNode node) {
        Set<String> urls = new HashSet<>();
        if (node != null) {
            node.forEach(url -> urls.add(url.asText().trim()));
        }
        return urls;
    }
}
