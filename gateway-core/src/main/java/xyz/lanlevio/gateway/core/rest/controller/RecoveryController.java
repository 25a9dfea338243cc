package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import xyz.lanlevio.gateway.core.config.GatewayPathRateLimitProperties;
import xyz.lanlevio.gateway.security.filter.ClientIpResolver;

/**
 * REST controller for token recovery operations.
 *
 * <p>Endpoints:</p>
 * <ul>
 *   <li>POST /api/v1/accounts/recovery/init - Start recovery process</li>
 *   <li>POST /api/v1/accounts/recovery/challenge/lightning - Create Lightning challenge</li>
 *   <li>POST /api/v1/accounts/recovery/challenge/signature - Create signature challenge</li>
 *   <li>POST /api/v1/accounts/recovery/verify/lightning - Verify Lightning payment</li>
 *   <li>POST /api/v1/accounts/recovery/verify/signature - Verify Nostr signature</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/accounts/recovery")
@ConditionalOnBean(TokenRecoveryPort.class)
public class RecoveryController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryController.class);

    /**
     * Injected once through the constructor and shared by all requests.
     */
    private final TokenRecoveryPort recoveryPort;

    private final ClientIpResolver clientIpResolver;

    /**
     * Create controller with recovery port.
     *
     * @param recoveryPort token recovery service
     * @param pathRateLimitProperties trusted proxy count, the same the rate-limit filters use
     */
    public RecoveryController(TokenRecoveryPort recoveryPort,
                              GatewayPathRateLimitProperties pathRateLimitProperties) {
        this.recoveryPort = recoveryPort;
        this.clientIpResolver = new ClientIpResolver(pathRateLimitProperties.getTrustedProxyCount());
    }

    /**
     * Initiate recovery process for a NIP-05 identifier.
     *
     * <p>POST /api/v1/accounts/recovery/init</p>
     *
     * @param request    init request with NIP-05
     * @param httpRequest HTTP servlet request (for IP)
     * @return 200 OK with available methods
     */
    @PostMapping("/init")
    public ResponseEntity<RecoveryInitResponse> initiateRecovery(
            @Valid @RequestBody RecoveryInitRequest request,
            HttpServletRequest httpRequest) {
        // At debug level only the identifier is logged; the client IP goes to the service, not the
        // log.
        LOGGER.debug("recovery_init nip05={}", request.nip05());

        // join() blocks the request thread until the asynchronous service call finishes. A failure
        // inside the service comes out here wrapped in a CompletionException, so error handling
        // has to unwrap it to reach the original exception.
        RecoveryInitResponse response = recoveryPort.initiateRecovery(
                request.nip05(),
                getClientIp(httpRequest)
        ).join();

        return ResponseEntity.ok(response);
    }

    /**
     * Create a Lightning invoice for recovery payment.
     *
     * <p>POST /api/v1/accounts/recovery/challenge/lightning</p>
     *
     * @param request    challenge request with NIP-05
     * @param httpRequest HTTP servlet request (for IP)
     * @return 200 OK with Lightning invoice
     */
    @PostMapping("/challenge/lightning")
    public ResponseEntity<LightningChallengeResponse> createLightningChallenge(
            @Valid @RequestBody ChallengeRequest request,
            HttpServletRequest httpRequest) {
        LOGGER.debug("recovery_challenge_lightning nip05={}", request.nip05());

        LightningChallengeResponse response = recoveryPort.createLightningChallenge(
                request.nip05(),
                getClientIp(httpRequest)
        ).join();

        return ResponseEntity.ok(response);
    }

    /**
     * Create a signature challenge for Nostr key proof.
     *
     * <p>POST /api/v1/accounts/recovery/challenge/signature</p>
     *
     * @param request    challenge request with NIP-05
     * @param httpRequest HTTP servlet request (for IP)
     * @return 200 OK with message to sign
     */
    @PostMapping("/challenge/signature")
    public ResponseEntity<SignatureChallengeResponse> createSignatureChallenge(
            @Valid @RequestBody ChallengeRequest request,
            HttpServletRequest httpRequest) {
        LOGGER.debug("recovery_challenge_signature nip05={}", request.nip05());

        SignatureChallengeResponse response = recoveryPort.createSignatureChallenge(
                request.nip05(),
                getClientIp(httpRequest)
        ).join();

        return ResponseEntity.ok(response);
    }

    /**
     * Verify Lightning payment and issue new token.
     *
     * <p>POST /api/v1/accounts/recovery/verify/lightning</p>
     *
     * @param request    verification request with challenge_id and preimage
     * @param httpRequest HTTP servlet request (for IP)
     * @return 200 OK with new bunker URI
     */
    @PostMapping("/verify/lightning")
    public ResponseEntity<TokenRecoveryResponse> verifyLightning(
            @Valid @RequestBody LightningVerifyRequest request,
            HttpServletRequest httpRequest) {
        // Only the challenge id is logged, and the preimage stays out of the log. The signature
        // endpoint below follows the same rule.
        LOGGER.debug("recovery_verify_lightning challenge_id={}", request.challengeId());

        TokenRecoveryResponse response = recoveryPort.verifyLightningPayment(
                request.challengeId(),
                request.preimage(),
                getClientIp(httpRequest)
        ).join();

        return ResponseEntity.ok(response);
    }

    /**
     * Verify Nostr signature and issue new token.
     *
     * <p>POST /api/v1/accounts/recovery/verify/signature</p>
     *
     * @param request    verification request with challenge_id and signature
     * @param httpRequest HTTP servlet request (for IP)
     * @return 200 OK with new bunker URI
     */
    @PostMapping("/verify/signature")
    public ResponseEntity<TokenRecoveryResponse> verifySignature(
            @Valid @RequestBody SignatureVerifyRequest request,
            HttpServletRequest httpRequest) {
        LOGGER.debug("recovery_verify_signature challenge_id={}", request.challengeId());

        TokenRecoveryResponse response = recoveryPort.verifySignature(
                request.challengeId(),
                request.signature(),
                getClientIp(httpRequest)
        ).join();

        return ResponseEntity.ok(response);
    }

    /**
     * Extract client IP address from request.
     *
     * <p>Reads X-Forwarded-For only as far as the configured trusted proxies wrote it
     * ({@code gateway.security.path-rate-limit.trusted-proxy-count}), else uses the remote
     * address.</p>
     *
     * @param request HTTP servlet request
     * @return client IP address
     */
    private String getClientIp(HttpServletRequest request) {
        return clientIpResolver.resolve(request);
    }
}
