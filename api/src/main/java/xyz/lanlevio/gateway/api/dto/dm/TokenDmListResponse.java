package xyz.lanlevio.gateway.api.dto.dm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for listing received token DMs.
 *
 * @param items    List of received tokens
 * @param total    Total number of tokens matching the filter
 * @param limit    Maximum items per page
 * @param offset   Current page offset
 * @param hasMore  Whether there are more items available
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenDmListResponse(
        @JsonProperty("items") List<ReceivedTokenDm> items,
        @JsonProperty("total") Long total,
        @JsonProperty("limit") Integer limit,
        @JsonProperty("offset") Integer offset,
        @JsonProperty("has_more") Boolean hasMore
) {

    public TokenDmListResponse {
        // A null list becomes an empty, unmodifiable list. A null element makes List.copyOf throw
        // NullPointerException.
        items = items != null ? List.copyOf(items) : List.of();
    }

    /**
     * Creates a paginated response.
     *
     * @param items  The items for this page
     * @param total  Total items available
     * @param limit  Page size
     * @param offset Current offset
     * @return A paginated response
     */
    public static TokenDmListResponse of(List<ReceivedTokenDm> items, long total, int limit, int offset) {
        // items.size() requires a non-null list here, although the constructor accepts null.
        // Example: offset 40 with 20 items gives 60. With total 65, hasMore is true; with total
        // 60, it is false.
        boolean hasMore = offset + items.size() < total;
        return new TokenDmListResponse(items, total, limit, offset, hasMore);
    }

    /**
     * Creates an empty response.
     */
    public static TokenDmListResponse empty() {
        // An empty page still reports limit 20 and offset 0, with hasMore false.
        return new TokenDmListResponse(List.of(), 0L, 20, 0, false);
    }
}
