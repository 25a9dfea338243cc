package xyz.lanlevio.gateway.api.port;

import java.util.List;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.portal.PortalSseEvent;

/**
 * Parses Nostr events into portal SSE event records.
 */
public interface PortalEventParserPort {

    /**
     * A parsed portal event plus the voucher action it represents.
     * The action drives the SSE event name via {@link #eventName()}.
     */
    record ParsedPortalEvent(PortalSseEvent event, String action) {

        /** Returns the SSE event name matching the action. */
        public String eventName() {
            // The match is exact and case-sensitive, so any other action, including "Redeem", maps
            // to voucher.issued. A null action throws NullPointerException from the switch.
            return switch (action) {
                case "redeem" -> "voucher.redeemed";
                case "revoke" -> "voucher.revoked";
                default -> "voucher.issued";
            };
        }
    }

    /**
     * Parses a Nostr event into portal SSE events.
     *
     * @param event the Nostr event
     * @return list of parsed portal SSE events
     */
    List<ParsedPortalEvent> parseToSseEvents(NostrEventDto event);

    /**
     * Extracts the issuer ID from an event.
     *
     * @param event the Nostr event
     * @return the issuer ID
     */
    String extractIssuerId(NostrEventDto event);
}
