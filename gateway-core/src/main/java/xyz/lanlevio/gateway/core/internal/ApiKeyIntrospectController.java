/*
 * Handles a POST carrying an API key and answers with the matching client's id and permissions, or
 * with a 401 error body. The key lookup is left to the constructor-injected ApiKeyStore. The
 * controller only checks that a key is present, maps an empty lookup result to an error, and
 * shapes the success body.
 */
package xyz.lanlevio.gateway.core.internal;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.internal.dto.IntrospectionDtos;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Validates an API key and returns the {@code client_id} and permissions of the
 * matching entry. Unknown, revoked or expired keys yield a 401 error body.
 *
 * <p>Target: {@code POST /internal/v1/apikeys/introspect}</p>
 */
@RestController
@RequestMapping("/internal/v1/apikeys")
public class ApiKeyIntrospectController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyIntrospectController.class);

    private final ApiKeyStore apiKeyStore;

    public ApiKeyIntrospectController(ApiKeyStore apiKeyStore) {
        this.apiKeyStore = apiKeyStore;
    }

    @PostMapping("/introspect")
    public ResponseEntity<?> introspect(@RequestBody(required = false) IntrospectionDtos.ApiKeyIntrospectRequest request) {
        // A missing body, a missing api_key and a blank api_key all get the same KEY_NOT_FOUND
        // code as an unmatched key. Callers can tell these cases apart only by the message.
        if (request == null || request.apiKey() == null || request.apiKey().isBlank()) {
            LOGGER.debug("apikey_introspect_missing_body");
            return unauthorized("KEY_NOT_FOUND", "Request must include an api_key in the body");
        }

        Optional<ApiKeyAuthentication> authOpt = apiKeyStore.validate(request.apiKey());
        if (authOpt.isEmpty()) {
            LOGGER.debug("apikey_introspect_invalid");
            return unauthorized("KEY_NOT_FOUND", "API key is unknown, revoked, or expired");
        }

        ApiKeyAuthentication auth = authOpt.get();
        // Permissions are copied into an unmodifiable list, and null permissions become an empty
        // list, so the response never carries null permissions. The second field of the response
        // is always null on this path.
        IntrospectionDtos.ApiKeyIntrospectResponse body = IntrospectionDtos.ApiKeyIntrospectResponse.of(
                auth.clientId(),
                null,
                auth.permissions() != null ? List.copyOf(auth.permissions()) : List.of());

        LOGGER.debug("apikey_introspect_valid client_id={}", auth.clientId());
        return ResponseEntity.ok(body);
    }

    /**
     * Both failure paths share status 401 and differ only in error code and message.
     */
    private ResponseEntity<IntrospectionDtos.ApiKeyIntrospectError> unauthorized(String errorCode, String errorMessage) {
        return ResponseEntity.status(401).body(IntrospectionDtos.ApiKeyIntrospectError.of(errorCode, errorMessage));
    }
}
