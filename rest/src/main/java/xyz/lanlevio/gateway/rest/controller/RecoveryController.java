/*
 * Exposes token recovery over HTTP under /api/v1/accounts/recovery. Each POST handler validates
 * its JSON body, resolves the caller's IP, passes both to the TokenRecoveryPort and blocks on the
 * returned future before answering 200 with its result. The controller is registered only when a
 * TokenRecoveryPort bean exists. Failures are not caught here. A failed future makes join() throw
 * CompletionException, which GlobalExceptionHandler unwraps so that a TokenRecoveryException gets
 * its own status, for example CHALLENGE_EXPIRED as 410.
 */
package xyz.lanlevio.gateway.rest.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.recovery.ChallengeRequest;
import xyz.lanlevio.gateway.api.dto.recovery.LightningChallengeResponse;
import xyz.lanlevio.gateway.api.dto.recovery.LightningVerifyRequest;
import xyz.lanlevio.gateway.api.dto.recovery.RecoveryInitRequest;
import xyz.lanlevio.gateway.api.dto.recovery.RecoveryInitResponse;
import xyz.lanlevio.gateway.api.dto.recovery.SignatureChallengeResponse;
import xyz.lanlevio.gateway.api.dto.recovery.SignatureVerifyRequest;
import xyz.lanlevio.gateway.api.dto.recovery.TokenRecoveryResponse;
import xyz.lanlevio.gateway.api.port.TokenRecoveryPort;
import xyz.lanlevio.gateway.security.filter.ClientIpResolver;

/**
 * Controller for token recovery operations.
 * Only available when a TokenRecoveryPort bean is present.
 */
@RestController
@RequestMapping("/api/v1/accounts/recovery")
@ConditionalOnBean(TokenRecoveryPort.class)
public class RecoveryController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryController.class);

    private final TokenRecoveryPort recoveryPort;
    private final ClientIpResolver clientIpResolver;

    public RecoveryController(TokenRecoveryPort recoveryPort,
            @Value("${gateway.security.path-rate-limit.trusted-proxy-count:0}") int trustedProxyCount) {
        this.recoveryPort = recoveryPort;
        // The proxy count comes from gateway.security.path-rate-limit.trusted-proxy-count and is 0
        // when unset. One resolver is built here and shared by every handler through getClientIp.
        this.clientIpResolver = new ClientIpResolver(trustedProxyCount);
    }

    /**
     * Initiate account recovery.
     */
    @PostMapping("/init")
    public ResponseEntity<RecoveryInitResponse> initiateRecovery(
            @Valid @RequestBody RecoveryInitRequest request,
            HttpServletRequest httpRequest) {
        LOGGER.debug("recovery_init nip05={}", request.nip05());

        // A body that fails @Valid is answered with 400 by GlobalExceptionHandler before this
        // method runs. join() then blocks the request thread until the port's future completes.
        RecoveryInitResponse response = recoveryPort
                .initiateRecovery(request.nip05(), getClientIp(httpRequest))
                .join();

        return ResponseEntity.ok(response);
    }

    /**
     * Create a Lightning payment challenge for recovery.
     */
    @PostMapping("/challenge/lightning")
    public ResponseEntity<LightningChallengeResponse> createLightningChallenge(
            @Valid @RequestBody ChallengeRequest request,
            HttpServletRequest httpRequest) {
        LOGGER.debug("recovery_challenge_lightning nip05={}", request.nip05());

        LightningChallengeResponse response = recoveryPort
                .createLightningChallenge(request.nip05(), getClientIp(httpRequest))
                .join();

        return ResponseEntity.ok(response);
    }

    /**
     * Create a Nostr signature challenge for recovery.
     */
    @PostMapping("/challenge/signature")
    public ResponseEntity<SignatureChallengeResponse> createSignatureChallenge(
            @Valid @RequestBody ChallengeRequest request,
            HttpServletRequest httpRequest) {
        LOGGER.debug("recovery_challenge_signature nip05={}", request.nip05());

        SignatureChallengeResponse response = recoveryPort
                .createSignatureChallenge(request.nip05(), getClientIp(httpRequest))
                .join();

        return ResponseEntity.ok(response);
    }

    /**
     * Verify Lightning payment and complete recovery.
     */
    @PostMapping("/verify/lightning")
    public ResponseEntity<TokenRecoveryResponse> verifyLightning(
            @Valid @RequestBody LightningVerifyRequest request,
            HttpServletRequest httpRequest) {
        // Only the challenge id is logged, so the preimage stays out of the log.
        LOGGER.debug("recovery_verify_lightning challenge_id={}", request.challengeId());

        // An unknown challenge id comes back as 404, an expired one as 410 and an already used one
        // as 409. These statuses come from the TokenRecoveryException mapping in
        // GlobalExceptionHandler, reached after join() throws.
        TokenRecoveryResponse response = recoveryPort
                .verifyLightningPayment(request.challengeId(), request.preimage(),
                        getClientIp(httpRequest))
                .join();

        return ResponseEntity.ok(response);
    }

    /**
     * Verify Nostr signature and complete recovery.
     */
    @PostMapping("/verify/signature")
    public ResponseEntity<TokenRecoveryResponse> verifySignature(
            @Valid @RequestBody SignatureVerifyRequest request,
            HttpServletRequest httpRequest) {
        // As on the Lightning path, the submitted signature itself is not logged.
        LOGGER.debug("recovery_verify_signature challenge_id={}", request.challengeId());

        TokenRecoveryResponse response = recoveryPort
                .verifySignature(request.challengeId(), request.signature(),
                        getClientIp(httpRequest))
                .join();

        return ResponseEntity.ok(response);
    }

    private String getClientIp(HttpServletRequest request) {
        // All five handlers derive the client IP through this one call, so changing it changes
        // what the port receives on every endpoint.
        return clientIpResolver.resolve(request);
    }
}
