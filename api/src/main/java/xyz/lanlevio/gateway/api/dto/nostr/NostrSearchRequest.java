package xyz.lanlevio.gateway.api.dto.nostr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for searching Nostr events.
 *
 * <p>Convenience request for simple searches.</p>
 *
 * @param query Search term
 * @param kind  Optional event kind filter
 * @param limit Maximum results (default: 50, at most 200)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NostrSearchRequest(
        @NotBlank(message = "Search query is required")
        String query,
        Integer kind,
        Integer limit
) {

    /**
     * Compact constructor applying limit bounds.
     */
    public NostrSearchRequest {
        // A null, zero or negative limit becomes 50, and values above 200 are clamped, e.g. 500
        // becomes 200. query is not checked here; @NotBlank only acts when Bean Validation runs.
        if (limit == null || limit <= 0) {
            limit = 50;
        }
        if (limit > 200) {
            limit = 200;
        }
    }

    /**
     * Create a search request with just the query.
     */
    public static NostrSearchRequest of(String query) {
        // A null kind means the search is not restricted to one kind.
        return new NostrSearchRequest(query, null, 50);
    }

    /**
     * Create a search request with query and kind filter.
     */
    public static NostrSearchRequest of(String query, int kind) {
        return new NostrSearchRequest(query, kind, 50);
    }
}
