package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.apikey.ApiKeyCreateRequest;
import xyz.lanlevio.gateway.api.dto.apikey.ApiKeyInfoResponse;
import xyz.lanlevio.gateway.api.dto.apikey.ApiKeyListResponse;
import xyz.lanlevio.gateway.api.dto.apikey.ApiKeyResponse;
import xyz.lanlevio.gateway.api.dto.apikey.ApiKeyRevokeResponse;
import xyz.lanlevio.gateway.api.dto.apikey.RotateKeyRequest;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for API key management operations.
 *
 * <p>This controller implements API key lifecycle endpoints for the gateway, providing:
 * <ul>
 *   <li>API key creation (POST /api-keys)</li>
 *   <li>API key listing (GET /api-keys)</li>
 *   <li>API key details (GET /api-keys/{id})</li>
 *   <li>API key rotation (POST /api-keys/{id}/rotate)</li>
 *   <li>API key revocation (DELETE /api-keys/{id})</li>
 * </ul>
 *
 * @see ApiKeyStore
 */
@RestController
@RequestMapping("/api/v1/api-keys")
public class ApiKeyController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyController.class);

    private final ApiKeyStore apiKeyStore;
    private final AuditLogger auditLogger;

    public ApiKeyController(ApiKeyStore apiKeyStore, AuditLogger auditLogger) {
        this.apiKeyStore = apiKeyStore;
        this.auditLogger = auditLogger;
    }

    /**
     * Creates a new API key for the authenticated client.
     *
     * <p>The API key value is only returned at creation time. The get and list
     * endpoints do not return the key value.
     *
     * @param request the API key creation request
     * @param requestId optional request ID for tracing
     * @return the created API key (with value)
     */
    @PostMapping
    public ResponseEntity<ApiKeyResponse> createApiKey(
        @Valid @RequestBody ApiKeyCreateRequest request,
        @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        String clientId = SecurityContext.requireAuthentication().clientId();
        Set<String> permissions = request.permissions() != null && !request.permissions().isEmpty()
            ? request.permissions()
            : Set.of("*");
        ApiKeyAuthentication.RateLimitConfig rateLimit = toRateLimit(request);

        LOGGER.info("create_api_key_request client_id={} permissions={} rate_limit={} request_id={}",
            clientId, permissions, rateLimit.requestsPerMinute(), requestId);

        var command = new ApiKeyStore.ApiKeyCreateCommand(
            clientId,
            permissions,
            rateLimit,
            request.name(),
            request.description(),
            request.expiresAt()
        );

        ApiKeyStore.ApiKeyCreationResult result = apiKeyStore.create(command);

        auditLogger.logAuthentication(clientId, requestId, "/api/v1/api-keys", true, "created");

        ApiKeyResponse response = new ApiKeyResponse(
            result.apiKeyId(),
            result.clientId(),
            result.apiKey(),
            permissions,
            rateLimit.requestsPerMinute(),
            rateLimit.requestsPerHour(),
            Instant.now()
        );

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Lists API keys for the authenticated client.
     *
     * <p>Returns metadata about each key, excluding the key value itself.
     * By default, only active (non-revoked) keys are returned.
     *
     * @param includeRevoked whether to include revoked keys (default: false)
     * @param requestId optional request ID for tracing
     * @return list of API key information
     */
    @GetMapping
    public ResponseEntity<ApiKeyListResponse> listApiKeys(
        @RequestParam(required = false, defaultValue = "false") boolean includeRevoked,
        @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        String clientId = SecurityContext.requireAuthentication().clientId();

        LOGGER.info("list_api_keys_request client_id={} include_revoked={} request_id={}",
            clientId, includeRevoked, requestId);

        List<ApiKeyStore.ApiKeyInfo> keys = apiKeyStore.listByClientId(clientId);

        if (!includeRevoked) {
            keys = keys.stream().filter(k -> !k.revoked()).toList();
        }

        List<ApiKeyInfoResponse> responses = keys.stream()
            .map(this::toInfoResponse)
            .toList();

        return ResponseEntity.ok(ApiKeyListResponse.of(responses));
    }

    /**
     * Gets details about a specific API key.
     *
     * @param apiKeyId the API key identifier
     * @param requestId optional request ID for tracing
     * @return API key information
     */
    @GetMapping("/{apiKeyId}")
    public ResponseEntity<ApiKeyInfoResponse> getApiKey(
        @PathVariable("apiKeyId") String apiKeyId,
        @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        String clientId = SecurityContext.requireAuthentication().clientId();

        LOGGER.info("get_api_key_request client_id={} api_key_id={} request_id={}",
            clientId, apiKeyId, requestId);

        Optional<ApiKeyStore.ApiKeyInfo> keyOpt = apiKeyStore.findById(apiKeyId, clientId);

        if (keyOpt.isEmpty()) {
            LOGGER.warn("get_api_key_not_found client_id={} api_key_id={}", clientId, apiKeyId);
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(toInfoResponse(keyOpt.get()));
    }

    /**
     * Rotates an API key, creating a new key while keeping the old one valid
     * for a grace period.
     *
     * <p>The old key remains valid for the specified grace period
     * (60 minutes when no request body is given).
     *
     * <p><b>Security:</b> The new API key value is only returned in this
     * response.
     *
     * @param apiKeyId the API key identifier to rotate
     * @param request the rotation request (optional grace period)
     * @param requestId optional request ID for tracing
     * @return the new API key with value
     */
    @PostMapping("/{apiKeyId}/rotate")
    public ResponseEntity<ApiKeyResponse> rotateApiKey(
        @PathVariable("apiKeyId") String apiKeyId,
        @Valid @RequestBody(required = false) RotateKeyRequest request,
        @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        String clientId = SecurityContext.requireAuthentication().clientId();

        int gracePeriodMinutes = request != null ? request.getGracePeriodMinutesOrDefault() : RotateKeyRequest.DEFAULT_GRACE_PERIOD_MINUTES;

        LOGGER.info("rotate_api_key_request client_id={} api_key_id={} grace_period_minutes={} request_id={}",
            clientId, apiKeyId, gracePeriodMinutes, requestId);

        Duration gracePeriod = Duration.ofMinutes(gracePeriodMinutes);
        Optional<ApiKeyStore.ApiKeyCreationResult> resultOpt = apiKeyStore.rotate(apiKeyId, clientId, gracePeriod);

        if (resultOpt.isEmpty()) {
            LOGGER.warn("rotate_api_key_not_found client_id={} api_key_id={}", clientId, apiKeyId);
            return ResponseEntity.notFound().build();
        }

        ApiKeyStore.ApiKeyCreationResult result = resultOpt.get();

        auditLogger.logAuthentication(clientId, requestId,
            "/api/v1/api-keys/" + apiKeyId + "/rotate", true, "rotated");

        // Return the new key details
        Optional<ApiKeyStore.ApiKeyInfo> newKeyInfo = apiKeyStore.findById(result.apiKeyId(), clientId);
        ApiKeyAuthentication.RateLimitConfig rateLimit = newKeyInfo
            .map(ApiKeyStore.ApiKeyInfo::rateLimit)
            .orElse(ApiKeyAuthentication.RateLimitConfig.DEFAULT);

        ApiKeyResponse response = new ApiKeyResponse(
            result.apiKeyId(),
            result.clientId(),
            result.apiKey(),
            newKeyInfo.map(ApiKeyStore.ApiKeyInfo::permissions).orElse(Set.of("*")),
            rateLimit.requestsPerMinute(),
            rateLimit.requestsPerHour(),
            Instant.now()
        );

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Revokes an API key.
     *
     * @param apiKeyId the API key identifier to revoke
     * @param requestId optional request ID for tracing
     * @return the revocation result
     */
    @DeleteMapping("/{apiKeyId}")
    public ResponseEntity<ApiKeyRevokeResponse> revokeApiKey(
        @PathVariable("apiKeyId") String apiKeyId,
        @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("revoke_api_key_request client_id={} api_key_id={} request_id={}",
            clientId, apiKeyId, requestId);

        boolean revoked = apiKeyStore.findById(apiKeyId, clientId).isPresent()
            && apiKeyStore.revoke(apiKeyId);

        if (revoked) {
            auditLogger.logAuthentication(clientId, requestId,
                "/api/v1/api-keys/" + apiKeyId, true, "revoked");
            return ResponseEntity.ok(ApiKeyRevokeResponse.success(apiKeyId));
        }

        auditLogger.logAuthentication(clientId, requestId,
            "/api/v1/api-keys/" + apiKeyId, false, "not_found");
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(ApiKeyRevokeResponse.notFound(apiKeyId));
    }

    private ApiKeyAuthentication.RateLimitConfig toRateLimit(ApiKeyCreateRequest request) {
        var rateLimit = request.rateLimit();
        if (rateLimit == null) {
            return ApiKeyAuthentication.RateLimitConfig.DEFAULT;
        }
        int perMinute = rateLimit.requestsPerMinute() != null
            ? rateLimit.requestsPerMinute()
            : ApiKeyAuthentication.RateLimitConfig.DEFAULT.requestsPerMinute();
        int perHour = rateLimit.requestsPerHour() != null
            ? rateLimit.requestsPerHour()
            : ApiKeyAuthentication.RateLimitConfig.DEFAULT.requestsPerHour();
        return new ApiKeyAuthentication.RateLimitConfig(perMinute, perHour);
    }

    private ApiKeyInfoResponse toInfoResponse(ApiKeyStore.ApiKeyInfo info) {
        return new ApiKeyInfoResponse(
            info.apiKeyId(),
            info.clientId(),
            info.name(),
            info.description(),
            info.permissions(),
            info.rateLimit().requestsPerMinute(),
            info.rateLimit().requestsPerHour(),
            info.createdAt(),
            info.expiresAt(),
            info.lastUsedAt(),
            info.revoked(),
            info.revokedAt(),
            info.status()
        );
    }
}
