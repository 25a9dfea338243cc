package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.payment.CoSignRequest;
import xyz.lanlevio.gateway.api.dto.payment.CoSignResponse;
import xyz.lanlevio.gateway.api.dto.payment.PaymentThresholdInfo;
import xyz.lanlevio.gateway.api.dto.signing.DecryptRequest;
import xyz.lanlevio.gateway.api.dto.signing.DecryptResponse;
import xyz.lanlevio.gateway.api.dto.signing.EncryptRequest;
import xyz.lanlevio.gateway.api.dto.signing.EncryptResponse;
import xyz.lanlevio.gateway.api.dto.signing.SignEventRequest;
import xyz.lanlevio.gateway.api.dto.signing.SignEventResponse;
import xyz.lanlevio.gateway.api.port.PaymentSigningPort;
import xyz.lanlevio.gateway.rest.exception.PolicyDeniedException;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.application.usecases.bunker.DecryptMessageUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.EncryptMessageUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.SignEventWithBunkerUseCase;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;

/**
 * REST controller for remote signing and encryption operations.
 *
 * <p>Provides endpoints for:
 * <ul>
 *   <li>Signing Nostr events</li>
 *   <li>NIP-04 encryption/decryption</li>
 *   <li>NIP-44 encryption/decryption</li>
 * </ul>
 *
 */
