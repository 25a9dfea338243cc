package xyz.lanlevio.gateway.rest.exception;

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
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.api.port.AccountRegistrationPort;
import xyz.lanlevio.gateway.api.port.TokenRecoveryPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;

/**
 * Global exception handler providing consistent error responses
 * <p>
 * This controller advice catches all exceptions and transforms them
 * into standardized error responses using {@link ErrorResponse}.
 * <p>
 * <b>Exception Mapping:</b>
 * <ul>
 *   <li>{@link MethodArgumentNotValidException} → VALIDATION_FAILED (400)</li>
 *   <li>{@link ConstraintViolationException} → VALIDATION_CONSTRAINT_VIOLATION (400)</li>
 *   <li>{@link HttpMessageNotReadableException} → VALIDATION_INVALID_FORMAT (400)</li>
 *   <li>{@link MissingServletRequestParameterException} → VALIDATION_MISSING_FIELD (400)</li>
 *   <li>{@link ResourceNotFoundException} → Mapped error code (404)</li>
 *   <li>{@link ResourceAlreadyExistsException} → Mapped error code (409)</li>
 *   <li>{@link PolicyDeniedException} → AUTH_POLICY_DENIED (403)</li>
 *   <li>wallet-service exceptions → WALLET_* codes (400/404)</li>
 *   <li>identity-api exceptions → IDENTITY_* codes (400/404)</li>
 *   <li>Unknown exceptions → INTERNAL_ERROR (500) - details logged, not exposed</li>
 * </ul>
 *
 * @see ErrorResponse
 * @see ErrorCode
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    // ==================== Validation Exceptions ====================

    /**
     * Handle Spring Boot validation errors ({@code @Valid} on request body).
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ErrorResponse> handleValidationException(
            MethodArgumentNotValidException ex,
            HttpServletRequest request) {

        // Only field-level errors are collected. An object-level constraint failure still yields
        // 400, but with an empty list.
        List<ErrorResponse.FieldError> fieldErrors = ex.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(error -> ErrorResponse.FieldError.of(
                        error.getField(),
                        error.getDefaultMessage(),
                        error.getRejectedValue()))
                .collect(Collectors.toList());

        // Only the count goes to the log, while each rejected value is returned to the client in
        // the body.
        LOGGER.warn("validation_failed path={} field_count={}",
                request.getRequestURI(), fieldErrors.size());

        ErrorResponse response = ErrorResponse.withFieldErrors(
                ErrorCode.VALIDATION_FAILED,
                "Request validation failed",
                fieldErrors);

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle constraint violations on path variables and request parameters.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ErrorResponse> handleConstraintViolation(
            ConstraintViolationException ex,
            HttpServletRequest request) {

        // Each violation keeps only the last path segment as its field name, so same-named fields
        // in different arguments show the same name.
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
     * Handle malformed JSON in request body.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ErrorResponse> handleMessageNotReadable(
            HttpMessageNotReadableException ex,
            HttpServletRequest request) {

        // The parser message goes only to the log. The client gets fixed text, identical for every
        // parse failure.
        LOGGER.warn("malformed_request path={} error={}",
                request.getRequestURI(), ex.getMessage());

        // Don't expose internal parsing details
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
            MissingServletRequestParameterException ex,
            HttpServletRequest request) {

        LOGGER.warn("missing_parameter path={} parameter={}",
                request.getRequestURI(), ex.getParameterName());

        // The parameter name appears in both the log and the message, for example "Missing
        // required parameter: page".
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_MISSING_FIELD,
                "Missing required parameter: " + ex.getParameterName());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle type mismatch in path variables or request parameters.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ErrorResponse> handleTypeMismatch(
            MethodArgumentTypeMismatchException ex,
            HttpServletRequest request) {

        LOGGER.warn("type_mismatch path={} parameter={} value={}",
                request.getRequestURI(), ex.getName(), ex.getValue());

        // getRequiredType can be null, which is shown as "unknown". For example, ?limit=abc for an
        // Integer parameter gives "Parameter 'limit' should be of type Integer".
        String message = String.format("Parameter '%s' should be of type %s",
                ex.getName(),
                ex.getRequiredType() != null ? ex.getRequiredType().getSimpleName() : "unknown");

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_INVALID_FORMAT,
                message);

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle unsupported HTTP method (e.g., POST to GET-only endpoint).
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ErrorResponse> handleMethodNotSupported(
            HttpRequestMethodNotSupportedException ex,
            HttpServletRequest request) {

        LOGGER.warn("method_not_supported path={} method={}",
                request.getRequestURI(), ex.getMethod());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                "HTTP method " + ex.getMethod() + " is not supported for this endpoint");

        // The code stays VALIDATION_FAILED, so clients tell this case apart only by the 405
        // status.
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(response);
    }

    /**
     * Handle unsupported media type (e.g., sending XML instead of JSON).
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<ErrorResponse> handleMediaTypeNotSupported(
            HttpMediaTypeNotSupportedException ex,
            HttpServletRequest request) {

        LOGGER.warn("media_type_not_supported path={} content_type={}",
                request.getRequestURI(), ex.getContentType());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                "Content type " + ex.getContentType() + " is not supported");

        // The code stays VALIDATION_FAILED, so only the 415 status marks this case. A null content
        // type prints as "null".
        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(response);
    }

    /**
     * Handle requests to non-existent endpoints (404).
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ErrorResponse> handleNotFound(
            NoHandlerFoundException ex,
            HttpServletRequest request) {

        // Logged at DEBUG. The path comes from the exception's request URL rather than the request
        // URI.
        LOGGER.debug("endpoint_not_found path={} method={}",
                ex.getRequestURL(), ex.getHttpMethod());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                "Endpoint not found: " + ex.getRequestURL());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    // ==================== Custom Exceptions ====================

    /**
     * Handle resource not found exceptions.
     */
    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleResourceNotFound(
            ResourceNotFoundException ex,
            HttpServletRequest request) {

        LOGGER.info("resource_not_found path={} resource_type={} resource_id={}",
                request.getRequestURI(), ex.getResourceType(), ex.getResourceId());

        // The status is fixed at 404, but the error code comes from the exception, so each
        // resource type supplies its own code.
        ErrorResponse response = ErrorResponse.of(
                ex.getErrorCode(),
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle resource already exists exceptions.
     */
    @ExceptionHandler(ResourceAlreadyExistsException.class)
    public ResponseEntity<ErrorResponse> handleResourceExists(
            ResourceAlreadyExistsException ex,
            HttpServletRequest request) {

        LOGGER.info("resource_exists path={} resource_type={} resource_id={}",
                request.getRequestURI(), ex.getResourceType(), ex.getResourceId());

        // The status is fixed at 409, and the error code is taken from the exception.
        ErrorResponse response = ErrorResponse.of(
                ex.getErrorCode(),
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.CONFLICT).body(response);
    }

    /**
     * Handle policy denial exceptions.
     */
    @ExceptionHandler(PolicyDeniedException.class)
    public ResponseEntity<ErrorResponse> handlePolicyDenied(
            PolicyDeniedException ex,
            HttpServletRequest request) {

        LOGGER.warn("policy_denied path={} operation={} reason={}",
                request.getRequestURI(), ex.getOperation(), ex.getReason());

        // The reason is passed as a separate third argument, so it reaches the client alongside
        // the message, which names only the operation.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.AUTH_POLICY_DENIED,
                ex.getMessage(),
                ex.getReason());

        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(response);
    }

    // ==================== Wallet-Service Exceptions ====================

    /**
     * Handle invalid token exceptions from wallet-service.
     */
    @ExceptionHandler(WalletPort.InvalidTokenException.class)
    public ResponseEntity<ErrorResponse> handleInvalidToken(
            WalletPort.InvalidTokenException ex,
            HttpServletRequest request) {

        LOGGER.warn("invalid_token path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_INVALID_TOKEN,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle insufficient balance exceptions from wallet-service.
     */
    @ExceptionHandler(WalletPort.InsufficientBalanceException.class)
    public ResponseEntity<ErrorResponse> handleInsufficientBalance(
            WalletPort.InsufficientBalanceException ex,
            HttpServletRequest request) {

        // The requested and available amounts appear only in the log. The response carries just
        // the message.
        LOGGER.warn("insufficient_balance path={} requested={} available={}",
                request.getRequestURI(), ex.getRequested(), ex.getAvailable());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_INSUFFICIENT_BALANCE,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle quote not found exceptions from wallet-service.
     */
    @ExceptionHandler(WalletPort.QuoteNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleQuoteNotFound(
            WalletPort.QuoteNotFoundException ex,
            HttpServletRequest request) {

        LOGGER.info("quote_not_found path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_QUOTE_NOT_FOUND,
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle quote not paid exceptions from wallet-service.
     */
    @ExceptionHandler(WalletPort.QuoteNotPaidException.class)
    public ResponseEntity<ErrorResponse> handleQuoteNotPaid(
            WalletPort.QuoteNotPaidException ex,
            HttpServletRequest request) {

        LOGGER.warn("quote_not_paid path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_QUOTE_NOT_PAID,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle general wallet operation exceptions from wallet-service.
     * <p>
     * This is a catch-all for other wallet operation failures.
     */
    @ExceptionHandler(WalletPort.WalletOperationException.class)
    public ResponseEntity<ErrorResponse> handleWalletOperation(
            WalletPort.WalletOperationException ex,
            HttpServletRequest request) {

        // Log full details internally
        LOGGER.error("wallet_operation_failed path={} error={}",
                request.getRequestURI(), ex.getMessage(), ex);

        // This message is returned to the client unchanged with status 400, while the log above
        // also holds the stack trace.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_OPERATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    // ==================== Core Java Exceptions ====================

    /**
     * Handle illegal argument exceptions.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ErrorResponse> handleIllegalArgument(
            IllegalArgumentException ex,
            HttpServletRequest request) {

        LOGGER.warn("illegal_argument path={} error={}",
                request.getRequestURI(), ex.getMessage());

        // Subclasses such as NumberFormatException land here too, and their message is sent to the
        // client unchanged.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    // ==================== Identity-API Exceptions ====================

    /**
     * Handle IdentityNotFoundException from identity-api.
     */
    @ExceptionHandler(IdentityNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleIdentityNotFound(
            IdentityNotFoundException ex,
            HttpServletRequest request) {

        LOGGER.info("identity_not_found path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle IdentityException from identity-api.
     * <p>
     * Catches identity-api exceptions not handled more specifically.
     */
    @ExceptionHandler(IdentityException.class)
    public ResponseEntity<ErrorResponse> handleIdentityException(
            IdentityException ex,
            HttpServletRequest request) {

        // Log full details internally, including the stack trace
        LOGGER.error("identity_operation_failed path={} error={}",
                request.getRequestURI(), ex.getMessage(), ex);

        // Every unmatched IdentityException becomes 400 with IDENTITY_BUNKER_ERROR, and its
        // message is sent to the client unchanged.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_BUNKER_ERROR,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    // ==================== Account Registration Exceptions ====================

    /**
     * Handle account registration failed exceptions.
     * <p>
     * This occurs when the account registration use case fails at a specific step.
     * Returns appropriate HTTP status based on the failure reason.
     */
    @ExceptionHandler(AccountRegistrationPort.AccountRegistrationFailedException.class)
    public ResponseEntity<ErrorResponse> handleAccountRegistrationFailed(
            AccountRegistrationPort.AccountRegistrationFailedException ex,
            HttpServletRequest request) {

        LOGGER.warn("account_registration_failed path={} reason={} error={}",
                request.getRequestURI(), ex.getReason(), ex.getMessage());

        // Map failure reason to appropriate HTTP status and error code
        HttpStatus status = switch (ex.getReason()) {
            // Each reason needs an arm in this switch and in the one below, and the two must stay
            // paired. Switch expressions over the enum with no default must cover every constant,
            // or compilation fails. A null reason throws NullPointerException here.
            case USERNAME_UNAVAILABLE -> HttpStatus.CONFLICT;
            // The three downstream failures give 503, kept apart from UNKNOWN, which gives 500.
            case KEY_CREATION_FAILED -> HttpStatus.SERVICE_UNAVAILABLE;
            case NIP05_REGISTRATION_FAILED -> HttpStatus.SERVICE_UNAVAILABLE;
            case BUNKER_CONNECTION_FAILED -> HttpStatus.SERVICE_UNAVAILABLE;
            case UNKNOWN -> HttpStatus.INTERNAL_SERVER_ERROR;
        };

        ErrorCode code = switch (ex.getReason()) {
            // For example, USERNAME_UNAVAILABLE gives 409 with IDENTITY_ALREADY_EXISTS, while key
            // creation and bunker connection failures share IDENTITY_BUNKER_ERROR.
            case USERNAME_UNAVAILABLE -> ErrorCode.IDENTITY_ALREADY_EXISTS;
            case KEY_CREATION_FAILED -> ErrorCode.IDENTITY_BUNKER_ERROR;
            case NIP05_REGISTRATION_FAILED -> ErrorCode.NIP05_VERIFICATION_FAILED;
            case BUNKER_CONNECTION_FAILED -> ErrorCode.IDENTITY_BUNKER_ERROR;
            case UNKNOWN -> ErrorCode.INTERNAL_ERROR;
        };

        ErrorResponse response = ErrorResponse.of(
                code,
                ex.getMessage());

        return ResponseEntity.status(status).body(response);
    }

    // ==================== Token Recovery Exceptions ====================

    /**
     * Handle token recovery exceptions.
     * <p>
     * This occurs when token recovery verification fails (invalid preimage,
     * rate limit exceeded, lightning address not found, etc.).
     */
    @ExceptionHandler(TokenRecoveryPort.TokenRecoveryException.class)
    public ResponseEntity<ErrorResponse> handleTokenRecoveryException(
            TokenRecoveryPort.TokenRecoveryException ex,
            HttpServletRequest request) {

        LOGGER.warn("token_recovery_failed path={} error_code={} error={}",
                request.getRequestURI(), ex.getErrorCode(), ex.getMessage());

        // Status and error code come from two switches over the same reason. A new constant needs
        // an arm in both, and a null code throws NullPointerException here.
        HttpStatus status = switch (ex.getErrorCode()) {
            case NO_LIGHTNING_ADDRESS -> HttpStatus.BAD_REQUEST;
            case NIP05_NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CHALLENGE_NOT_FOUND -> HttpStatus.NOT_FOUND;
            // An expired challenge answers 410, which sets it apart from one that never existed
            // (CHALLENGE_NOT_FOUND, 404).
            case CHALLENGE_EXPIRED -> HttpStatus.GONE;
            case CHALLENGE_ALREADY_USED -> HttpStatus.CONFLICT;
            case INVALID_PREIMAGE -> HttpStatus.BAD_REQUEST;
            case INVALID_SIGNATURE -> HttpStatus.BAD_REQUEST;
            // RATE_LIMITED and TOO_MANY_ATTEMPTS share status 429 and RATE_LIMIT_EXCEEDED, so only
            // the message tells them apart.
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case TOO_MANY_ATTEMPTS -> HttpStatus.TOO_MANY_REQUESTS;
            case INTERNAL_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
        };

        ErrorCode code = switch (ex.getErrorCode()) {
            case NO_LIGHTNING_ADDRESS -> ErrorCode.IDENTITY_NOT_FOUND;
            case NIP05_NOT_FOUND -> ErrorCode.NIP05_NOT_FOUND;
            case CHALLENGE_NOT_FOUND -> ErrorCode.TOKEN_NOT_FOUND;
            case CHALLENGE_EXPIRED -> ErrorCode.TOKEN_EXPIRED;
            // A challenge that was already used is reported as TOKEN_REVOKED with 409.
            case CHALLENGE_ALREADY_USED -> ErrorCode.TOKEN_REVOKED;
            case INVALID_PREIMAGE -> ErrorCode.VALIDATION_FAILED;
            case INVALID_SIGNATURE -> ErrorCode.VALIDATION_FAILED;
            case RATE_LIMITED -> ErrorCode.RATE_LIMIT_EXCEEDED;
            case TOO_MANY_ATTEMPTS -> ErrorCode.RATE_LIMIT_EXCEEDED;
            case INTERNAL_ERROR -> ErrorCode.INTERNAL_ERROR;
        };

        ErrorResponse response = ErrorResponse.of(
                code,
                ex.getMessage());

        return ResponseEntity.status(status).body(response);
    }

    // ==================== Async Exceptions ====================

    /**
     * Handle CompletionException wrapping actual exceptions from async operations.
     * <p>
     * When using CompletableFuture, exceptions are wrapped in CompletionException.
     * This handler unwraps and re-dispatches based on the cause type.
     */
    @ExceptionHandler(CompletionException.class)
    public ResponseEntity<ErrorResponse> handleCompletionException(
            CompletionException ex,
            HttpServletRequest request) {

        // getCause() may be null, in which case handleWrappedException ends in the generic 500.
        return handleWrappedException(ex.getCause(), ex, request);
    }

    /**
     * Handle ExecutionException wrapping actual exceptions from blocking .get() calls.
     */
    @ExceptionHandler(ExecutionException.class)
    public ResponseEntity<ErrorResponse> handleExecutionException(
            ExecutionException ex,
            HttpServletRequest request) {

        // This unwraps the same way as for CompletionException.
        return handleWrappedException(ex.getCause(), ex, request);
    }

    /**
     * Common handler for wrapped exceptions - dispatches to specific handler based on cause type.
     */
    private ResponseEntity<ErrorResponse> handleWrappedException(
            Throwable cause,
            Exception wrapper,
            HttpServletRequest request) {

        // Dispatch to specific handler based on cause type
        if (cause instanceof ResourceNotFoundException notFound) {
            // The chain takes the first type that matches, so a narrower exception must stay above
            // any broader type it extends, or its branch is never reached. The named handlers are
            // called directly and give the same status, body and log line as when the cause is
            // thrown unwrapped.
            return handleResourceNotFound(notFound, request);
        }
        if (cause instanceof ResourceAlreadyExistsException alreadyExists) {
            return handleResourceExists(alreadyExists, request);
        }
        if (cause instanceof PolicyDeniedException policyDenied) {
            return handlePolicyDenied(policyDenied, request);
        }
        if (cause instanceof WalletPort.InvalidTokenException invalidToken) {
            return handleInvalidToken(invalidToken, request);
        }
        if (cause instanceof WalletPort.InsufficientBalanceException insufficientBalance) {
            return handleInsufficientBalance(insufficientBalance, request);
        }
        if (cause instanceof WalletPort.QuoteNotFoundException quoteNotFound) {
            return handleQuoteNotFound(quoteNotFound, request);
        }
        if (cause instanceof WalletPort.QuoteNotPaidException quoteNotPaid) {
            return handleQuoteNotPaid(quoteNotPaid, request);
        }
        if (cause instanceof WalletPort.WalletOperationException walletOperation) {
            return handleWalletOperation(walletOperation, request);
        }
        if (cause instanceof IdentityNotFoundException identityNotFound) {
            return handleIdentityNotFound(identityNotFound, request);
        }
        if (cause instanceof IdentityException identityException) {
            return handleIdentityException(identityException, request);
        }
        if (cause instanceof AccountRegistrationPort.AccountRegistrationFailedException registrationFailed) {
            return handleAccountRegistrationFailed(registrationFailed, request);
        }
        if (cause instanceof TokenRecoveryPort.TokenRecoveryException recoveryException) {
            return handleTokenRecoveryException(recoveryException, request);
        }
        if (cause instanceof IllegalArgumentException illegalArgument) {
            return handleIllegalArgument(illegalArgument, request);
        }

        // Recursively unwrap nested wrapper and runtime exceptions that carry a cause
        if (cause instanceof CompletionException || cause instanceof ExecutionException
                || cause instanceof RuntimeException) {
            // Only a wrapper or unchecked exception that has a cause is unwrapped further. The
            // outermost wrapper is passed down unchanged, so the final log records the whole
            // chain. A checked cause that matches nothing, a cause without its own cause, and a
            // null cause from a wrapper built without one all fall through to the steps below.
            if (cause.getCause() != null) {
                return handleWrappedException(cause.getCause(), wrapper, request);
            }
        }

        // Handle unwrapped exceptions that escape the normal handlers.
        // Return 404 NOT_FOUND for retrieval operations (GET, DELETE) when the resource doesn't exist
        String method = request.getMethod();
        // Only GET and DELETE, compared case-insensitively, may turn an unmatched cause into a
        // 404. Any other method with the same cause gets the 500 below.
        boolean isRetrievalRequest = "GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method);

        // The not-found test reads the cause's message and class name, not its type, so any
        // unmatched exception whose text says "not found" qualifies here.
        if (isRetrievalRequest && isNotFoundError(cause)) {
            // Log at INFO to avoid stack traces (this is expected behavior when key not found)
            LOGGER.info("identity_not_found_from_bunker path={} error={}",
                    request.getRequestURI(), cause != null ? cause.getMessage() : "unknown");

            // The client gets the message rebuilt by extractNotFoundMessage, never the raw cause
            // message.
            ErrorResponse notFoundResponse = ErrorResponse.of(
                    ErrorCode.IDENTITY_NOT_FOUND,
                    extractNotFoundMessage(cause));

            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(notFoundResponse);
        }

        // Catch-all for other unwrapped exceptions
        // Log at ERROR (not exposing to client) to catch unknown exceptions in the logs
        LOGGER.error("async_exception path={} wrapper_type={} cause_type={} error={}",
                request.getRequestURI(),
                wrapper.getClass().getSimpleName(),
                cause != null ? cause.getClass().getSimpleName() : "null",
                cause != null ? cause.getMessage() : wrapper.getMessage(),
                wrapper);

        // Return generic 500 to client
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        // When cause is null, the log uses the wrapper's message instead. The body is always the
        // fixed generic text, whatever the cause.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    // ==================== Fallback Exception ====================

    /**
     * Handle all other unexpected exceptions.
     * <p>
     * Logs the full exception details internally at ERROR level with the stack trace,
     * but returns only a generic error message to the client to prevent
     * exposure of internal implementation details.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponse> handleGenericException(
            Exception ex,
            HttpServletRequest request) {

        // ex is the last argument with no placeholder left, so SLF4J logs its stack trace. Spring
        // routes here only when no handler above matches a closer type.
        LOGGER.error("unexpected_error path={} error_type={} error={}",
                request.getRequestURI(), ex.getClass().getSimpleName(), ex.getMessage(), ex);

        // Don't expose internal details to client
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    // ==================== Helper Methods ====================

    /**
     * Extract the field name from a constraint violation property path.
     */
    private String extractFieldName(ConstraintViolation<?> violation) {
        String path = violation.getPropertyPath().toString();
        // Property path is like "methodName.arg0.fieldName" - extract just the field
        int lastDot = path.lastIndexOf('.');
        // For "createUser.arg0.email" this gives "email". A path with no dot, including an empty
        // one, is returned whole. For "items[0].name" only "name" is kept, and the index is lost.
        return lastDot >= 0 ? path.substring(lastDot + 1) : path;
    }

    /**
     * Check if the exception indicates a "not found" error, judged by its message or class name.
     *
     * @param cause the cause of the exception
     * @return true if this appears to be a "not found" error
     */
    private boolean isNotFoundError(Throwable cause) {
        // A null cause never counts as not-found, which sends it to the 500 path.
        if (cause == null) {
            return false;
        }

        // Check message for "not found" patterns
        String message = cause.getMessage();
        if (message != null) {
            String lowerMessage = message.toLowerCase();
            // The message match ignores case, so "User NOT FOUND" and "Key 'a' not found" both
            // qualify.
            if (lowerMessage.contains("not found") ||
                lowerMessage.contains("key not found") ||
                lowerMessage.contains("identity not found")) {
                return true;
            }
        }

        // Check exception class name for "NotFound"
        String className = cause.getClass().getSimpleName();
        // The match is on the simple class name, so a class such as "WidgetNotFoundException"
        // qualifies even when its message is null.
        if (className.contains("NotFound") || className.contains("NotFoundException")) {
            return true;
        }

        return false;
    }

    /**
     * Extract a user-friendly message from a "not found" exception.
     *
     * @param cause the cause of the exception
     * @return a clean error message
     */
    private String extractNotFoundMessage(Throwable cause) {
        // A missing cause and a null message both fall back to the same generic text.
        if (cause == null) {
            return "Resource not found";
        }

        String message = cause.getMessage();
        if (message == null) {
            return "Resource not found";
        }

        // Try to extract key name from message like "Key 'example-key' not found"
        if (message.contains("Key '") && message.contains("' not found")) {
            // For "Key 'alice' not found": start = 0 + 5 = 5 and end = 10, so keyName = "alice"
            // and the result is "Identity 'alice' not found". Both indexOf calls take the first
            // occurrence.
            int start = message.indexOf("Key '") + 5;
            int end = message.indexOf("' not found");
            // start > 4 rejects the -1 + 5 case. end > start rejects a suffix that comes before
            // the name, as well as an empty name such as "Key '' not found".
            if (start > 4 && end > start) {
                String keyName = message.substring(start, end);
                return "Identity '" + keyName + "' not found";
            }
        }

        // Return generic message, not the raw error
        return "Identity not found";
    }
}
