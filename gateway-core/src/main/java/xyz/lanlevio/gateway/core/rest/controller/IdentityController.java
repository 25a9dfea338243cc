package xyz.lanlevio.gateway.core.rest.controller;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.identity.CreateIdentityRequest;
import xyz.lanlevio.gateway.api.dto.identity.IdentityListResponse;
import xyz.lanlevio.gateway.api.dto.identity.IdentityResponse;
import xyz.lanlevio.gateway.api.dto.identity.ImportIdentityRequest;
import xyz.lanlevio.gateway.api.dto.identity.UnlockIdentityRequest;
import xyz.lanlevio.gateway.core.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.application.usecases.bunker.CreateBunkerIdentityUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.DeleteBunkerIdentityUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.ImportIdentityToBunkerUseCase;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * REST controller for identity (key) management.
 *
 * <p>Provides endpoints for creating, importing, retrieving, and deleting
 * Nostr key pairs (identities) used for Nostr Connect operations.
 *
 * <h3>Security:</h3>
 * <ul>
 *   <li>Sensitive operations (create, import, delete, unlock) are audited</li>
 *   <li>Passphrases are never logged or returned in responses</li>
 * </ul>
 *
 * @see CreateIdentityRequest
 * @see IdentityResponse
 */
@RestController
@ConditionalOnBean(CreateBunkerIdentityUseCase.class)
@RequestMapping("/api/v1/identities")
public class IdentityController {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityController.class);

    private final CreateBunkerIdentityUseCase createIdentityUseCase;
    private final ImportIdentityToBunkerUseCase importIdentityUseCase;
    private final DeleteBunkerIdentityUseCase deleteIdentityUseCase;
    private final BunkerIdentityRepository identityRepository;
    private final BunkerConnectionPort connectionPort;
    private final AuditLogger auditLogger;

    /**
     * Creates a new IdentityController.
     *
     * @param createIdentityUseCase the use case for creating identities
     * @param importIdentityUseCase the use case for importing identities
     * @param deleteIdentityUseCase the use case for deleting identities
     * @param identityRepository    the identity repository
     * @param connectionPort        the bunker connection port
     * @param auditLogger           the security audit logger
     */
    public IdentityController(
            CreateBunkerIdentityUseCase createIdentityUseCase,
            ImportIdentityToBunkerUseCase importIdentityUseCase,
            DeleteBunkerIdentityUseCase deleteIdentityUseCase,
            BunkerIdentityRepository identityRepository,
            BunkerConnectionPort connectionPort,
            AuditLogger auditLogger) {
        this.createIdentityUseCase = createIdentityUseCase;
        this.importIdentityUseCase = importIdentityUseCase;
        this.deleteIdentityUseCase = deleteIdentityUseCase;
        this.identityRepository = identityRepository;
        this.connectionPort = connectionPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists all identities with pagination.
     *
     * <p>Returns a paginated list of all identities.
     *
     * @param page     one-based page index (default: 1)
     * @param pageSize items per page (default: 20)
     * @return paginated list of identities
     */
    @GetMapping
    public ResponseEntity<IdentityListResponse> listIdentities(
            @RequestParam(name = "page", defaultValue = "1") int page,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {

        LOGGER.debug("list_identities_request page={} page_size={}", page, pageSize);

        // Get all identities and paginate in memory
        java.util.List<BunkerIdentity> identities = identityRepository.findAll().join();

        // Pages are one-based. For example, page=3 and pageSize=20 skip 40 entries and return
        // entries 41 to 60. A page below 1 gives a negative start, and Stream.skip rejects that
        // with IllegalArgumentException.
        int start = (page - 1) * pageSize;
        java.util.List<IdentityResponse> items = identities.stream()
                .skip(start)
                .limit(pageSize)
                .map(this::toResponse)
                .toList();

        // The total is the size of the full list before paging, so clients can work out the page
        // count. Items is empty when start is past the end, but the total is still reported.
        IdentityListResponse response = new IdentityListResponse(
                items, identities.size(), page, pageSize);

        return ResponseEntity.ok(response);
    }

    /**
     * Creates a new identity.
     *
     * <p>Generates a new Nostr key pair protected by the given passphrase.
     *
     * @param request   the creation request
     * @param requestId optional request correlation ID
     * @return the created identity details
     */
    @PostMapping
    public ResponseEntity<IdentityResponse> createIdentity(
            @Valid @RequestBody CreateIdentityRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Falls back to "unknown" when no client is authenticated, so the log line and the audit
        // entry always carry a client id.
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("create_identity_request client_id={} name={} request_id={}",
                clientId, request.name(), requestId);

        try {
            // join() blocks until the use case finishes. A failure arrives as a
            // CompletionException whose message is the cause's toString(), so the text match below
            // still sees the original message.
            BunkerIdentity identity = createIdentityUseCase.execute(
                    request.name(),
                    request.passphrase(),
                    request.description(),
                    request.lightningAddress()
            ).join();

            // A success is audited only after the identity has been created. A failure is audited
            // only in the duplicate branch below.
            auditLogger.logIdentityOperation(clientId, requestId, "create", request.name(), true);

            IdentityResponse response = toResponse(identity);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);

        } catch (Exception e) {
            // A duplicate is detected by message text alone, so changing the use case's wording
            // breaks the 409 mapping. Any other failure is rethrown unchanged and leaves no audit
            // entry.
            if (e.getMessage() != null && e.getMessage().contains("already exists")) {
                auditLogger.logIdentityOperation(clientId, requestId, "create", request.name(), false);
                throw ResourceAlreadyExistsException.identity(request.name());
            }
            // This rethrow needs no throws clause because the try body throws only unchecked
            // exceptions.
            throw e;
        }
    }

    /**
     * Imports an existing identity from nsec.
     *
     * <p>Imports a Nostr private key (nsec format) protected by the given passphrase.
     *
     * @param request   the import request
     * @param requestId optional request correlation ID
     * @return the imported identity details
     */
    @PostMapping("/import")
    public ResponseEntity<IdentityResponse> importIdentity(
            @Valid @RequestBody ImportIdentityRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("import_identity_request client_id={} name={} request_id={}",
                clientId, request.name(), requestId);

        try {
            // Behaves like create: join() wraps failures, and only an "already exists" message
            // becomes a conflict with a failed audit entry.
            BunkerIdentity identity = importIdentityUseCase.execute(
                    request.name(),
                    request.nsec(),
                    request.passphrase()
            ).join();

            auditLogger.logIdentityOperation(clientId, requestId, "import", request.name(), true);

            IdentityResponse response = toResponse(identity);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);

        } catch (Exception e) {
            // Any other import failure, such as a malformed nsec, propagates as is and is not
            // audited.
            if (e.getMessage() != null && e.getMessage().contains("already exists")) {
                auditLogger.logIdentityOperation(clientId, requestId, "import", request.name(), false);
                throw ResourceAlreadyExistsException.identity(request.name());
            }
            throw e;
        }
    }

    /**
     * Gets identity details.
     *
     * <p>Returns the public information about an identity.
     * Private key material is never returned.
     *
     * @param name the identity name
     * @return the identity details
     */
    @GetMapping("/{name}")
    public ResponseEntity<IdentityResponse> getIdentity(@PathVariable("name") String name) {
        LOGGER.debug("get_identity_request name={}", name);

        // A missing name becomes ResourceNotFoundException, not an empty body.
        BunkerIdentity identity = identityRepository.findByKeyName(name).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(name));

        return ResponseEntity.ok(toResponse(identity));
    }

    /**
     * Deletes an identity.
     *
     * @param name      the identity name to delete
     * @param requestId optional request correlation ID
     * @return no content on success
     */
    @DeleteMapping("/{name}")
    public ResponseEntity<Void> deleteIdentity(
            @PathVariable("name") String name,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("delete_identity_request client_id={} name={} request_id={}",
                clientId, name, requestId);

        try {
            // Delete reports no result value, so a missing identity is recognised only by the "not
            // found" text in the exception message.
            deleteIdentityUseCase.execute(name).join();

            auditLogger.logIdentityOperation(clientId, requestId, "delete", name, true);

            return ResponseEntity.noContent().build();

        } catch (Exception e) {
            // Only the not-found case is mapped and audited as a failure. Other delete errors are
            // rethrown without an audit entry.
            if (e.getMessage() != null && e.getMessage().contains("not found")) {
                auditLogger.logIdentityOperation(clientId, requestId, "delete", name, false);
                throw ResourceNotFoundException.identity(name);
            }
            throw e;
        }
    }

    /**
     * Unlocks an identity.
     *
     * <p>Unlocks a locked identity using the provided passphrase.
     *
     * @param name      the identity name to unlock
     * @param request   the unlock request with passphrase
     * @param requestId optional request correlation ID
     * @return the unlocked identity details
     */
    @PostMapping("/{name}/unlock")
    public ResponseEntity<IdentityResponse> unlockIdentity(
            @PathVariable("name") String name,
            @Valid @RequestBody UnlockIdentityRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("unlock_identity_request client_id={} name={} request_id={}",
                clientId, name, requestId);

        // Every failure inside this block is audited as a failed unlock, including the not-found
        // thrown by the lookup and a wrong passphrase.
        try {
            // Verify identity exists
            BunkerIdentity identity = identityRepository.findByKeyName(name).join()
                    .orElseThrow(() -> ResourceNotFoundException.identity(name));

            // Unlock the identity using connection port
            connectionPort.unlockKey(name, request.passphrase()).join();

            // Fetch updated identity
            BunkerIdentity updated = identityRepository.findByKeyName(name).join()
                    .orElse(identity);

            auditLogger.logIdentityOperation(clientId, requestId, "unlock", name, true);

            return ResponseEntity.ok(toResponse(updated));

        } catch (Exception e) {
            // Unlike create, import and delete, unlock audits every exception before rethrowing
            // it.
            auditLogger.logIdentityOperation(clientId, requestId, "unlock", name, false);
            throw e;
        }
    }

    /**
     * Converts a BunkerIdentity to an IdentityResponse.
     */
    private IdentityResponse toResponse(BunkerIdentity identity) {
        // Only the key name, the public key in both bech32 (npub) and hex, and metadata are
        // copied. No private key or passphrase reaches the response.
        return new IdentityResponse(
                identity.getKeyName(),
                identity.getPublicKey().toNostrJava().toBech32String(),
                identity.getPublicKey().toHex(),
                identity.getRelays(),
                identity.isLocked(),
                identity.getDescription(),
                identity.getLightningAddress(),
                identity.getCreatedAt(),
                identity.getLastUsedAt()
        );
    }
}
