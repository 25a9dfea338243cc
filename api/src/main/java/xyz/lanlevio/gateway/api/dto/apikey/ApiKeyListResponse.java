package xyz.lanlevio.gateway.api.dto.apikey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response containing list of API keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiKeyListResponse(
    List<ApiKeyInfoResponse> keys,
    int total
) {
    /**
     * Unmodifiable copy of keys. A null list stays null, and a null entry throws.
     */
    public ApiKeyListResponse {
        keys = keys == null ? null : List.copyOf(keys);
    }

    /**
     * Creates an ApiKeyListResponse from a list of keys.
     *
     * @param keys the list of API keys
     * @return the response with total count
     */
    public static ApiKeyListResponse of(List<ApiKeyInfoResponse> keys) {
        // total is always the list size; a null argument throws here.
        return new ApiKeyListResponse(keys, keys.size());
    }
}
