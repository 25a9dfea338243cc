package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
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
import xyz.lanlevio.gateway.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;
import xyz.lanlevio.identity.application.usecases.nip05.CheckNip05AvailabilityUseCase;
import xyz.lanlevio.identity.application.usecases.nip05.CreateNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.DeleteNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.LookupNip05UseCase;

/**
 * REST controller for NIP-05 management.
 *
 * <p>Provides endpoints for creating and managing NIP-05 identifiers.
 *
 * <h3>Security:</h3>
 * <ul>
 *   <li>NIP-05 create and delete operations are audited</li>
 * </ul>
 *
 * @see CreateNip05Request
 * @see Nip05Response
 */
@RestController
@RequestMapping("/api/v1/nip05")
@ConditionalOnBean(CreateNip05UseCase.class)
public class Nip05Controller {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip05Controller.class);

    /**
     * The whole controller is registered only when a CreateNip05UseCase bean exists, so these
     * endpoints are absent without it.
     */
    private final CreateNip05UseCase createNip05UseCase;
    private final CheckNip05AvailabilityUseCase checkAvailabilityUseCase;
    private final LookupNip05UseCase lookupUseCase;
    private final DeleteNip05UseCase deleteUseCase;
    private final AuditLogger auditLogger;

    /**
     * Creates a new Nip05Controller.
     *
     * @param createNip05UseCase       the use case for creating NIP-05 identifiers
     * @param checkAvailabilityUseCase the use case for checking availability
     * @param lookupUseCase            the use case for looking up NIP-05 identifiers
     * @param deleteUseCase            the use case for deleting NIP-05 identifiers
     * @param auditLogger              the security audit logger
     */
    public Nip05Controller(
            CreateNip05UseCase createNip05UseCase,
            CheckNip05AvailabilityUseCase checkAvailabilityUseCase,
            LookupNip05UseCase lookupUseCase,
            DeleteNip05UseCase deleteUseCase,
            AuditLogger auditLogger) {
        this.createNip05UseCase = createNip05UseCase;
        this.checkAvailabilityUseCase = checkAvailabilityUseCase;
        this.lookupUseCase = lookupUseCase;
        this.deleteUseCase = deleteUseCase;
        this.auditLogger = auditLogger;
    }

    /**
     * Creates a NIP-05 identifier.
     *
     * <p>Creates a new NIP-05 identifier mapping a username@domain to a public key.
     * Optionally includes relay hints.
     *
     * @param request   the creation request
     * @param requestId optional request correlation ID
     * @return the created NIP-05 record
     */
    @PostMapping
    public ResponseEntity<Nip05Response> createNip05(
            @Valid @RequestBody CreateNip05Request request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        // The combined identifier is used only for logging, auditing and error messages. For
        // example, username "name" and domain "host" give "name@host".
        String nip05 = request.username() + "@" + request.domain();
        LOGGER.info("create_nip05_request client_id={} nip05={} key_name={} request_id={}",
                clientId, nip05, request.keyName(), requestId);

        try {
            // A null relay list is replaced with an empty one, so the use case never receives null
            // relays.
            var result = createNip05UseCase.execute(
                    new CreateNip05UseCase.Request(
                            request.keyName(),
                            request.username(),
                            request.domain(),
                            request.relays() != null ? request.relays() : List.of()
                    )
            ).join();

            // A success is audited before the response is built. The two known failures below are
            // audited as failed.
            auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, true);

            // The hex key comes from the stored record, while the npub is taken from the use case
            // result instead of being re-encoded here.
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
            // join() wraps failures in CompletionException, so the type checks must look at the
            // innermost cause, not at e itself.
            Throwable cause = unwrapException(e);
            if (cause instanceof Nip05AlreadyExistsException) {
                auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
                throw ResourceAlreadyExistsException.of("NIP-05", nip05);
            }
            if (cause instanceof KeyNotFoundException) {
                auditLogger.logIdentityOperation(clientId, requestId, "create_nip05", nip05, false);
                throw ResourceNotFoundException.of("Key", request.keyName());
            }
            // Failures other than a duplicate identifier or a missing key are rethrown unchanged
            // and are not audited.
            throw e;
        }
    }

    /**
     * Checks if a NIP-05 identifier is available.
     *
     * <p>Verifies whether the specified username@domain combination
     * can be registered.
     *
     * @param nip05 the NIP-05 identifier to check (username@domain)
     * @return availability status
     */
    @GetMapping("/check")
    public ResponseEntity<Nip05AvailabilityResponse> checkAvailability(@RequestParam("nip05") String nip05) {
        LOGGER.debug("check_nip05_availability nip05={}", nip05);

        // Only the presence of '@' is checked here, so values like "x@" pass on to the use case.
        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        var result = checkAvailabilityUseCase.execute(
                new CheckNip05AvailabilityUseCase.Request(nip05)
        ).join();

        return ResponseEntity.ok(new Nip05AvailabilityResponse(
                result.nip05(),
                result.available()
        ));
    }

    /**
     * Looks up a NIP-05 identifier.
     *
     * <p>Returns the public key and optional relays for a NIP-05 identifier.
     *
     * @param nip05 the NIP-05 identifier to look up
     * @return the lookup result
     */
    @GetMapping("/lookup")
    public ResponseEntity<Nip05LookupResponse> lookupByNip05(@RequestParam("nip05") String nip05) {
        LOGGER.debug("lookup_nip05 nip05={}", nip05);

        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        // An empty lookup result becomes ResourceNotFoundException for the requested identifier.
        var result = lookupUseCase.execute(
                new LookupNip05UseCase.Request(nip05)
        ).join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05", nip05));

        return ResponseEntity.ok(Nip05LookupResponse.of(
                result.nip05(),
                result.npub(),
                result.hexPubkey(),
                result.relays()
        ));
    }

    /**
     * Deletes a NIP-05 identifier.
     *
     * @param nip05     the NIP-05 identifier to delete (username@domain)
     * @param requestId optional request correlation ID
     * @return no content on success
     */
    @DeleteMapping
    public ResponseEntity<Void> deleteNip05(
            @RequestParam("nip05") String nip05,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("delete_nip05_request client_id={} nip05={} request_id={}",
                clientId, nip05, requestId);

        // The format check runs after the request is logged but before any audit, so malformed
        // identifiers appear in the log and never in the audit trail.
        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        var result = deleteUseCase.execute(
                new DeleteNip05UseCase.Request(nip05)
        ).join();

        // Deleting an identifier that does not exist reports false instead of throwing. Here it is
        // turned into a not-found error with a failed audit entry.
        if (!result.deleted()) {
            auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, false);
            throw ResourceNotFoundException.of("NIP-05", nip05);
        }

        auditLogger.logIdentityOperation(clientId, requestId, "delete_nip05", nip05, true);
        return ResponseEntity.noContent().build();
    }

    /**
     * Follows the cause chain to the innermost throwable.
     */
    private Throwable unwrapException(Throwable t) {
        Throwable result = t;
        // The self-reference test stops the walk at a throwable that names itself as its cause.
        // The innermost cause is returned, or t when it has no cause.
        while (result.getCause() != null && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }
}
