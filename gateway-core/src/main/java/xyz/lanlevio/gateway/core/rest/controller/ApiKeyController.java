package xyz.lanlevio.gateway.core.rest.controller;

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
import org.springframework.security.access.AccessDeniedException;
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
 * REST controller for API key management.
 *
 * <p>This controller provides endpoints for API key lifecycle management:
 * <ul>
 *   <li>POST /api/v1/api-keys - Create a new API key</li>
 *   <li>GET /api/v1/api-keys - List all API keys for the caller's client</li>
 *   <li>GET /api/v1/api-keys/{apiKeyId} - Get API key details</li>
 *   <li>POST /api/v1/api-keys/{apiKeyId}/rotate - Rotate API key</li>
 *   <li>DELETE /api/v1/api-keys/{apiKeyId} - Revoke API key</li>
 * </ul>
 *
 * <p>Authorization: All endpoints require an authenticated caller. Users can only
 * manage keys belonging to their own client ID.
 */
@RestController
@RequestMapping("/api/v1/api-keys")
public class ApiKeyController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyController.class);

    private final ApiKeyStore apiKeyStore;
    private final AuditLogger auditLogger;

    /**
     * Creates a new ApiKeyController.
     *
     * @param apiKeyStore  the API key store
     * @param auditLogger  the audit logger
     */
    public ApiKeyController(ApiKeyStore apiKeyStore, AuditLogger auditLogger) {
        this.apiKeyStore = apiKeyStore;
        this.auditLogger = auditLogger;
    }

    /**
     * Creates a new API key for the caller's client.
     *
     * <p>POST /api/v1/api-keys
     *
     * @param request    the creation request
     * @param requestId  optional request ID for tracing
     * @return the created API key including its secret value
     */
    @PostMapping
    public ResponseEntity<ApiKeyResponse> createApiKey(
            @Valid @RequestBody ApiKeyCreateRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Resolve the caller from the security context — never invent an
        // identity and never let the caller create keys for someone else.
        ApiKeyAuthentication caller = SecurityContext.requireAuthentication();
        // The client id always comes from the authenticated caller. The body's clientId is only
        // compared against it and is never used for the new key.
        String clientId = caller.clientId();
        // A null clientId in the body means the caller's own client. Any other value is audited
        // and refused before the permission checks run.
        if (request.clientId() != null && !request.clientId().equals(clientId)) {
            LOGGER.warn("create_api_key_rejected reason=client_id_mismatch caller={} requested={} request_id={}",
                    clientId, request.clientId(), requestId);
            auditLogger.logAuthentication(clientId, requestId,
                    "/api/v1/api-keys", false, "client_id_mismatch");
            throw new AccessDeniedException("Cannot create API keys for another client");
        }

        // Permission-escalation guard: the requested grant must be explicit
        // (never the wildcard) and a subset of what the caller itself holds.
        Set<String> requested = request.permissions() == null ? Set.of() : request.permissions();
        // A null permission list counts as empty. Empty is refused, and "*" is refused even for a
        // caller who holds it; this rejection is logged but not audited.
        if (requested.isEmpty() || requested.contains("*")) {
            LOGGER.warn("create_api_key_rejected reason=wildcard_or_empty_permissions caller={} request_id={}",
                    clientId, requestId);
            throw new IllegalArgumentException("permissions must be an explicit, non-wildcard list");
        }
        // A caller with null permissions is treated as holding nothing, so it can grant nothing.
        Set<String> callerGrants = caller.permissions() == null ? Set.of() : caller.permissions();
        // A caller holding "*" may grant any explicit set; otherwise each requested entry must
        // match a held one exactly. For example, a caller with {read, write} may request {read}
        // but not {read, admin}.
        if (!callerGrants.contains("*") && !callerGrants.containsAll(requested)) {
            LOGGER.warn("create_api_key_rejected reason=permission_escalation caller={} request_id={}",
                    clientId, requestId);
            auditLogger.logAuthentication(clientId, requestId,
                    "/api/v1/api-keys", false, "permission_escalation");
            throw new AccessDeniedException("Cannot grant permissions the caller does not hold");
        }
        // This immutable snapshot is used for the command, the log and the response. A null
        // element makes Set.copyOf throw NullPointerException.
        Set<String> permissions = Set.copyOf(requested);
        ApiKeyAuthentication.RateLimitConfig rateLimit = toRateLimit(request);

        LOGGER.info("create_api_key_request client_id={} permissions={} rate_limit={} request_id={}",
                clientId, permissions, rateLimit.requestsPerMinute(), requestId);

        ApiKeyStore.ApiKeyCreateCommand command = new ApiKeyStore.ApiKeyCreateCommand(
                clientId,
                permissions,
                rateLimit,
                request.name(),
                request.description(),
                request.expiresAt()
        );

        // result.apiKey() is the secret. Only this method and rotate return it; the list and
        // detail responses carry no secret.
        ApiKeyStore.ApiKeyCreationResult result = apiKeyStore.create(command);

        auditLogger.logAuthentication(clientId, requestId,
                "/api/v1/api-keys", true, "created");

        // The creation time returned is read from the clock here, not from the store, so it can
        // differ slightly from createdAt in later listings.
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
     * Lists all API keys for the caller's client.
     *
     * <p>GET /api/v1/api-keys
     *
     * @param includeRevoked whether to include revoked keys
     * @param requestId      optional request ID for tracing
     * @return list of API keys with metadata (no secret values)
     */
    @GetMapping
    public ResponseEntity<ApiKeyListResponse> listApiKeys(
            @RequestParam(required = false, defaultValue = "false") boolean includeRevoked,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Listing is always scoped to the caller's client; no parameter selects another client.
        String clientId = SecurityContext.requireAuthentication().clientId();

        LOGGER.info("list_api_keys_request client_id={} include_revoked={} request_id={}",
                clientId, includeRevoked, requestId);

        List<ApiKeyStore.ApiKeyInfo> keys = apiKeyStore.listByClientId(clientId);

        // Filter out revoked keys if not requested
        if (!includeRevoked) {
            // Revoked keys are dropped in memory after the store returns them.
            keys = keys.stream()
                    .filter(k -> !k.revoked())
                    .toList();
        }

        List<ApiKeyInfoResponse> responses = keys.stream()
                .map(this::toInfoResponse)
                .toList();

        return ResponseEntity.ok(ApiKeyListResponse.of(responses));
    }

    /**
     * Gets details for a specific API key.
     *
     * <p>GET /api/v1/api-keys/{apiKeyId}
     *
     * @param apiKeyId   the API key ID
     * @param requestId  optional request ID for tracing
     * @return API key details without the secret value
     */
    @GetMapping("/{apiKeyId}")
    public ResponseEntity<ApiKeyInfoResponse> getApiKey(
            @PathVariable("apiKeyId") String apiKeyId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.requireAuthentication().clientId();

        LOGGER.info("get_api_key_request client_id={} api_key_id={} request_id={}",
                clientId, apiKeyId, requestId);

        // The lookup is scoped by client id, so another client's key and a missing key give the
        // same 404. This path is not audited.
        Optional<ApiKeyStore.ApiKeyInfo> keyOpt = apiKeyStore.findById(apiKeyId, clientId);

        if (keyOpt.isEmpty()) {
            LOGGER.warn("get_api_key_not_found client_id={} api_key_id={}", clientId, apiKeyId);
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(toInfoResponse(keyOpt.get()));
    }

    /**
     * Rotates an API key.
     *
     * <p>POST /api/v1/api-keys/{apiKeyId}/rotate
     *
     * @param apiKeyId   the API key to rotate
     * @param request    optional rotation parameters (grace period)
     * @param requestId  optional request ID for tracing
     * @return new API key (old key valid during grace period)
     */
    @PostMapping("/{apiKeyId}/rotate")
    public ResponseEntity<ApiKeyResponse> rotateApiKey(
            @PathVariable("apiKeyId") String apiKeyId,
            @Valid @RequestBody(required = false) RotateKeyRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.requireAuthentication().clientId();

        // With no body the grace period defaults to 60 minutes.
        int gracePeriodMinutes = request != null ? request.getGracePeriodMinutesOrDefault()
                : RotateKeyRequest.DEFAULT_GRACE_PERIOD_MINUTES;

        LOGGER.info("rotate_api_key_request client_id={} api_key_id={} grace_period_minutes={} request_id={}",
                clientId, apiKeyId, gracePeriodMinutes, requestId);

        Duration gracePeriod = Duration.ofMinutes(gracePeriodMinutes);
        // Scoped by client id; an empty result covers both a missing key and one owned by another
        // client.
        Optional<ApiKeyStore.ApiKeyCreationResult> resultOpt = apiKeyStore.rotate(
                apiKeyId, clientId, gracePeriod
        );

        if (resultOpt.isEmpty()) {
            LOGGER.warn("rotate_api_key_not_found client_id={} api_key_id={}", clientId, apiKeyId);
            return ResponseEntity.notFound().build();
        }

        ApiKeyStore.ApiKeyCreationResult result = resultOpt.get();

        auditLogger.logAuthentication(clientId, requestId,
                "/api/v1/api-keys/" + apiKeyId + "/rotate", true, "rotated");

        // Get the new key info for rate limit
        Optional<ApiKeyStore.ApiKeyInfo> newKeyInfo = apiKeyStore.findById(result.apiKeyId(), clientId);
        // The new key is read back only to echo its settings; if it cannot be found, the DEFAULT
        // limits are reported.
        ApiKeyAuthentication.RateLimitConfig rateLimit = newKeyInfo.map(ApiKeyStore.ApiKeyInfo::rateLimit)
                .orElse(ApiKeyAuthentication.RateLimitConfig.DEFAULT);

        ApiKeyResponse response = new ApiKeyResponse(
                result.apiKeyId(),
                result.clientId(),
                result.apiKey(),
                newKeyInfo.map(ApiKeyStore.ApiKeyInfo::permissions).orElse(Set.of()),
                rateLimit.requestsPerMinute(),
                rateLimit.requestsPerHour(),
                Instant.now()
        );

        // Rotation answers 201 because a new key id and secret are issued.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Revokes an API key.
     *
     * <p>DELETE /api/v1/api-keys/{apiKeyId}
     *
     * @param apiKeyId   the API key to revoke
     * @param requestId  optional request ID for tracing
     * @return confirmation of revocation
     */
    @DeleteMapping("/{apiKeyId}")
    public ResponseEntity<ApiKeyRevokeResponse> revokeApiKey(
            @PathVariable("apiKeyId") String apiKeyId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.requireAuthentication().clientId();

        LOGGER.info("revoke_api_key_request client_id={} api_key_id={} request_id={}",
                clientId, apiKeyId, requestId);

        // SECURITY: Verify the caller owns this API key before revoking
        Optional<ApiKeyStore.ApiKeyInfo> keyOpt = apiKeyStore.findById(apiKeyId, clientId);
        // revoke takes only the key id, so this client-scoped lookup is the only ownership check.
        // Without it, any caller could revoke any key by id.
        if (keyOpt.isEmpty()) {
            LOGGER.warn("revoke_api_key_denied client_id={} api_key_id={} reason=not_owned_or_missing",
                    clientId, apiKeyId);
            auditLogger.logAuthentication(clientId, requestId,
                    "/api/v1/api-keys/" + apiKeyId, false, "not_found");
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiKeyRevokeResponse.notFound(apiKeyId));
        }

        // Caller owns the key - proceed with revocation
        boolean revoked = apiKeyStore.revoke(apiKeyId);

        // A false result from revoke gets the same 404 body and audit reason as an unowned key.
        if (revoked) {
            auditLogger.logAuthentication(clientId, requestId,
                    "/api/v1/api-keys/" + apiKeyId, true, "revoked");
            return ResponseEntity.ok(ApiKeyRevokeResponse.success(apiKeyId));
        } else {
            auditLogger.logAuthentication(clientId, requestId,
                    "/api/v1/api-keys/" + apiKeyId, false, "not_found");
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiKeyRevokeResponse.notFound(apiKeyId));
        }
    }

    // --- Helper methods ---

    private ApiKeyAuthentication.RateLimitConfig toRateLimit(ApiKeyCreateRequest request) {
        ApiKeyCreateRequest.RateLimitRequest rateLimit = request.rateLimit();
        // With no rateLimit block the DEFAULT limits apply; otherwise each null field falls back
        // on its own. For example, requestsPerMinute 10 with no hourly value gives 10 per minute
        // and the DEFAULT hourly limit.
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

    /**
     * Revoked keys are mapped like any other, with revoked, revokedAt and status passed through;
     * no secret value is included.
     */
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
