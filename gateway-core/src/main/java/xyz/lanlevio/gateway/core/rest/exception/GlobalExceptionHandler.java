package xyz.lanlevio.gateway.core.rest.exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.api.port.AccountRegistrationPort;
import xyz.lanlevio.gateway.api.port.TokenRecoveryPort;
import xyz.lanlevio.gateway.core.atomic.service.AtomicPurchaseService;
import xyz.lanlevio.gateway.core.atomic.service.ExchangeRateService;
import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;

/**
 * Global exception handler for REST endpoints.
 *
 * <p>Catches all exceptions and returns structured error responses with:
 * <ul>
 *   <li>Error codes for programmatic handling</li>
 *   <li>Human-readable error messages</li>
 *   <li>Field validation errors for bad requests</li>
 * </ul>
 *
 * <p>SECURITY: Never exposes stack traces or internal details in responses.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * All handlers log through this logger in key=value form. A Throwable passed after the last
     * placeholder is taken by SLF4J as the exception, so its stack trace is printed. Adding a
     * placeholder would consume it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    // -------------------------------------------------------------------------
    // Validation Exceptions (400 Bad Request)
    // -------------------------------------------------------------------------

    /**
     * Handle Bean Validation errors on request bodies.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ErrorResponse> handleValidationException(
            MethodArgumentNotValidException ex, HttpServletRequest request) {

        // Only field-level errors are collected, and object-level errors from class constraints
        // are left out. The list can therefore be empty while the request still fails with 400.
        List<ErrorResponse.FieldError> fieldErrors = ex.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(error -> ErrorResponse.FieldError.of(
                        error.getField(),
                        error.getDefaultMessage(),
                        error.getRejectedValue()))
                .collect(Collectors.toList());

        LOGGER.warn("validation_failed path={} field_count={}",
                request.getRequestURI(), fieldErrors.size());

        ErrorResponse response = ErrorResponse.withFieldErrors(
                ErrorCode.VALIDATION_FAILED,
                "Request validation failed",
                fieldErrors);

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle Bean Validation errors on method parameters.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ErrorResponse> handleConstraintViolation(
            ConstraintViolationException ex, HttpServletRequest request) {

        // Each violation becomes one entry. A parameter failing two constraints yields two entries
        // with the same field name.
        List<ErrorResponse.FieldError> fieldErrors = ex.getConstraintViolations()
                .stream()
                .map(violation -> ErrorResponse.FieldError.of(
                        extractFieldName(violation),
                        violation.getMessage(),
                        violation.getInvalidValue()))
                .collect(Collectors.toList());

        LOGGER.warn("constraint_violation path={} violations={}",
                request.getRequestURI(), fieldErrors.size());

        ErrorResponse response = ErrorResponse.withFieldErrors(
                ErrorCode.VALIDATION_CONSTRAINT_VIOLATION,
                "Constraint violation",
                fieldErrors);

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle malformed/unreadable HTTP message body (invalid JSON).
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ErrorResponse> handleMessageNotReadable(
            HttpMessageNotReadableException ex, HttpServletRequest request) {

        // The parser's message is only logged. The client gets a fixed detail, so parser internals
        // stay out of the response.
        LOGGER.warn("malformed_request path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_INVALID_FORMAT,
                "Malformed request body",
                "Request body could not be parsed as JSON");

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle missing required request parameters.
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<ErrorResponse> handleMissingParameter(
            MissingServletRequestParameterException ex, HttpServletRequest request) {

        LOGGER.warn("missing_parameter path={} parameter={}",
                request.getRequestURI(), ex.getParameterName());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_MISSING_FIELD,
                "Missing required parameter: " + ex.getParameterName());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle type mismatches for request parameters.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ErrorResponse> handleTypeMismatch(
            MethodArgumentTypeMismatchException ex, HttpServletRequest request) {

        LOGGER.warn("type_mismatch path={} parameter={} value={}",
                request.getRequestURI(), ex.getName(), ex.getValue());

        // getRequiredType() can be null, and then the message reads "should be of type unknown".
        String message = String.format("Parameter '%s' should be of type %s",
                ex.getName(),
                ex.getRequiredType() != null ? ex.getRequiredType().getSimpleName() : "unknown");

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_INVALID_FORMAT,
                message);

        return ResponseEntity.badRequest().body(response);
    }

    // -------------------------------------------------------------------------
    // HTTP Errors (405, 415, 404)
    // -------------------------------------------------------------------------

    /**
     * Handle unsupported HTTP methods.
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ErrorResponse> handleMethodNotSupported(
            HttpRequestMethodNotSupportedException ex, HttpServletRequest request) {

        LOGGER.warn("method_not_supported path={} method={}",
                request.getRequestURI(), ex.getMethod());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                "HTTP method " + ex.getMethod() + " is not supported for this endpoint");

        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(response);
    }

    /**
     * Handle unsupported media types.
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<ErrorResponse> handleMediaTypeNotSupported(
            HttpMediaTypeNotSupportedException ex, HttpServletRequest request) {

        LOGGER.warn("media_type_not_supported path={} content_type={}",
                request.getRequestURI(), ex.getContentType());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                "Content type " + ex.getContentType() + " is not supported");

        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(response);
    }

    /**
     * Handle 404 Not Found for unknown endpoints.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ErrorResponse> handleNotFound(
            NoHandlerFoundException ex, HttpServletRequest request) {

        // Unknown endpoints log at debug, so requests to unmatched paths stay out of the info and
        // warn output.
        LOGGER.debug("endpoint_not_found path={} method={}",
                ex.getRequestURL(), ex.getHttpMethod());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                "Endpoint not found: " + ex.getRequestURL());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle 404 Not Found for static resources.
     */
    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ErrorResponse> handleNoResourceFound(
            NoResourceFoundException ex, HttpServletRequest request) {

        // The path comes from the request rather than the exception. The body has the same code
        // and shape as an unknown endpoint.
        LOGGER.debug("endpoint_not_found path={} method={}",
                request.getRequestURI(), request.getMethod());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                "Endpoint not found: " + request.getRequestURI());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    // -------------------------------------------------------------------------
    // Custom Exceptions (404, 409)
    // -------------------------------------------------------------------------

    /**
     * Handle resource not found errors (404).
     *
     * <p>Maps typed exceptions to HTTP 404 with the error code carried by the exception.
     */
    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleResourceNotFound(
            ResourceNotFoundException ex, HttpServletRequest request) {

        LOGGER.info("resource_not_found path={} resource_type={} resource_id={}",
                request.getRequestURI(), ex.getResourceType(), ex.getResourceId());

        // The exception's own error code and message go to the client unchanged, so the thrower
        // decides both.
        ErrorResponse response = ErrorResponse.of(
                ex.getErrorCode(),
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle resource already exists errors (409).
     *
     * <p>Maps typed exceptions to HTTP 409 with appropriate error codes:
     * <ul>
     *   <li>IDENTITY_ALREADY_EXISTS - Identity already exists</li>
     *   <li>POLICY_ALREADY_EXISTS - Policy already exists</li>
     *   <li>NIP05_ALREADY_EXISTS - NIP-05 address already exists</li>
     *   <li>etc.</li>
     * </ul>
     */
    @ExceptionHandler(ResourceAlreadyExistsException.class)
    public ResponseEntity<ErrorResponse> handleResourceExists(
            ResourceAlreadyExistsException ex, HttpServletRequest request) {

        LOGGER.info("resource_exists path={} resource_type={} resource_id={}",
                request.getRequestURI(), ex.getResourceType(), ex.getResourceId());

        // An exception built by ResourceAlreadyExistsException.of with an unlisted type arrives
        // here carrying INTERNAL_ERROR, yet is still answered with 409.
        ErrorResponse response = ErrorResponse.of(
                ex.getErrorCode(),
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.CONFLICT).body(response);
    }

    /**
     * Handle merchant lightning address not found for atomic purchase (400).
     */
    @ExceptionHandler(AtomicPurchaseService.MerchantLightningAddressNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleMerchantLightningAddressNotFound(
            AtomicPurchaseService.MerchantLightningAddressNotFoundException ex, HttpServletRequest request) {

        LOGGER.warn("merchant_payout_unreachable path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    @ExceptionHandler(AtomicPurchaseService.MerchantNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleMerchantNotFound(
            AtomicPurchaseService.MerchantNotFoundException ex, HttpServletRequest request) {

        LOGGER.warn("merchant_not_found path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                ex.getMessage());

        // The status is 404 while the code is VALIDATION_FAILED, the same code the 400 merchant
        // handler uses. Clients tell the two apart by status.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    @ExceptionHandler(ExchangeRateService.ExchangeRateException.class)
    public ResponseEntity<ErrorResponse> handleExchangeRate(
            ExchangeRateService.ExchangeRateException ex, HttpServletRequest request) {

        LOGGER.warn("exchange_rate_unsupported path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle policy denial errors (403).
     *
     * <p>Maps to 403 Forbidden when a cryptographic operation is denied
     * by the security policy.
     */
    @ExceptionHandler(PolicyDeniedException.class)
    public ResponseEntity<ErrorResponse> handlePolicyDenied(
            PolicyDeniedException ex, HttpServletRequest request) {

        LOGGER.warn("policy_denied path={} operation={} reason={}",
                request.getRequestURI(), ex.getOperation(), ex.getReason());

        // The policy reason is sent as the response detail, separate from the message, which names
        // only the operation.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.AUTH_POLICY_DENIED,
                ex.getMessage(),
                ex.getReason());

        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(response);
    }

    /**
     * Handle AccessDeniedException (caller lacks the grant or targets another client).
     *
     * <p>Maps to 403 Forbidden.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ErrorResponse> handleAccessDenied(
            AccessDeniedException ex, HttpServletRequest request) {

        LOGGER.warn("access_denied path={} error={}", request.getRequestURI(), ex.getMessage());
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(ErrorResponse.of(ErrorCode.AUTH_INSUFFICIENT_SCOPE, ex.getMessage()));
    }

    /**
     * Handle TokenRecoveryException: each recovery failure code has its own status.
     */
    @ExceptionHandler(TokenRecoveryPort.TokenRecoveryException.class)
    public ResponseEntity<ErrorResponse> handleTokenRecovery(
            TokenRecoveryPort.TokenRecoveryException ex, HttpServletRequest request) {

        HttpStatus status = switch (ex.getErrorCode()) {
            case NIP05_NOT_FOUND, CHALLENGE_NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CHALLENGE_EXPIRED -> HttpStatus.GONE;
            case CHALLENGE_ALREADY_USED -> HttpStatus.CONFLICT;
            case RATE_LIMITED, TOO_MANY_ATTEMPTS -> HttpStatus.TOO_MANY_REQUESTS;
            case NO_LIGHTNING_ADDRESS, INVALID_PREIMAGE, INVALID_SIGNATURE -> HttpStatus.BAD_REQUEST;
            case INTERNAL_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
        };
        ErrorCode code = switch (ex.getErrorCode()) {
            case NIP05_NOT_FOUND -> ErrorCode.NIP05_NOT_FOUND;
            case CHALLENGE_NOT_FOUND -> ErrorCode.TOKEN_NOT_FOUND;
            case CHALLENGE_EXPIRED -> ErrorCode.TOKEN_EXPIRED;
            case RATE_LIMITED, TOO_MANY_ATTEMPTS -> ErrorCode.RATE_LIMIT_EXCEEDED;
            case INVALID_SIGNATURE, INVALID_PREIMAGE -> ErrorCode.AUTH_INVALID_SIGNATURE;
            default -> ErrorCode.VALIDATION_FAILED;
        };
        LOGGER.warn("token_recovery_failed path={} code={} error={}",
                request.getRequestURI(), ex.getErrorCode(), ex.getMessage());
        return ResponseEntity.status(status).body(ErrorResponse.of(code, ex.getMessage()));
    }

    // -------------------------------------------------------------------------
    // Application Exceptions
    // -------------------------------------------------------------------------

    /**
     * Handle IllegalStateException.
     *
     * <p>Messages mentioning "authentication required" map to 401 Unauthorized;
     * anything else is treated as an unexpected internal error.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ErrorResponse> handleIllegalState(
            IllegalStateException ex, HttpServletRequest request) {

        // Check for authentication requirement
        if (ex.getMessage() != null && ex.getMessage().contains("authentication required")) {
            // Only in this branch is the IllegalStateException message returned to the client. The
            // match is a case-sensitive substring test, and it answers 401 with
            // AUTH_MISSING_API_KEY.
            LOGGER.warn("auth_required path={} error={}",
                    request.getRequestURI(), ex.getMessage());

            ErrorResponse response = ErrorResponse.of(
                    ErrorCode.AUTH_MISSING_API_KEY,
                    ex.getMessage());

            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
        }

        // This path is reached for a null message or for any message without the exact lowercase
        // phrase. The message is logged but not sent back.
        LOGGER.error("unexpected_state path={} error_type={} error={}",
                request.getRequestURI(), ex.getClass().getSimpleName(), ex.getMessage(), ex);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    /**
     * Handle IllegalArgumentException (invalid input).
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ErrorResponse> handleIllegalArgument(
            IllegalArgumentException ex, HttpServletRequest request) {

        LOGGER.warn("illegal_argument path={} error={}",
                request.getRequestURI(), ex.getMessage());

        // The exception message becomes the client-facing message verbatim. It is null if the
        // thrower gave none.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    // -------------------------------------------------------------------------
    // Identity API Exceptions
    // -------------------------------------------------------------------------

    /**
     * Handle identity not found errors (404).
     *
     * <p>Maps to 404 Not Found when attempting to retrieve, use, or delete
     * an identity that does not exist.
     */
    @ExceptionHandler(IdentityNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleIdentityNotFound(
            IdentityNotFoundException ex, HttpServletRequest request) {

        LOGGER.info("identity_not_found path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle general identity errors (400).
     *
     * <p>Maps IdentityException to HTTP 400 Bad Request for identity-related
     * errors that are not specifically handled (like IdentityNotFoundException).
     */
    @ExceptionHandler(IdentityException.class)
    public ResponseEntity<ErrorResponse> handleIdentityException(
            IdentityException ex, HttpServletRequest request) {

        // Spring picks the handler whose type is closest to the thrown exception, so
        // IdentityNotFoundException goes to its own 404 handler. Everything else of this type is
        // logged with its stack trace and answered as 400 with IDENTITY_BUNKER_ERROR.
        LOGGER.error("identity_operation_failed path={} error={}",
                request.getRequestURI(), ex.getMessage(), ex);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_BUNKER_ERROR,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle account registration failures.
     *
     * <p>Maps to appropriate HTTP status codes based on the failure reason:
     * <ul>
     *   <li>USERNAME_UNAVAILABLE → 409 Conflict</li>
     *   <li>KEY_CREATION_FAILED → 503 Service Unavailable</li>
     *   <li>NIP05_REGISTRATION_FAILED → 503 Service Unavailable</li>
     *   <li>BUNKER_CONNECTION_FAILED → 503 Service Unavailable</li>
     *   <li>UNKNOWN → 500 Internal Server Error</li>
     * </ul>
     */
    @ExceptionHandler(AccountRegistrationPort.AccountRegistrationFailedException.class)
    public ResponseEntity<ErrorResponse> handleAccountRegistrationFailed(
            AccountRegistrationPort.AccountRegistrationFailedException ex, HttpServletRequest request) {

        LOGGER.warn("account_registration_failed path={} reason={} error={}",
                request.getRequestURI(), ex.getReason(), ex.getMessage());

        // Neither switch has a default branch, so both must name every reason. A new reason fails
        // compilation until it is mapped in both. A null reason throws NullPointerException here.
        HttpStatus status = switch (ex.getReason()) {
            case USERNAME_UNAVAILABLE -> HttpStatus.CONFLICT;
            case KEY_CREATION_FAILED,
                 NIP05_REGISTRATION_FAILED,
                 BUNKER_CONNECTION_FAILED -> HttpStatus.SERVICE_UNAVAILABLE;
            case UNKNOWN -> HttpStatus.INTERNAL_SERVER_ERROR;
        };

        // Keep this in step with the status switch above. KEY_CREATION_FAILED and
        // BUNKER_CONNECTION_FAILED share IDENTITY_BUNKER_ERROR and differ only in the message.
        ErrorCode errorCode = switch (ex.getReason()) {
            case USERNAME_UNAVAILABLE -> ErrorCode.IDENTITY_ALREADY_EXISTS;
            case KEY_CREATION_FAILED -> ErrorCode.IDENTITY_BUNKER_ERROR;
            case NIP05_REGISTRATION_FAILED -> ErrorCode.NIP05_VERIFICATION_FAILED;
            case BUNKER_CONNECTION_FAILED -> ErrorCode.IDENTITY_BUNKER_ERROR;
            case UNKNOWN -> ErrorCode.INTERNAL_ERROR;
        };

        ErrorResponse response = ErrorResponse.of(errorCode, ex.getMessage());
        return ResponseEntity.status(status).body(response);
    }

    /**
     * Handle CompletionException (from async operations using CompletableFuture.join()).
     *
     * <p>This exception wraps the actual cause from async operations. We unwrap it
     * and delegate to the specific exception handlers above.
     */
    @ExceptionHandler(CompletionException.class)
    public ResponseEntity<ErrorResponse> handleCompletionException(
            CompletionException ex, HttpServletRequest request) {

        // getCause() may be null. handleWrappedException then finds no match, logs the wrapper and
        // answers 500.
        return handleWrappedException(ex.getCause(), ex, request);
    }

    /**
     * Handle ExecutionException (from async operations using CompletableFuture.get()).
     *
     * <p>This exception wraps the actual cause from async operations. We unwrap it
     * and delegate to the specific exception handlers above.
     */
    @ExceptionHandler(ExecutionException.class)
    public ResponseEntity<ErrorResponse> handleExecutionException(
            ExecutionException ex, HttpServletRequest request) {

        return handleWrappedException(ex.getCause(), ex, request);
    }

    /**
     * Common logic for handling wrapped exceptions from async operations.
     * Recursively unwraps and routes to specific exception handlers.
     */
    private ResponseEntity<ErrorResponse> handleWrappedException(Throwable cause, Exception wrapper, HttpServletRequest request) {
        // Route to specific handlers based on the cause type
        if (cause instanceof ResourceNotFoundException notFound) {
            // The checks run top to bottom and the first match wins. Calling the handlers directly
            // gives the same status and body as when the exception is thrown unwrapped.
            return handleResourceNotFound(notFound, request);
        }
        if (cause instanceof ResourceAlreadyExistsException alreadyExists) {
            return handleResourceExists(alreadyExists, request);
        }
        if (cause instanceof PolicyDeniedException policyDenied) {
            return handlePolicyDenied(policyDenied, request);
        }
        // Keep this check ahead of the IdentityException check. instanceof takes the first match,
        // so a not-found that is also an IdentityException would otherwise be answered as 400.
        if (cause instanceof IdentityNotFoundException identityNotFound) {
            return handleIdentityNotFound(identityNotFound, request);
        }
        if (cause instanceof IdentityException identityException) {
            return handleIdentityException(identityException, request);
        }
        if (cause instanceof AccountRegistrationPort.AccountRegistrationFailedException registrationFailed) {
            return handleAccountRegistrationFailed(registrationFailed, request);
        }
        if (cause instanceof TokenRecoveryPort.TokenRecoveryException recoveryFailed) {
            return handleTokenRecovery(recoveryFailed, request);
        }
        if (cause instanceof AccessDeniedException accessDenied) {
            return handleAccessDenied(accessDenied, request);
        }
        if (cause instanceof IllegalArgumentException illegalArgument) {
            return handleIllegalArgument(illegalArgument, request);
        }

        // Unwrap nested CompletionException, ExecutionException or RuntimeException that carry a cause
        if (cause instanceof CompletionException || cause instanceof ExecutionException ||
            cause instanceof RuntimeException) {
            // Any RuntimeException that has a cause is unwrapped here, not only the async
            // wrappers. ExecutionException is a checked exception, so it needs its own test. The
            // outer wrapper is passed down unchanged so the final log still shows it. Recursion
            // stops at the first cause that has no inner cause.
            Throwable innerCause = cause.getCause();
            if (innerCause != null) {
                return handleWrappedException(innerCause, wrapper, request);
            }
        }

        // For GET and DELETE requests, check if the exception indicates the resource was not found
        String method = request.getMethod();
        // Only GET and DELETE turn a cause whose message or class name suggests "not found" into
        // 404. The same cause on POST or PUT ends as 500.
        boolean isRetrievalRequest = "GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method);
        if (isRetrievalRequest && isNotFoundError(cause)) {
            LOGGER.info("identity_not_found_from_bunker path={} error={}",
                    request.getRequestURI(), cause.getMessage());

            // Example: a cause "Key 'alice' not found" on GET is answered with 404 and "Identity
            // 'alice' not found".
            ErrorResponse response = ErrorResponse.of(
                    ErrorCode.IDENTITY_NOT_FOUND,
                    extractNotFoundMessage(cause));
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
        }

        // Unknown wrapped exception
        LOGGER.error("async_exception path={} wrapper_type={} cause_type={} error={}",
                request.getRequestURI(), wrapper.getClass().getSimpleName(),
                cause != null ? cause.getClass().getSimpleName() : "null",
                cause != null ? cause.getMessage() : wrapper.getMessage(),
                wrapper);

        // With a null cause the log shows cause_type=null and the wrapper's message. The wrapper
        // is the logged throwable, so its stack trace carries the whole cause chain.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    // -------------------------------------------------------------------------
    // Generic Exception Handler (500)
    // -------------------------------------------------------------------------

    /**
     * Catch-all handler for unexpected exceptions.
     *
     * <p>SECURITY: Never exposes internal details to clients.
     * Logs full stack trace for debugging.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponse> handleGenericException(
            Exception ex, HttpServletRequest request) {

        // This runs only for exceptions that no more specific handler matches. The message and
        // stack trace stay in the log, and the client gets a fixed text.
        LOGGER.error("unexpected_error path={} error_type={} error={}",
                request.getRequestURI(), ex.getClass().getSimpleName(), ex.getMessage(), ex);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    // -------------------------------------------------------------------------
    // Helper Methods
    // -------------------------------------------------------------------------

    /**
     * Extract field name from ConstraintViolation property path.
     * Converts path like "validateSignature.pubkey" to "pubkey".
     */
    private String extractFieldName(ConstraintViolation<?> violation) {
        // This takes the text after the last dot. "create.request.name" gives "name" and
        // "items[0].amount" gives "amount". A path with no dot is returned whole.
        String path = violation.getPropertyPath().toString();
        int lastDot = path.lastIndexOf('.');
        return lastDot >= 0 ? path.substring(lastDot + 1) : path;
    }

    /**
     * Check if the exception indicates a "not found" error.
     *
     * <p>This method examines exception messages and class names to determine if the
     * underlying cause was a not found error.
     *
     * @param cause the exception to check
     * @return true if the exception indicates a not found error
     */
    private boolean isNotFoundError(Throwable cause) {
        if (cause == null) {
            return false;
        }

        String message = cause.getMessage();
        if (message != null) {
            // Lower-casing makes the match case-insensitive, so "Identity NOT FOUND" also counts.
            String lowerMessage = message.toLowerCase();
            // Check for common "not found" indicators
            if (lowerMessage.contains("not found") ||
                lowerMessage.contains("key not found") ||
                lowerMessage.contains("identity not found")) {
                return true;
            }
        }

        // Check for exception types named as not found
        String className = cause.getClass().getSimpleName();
        // The class-name test is case-sensitive on the simple name. "KeyNotFoundException"
        // matches, but "KeyNotfoundError" does not.
        if (className.contains("NotFound") || className.contains("NotFoundException")) {
            return true;
        }

        return false;
    }

    /**
     * Extract a user-friendly message from a not found exception.
     *
     * @param cause the exception to extract from
     * @return a user-friendly error message
     */
    private String extractNotFoundMessage(Throwable cause) {
        if (cause == null) {
            return "Resource not found";
        }

        String message = cause.getMessage();
        if (message == null) {
            return "Resource not found";
        }

        // Try to extract the key name from messages of the form "Key '<name>' not found"
        if (message.contains("Key '") && message.contains("' not found")) {
            // For "Key 'alice' not found": start = 0 + 5 = 5 and end = 10, so the name is "alice".
            // indexOf takes the first occurrence of each marker. For "Key '' not found" end equals
            // start, so the generic text below is returned.
            int start = message.indexOf("Key '") + 5;
            int end = message.indexOf("' not found");
            if (start > 4 && end > start) {
                String keyName = message.substring(start, end);
                return "Identity '" + keyName + "' not found";
            }
        }

        // Any message without the key pattern gets this fixed text. The original message appears
        // only in the caller's log line.
        return "Identity not found";
    }
}
