/*
 * Serves account registration, username availability and account lookup over the injected
 * AccountRegistrationPort, and is registered only when a bean of that port exists. Each handler
 * waits for the port's future with join(), then builds its response from the username the caller
 * supplied plus the port's default domain. Registration writes an audit record on both success and
 * failure and turns an unavailable-username failure into a resource-exists exception. Lookup turns
 * an empty result into a not-found exception.
 */
package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.validation.Valid;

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

import xyz.lanlevio.gateway.api.dto.account.AccountResponse;
import xyz.lanlevio.gateway.api.dto.account.CheckUsernameResponse;
import xyz.lanlevio.gateway.api.dto.account.RegisterAccountRequest;
import xyz.lanlevio.gateway.api.port.AccountRegistrationPort;
import xyz.lanlevio.gateway.core.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * REST controller for Nostr account registration and management.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code POST /api/v1/accounts/register} - Register a new Nostr account</li>
 *   <li>{@code GET /api/v1/accounts/check-username} - Check username availability</li>
 *   <li>{@code GET /api/v1/accounts/{username}} - Lookup existing account</li>
 * </ul>
 *
 * @see AccountRegistrationPort
 */
@RestController
@RequestMapping("/api/v1/accounts")
@ConditionalOnBean(AccountRegistrationPort.class)
public class AccountController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountController.class);

    /**
     * The source of every account operation and of the default domain used in each response.
     */
    private final AccountRegistrationPort registrationPort;
    /**
     * Used only by registration, to record each attempt as succeeded or failed.
     */
    private final AuditLogger auditLogger;

    public AccountController(AccountRegistrationPort registrationPort, AuditLogger auditLogger) {
        this.registrationPort = registrationPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Registers a new Nostr account with NIP-05 identity.
     *
     * <p>POST /api/v1/accounts/register
     *
     * @param request the registration request with username and passphrase
     * @param requestId optional request ID for audit linking
     * @return the created account details
     */
    @PostMapping("/register")
    public ResponseEntity<AccountResponse> registerAccount(
            @Valid @RequestBody RegisterAccountRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Only the username and request id are logged; the passphrase is not written to this line.
        LOGGER.info("account_register_request username={} request_id={}",
                request.username(), requestId);

        try {
            // join() blocks the request thread until the port finishes, so registration runs
            // synchronously from the client's point of view.
            AccountRegistrationPort.RegistrationResult result = registrationPort.registerAccount(
                    request.username(),
                    request.passphrase()
            ).join();

            // Audit successful registration
            auditLogger.logIdentityOperation(null, requestId, "register_account",
                    result.nip05(), true);

            // The username comes from the request and the domain from the port, not from the
            // registration result; only the key, relay and timestamp fields come from the result.
            AccountResponse response = AccountResponse.of(
                    request.username(),
                    registrationPort.getDefaultDomain(),
                    result.npub(),
                    result.hexPubkey(),
                    result.relays(),
                    result.createdAt()
            );

            // Success answers 201 Created rather than 200.
            return ResponseEntity.status(HttpStatus.CREATED).body(response);

        } catch (AccountRegistrationPort.AccountRegistrationFailedException e) {
            // A failed attempt is audited under the requested username, because no NIP-05 value
            // from a result is available on this path.
            auditLogger.logIdentityOperation(null, requestId, "register_account",
                    request.username(), false);

            // Only USERNAME_UNAVAILABLE becomes ResourceAlreadyExistsException; any other reason
            // is rethrown unchanged below.
            if (e.getReason() == AccountRegistrationPort.AccountRegistrationFailedException.FailureReason.USERNAME_UNAVAILABLE) {
                throw ResourceAlreadyExistsException.of("Username", request.username());
            }
            throw e;

        } catch (Exception e) {
            // This branch sees only exceptions the previous catch did not match, so those earlier
            // failures are audited once and never reach this error log.
            auditLogger.logIdentityOperation(null, requestId, "register_account",
                    request.username(), false);
            // Passing e as the final argument after the placeholders makes SLF4J log the stack
            // trace in addition to the message.
            LOGGER.error("account_register_failed username={} error={}",
                    request.username(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Checks if a username is available for registration.
     *
     * <p>GET /api/v1/accounts/check-username?username=alice
     *
     * @param username the username to check
     * @return availability status
     */
    @GetMapping("/check-username")
    public ResponseEntity<CheckUsernameResponse> checkUsernameAvailability(
            @RequestParam("username") String username) {

        LOGGER.debug("account_check_username username={}", username);

        // The username is passed to the port exactly as received, and join() waits for the answer.
        boolean available = registrationPort.checkUsernameAvailability(username).join();
        String domain = registrationPort.getDefaultDomain();

        // The response echoes the queried username with the default domain alongside the
        // availability flag.
        return ResponseEntity.ok(CheckUsernameResponse.of(username, domain, available));
    }

    /**
     * Looks up an existing Nostr account by username.
     *
     * <p>GET /api/v1/accounts/{username}
     *
     * @param username the username to lookup
     * @return the account details if found
     */
    @GetMapping("/{username}")
    public ResponseEntity<AccountResponse> getAccount(
            @PathVariable String username) {

        LOGGER.debug("account_get username={}", username);

        // join() waits for the Optional; a present result becomes 200 with account details, and an
        // empty one throws ResourceNotFoundException.
        return registrationPort.findAccount(username).join()
                .map(result -> {
                    // The default domain is read from the port only when an account was found.
                    String domain = registrationPort.getDefaultDomain();
                    return ResponseEntity.ok(AccountResponse.of(
                            username,
                            domain,
                            result.npub(),
                            result.hexPubkey(),
                            result.relays(),
                            result.createdAt()
                    ));
                })
                .orElseThrow(() -> ResourceNotFoundException.of("Account", username));
    }
}