@RestController
@RequestMapping("/api/v1/signing")
@ConditionalOnBean(SignEventWithBunkerUseCase.class)
public class SigningController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SigningController.class);

    private final SignEventWithBunkerUseCase signEventUseCase;
    private final EncryptMessageUseCase encryptUseCase;
    private final DecryptMessageUseCase decryptUseCase;
    private final BunkerIdentityRepository identityRepository;
    private final AuditLogger auditLogger;
    private final Optional<PaymentSigningPort> paymentSigningPort;

    /**
     * Creates a SigningController with the required use cases.
     *
     * @param signEventUseCase the signing use case
     * @param encryptUseCase the encryption use case
     * @param decryptUseCase the decryption use case
     * @param identityRepository the identity repository
     * @param auditLogger the audit logger
     * @param paymentSigningPort optional payment signing port for co-signing large payments
     */
    public SigningController(
            SignEventWithBunkerUseCase signEventUseCase,
            EncryptMessageUseCase encryptUseCase,
            DecryptMessageUseCase decryptUseCase,
            BunkerIdentityRepository identityRepository,
            AuditLogger auditLogger,
            Optional<PaymentSigningPort> paymentSigningPort) {
        this.signEventUseCase = signEventUseCase;
        this.encryptUseCase = encryptUseCase;
        this.decryptUseCase = decryptUseCase;
        this.identityRepository = identityRepository;
        this.auditLogger = auditLogger;
        this.paymentSigningPort = paymentSigningPort;
    }

    /**
     * Signs a Nostr event.
     *
     * @param request the signing request
     * @param requestId optional request ID for tracing
     * @return the signed event
     */
    @PostMapping("/sign-event")
    public ResponseEntity<SignEventResponse> signEvent(
            @Valid @RequestBody SignEventRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("sign_event_request client_id={} identity={} event_kind={} request_id={}",
                clientId, request.identityName(), request.event().kind(), requestId);

        // Look up the identity to get its public key
        BunkerIdentity identity = identityRepository.findByKeyName(request.identityName()).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(request.identityName()));

        String pubkeyHex = identity.getPublicKey().toHex();

        try {
            // Convert raw tag lists to domain Tags
            List<Tag> domainTags = request.event().tags() != null
                    ? request.event().tags().stream()
                            .map(Tag::of)
                            .toList()
                    : List.of();

            // Build the unsigned event with pubkey and tags
            // Use createdAt from request if provided, otherwise the current time
            long createdAt = request.event().createdAt() != null
                    ? request.event().createdAt()
                    : System.currentTimeMillis() / 1000;

            NostrEvent unsignedEvent = request.event().createdAt() != null
                    ? NostrEvent.createUnsigned(
                            request.event().kind(),
                            request.event().content() != null ? request.event().content() : "",
                            pubkeyHex,
                            domainTags,
                            request.event().createdAt())
                    : NostrEvent.createUnsigned(
                            request.event().kind(),
                            request.event().content() != null ? request.event().content() : "",
                            pubkeyHex,
                            domainTags,
                            createdAt);

            // Sign the event
            SigningPort.SignedEventResult result = signEventUseCase.execute(
                    request.identityName(), unsignedEvent).join();

            auditLogger.logSigningOperation(clientId, requestId, "sign_event",
                    request.identityName(), request.event().kind(), true);

            // Build response using API types
            List<List<String>> responseTags = request.event().tags() != null
                    ? request.event().tags()
                    : List.of();

            SignEventResponse.SignedEvent signedEvent = new SignEventResponse.SignedEvent(
                    result.eventId(),
                    pubkeyHex,
                    request.event().kind(),
                    request.event().content() != null ? request.event().content() : "",
                    responseTags,
                    createdAt,
                    result.signature()
            );

            return ResponseEntity.ok(new SignEventResponse(signedEvent));

        } catch (Exception e) {
            // Check if this is a policy denial
            if (e.getMessage() != null && e.getMessage().contains("denied by policy")) {
                auditLogger.logSigningOperation(clientId, requestId, "sign_event",
                        request.identityName(), request.event().kind(), false);
                throw PolicyDeniedException.signing(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Encrypts a message for a recipient.
     *
     * @param request the encryption request
     * @param requestId optional request ID for tracing
     * @return the encrypted message
     */
    @PostMapping("/encrypt")
    public ResponseEntity<EncryptResponse> encrypt(
            @Valid @RequestBody EncryptRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("encrypt_request client_id={} identity={} algorithm={} request_id={}",
                clientId, request.identityName(), request.algorithm(), requestId);

        // Verify the identity exists
        identityRepository.findByKeyName(request.identityName()).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(request.identityName()));

        try {
            String ciphertext = switch (request.algorithm()) {
                case NIP04 -> encryptUseCase.encryptNip04(
                        request.identityName(),
                        request.recipientPubkey(),
                        request.plaintext()
                ).join();
                case NIP44 -> encryptUseCase.encryptNip44(
                        request.identityName(),
                        request.recipientPubkey(),
                        request.plaintext()
                ).join();
            };

            auditLogger.logSigningOperation(clientId, requestId, "encrypt",
                    request.identityName(), null, true);

            return ResponseEntity.ok(new EncryptResponse(
                    ciphertext,
                    request.algorithm()
            ));

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("denied by policy")) {
                auditLogger.logSigningOperation(clientId, requestId, "encrypt",
                        request.identityName(), null, false);
                throw PolicyDeniedException.encryption(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Decrypts a message from a sender.
     *
     * @param request the decryption request
     * @param requestId optional request ID for tracing
     * @return the decrypted plaintext
     */
    @PostMapping("/decrypt")
    public ResponseEntity<DecryptResponse> decrypt(
            @Valid @RequestBody DecryptRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("decrypt_request client_id={} identity={} algorithm={} request_id={}",
                clientId, request.identityName(), request.algorithm(), requestId);

        // Verify the identity exists
        identityRepository.findByKeyName(request.identityName()).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(request.identityName()));

        try {
            String plaintext = switch (request.algorithm()) {
                case NIP04 -> decryptUseCase.decryptNip04(
                        request.identityName(),
                        request.senderPubkey(),
                        request.ciphertext()
                ).join();
                case NIP44 -> decryptUseCase.decryptNip44(
                        request.identityName(),
                        request.senderPubkey(),
                        request.ciphertext()
                ).join();
            };

            auditLogger.logSigningOperation(clientId, requestId, "decrypt",
                    request.identityName(), null, true);

            return ResponseEntity.ok(new DecryptResponse(plaintext));

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("denied by policy")) {
                auditLogger.logSigningOperation(clientId, requestId, "decrypt",
                        request.identityName(), null, false);
                throw PolicyDeniedException.decryption(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Co-signs a large Lightning payment.
     *
     * <p>This endpoint requests a co-signature from the remote signer for the
     * given payment.
     *
     * <p>Requirements:
     * <ul>
     *   <li>Bunker mode must be enabled (gateway.bunker.mock=false)</li>
     *   <li>Payment signing port must be configured and available</li>
     * </ul>
     *
     * @param request the co-signing request
     * @param requestId optional request ID for tracing
     * @return the co-sign response with signature if successful
     * @throws IllegalStateException if payment co-signing is not enabled
     * @throws xyz.lanlevio.gateway.api.port.PaymentSigningPort.PaymentSigningException if co-signing fails
     */
    @PostMapping("/co-sign")
    public ResponseEntity<CoSignResponse> coSignPayment(
            @Valid @RequestBody CoSignRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        if (paymentSigningPort.isEmpty()) {
            throw new IllegalStateException(
                    "Payment co-signing is not enabled. Set gateway.bunker.mock=false to enable bunker integration.");
        }

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("payment_cosign_request client_id={} key_name={} amount_sats={} request_id={}",
                clientId, request.keyName(), request.amountSats(), requestId);

        try {
            CoSignResponse response;
            try {
                response = paymentSigningPort.get().requestCoSign(request).join();
            } catch (CompletionException ce) {
                if (ce.getCause() instanceof PaymentSigningPort.PaymentSigningException pse) {
                    throw pse;
                }
                throw ce;
            }

            auditLogger.logWalletOperation(clientId, requestId, "payment_cosign",
                    request.amountSats(), "sat", true);

            return ResponseEntity.ok(response);

        } catch (PaymentSigningPort.PaymentSigningException e) {
            auditLogger.logWalletOperation(clientId, requestId, "payment_cosign_failed",
                    request.amountSats(), "sat", false);

            LOGGER.error("payment_cosign_failed client_id={} key_name={} amount_sats={} reason={} error={}",
                    clientId, request.keyName(), request.amountSats(), e.getReason(), e.getMessage());

            throw e;
        }
    }

    /**
     * Returns the payment threshold information.
     *
     * <p>Clients can query this endpoint to determine whether co-signing is available
     * and what threshold applies for large payments.
     *
     * @return the payment threshold info, or disabled status if co-signing unavailable
     */
    @GetMapping("/payment-threshold")
    public ResponseEntity<PaymentThresholdInfo> getPaymentThreshold() {
        LOGGER.debug("payment_threshold_request");

        PaymentThresholdInfo info = paymentSigningPort
                .map(PaymentSigningPort::getThresholdInfo)
                .orElse(PaymentThresholdInfo.disabled());

        return ResponseEntity.ok(info);
    }

    /**
     * Checks if a payment amount requires co-signing.
     *
     * <p>This is a convenience endpoint for clients to pre-check if the threshold
     * is exceeded before initiating a payment flow.
     *
     * @param amountSats the payment amount in satoshis
     * @return whether co-signing is required
     */
    @GetMapping("/requires-cosign")
    public ResponseEntity<RequiresCoSignResponse> requiresCoSign(
            @RequestParam("amount") long amountSats) {
        LOGGER.debug("payment_requires_cosign_check amount_sats={}", amountSats);

        boolean requires = paymentSigningPort
                .map(port -> port.requiresCoSign(amountSats))
                .orElse(false);

        long threshold = paymentSigningPort
                .map(port -> port.getThresholdInfo().largePaymentThresholdSats())
                .orElse(Long.MAX_VALUE);

        return ResponseEntity.ok(new RequiresCoSignResponse(amountSats, requires, threshold));
    }

    /**
     * Response for the requires-cosign check endpoint.
     *
     * @param amountSats the queried payment amount
     * @param requiresCoSign whether co-signing is required
     * @param thresholdSats the current threshold
     */
    public record RequiresCoSignResponse(
            long amountSats,
            boolean requiresCoSign,
            long thresholdSats
    ) {
    }
}
