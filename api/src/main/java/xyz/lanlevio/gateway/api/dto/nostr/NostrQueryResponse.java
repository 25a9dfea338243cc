package xyz.lanlevio.gateway.api.dto.nostr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response DTO for Nostr event queries.
 *
 * @param events List of matching events
 * @param count  Total count of events returned
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NostrQueryResponse(
        List<NostrEventDto> events,
        int count
) {

    /**
     * Compact constructor with defensive copy.
     */
    public NostrQueryResponse {
        // List.copyOf rejects null elements and yields an unmodifiable list; null events stay
        // null.
        events = events == null ? null : List.copyOf(events);
    }

    /**
     * Create a response with events and auto-computed count.
     */
    public static NostrQueryResponse of(List<NostrEventDto> events) {
        // events must be non-null. count is the size of this list. The canonical constructor does
        // not check count against events, so only the factories keep them equal.
        return new NostrQueryResponse(events, events.size());
    }

    /**
     * Create an empty response.
     */
    public static NostrQueryResponse empty() {
        return new NostrQueryResponse(List.of(), 0);
    }
}
