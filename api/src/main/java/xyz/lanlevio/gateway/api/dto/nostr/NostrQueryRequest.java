package xyz.lanlevio.gateway.api.dto.nostr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.Size;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request DTO for querying Nostr events.
 *
 * <p>This request allows filtering events by various criteria.</p>
 *
 * @param kinds Event kinds to filter (null for all kinds)
 * @param authors List of author pubkeys to filter (null for all authors)
 * @param ids Specific event IDs to fetch (null for any)
 * @param tags Tag filters (e.g., {"#p": ["pubkey1"]} for mentions)
 * @param pTags Shorthand for #p tag filters
 * @param since Unix timestamp - only events after this time
 * @param until Unix timestamp - only events before this time
 * @param search Text search term
 * @param limit Maximum number of events to return (default 100, max 1000)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NostrQueryRequest(
        @Size(max = MAX_FILTER_TERMS, message = "kinds cannot exceed 500 entries") int[] kinds,
        @Size(max = MAX_FILTER_TERMS, message = "authors cannot exceed 500 entries") String[] authors,
        @Size(max = MAX_FILTER_TERMS, message = "ids cannot exceed 500 entries") String[] ids,
        @Size(max = MAX_TAG_FILTERS, message = "tags cannot exceed 20 entries") Map<String, String[]> tags,
        @Size(max = MAX_FILTER_TERMS, message = "pTags cannot exceed 500 entries") String[] pTags,
        Long since,
        Long until,
        @Size(max = MAX_SEARCH_LENGTH, message = "search cannot exceed 256 characters") String search,
        Integer limit
) {
    public static final int MAX_FILTER_TERMS = 500;
    public static final int MAX_TAG_FILTERS = 20;
    public static final int MAX_SEARCH_LENGTH = 256;

    /**
     * Canonicalizes limits and makes array/map components immutable.
     */
    public NostrQueryRequest {
        // The @Size annotations only take effect when a validator runs. These checks apply the
        // same caps on every construction path, including the factories, and throw
        // IllegalArgumentException before anything is copied.
        requireAtMost("kinds", kinds == null ? 0 : kinds.length, MAX_FILTER_TERMS);
        requireAtMost("authors", authors == null ? 0 : authors.length, MAX_FILTER_TERMS);
        requireAtMost("ids", ids == null ? 0 : ids.length, MAX_FILTER_TERMS);
        requireAtMost("pTags", pTags == null ? 0 : pTags.length, MAX_FILTER_TERMS);
        requireAtMost("tags", tags == null ? 0 : tags.size(), MAX_TAG_FILTERS);
        // A null search skips the check. The cap counts String.length(), which is UTF-16 chars.
        if (search != null) {
            requireAtMost("search", search.length(), MAX_SEARCH_LENGTH);
        }
        // The copies are taken after the size checks, so oversized input is rejected without
        // allocating. Later changes to the caller's arrays do not reach this record.
        kinds = kinds == null ? null : Arrays.copyOf(kinds, kinds.length);
        authors = authors == null ? null : Arrays.copyOf(authors, authors.length);
        ids = ids == null ? null : Arrays.copyOf(ids, ids.length);
        tags = copyTags(tags);
        pTags = pTags == null ? null : Arrays.copyOf(pTags, pTags.length);
        // A null, zero or negative limit becomes 100 and anything above 1000 is clamped. For
        // example, 5000 becomes 1000 and 250 stays 250.
        if (limit == null || limit <= 0) {
            limit = 100;
        } else if (limit > 1000) {
            limit = 1000;
        }
    }

    /**
     * Creates a simple query for specific event kinds.
     *
     * @param kinds the event kinds to query
     * @return a request with default limits
     */
    public static NostrQueryRequest forKinds(int... kinds) {
        return new NostrQueryRequest(kinds, null, null, null, null, null, null, null, 100);
    }

    /**
     * Creates a query for events from specific authors.
     *
     * @param pubkey the author's public key
     * @param kinds  optional event kinds
     * @return a request with author filter
     */
    public static NostrQueryRequest forAuthor(String pubkey, int... kinds) {
        return new NostrQueryRequest(kinds, new String[]{pubkey}, null, null, null, null, null, null, 100);
    }

    /**
     * Gets the effective tags, combining pTags shorthand with the main tags map.
     *
     * @return the combined tag filters
     */
    public Map<String, String[]> effectiveTags() {
        // An empty pTags array counts as absent, and tags is then returned as-is, possibly null.
        // When pTags is present it replaces any "#p" entry in tags. An existing "#p" keeps its
        // position; otherwise "#p" goes last.
        if (pTags != null && pTags.length != 0) {
            Map<String, String[]> merged = tags != null ? new LinkedHashMap<>(tags) : new LinkedHashMap<>();
            merged.put("#p", pTags);
            return Collections.unmodifiableMap(merged);
        }
        return tags;
    }

    /**
     * Package-visible so NostrSubscriptionRequest reuses it. The message always says "entries",
     * even for the search length.
     */
    static void requireAtMost(String field, int actual, int max) {
        if (actual > max) {
            throw new IllegalArgumentException(field + " cannot exceed " + max + " entries");
        }
    }

    /**
     * Each tag's value array is also capped at 500, with the key in the message, e.g. "tags[#e]
     * cannot exceed 500 entries". A null value stays null, input order is kept, and the result is
     * unmodifiable.
     */
    private static Map<String, String[]> copyTags(Map<String, String[]> tags) {
        if (tags == null) {
            return null;
        }
        Map<String, String[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : tags.entrySet()) {
            String[] values = entry.getValue();
            requireAtMost("tags[" + entry.getKey() + "]", values == null ? 0 : values.length, MAX_FILTER_TERMS);
            copy.put(entry.getKey(), values == null ? null : Arrays.copyOf(values, values.length));
        }
        return Collections.unmodifiableMap(copy);
    }

    @Override
    @Size(max = MAX_FILTER_TERMS, message = "kinds cannot exceed 500 entries")
    public int[] kinds() {
        return kinds;
    }

    @Override
    @Size(max = MAX_FILTER_TERMS, message = "authors cannot exceed 500 entries")
    public String[] authors() {
        return authors;
    }

    @Override
    @Size(max = MAX_FILTER_TERMS, message = "ids cannot exceed 500 entries")
    public String[] ids() {
        return ids;
    }

    @Override
    @Size(max = MAX_TAG_FILTERS, message = "tags cannot exceed 20 entries")
    public Map<String, String[]> tags() {
        return tags;
    }

    @Override
    @Size(max = MAX_FILTER_TERMS, message = "pTags cannot exceed 500 entries")
    public String[] pTags() {
        return pTags;
    }

    @Override
    @Size(max = MAX_SEARCH_LENGTH, message = "search cannot exceed 256 characters")
    public String search() {
        return search;
    }
}
