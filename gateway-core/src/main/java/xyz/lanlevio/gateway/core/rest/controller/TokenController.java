package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.token.CreateTokenRequest;
import xyz.lanlevio.gateway.api.dto.token.TokenListResponse;
import xyz.lanlevio.gateway.api.dto.token.TokenResponse;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * REST controller for access token management.
 *
 * <p>Provides endpoints for:
 * <ul>
 *   <li>Listing tokens for an identity</li>
 *   <li>Creating new access tokens</li>
 *   <li>Getting token details</li>
 *   <li>Revoking access tokens</li>
 * </ul>
 *
 */
@RestController
@ConditionalOnBean(CreateAccessTokenUseCase.class)
@RequestMapping("/api/v1")
public class TokenController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenController.class);

    private final CreateAccessTokenUseCase createTokenUseCase;
    private final ListAccessTokensUseCase listTokensUseCase;
    private final RevokeAccessTokenUseCase revokeTokenUseCase;
    private final BunkerIdentityRepository identityRepository;
    private final AuditLogger auditLogger;

    /**
     * Creates a TokenController with the required use cases.
     *
     * @param createTokenUseCase the create token use case
     * @param listTokensUseCase the list tokens use case
     * @param revokeTokenUseCase the revoke token use case
     * @param identityRepository the identity repository
     * @param auditLogger the audit logger
     */
    public TokenController(
            CreateAccessTokenUseCase createTokenUseCase,
            ListAccessTokensUseCase listTokensUseCase,
            RevokeAccessTokenUseCase revokeTokenUseCase,
            BunkerIdentityRepository identityRepository,
            AuditLogger auditLogger) {
        this.createTokenUseCase = createTokenUseCase;
        this.listTokensUseCase = listTokensUseCase;
        this.revokeTokenUseCase = revokeTokenUseCase;
        this.identityRepository = identityRepository;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists all access tokens for an identity.
     *
     * @param name the identity key name
     * @param activeOnly if true, return only active tokens
     * @return the list of tokens
     */
    @GetMapping("/identities/{name}/tokens")
    public ResponseEntity<TokenListResponse> listTokens(
            @PathVariable("name") String name,
            @RequestParam(name = "active_only", defaultValue = "false") boolean activeOnly) {

        LOGGER.debug("list_tokens_request identity={} active_only={}", name, activeOnly);

        // Verify identity exists
        identityRepository.findByKeyName(name).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(name));

        ListAccessTokensUseCase.TokenFilter filter = activeOnly
                ? ListAccessTokensUseCase.TokenFilter.onlyActive()
                : ListAccessTokensUseCase.TokenFilter.all();

        List<AccessToken> tokens = listTokensUseCase.execute(name, filter).join();

        List<TokenResponse> responses = tokens.stream()
                .map(this::toResponse)
                .toList();

        TokenListResponse response = new TokenListResponse(
                responses,
                responses.size(),
                1,  // page
                responses.size()  // pageSize
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Creates a new access token for an identity.
     *
     * <p>The token is used by clients to authenticate with the remote signer.
     * It has a pre-assigned policy that controls what operations it can perform.
     *
     * @param name the identity key name
     * @param request the token creation request
     * @param requestId optional request ID for tracing
     * @return the created token details
     */
    @PostMapping("/identities/{name}/tokens")
    public ResponseEntity<TokenResponse> createToken(
            @PathVariable("name") String name,
            @Valid @RequestBody CreateTokenRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("create_token_request client_id={} identity={} client_name={} request_id={}",
                clientId, name, request.clientName(), requestId);

        // Verify identity exists
        identityRepository.findByKeyName(name).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(name));

        // Convert expiration seconds to Duration if provided
        java.time.Duration lifetime = request.expiresInSeconds() != null
                ? java.time.Duration.ofSeconds(request.expiresInSeconds())
                : null;

        // Create token via use case
        CreateAccessTokenUseCase.CreateTokenRequest useRequest =
                new CreateAccessTokenUseCase.CreateTokenRequest(
                        name,
                        request.clientName(),
                        request.policyId(),
                        lifetime
                );

        AccessToken token = createTokenUseCase.execute(useRequest).join();

        auditLogger.logIdentityOperation(clientId, requestId, "create_token", name, true);

        return ResponseEntity.status(HttpStatus.CREATED).body(toResponse(token));
    }

    /**
     * Gets details for a specific token.
     *
     * @param id the token ID
     * @return the token details
     */
    @GetMapping("/tokens/{id}")
    public ResponseEntity<TokenResponse> getToken(@PathVariable("id") String id) {

        LOGGER.debug("get_token_request id={}", id);

        AccessToken token = listTokensUseCase.getById(id).join()
                .orElseThrow(() -> ResourceNotFoundException.token(id));

        return ResponseEntity.ok(toResponse(token));
    }

    /**
     * Revokes a specific token.
     *
     * <p>Once revoked, the token can no longer be used for authentication.
     *
     * @param id the token ID
     * @param requestId optional request ID for tracing
     * @return the updated token details
     */
    @PostMapping("/tokens/{id}/revoke")
    public ResponseEntity<TokenResponse> revokeToken(
            @PathVariable("id") String id,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("revoke_token_request client_id={} token_id={} request_id={}",
                clientId, id, requestId);

        // Verify token exists
        AccessToken token = listTokensUseCase.getById(id).join()
                .orElseThrow(() -> ResourceNotFoundException.token(id));

        // Revoke via use case
        RevokeAccessTokenUseCase.RevokeTokenResult result =
                revokeTokenUseCase.execute(id).join();

        if (!result.success()) {
            auditLogger.logIdentityOperation(clientId, requestId, "revoke_token", id, false);
            throw ResourceNotFoundException.token(id);
        }

        auditLogger.logIdentityOperation(clientId, requestId, "revoke_token", id, true);

        // Return updated token
        AccessToken updatedToken = listTokensUseCase.getById(id).join()
                .orElse(token);

        return ResponseEntity.ok(toResponse(updatedToken));
    }

    private TokenResponse toResponse(AccessToken token) {
        return new TokenResponse(
                token.getId(),
                token.getKeyName(),
                token.getKeyNpub().orElse(null),
                token.getClientName(),
                token.getPolicyId().orElse(null),
                token.getPolicyName().orElse(null),
                token.getConnectionString().orElse(null),
                token.getRelay().orElse(null),
                token.getCreatedAt(),
                token.getExpiresAt().orElse(null),
                token.getLastUsedAt().orElse(null),
                token.getUsageCount(),
                token.getMaxUsage().orElse(null),
                token.isRevoked(),
                token.isValid()
        );
    }
}
