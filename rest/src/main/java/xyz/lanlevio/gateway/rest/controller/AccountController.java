/*
 * Serves account registration, username checks and account lookups over HTTP by blocking with join
 * on the futures returned by the registration port, then building responses that pair the username
 * with the port's default domain. Registration unwraps the CompletionException thrown by join so
 * that a typed registration failure reaches its own handler. It records success or failure in the
 * audit log and turns an unavailable username into an already-exists exception. Lookup turns an
 * empty Optional into a not-found exception.
 */
package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.util.Optional;
import java.util.concurrent.CompletionException;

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
import xyz.lanlevio.gateway.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * REST controller for Nostr account registration operations.
 *
 * <p>This controller implements account registration endpoints for the gateway, providing:
 * <ul>
 *   <li>Account registration (POST /accounts/register)</li>
 *   <li>Username availability check (GET /accounts/check-username)</li>
 *   <li>Account lookup (GET /accounts/{username})</li>
 * </ul>
 *
 * @see xyz.lanlevio.gateway.api.port.AccountRegistrationPort
 * @see AccountResponse
 */
@RestController
@RequestMapping("/api/v1/accounts")
@ConditionalOnBean(AccountRegistrationPort.class)
public class AccountController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountController.class);

    private final AccountRegistrationPort registrationPort;
    private final AuditLogger auditLogger;

    public AccountController(AccountRegistrationPort registrationPort, AuditLogger auditLogger) {
        this.registrationPort = registrationPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Registers a new Nostr account with a username.
     *
     * <p>This endpoint creates a new identity with a NIP-05 identifier.
     *
     * @param request the registration request containing username and passphrase
     * @param requestId optional request ID for tracing
     * @return the created account information
     */
    @PostMapping("/register")
    public ResponseEntity<AccountResponse> registerAccount(
        @Valid @RequestBody RegisterAccountRequest request,
        @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        // The request ID comes from an optional header and may be null here. The passphrase is not
        // logged.
        LOGGER.info("account_register_request username={} request_id={}", request.username(), requestId);

        try {
            AccountRegistrationPort.RegistrationResult result;
            try {
                // join wraps any failure of the future in a CompletionException. This block
                // unwraps a registration failure so the typed catch clause below receives it.
                // Without the unwrap, every registration failure would land in the generic catch
                // and could never become an already-exists exception.
                result = registrationPort
                    .registerAccount(request.username(), request.passphrase())
                    .join();
            } catch (CompletionException ce) {
                if (ce.getCause() instanceof AccountRegistrationPort.AccountRegistrationFailedException failure) {
                    throw failure;
                }
                // Any other cause is rethrown still wrapped, so it reaches the generic catch
                // (Exception) clause below.
                throw ce;
            }

            // A successful audit entry records the NIP-05 identifier from the result, while the
            // failure entries below record the requested username. The first argument is null in
            // every call.
            auditLogger.logIdentityOperation(null, requestId,
                "register_account", result.nip05(), true);

            // The domain comes from the port at response time, not from the registration result.
            // The username echoed back is the one from the request.
            AccountResponse response = AccountResponse.of(
                request.username(),
                registrationPort.getDefaultDomain(),
                result.npub(),
                result.hexPubkey(),
                result.relays(),
                result.createdAt()
            );

            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (AccountRegistrationPort.AccountRegistrationFailedException e) {
            auditLogger.logIdentityOperation(null, requestId,
                "register_account", request.username(), false);

            // Only USERNAME_UNAVAILABLE is mapped to an already-exists exception; every other
            // reason is rethrown unchanged. An exception thrown inside a catch clause is not
            // caught by the sibling catch (Exception) clause, so each typed failure is audited
            // once.
            if (e.getReason() == AccountRegistrationPort.AccountRegistrationFailedException.FailureReason.USERNAME_UNAVAILABLE) {
                throw ResourceAlreadyExistsException.of("Username", request.username());
            }
            throw e;
        } catch (Exception e) {
            // This clause catches any other exception from the try block, including a
            // still-wrapped CompletionException. It audits the attempt as failed, logs it with the
            // stack trace, and rethrows it as is.
            auditLogger.logIdentityOperation(null, requestId,
                "register_account", request.username(), false);
            LOGGER.error("account_register_failed username={} error={}", request.username(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Checks if a username is available for registration.
     *
     * @param username the username to check
     * @return response indicating availability
     */
    @GetMapping("/check-username")
    public ResponseEntity<CheckUsernameResponse> checkUsernameAvailability(
        @RequestParam("username") String username
    ) {
        LOGGER.debug("account_check_username username={}", username);

        // The call blocks on the future. If the future fails, a CompletionException propagates out
        // of this method unhandled.
        boolean available = registrationPort.checkUsernameAvailability(username).join();
        String domain = registrationPort.getDefaultDomain();

        return ResponseEntity.ok(CheckUsernameResponse.of(username, domain, available));
    }

    /**
     * Retrieves an account by username.
     *
     * @param username the username to look up
     * @return the account information
     */
    @GetMapping("/{username}")
    public ResponseEntity<AccountResponse> getAccount(@PathVariable String username) {
        LOGGER.debug("account_get username={}", username);

        // findAccount's future completes with an Optional. A present result is mapped to a 200
        // response that uses the path username, and an empty one throws a not-found exception
        // through orElseThrow.
        return registrationPort.findAccount(username)
            .join()
            .map(result -> {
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
