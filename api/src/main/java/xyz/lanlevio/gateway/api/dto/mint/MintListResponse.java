package xyz.lanlevio.gateway.api.dto.mint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO containing a list of mints.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MintListResponse(
        @JsonProperty("mints") List<MintInfoResponse> mints,
        @JsonProperty("total") int total
) {
    /**
     * Stores an immutable copy of the mints list.
     */
    public MintListResponse {
        // A null list stays null, while a list holding a null mint throws.
        mints = mints == null ? null : List.copyOf(mints);
    }

    /**
     * Factory method.
     */
    public static MintListResponse of(List<MintInfoResponse> mints) {
        // Throws on a null list. The total is always the list size, so 2 mints give total 2.
        return new MintListResponse(mints, mints.size());
    }
}
