package xyz.lanlevio.gateway.api.dto.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response containing a list of tokens.
 *
 * @param tokens the list of tokens
 * @param total total number of tokens
 * @param page current page number
 * @param pageSize page size
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenListResponse(
        @JsonProperty("tokens")
        List<TokenResponse> tokens,

        @JsonProperty("total")
        int total,

        @JsonProperty("page")
        int page,

        @JsonProperty("page_size")
        int pageSize
) {

    /**
     * A null list stays null. Otherwise the list is copied, so later changes to the caller's list
     * never show here. List.copyOf throws NullPointerException if any element is null.
     */
    public TokenListResponse {
        // Keep an immutable copy of the list
        tokens = tokens == null ? null : List.copyOf(tokens);
    }

    /**
     * Create a simple list response.
     */
    public static TokenListResponse of(List<TokenResponse> tokens) {
        // Treats the whole list as one page. For example, 3 tokens give total 3, page 1 and
        // pageSize 3. A null list fails on size() before the constructor runs.
        return new TokenListResponse(tokens, tokens.size(), 1, tokens.size());
    }

    /**
     * Create a paginated list response.
     */
    public static TokenListResponse paginated(List<TokenResponse> tokens, int total, int page, int pageSize) {
        // Nothing ties the list size to pageSize or total, so callers must keep them consistent.
        return new TokenListResponse(tokens, total, page, pageSize);
    }
}
