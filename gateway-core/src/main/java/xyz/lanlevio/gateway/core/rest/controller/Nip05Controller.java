package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.validation.Valid;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.nip05.CreateNip05Request;
import xyz.lanlevio.gateway.api.dto.nip05.Nip05AvailabilityResponse;
import xyz.lanlevio.gateway.api.dto.nip05.Nip05LookupResponse;
import xyz.lanlevio.gateway.api.dto.nip05.Nip05Response;
import xyz.lanlevio.gateway.core.bottin.BottinRecordClient;
import xyz.lanlevio.gateway.core.config.BottinProperties;
import xyz.lanlevio.gateway.core.rest.CallerIdentity;
import xyz.lanlevio.gateway.core.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.application.usecases.nip05.CheckNip05AvailabilityUseCase;
import xyz.lanlevio.identity.application.usecases.nip05.CreateNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.DeleteNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.LookupNip05UseCase;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * REST Controller for NIP-05 identity management.
 *
 * <p>This controller is a thin translation layer that uses use cases to:</p>
 * <ul>
 *   <li>Create new NIP-05 identity records</li>
 *   <li>Check NIP-05 identifier availability</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/nip05")
public class Nip05Controller {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip05Controller.class);

    private final CreateNip05UseCase createNip05UseCase;
    private final CheckNip05AvailabilityUseCase checkAvailabilityUseCase;
    private final LookupNip05UseCase lookupUseCase;
    private final DeleteNip05UseCase deleteUseCase;
    // Nullable: only used in key_name mode, which also requires createNip05UseCase
    private final BunkerConnectionPort connectionPort;
    private final AuditLogger auditLogger;
    private final BottinRecordClient bottinRecordClient;
    private final BottinProperties bottinProperties;

    // POST /api/v1/nip05 supports two modes:
    //   key_name mode: gateway resolves key via connectionPort, runs the create use case, then
    //                  writes the key's pubkey → username@domain record to Bottin
    //   pubkey mode:   optional `pubkey` request field; caller already knows their
    //                  pubkey and wants the Bottin server to record a specific
    //                  `pubkey → username@domain` mapping.
    //
    // Both modes require a NIP-98 auth token and validate ownership.
    public Nip05Controller(ObjectProvider<CreateNip05UseCase> createNip05UseCase,
                           ObjectProvider<CheckNip05AvailabilityUseCase> checkAvailabilityUseCase,
                           ObjectProvider<LookupNip05UseCase> lookupUseCase,
                           ObjectProvider<DeleteNip05UseCase> deleteUseCase,
                           ObjectProvider<BunkerConnectionPort> connectionPort,
                           AuditLogger auditLogger,
                           BottinRecordClient bottinRecordClient,
                           BottinProperties bottinProperties) {
        this.createNip05UseCase = createNip05UseCase.getIfAvailable();
        this.checkAvailabilityUseCase = checkAvailabilityUseCase.getIfAvailable();
        this.lookupUseCase = lookupUseCase.getIfAvailable();
        this.deleteUseCase = deleteUseCase.getIfAvailable();
        this.connectionPort = connectionPort.getIfAvailable();
        this.auditLogger = auditLogger;
        this.bottinRecordClient = bottinRecordClient;
        this.bottinProperties = bottinProperties;
    }

    /**
     * Create a new NIP-05 identity record.
     *
     * <p>Two modes:</p>
     * <ul>
     *   <li><b>Mode A (caller's own key)</b>: {@code pubkey} is omitted. The key named in
     *       the request is resolved from the bunker and its pubkey must match the
     *       caller's NIP-98 signing pubkey.</li>
     *   <li><b>Mode B (caller proves identity)</b>: {@code pubkey} is set to the
     *       caller's own hex pubkey. NIP-98 auth is still required; the header pubkey
     *       must match the request {@code pubkey} field. No bunker connection needed.</li>
     * </ul>
     *
     * <p>A NIP-98 authenticated caller is required.</p>
     *
     * @param request the creation request containing username and key name
     * @return 201 Created with the NIP-05 record
     */
    @PostMapping
    public ResponseEntity<Nip05Response> createNip05(
            @Valid @RequestBody CreateNip05Request request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.forLogging();
        String effectiveDomain = (request.domain() != null && !request.domain().isBlank())
                ? request.domain()
                : bottinProperties.getDefaultDomain();
        String nip05 = request.username() + "@" + effectiveDomain;

        // Extract caller pubkey from SecurityContext (set by NIP-98 filter)
        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (callerPubkey == null || callerPubkey.isBlank()) {
            LOGGER.warn("create_nip05_denied reason=missing_nip98 client_id={} nip05={} request_id={}",
                    clientId, nip05, requestId);
            auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // Mode B: pubkey in request body — caller proves identity, bunker not needed
        if (request.isRawPubkeyMode()) {
            return createNip05ForPubkey(request, callerPubkey, effectiveDomain, nip05, clientId, requestId);
        }

        // Mode A: key_name mode — gateway resolves key via bunker to verify ownership
        if (createNip05UseCase == null || connectionPort == null) {
            LOGGER.warn("create_nip05_unavailable reason=bunker_not_wired mode=key_name client_id={} nip05={} request_id={}",
                    clientId, nip05, requestId);
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).build();
        }

        LOGGER.info("create_nip05_request client_id={} caller_pubkey={} nip05={} key_name={} request_id={}",
                clientId, truncatePubkey(callerPubkey), nip05, request.keyName(), requestId);

        try {
            // Resolve key → pubkey for ownership check
            String targetPubkey = resolveKeyPubkeyHex(request.keyName());

            if (!targetPubkey.equalsIgnoreCase(callerPubkey)) {
                LOGGER.warn("create_nip05_denied reason=pubkey_mismatch client_id={} nip05={} " +
                                "caller_pubkey={} target_pubkey={} request_id={}",
                        clientId, nip05, truncatePubkey(callerPubkey), truncatePubkey(targetPubkey), requestId);
                auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            }

            // Execute use case
            CreateNip05UseCase.Request useCaseRequest = new CreateNip05UseCase.Request(
                    request.keyName(),
                    request.username(),
                    effectiveDomain,
                    request.relays() != null ? request.relays() : List.of()
            );

            CreateNip05UseCase.Response result = createNip05UseCase.execute(useCaseRequest).join();
            bottinRecordClient.createRecord(request.username(), effectiveDomain, targetPubkey,
                    useCaseRequest.relays());
            auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, true);

            Nip05Response response = Nip05Response.of(
                    result.record().getUsername(),
                    result.record().getDomain(),
                    result.npub(),
                    result.record().getPublicKey().toHex(),
                    result.record().getRelays(),
                    result.record().getCreatedAt()
            );
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (Exception e) {
            Throwable cause = unwrapException(e);
            if (cause instanceof Nip05AlreadyExistsException) {
                auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
                throw ResourceAlreadyExistsException.of("NIP-05", nip05);
            }
            if (cause instanceof KeyNotFoundException) {
                auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
                throw ResourceNotFoundException.of("Key", request.keyName());
            }
            throw e;
        }
    }

    @GetMapping("/check")
    public ResponseEntity<Nip05AvailabilityResponse> checkAvailability(
            @RequestParam("nip05") String nip05) {

        LOGGER.debug("check_nip05_availability nip05={}", nip05);

        if (checkAvailabilityUseCase == null) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).build();
        }

        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        CheckNip05AvailabilityUseCase.Response result = checkAvailabilityUseCase
                .execute(new CheckNip05AvailabilityUseCase.Request(nip05))
                .join();

        return ResponseEntity.ok(new Nip05AvailabilityResponse(result.nip05(), result.available()));
    }

    @GetMapping("/lookup")
    public ResponseEntity<Nip05LookupResponse> lookupByNip05(
            @RequestParam("nip05") String nip05) {

        LOGGER.debug("lookup_nip05 nip05={}", nip05);

        if (lookupUseCase == null) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).build();
        }

        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        LookupNip05UseCase.Response result = lookupUseCase
                .execute(new LookupNip05UseCase.Request(nip05))
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05", nip05));

        return ResponseEntity.ok(Nip05LookupResponse.of(
                result.nip05(),
                result.npub(),
                result.hexPubkey(),
                result.relays()
        ));
    }

    /**
     * Delete an existing NIP-05 record.
     *
     * @param nip05 the NIP-05 identifier to delete (query param)
     * @return 204 No Content on success, 404 if not found
     */
    @DeleteMapping
    public ResponseEntity<Void> deleteNip05(
            @RequestParam("nip05") String nip05,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.forLogging();

        LOGGER.info("delete_nip05_request client_id={} nip05={} request_id={}", clientId, nip05, requestId);

        if (deleteUseCase == null) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).build();
        }

        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        // Extract caller pubkey from SecurityContext (set by NIP-98 filter)
        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (callerPubkey == null || callerPubkey.isBlank()) {
            LOGGER.warn("delete_nip05_denied reason=missing_nip98 client_id={} nip05={} request_id={}",
                    clientId, nip05, requestId);
            auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, false);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        if (lookupUseCase == null) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).build();
        }

        Optional<LookupNip05UseCase.Response> existing = lookupUseCase
                .execute(new LookupNip05UseCase.Request(nip05))
                .join();
        if (existing.isEmpty()) {
            auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, false);
            throw ResourceNotFoundException.of("NIP-05", nip05);
        }
        String ownerPubkey = existing.get().hexPubkey();
        if (ownerPubkey == null || !callerPubkey.equalsIgnoreCase(ownerPubkey)) {
            LOGGER.warn("delete_nip05_denied reason=pubkey_mismatch client_id={} nip05={} " +
                            "caller_pubkey={} target_pubkey={} request_id={}",
                    clientId, nip05, truncatePubkey(callerPubkey), truncatePubkey(ownerPubkey), requestId);
            auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, false);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        DeleteNip05UseCase.Response result = deleteUseCase
                .execute(new DeleteNip05UseCase.Request(nip05))
                .join();

        if (!result.deleted()) {
            auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, false);
            throw ResourceNotFoundException.of("NIP-05", nip05);
        }

        auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, true);
        return ResponseEntity.noContent().build();
    }

    /**
     * Raw-pubkey registration: proxy a (pubkey → name@domain) record to Bottin.
     *
     * <p>Ownership is proven by the NIP-98 Authorization header alone. The request
     * {@code pubkey} must match the caller's NIP-98 pubkey — this is enforced here.</p>
     */
    private ResponseEntity<Nip05Response> createNip05ForPubkey(
            CreateNip05Request request,
            String callerPubkey,
            String domain,
            String nip05,
            String clientId,
            String requestId)
    {
        String pubkey = request.pubkey().toLowerCase();

        // pubkey mode: verify the pubkey in the body matches the NIP-98 signer
        if (!pubkey.equalsIgnoreCase(callerPubkey)) {
            LOGGER.warn("create_nip05_denied reason=pubkey_mismatch mode=raw client_id={} nip05={} " +
                            "caller_pubkey={} target_pubkey={} request_id={}",
                    clientId, nip05, truncatePubkey(callerPubkey), truncatePubkey(pubkey), requestId);
            auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        LOGGER.info("create_nip05_request mode=raw client_id={} caller_pubkey={} nip05={} request_id={}",
                clientId, truncatePubkey(callerPubkey), nip05, requestId);

        List<String> relays = request.relays() != null ? request.relays() : List.of();

        try {
            bottinRecordClient.createRecord(request.username(), domain, pubkey, relays);
        } catch (Nip05AlreadyExistsException e) {
            auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
            throw ResourceAlreadyExistsException.of("NIP-05", nip05);
        }

        auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, true);
        Nip05Response response = Nip05Response.of(
                request.username(),
                domain,
                toNpub(pubkey),
                pubkey,
                relays,
                Instant.now()
        );
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    private static String toNpub(String pubkeyHex) {
        try {
            return Bech32.toBech32(Bech32Prefix.NPUB, pubkeyHex);
        } catch (Exception e) {
            LOGGER.warn("npub_conversion_failed error={}", e.getMessage());
            return pubkeyHex;
        }
    }

    /** Resolve a bunker key name to its hex pubkey by querying the connection port. */
    private String resolveKeyPubkeyHex(String keyName) {
        BunkerIdentity identity = connectionPort.getKey(keyName)
                .join()
                .orElseThrow(() -> new KeyNotFoundException(keyName));
        return identity.getPublicKey().toHex();
    }

    private static String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }

    private Throwable unwrapException(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
