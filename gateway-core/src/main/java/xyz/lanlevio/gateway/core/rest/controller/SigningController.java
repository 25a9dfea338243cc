package xyz.lanlevio.gateway.core.rest.controller;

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
import xyz.lanlevio.gateway.core.rest.CallerIdentity;
import xyz.lanlevio.gateway.core.rest.exception.PolicyDeniedException;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;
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
 * REST controller for signing operations.
 * <p>
 * Provides HTTP endpoints for:
 * <ul>
 *   <li>Event signing (NIP-01) with policy enforcement</li>
 *   <li>NIP-04 encryption/decryption</li>
 *   <li>NIP-44 encryption/decryption</li>
 *   <li>Payment co-signing (when bunker integration enabled)</li>
 * </ul>
 * </p>
 */
@RestController
@RequestMapping("/api/v1/signing")
@ConditionalOnBean(SignEventWithBunkerUseCase.class)
public class SigningController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SigningController.class);

    /**
     * The whole controller is registered only when a SignEventWithBunkerUseCase bean exists, so
     * this dependency is always available once the controller is created.
     */
    private final SignEventWithBunkerUseCase signEventUseCase;
    private final EncryptMessageUseCase encryptUseCase;
    private final DecryptMessageUseCase decryptUseCase;
    private final BunkerIdentityRepository identityRepository;
    private final AuditLogger auditLogger;
    /**
     * This is an Optional so the controller can be created without a payment port. Every
     * co-signing path must check for presence first.
     */
    private final Optional<PaymentSigningPort> paymentSigningPort;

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
     * Retrieves the identity by name, enforcing both existence and per-caller ownership
     * in a single code path. Returns the identity only if it exists AND belongs to
     * the NIP-98 caller. If it does not (or no NIP-98 caller is present), throws
     * {@link ResourceNotFoundException} — identical to the not-found case, so existence
     * cannot be probed.
     */
    private BunkerIdentity requireOwnedIdentity(String identityName, String operation,
                                                String clientId, String requestId) {
        // The lookup blocks until the repository answers. An unknown name throws here without an
        // audit entry, while the ownership failures below audit first. The client sees the same
        // exception in both cases.
        BunkerIdentity identity = identityRepository.findByKeyName(identityName).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(identityName));

        // A missing or blank NIP-98 pubkey counts as no caller. The attempt is audited as a
        // failure with a null event kind, then answered exactly like an unknown identity.
        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (callerPubkey == null || callerPubkey.isBlank()) {
            // No authenticated caller — cannot own anything.
            LOGGER.warn("signing_denied reason=missing_nip98 operation={} client_id={} identity={} request_id={}",
                    operation, clientId, identityName, requestId);
            auditLogger.logSigningOperation(clientId, requestId, operation, identityName, null, false);
            throw ResourceNotFoundException.identity(identityName);
        }

        String targetPubkey = identity.getPublicKey().toHex();
        // The comparison ignores case, so a caller pubkey in upper- or mixed-case hex still
        // matches the stored key's hex form.
        if (!targetPubkey.equalsIgnoreCase(callerPubkey)) {
            // Identity belongs to another user — same response as not-found to avoid
            // confirming the name as a valid signing identity.
            LOGGER.warn("signing_denied reason=identity_not_owned operation={} client_id={} identity={} caller_pubkey={} request_id={}",
                    operation, clientId, identityName, truncatePubkey(callerPubkey), requestId);
            auditLogger.logSigningOperation(clientId, requestId, operation, identityName, null, false);
            throw ResourceNotFoundException.identity(identityName);
        }
        return identity;
    }

    private static String truncatePubkey(String pubkey) {
        // Keys of 16 characters or fewer, and null, come back unchanged. Longer keys keep the
        // first and last 8 characters. A 64-character hex key becomes 8 + "..." + 8 = 19
        // characters.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }

    /**
     * Signs a Nostr event with the specified identity.
     *
     * @param request   signing request
     * @param requestId correlation ID for request tracing
     * @return signed event
     * @throws PolicyDeniedException if policy denies the operation
     */
    @PostMapping("/sign-event")
    public ResponseEntity<SignEventResponse> signEvent(
            @Valid @RequestBody SignEventRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // The client id is used for log and audit entries only. Access rights come from the NIP-98
        // pubkey checked in requireOwnedIdentity.
        String clientId = CallerIdentity.forLogging();
        LOGGER.info("sign_event_request client_id={} identity={} event_kind={} request_id={}",
                clientId, request.identityName(), request.event().kind(), requestId);

        // Per-caller ownership — also verifies the identity exists.
        BunkerIdentity identity = requireOwnedIdentity(request.identityName(), "sign_event", clientId, requestId);
        // The event's pubkey comes from the stored identity, never from the request. The unsigned
        // event and the response therefore always carry the owner's key.
        String pubkeyHex = identity.getPublicKey().toHex();

        try {
            // A null tag list becomes an empty list. Each inner string list is converted with
            // Tag::of.
            List<Tag> domainTags = request.event().tags() != null
                    ? request.event().tags().stream()
                    .map(Tag::of)
                    .toList()
                    : List.of();

            // Use createUnsigned with optional createdAt
            NostrEvent unsignedEvent;
            // An explicit createdAt is passed through. Without one, the current time in whole
            // seconds is used, because integer division truncates: 1999 ms becomes 1 s.
            long createdAt = request.event().createdAt() != null
                    ? request.event().createdAt()
                    : System.currentTimeMillis() / 1000;
            if (request.event().createdAt() != null) {
                unsignedEvent = NostrEvent.createUnsigned(
                        request.event().kind(),
                        request.event().content() != null ? request.event().content() : "",
                        pubkeyHex,
                        domainTags,
                        request.event().createdAt()
                );
            } else {
                // Use the timestamp chosen above
                unsignedEvent = NostrEvent.createUnsigned(
                        request.event().kind(),
                        request.event().content() != null ? request.event().content() : "",
                        pubkeyHex,
                        domainTags,
                        createdAt
                );
            }

            // Ownership has already been checked, so the use case is only reached for an identity
            // the caller owns. join() blocks the request thread until the signature is ready.
            SigningPort.SignedEventResult result = signEventUseCase
                    .execute(request.identityName(), unsignedEvent)
                    .join();

            // Success is audited only after a signature has come back from the use case.
            auditLogger.logSigningOperation(clientId, requestId, "sign_event", request.identityName(),
                    request.event().kind(), true);

            // The response timestamp is the same createdAt the event was signed with.

            // The response echoes the request's raw tag lists, not the mapped domain tags, and
            // uses an empty list when the request had none.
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
            // A policy denial is recognised only by the text "denied by policy" in the exception
            // message. Only that case is audited as a failure and turned into
            // PolicyDeniedException. Every other exception is rethrown with no audit entry, and so
            // are ownership failures, which throw before this try block.
            if (e.getMessage() != null && e.getMessage().contains("denied by policy")) {
                auditLogger.logSigningOperation(clientId, requestId, "sign_event", request.identityName(),
                        request.event().kind(), false);
                throw PolicyDeniedException.signing(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Encrypts plaintext using the specified algorithm.
     *
     * @param request   encryption request
     * @param requestId correlation ID
     * @return encrypted content
     * @throws PolicyDeniedException if policy denies the operation
     */
    @PostMapping("/encrypt")
    public ResponseEntity<EncryptResponse> encrypt(
            @Valid @RequestBody EncryptRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.forLogging();
        LOGGER.info("encrypt_request client_id={} identity={} algorithm={} request_id={}",
                clientId, request.identityName(), request.algorithm(), requestId);

        // Per-caller ownership — also verifies the identity exists.
        requireOwnedIdentity(request.identityName(), "encrypt", clientId, requestId);

        try {
            // The switch expression over the algorithm has no default. Every algorithm constant
            // needs its own case, for both encryption here and decryption below.
            String ciphertext = switch (request.algorithm()) {
                case NIP04 -> encryptUseCase
                        .encryptNip04(request.identityName(), request.recipientPubkey(), request.plaintext())
                        .join();
                case NIP44 -> encryptUseCase
                        .encryptNip44(request.identityName(), request.recipientPubkey(), request.plaintext())
                        .join();
            };

            auditLogger.logSigningOperation(clientId, requestId, "encrypt", request.identityName(), null, true);

            // The response reports the algorithm the request asked for, alongside the ciphertext.
            EncryptResponse response = new EncryptResponse(ciphertext, request.algorithm());
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("denied by policy")) {
                auditLogger.logSigningOperation(clientId, requestId, "encrypt", request.identityName(), null, false);
                throw PolicyDeniedException.encryption(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Decrypts ciphertext using the specified algorithm.
     *
     * @param request   decryption request
     * @param requestId correlation ID
     * @return decrypted plaintext
     * @throws PolicyDeniedException if policy denies the operation
     */
    @PostMapping("/decrypt")
    public ResponseEntity<DecryptResponse> decrypt(
            @Valid @RequestBody DecryptRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.forLogging();
        LOGGER.info("decrypt_request client_id={} identity={} algorithm={} request_id={}",
                clientId, request.identityName(), request.algorithm(), requestId);

        // Per-caller ownership — also verifies the identity exists.
        requireOwnedIdentity(request.identityName(), "decrypt", clientId, requestId);

        try {
            String plaintext = switch (request.algorithm()) {
                case NIP04 -> decryptUseCase
                        .decryptNip04(request.identityName(), request.senderPubkey(), request.ciphertext())
                        .join();
                case NIP44 -> decryptUseCase
                        .decryptNip44(request.identityName(), request.senderPubkey(), request.ciphertext())
                        .join();
            };

            // A successful decryption is audited with a null event kind, and the plaintext itself
            // is never written to the log or the audit.
            auditLogger.logSigningOperation(clientId, requestId, "decrypt", request.identityName(), null, true);

            DecryptResponse response = new DecryptResponse(plaintext);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("denied by policy")) {
                auditLogger.logSigningOperation(clientId, requestId, "decrypt", request.identityName(), null, false);
                throw PolicyDeniedException.decryption(e.getMessage());
            }
            throw e;
        }
    }

    // ========================================================================
    // Payment Co-Signing (when bunker integration is enabled)
    // ========================================================================

    /**
     * Requests co-signing for a payment operation.
     * <p>
     * Only available when gateway.bunker.mock=false.
     * </p>
     *
     * @param request   co-signing request
     * @param requestId correlation ID
     * @return co-signing response
     * @throws IllegalStateException if co-signing is not enabled
     * @throws PaymentSigningPort.PaymentSigningException if co-signing fails
     */
    @PostMapping("/co-sign")
    public ResponseEntity<CoSignResponse> coSignPayment(
            @Valid @RequestBody CoSignRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // This check comes before logging and the ownership check. When co-signing is disabled, no
        // log line or audit entry is written.
        if (paymentSigningPort.isEmpty()) {
            throw new IllegalStateException(
                    "Payment co-signing is not enabled. Set gateway.bunker.mock=false to enable bunker integration.");
        }

        String clientId = CallerIdentity.forLogging();
        LOGGER.info("payment_cosign_request client_id={} key_name={} amount_sats={} request_id={}",
                clientId, request.keyName(), request.amountSats(), requestId);

        // The request's keyName is treated as a bunker identity name. Only its owner may ask for a
        // co-signature.
        requireOwnedIdentity(request.keyName(), "payment_cosign", clientId, requestId);

        try {
            CoSignResponse response;
            try {
                response = paymentSigningPort.get().requestCoSign(request).join();
            } catch (CompletionException e) {
                // join() wraps the port's failure; the catch below handles the PaymentSigningException inside.
                throw e.getCause() instanceof PaymentSigningPort.PaymentSigningException cause ? cause : e;
            }
            auditLogger.logWalletOperation(clientId, requestId, "payment_cosign", request.amountSats(),
                    "sat", true);
            return ResponseEntity.ok(response);
        } catch (PaymentSigningPort.PaymentSigningException e) {
            auditLogger.logWalletOperation(clientId, requestId, "payment_cosign_failed", request.amountSats(),
                    "sat", false);
            LOGGER.error("payment_cosign_failed client_id={} key_name={} amount_sats={} reason={} error={}",
                    clientId, request.keyName(), request.amountSats(), e.getReason(), e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the payment co-signing threshold information.
     * <p>
     * This endpoint can be called regardless of whether bunker integration is enabled.
     * When disabled, returns {@link PaymentThresholdInfo#disabled()}.
     * </p>
     *
     * @return threshold information
     */
    @GetMapping("/payment-threshold")
    public ResponseEntity<PaymentThresholdInfo> getPaymentThreshold() {
        LOGGER.debug("payment_threshold_request");

        // Without a payment port the endpoint still answers, returning the disabled threshold info
        // instead of an error.
        PaymentThresholdInfo info = paymentSigningPort
                .map(PaymentSigningPort::getThresholdInfo)
                .orElse(PaymentThresholdInfo.disabled());

        return ResponseEntity.ok(info);
    }

    /**
     * Checks if a specific amount requires co-signing.
     * <p>
     * Helper endpoint to check before initiating a payment operation.
     * </p>
     *
     * @param amountSats amount to check in satoshis
     * @return whether co-signing would be required
     */
    @GetMapping("/requires-cosign")
    public ResponseEntity<RequiresCoSignResponse> requiresCoSign(
            @RequestParam("amount") long amountSats) {
        LOGGER.debug("payment_requires_cosign_check amount_sats={}", amountSats);

        // With no payment port, requiresCoSign is always false and the threshold reported is
        // Long.MAX_VALUE. Every amount therefore reads as below the threshold.
        boolean requires = paymentSigningPort
                .map(port -> port.requiresCoSign(amountSats))
                .orElse(false);

        long threshold = paymentSigningPort
                .map(port -> port.getThresholdInfo().largePaymentThresholdSats())
                .orElse(Long.MAX_VALUE);

        return ResponseEntity.ok(new RequiresCoSignResponse(amountSats, requires, threshold));
    }

    /**
     * Response for co-signing requirement check.
     *
     * @param amountSats           the amount checked
     * @param requiresCoSign       whether co-signing is needed
     * @param thresholdSats        the threshold amount (Long.MAX_VALUE if disabled)
     */
    public record RequiresCoSignResponse(
            long amountSats,
            boolean requiresCoSign,
            long thresholdSats
    ) {}
}
