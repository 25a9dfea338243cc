/*
 * Holds the JSON-mapped records for introspecting sessions and API keys, and each record ignores
 * unknown JSON properties when read. Success and error records for the same kind share a leading
 * flag, active for sessions and valid for API keys, so a reader can check that one field first.
 * The static of factories set the flag: true for success records and false for error records.
 */
package xyz.lanlevio.gateway.core.internal.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Request, response and error records for session and API key introspection.
 */
public final class IntrospectionDtos {

    /**
     * Private so the class serves only as a holder for the nested records.
     */
    private IntrospectionDtos() {}

    // ---- Session introspection ----

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SessionIntrospectRequest(String cookie, String accessToken) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SessionIntrospectResponse(
        boolean active,
        String pubkey,
        String npub,
        List<String> roles,
        List<String> permissions,
        long expiresAt,
        boolean stepUpValidated
    ) {
        public static SessionIntrospectResponse of(
                String pubkey, String npub, List<String> roles,
                List<String> permissions, long expiresAt, boolean stepUpValidated) {
            return new SessionIntrospectResponse(true, pubkey, npub, roles,
                permissions, expiresAt, stepUpValidated);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SessionIntrospectError(boolean active, String errorCode, String errorMessage) {
        /**
         * Always reports active as false, so the shape matches the failed branch of a session
         * check.
         */
        public static SessionIntrospectError of(String errorCode, String errorMessage) {
            return new SessionIntrospectError(false, errorCode, errorMessage);
        }
    }

    // ---- API key introspection ----

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ApiKeyIntrospectRequest(String apiKey) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ApiKeyIntrospectResponse(boolean valid, String clientId, String pubkey, List<String> permissions) {
        /**
         * Sets valid to true; the caller supplies only the client and key details.
         */
        public static ApiKeyIntrospectResponse of(String clientId, String pubkey, List<String> permissions) {
            return new ApiKeyIntrospectResponse(true, clientId, pubkey, permissions);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ApiKeyIntrospectError(boolean valid, String errorCode, String errorMessage) {
        /**
         * Sets valid to false, mirroring the session error record.
         */
        public static ApiKeyIntrospectError of(String errorCode, String errorMessage) {
            return new ApiKeyIntrospectError(false, errorCode, errorMessage);
        }
    }
}
