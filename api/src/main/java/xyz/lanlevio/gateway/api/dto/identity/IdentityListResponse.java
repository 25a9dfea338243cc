package xyz.lanlevio.gateway.api.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO containing a paginated list of identity summaries.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record IdentityListResponse(
        @JsonProperty("identities") List<IdentityResponse> identities,
        @JsonProperty("total") int total,
        @JsonProperty("page") int page,
        @JsonProperty("page_size") int pageSize
) {
    /**
     * Stores an immutable copy of the identities list.
     */
    public IdentityListResponse {
        // A null list stays null, but List.copyOf throws if any element is null, and later changes
        // to the caller's list are not seen here.
        identities = identities == null ? null : List.copyOf(identities);
    }

    /**
     * Factory method for simple non-paginated responses.
     */
    public static IdentityListResponse of(List<IdentityResponse> identities) {
        // Throws on a null list. Treats the whole list as page 1, so 3 identities give total 3,
        // page 1, page_size 3; an empty list gives page_size 0.
        return new IdentityListResponse(identities, identities.size(), 1, identities.size());
    }

    /**
     * Factory method with pagination metadata.
     */
    public static IdentityListResponse paginated(List<IdentityResponse> identities, int total, int page, int pageSize) {
        // Values are passed through unchecked, so total may be smaller than the list size or page
        // may be zero.
        return new IdentityListResponse(identities, total, page, pageSize);
    }
}
