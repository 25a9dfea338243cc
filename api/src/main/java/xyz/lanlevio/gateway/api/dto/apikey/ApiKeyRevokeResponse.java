package xyz.lanlevio.gateway.api.dto.apikey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response after revoking an API key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiKeyRevokeResponse(
    String apiKeyId,
    boolean revoked,
    String message
) {
    /**
     * Creates a successful revocation response.
     *
     * @param apiKeyId the revoked key ID
     * @return the response
     */
    public static ApiKeyRevokeResponse success(String apiKeyId) {
        // revoked is true only on this path.
        return new ApiKeyRevokeResponse(apiKeyId, true, "API key revoked");
    }

    /**
     * Creates a not-found response.
     *
     * @param apiKeyId the key ID that was not found
     * @return the response
     */
    public static ApiKeyRevokeResponse notFound(String apiKeyId) {
        // An unknown ID yields revoked=false rather than an exception, and the requested ID is
        // echoed back.
        return new ApiKeyRevokeResponse(apiKeyId, false, "API key not found");
    }
}
