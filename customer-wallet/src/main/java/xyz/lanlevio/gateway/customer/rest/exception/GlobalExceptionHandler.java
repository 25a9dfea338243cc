/*
 * Turns exceptions that escape the REST controllers into an ErrorResponse body, an HTTP status and
 * one structured log line, with one handler method per exception type and Exception as the
 * catch-all. Spring picks the handler declared for the closest matching type, so the generic
 * handler only sees types that no other method here covers. Failures wrapped in
 * CompletionException or ExecutionException go through handleWrappedException, which unwraps them
 * and calls the same typed handlers directly. Wrapped and unwrapped failures therefore get the
 * same status, body and metrics. The only shared state is the token-decode metric recorder built
 * once in the constructor.
 */
package xyz.lanlevio.gateway.customer.rest.exception;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.adapter.VoucherAdapter;
import xyz.lanlevio.gateway.customer.exchange.BtcRateExchangeService;
import xyz.lanlevio.gateway.customer.receive.ReceiveAlreadySettledException;
import xyz.lanlevio.gateway.customer.voucher.IssuanceCeiling;

/**
 * Global exception handler for REST API.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Error code string for the 409 duplicate-receive body; it is a plain string because that
     * handler builds ErrorDetails directly instead of going through an ErrorCode constant.
     */
    public static final String RECEIVE_ALREADY_SETTLED = "RECEIVE_ALREADY_SETTLED";
    /**
     * Response header that carries the receive id on the 409 duplicate-receive answer.
     */
    public static final String RECEIVE_ID_HEADER = "X-Receive-Id";

    /**
     * Records the invalid-token metric; handleInvalidToken is its only user here, whether the
     * exception arrives directly or unwrapped.
     */
    private final TokenDecodeErrorMetrics tokenDecodeErrorMetrics;

    public GlobalExceptionHandler(ObjectProvider<MeterRegistry> meterRegistryProvider) {
        // The registry stays null when no provider is injected or no MeterRegistry bean exists,
        // and the null is passed on to TokenDecodeErrorMetrics unchanged.
        MeterRegistry registry = meterRegistryProvider != null
                ? meterRegistryProvider.getIfAvailable()
                : null;
        this.tokenDecodeErrorMetrics = new TokenDecodeErrorMetrics(registry);
    }

    /**
     * Handle validation errors from @Valid annotations.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ErrorResponse> handleValidationException(
            MethodArgumentNotValidException ex,
            HttpServletRequest request) {

        // Only field-level errors are collected, so object-level errors from the binding result do
        // not appear in the list; each entry echoes the rejected value back to the client.
        List<ErrorResponse.FieldError> fieldErrors = ex.getBindingResult().getFieldErrors().stream()
                .map(error -> ErrorResponse.FieldError.of(
                        error.getField(),
                        error.getDefaultMessage(),
                        error.getRejectedValue()))
                .collect(Collectors.toList());

        // Only the path and the number of failing fields are logged, not the rejected values
        // themselves.
        LOGGER.warn("validation_failed path={} field_count={}",
                request.getRequestURI(), fieldErrors.size());

        ErrorResponse response = ErrorResponse.withFieldErrors(
                ErrorCode.VALIDATION_FAILED,
                "Request validation failed",
                fieldErrors);

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle constraint violations from validation.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ErrorResponse> handleConstraintViolation(
            ConstraintViolationException ex,
            HttpServletRequest request) {

        // Each violation's property path is cut down to its last segment by extractFieldName, so
        // the client sees a bare field name rather than the full method-and-parameter path.
        List<ErrorResponse.FieldError> fieldErrors = ex.getConstraintViolations().stream()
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
     * Handle malformed JSON requests.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ErrorResponse> handleMessageNotReadable(
            HttpMessageNotReadableException ex,
            HttpServletRequest request) {

        // The parser's message goes only to the log; the client always gets the same fixed text,
        // whatever the parse error was.
        LOGGER.warn("malformed_request path={} error={}", request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_INVALID_FORMAT,
                "Malformed request body",
                "Request body could not be parsed as JSON");

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle missing required parameters.
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<ErrorResponse> handleMissingParameter(
            MissingServletRequestParameterException ex,
            HttpServletRequest request) {

        LOGGER.warn("missing_parameter path={} parameter={}",
                request.getRequestURI(), ex.getParameterName());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_MISSING_FIELD,
                "Missing required parameter: " + ex.getParameterName());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle type mismatch (e.g., String instead of Long).
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ErrorResponse> handleTypeMismatch(
            MethodArgumentTypeMismatchException ex,
            HttpServletRequest request) {

        LOGGER.warn("type_mismatch path={} parameter={} value={}",
                request.getRequestURI(), ex.getName(), ex.getValue());

        // Builds, for example, "Parameter 'id' should be of type Long"; when the target type is
        // unknown the type name becomes the literal word unknown.
        String message = String.format(
                "Parameter '%s' should be of type %s",
                ex.getName(),
                ex.getRequiredType() != null ? ex.getRequiredType().getSimpleName() : "unknown");

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_INVALID_FORMAT,
                message);

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle HTTP method not supported (e.g., POST to GET endpoint).
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ErrorResponse> handleMethodNotSupported(
            HttpRequestMethodNotSupportedException ex,
            HttpServletRequest request) {

        LOGGER.warn("method_not_supported path={} method={}",
                request.getRequestURI(), ex.getMethod());

        // The body reuses the generic VALIDATION_FAILED code, so the 405 status is what tells this
        // case apart from an ordinary 400 validation error.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                "HTTP method " + ex.getMethod() + " is not supported for this endpoint");

        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(response);
    }

    /**
     * Handle unsupported media type.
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

        // The body code is again VALIDATION_FAILED; the 415 status carries the distinction.
        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(response);
    }

    /**
     * Handle 404 Not Found for unknown endpoints.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ErrorResponse> handleNotFound(
            NoHandlerFoundException ex,
            HttpServletRequest request) {

        // Logged at debug, unlike the other client errors, which log at warn.
        LOGGER.debug("endpoint_not_found path={} method={}",
                ex.getRequestURL(), ex.getHttpMethod());

        // Unknown endpoints reuse the IDENTITY_NOT_FOUND code together with a 404.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                "Endpoint not found: " + ex.getRequestURL());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ErrorResponse> handleNoResourceFound(
            NoResourceFoundException ex,
            HttpServletRequest request) {

        // This exception type gives no URL here, so path and method come from the request; the
        // body has the same shape as in handleNotFound.
        LOGGER.debug("endpoint_not_found path={} method={}",
                request.getRequestURI(), request.getMethod());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.IDENTITY_NOT_FOUND,
                "Endpoint not found: " + request.getRequestURI());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    /**
     * Handle resource not found errors.
     */
    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleResourceNotFound(
            ResourceNotFoundException ex,
            HttpServletRequest request) {

        LOGGER.info("resource_not_found path={} resource_type={} resource_id={}",
                request.getRequestURI(), ex.getResourceType(), ex.getResourceId());

        // The error code comes from the exception itself, so each thrower chooses the code while
        // the status stays 404.
        ErrorResponse response = ErrorResponse.of(
                ex.getErrorCode(),
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

    @ExceptionHandler(QuoteAccessDeniedException.class)
    public ResponseEntity<ErrorResponse> handleQuoteAccessDenied(
            QuoteAccessDeniedException ex,
            HttpServletRequest request) {

        // The quote id reaches the log only; the client gets fixed summary and detail text.
        LOGGER.warn("quote_access_denied path={} quote_id={}",
                request.getRequestURI(), ex.getQuoteId());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.AUTH_POLICY_DENIED,
                "Access denied to quote",
                "You do not have permission to access this quote");

        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(response);
    }

    @ExceptionHandler(IssuanceCeiling.ExceededException.class)
    public ResponseEntity<ErrorResponse> handleIssuanceCeiling(
            IssuanceCeiling.ExceededException ex,
            HttpServletRequest request) {
        // No log line is written for this case; the ceiling message becomes the detail of a 429.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.RATE_LIMIT_QUOTA_EXCEEDED,
                "Daily issuance ceiling reached",
                ex.getMessage());
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(response);
    }

    @ExceptionHandler(IssuerNotPermittedException.class)
    public ResponseEntity<ErrorResponse> handleIssuerNotPermitted(
            IssuerNotPermittedException ex,
            HttpServletRequest request) {

        LOGGER.warn("issuer_not_permitted path={} requested_issuer={}",
                request.getRequestURI(), ex.getRequestedIssuer());

        // The exception message is returned as detail, while the requested issuer is only logged.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.AUTH_POLICY_DENIED,
                "Issuer not permitted",
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(response);
    }

    /**
     * Handle a receive that was already settled and whose duplicate has
     * been rejected (HTTP 409). The response carries
     * {@link #RECEIVE_ID_HEADER} so the original receive can be traced
     * without replaying its result.
     */
    @ExceptionHandler(ReceiveAlreadySettledException.class)
    public ResponseEntity<ErrorResponse> handleReceiveAlreadySettled(
            ReceiveAlreadySettledException ex,
            HttpServletRequest request) {

        LOGGER.warn("receive_already_settled path={} receive_id={} status={}",
                request.getRequestURI(), ex.receiveId(), ex.status());

        // ErrorDetails is built by position: code, message, a detail string such as
        // "receive_id=abc status=X", a null fourth argument, the current time, and a null sixth
        // argument.
        ErrorResponse response = new ErrorResponse(new ErrorResponse.ErrorDetails(
                RECEIVE_ALREADY_SETTLED,
                "This token was already received by this recipient. "
                        + "Do not retry; the original result cannot be replayed automatically.",
                "receive_id=" + ex.receiveId() + " status=" + ex.status(),
                null,
                Instant.now(),
                null));

        // The receive id is sent both in this header and inside the detail string of the body.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .header(RECEIVE_ID_HEADER, ex.receiveId())
                .body(response);
    }

    /**
     * Handle wallet-domain invalid-token errors that are not inside a
     * Completion/ExecutionException wrapper, and record the decode error metric.
     */
    @ExceptionHandler(WalletPort.InvalidTokenException.class)
    public ResponseEntity<ErrorResponse> handleInvalidToken(
            WalletPort.InvalidTokenException ex,
            HttpServletRequest request) {

        LOGGER.warn("invalid_token path={} error={}",
                request.getRequestURI(), ex.getMessage());
        // Counted here rather than in the wrapper handlers, because handleWrappedException
        // delegates to this method and so every invalid token is counted once.
        tokenDecodeErrorMetrics.recordWallet003(request);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_INVALID_TOKEN,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    /**
     * Handle wallet-domain insufficient-balance errors at the top level.
     */
    @ExceptionHandler(WalletPort.InsufficientBalanceException.class)
    public ResponseEntity<ErrorResponse> handleInsufficientBalance(
            WalletPort.InsufficientBalanceException ex,
            HttpServletRequest request) {

        // Requested and available amounts go only to the log; the client sees the exception
        // message.
        LOGGER.warn("insufficient_balance path={} requested={} available={}",
                request.getRequestURI(), ex.getRequested(), ex.getAvailable());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_INSUFFICIENT_BALANCE,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    @ExceptionHandler(WalletPort.QuoteNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleQuoteNotFound(
            WalletPort.QuoteNotFoundException ex,
            HttpServletRequest request) {

        // Logged at info, unlike the other wallet errors, which log at warn or error.
        LOGGER.info("quote_not_found path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_QUOTE_NOT_FOUND,
                ex.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
    }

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
     * Exchange-rate lookup failure is logged at error and reported as temporarily unavailable.
     */
    @ExceptionHandler(BtcRateExchangeService.RateUnavailableException.class)
    public ResponseEntity<ErrorResponse> handleRateUnavailable(
            BtcRateExchangeService.RateUnavailableException ex,
            HttpServletRequest request) {

        LOGGER.error("voucher_rate_unavailable path={} error={}",
                request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VOUCHER_RATE_UNAVAILABLE,
                ex.getMessage());

        // Retry-After is given in seconds, so clients are told to wait one minute before retrying.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header("Retry-After", "60")
                .body(response);
    }

    @ExceptionHandler(WalletPort.WalletOperationException.class)
    public ResponseEntity<ErrorResponse> handleWalletOperation(
            WalletPort.WalletOperationException ex,
            HttpServletRequest request) {

        // The stack trace is logged because the exception is passed as the last argument with no
        // matching placeholder, yet the client gets a 400, not a 5xx.
        LOGGER.error("wallet_operation_failed path={} error={}",
                request.getRequestURI(), ex.getMessage(), ex);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.WALLET_OPERATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    @ExceptionHandler(VoucherAdapter.VoucherPermanentlyUnfinalizableException.class)
    public ResponseEntity<ErrorResponse> handleVoucherPermanentlyUnfinalizable(
            VoucherAdapter.VoucherPermanentlyUnfinalizableException ex,
            HttpServletRequest request) {

        // The [alert] prefix marks this log line apart from the other error lines.
        LOGGER.error("[alert] voucher_permanently_unfinalizable path={} error={}",
                request.getRequestURI(), ex.getMessage());

        // The request URI is sent as the detail, under the INTERNAL_ERROR code, with a 409 status.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                ex.getMessage(),
                request.getRequestURI());

        return ResponseEntity.status(HttpStatus.CONFLICT).body(response);
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ErrorResponse> handleIllegalState(
            IllegalStateException ex,
            HttpServletRequest request) {

        // The message is searched with a case-sensitive substring check; for example
        // "authentication required for wallet" becomes a 401, while a null message or
        // "Authentication Required" falls through to the 500 below.
        if (ex.getMessage() != null && ex.getMessage().contains("authentication required")) {
            LOGGER.warn("auth_required path={} error={}", request.getRequestURI(), ex.getMessage());

            ErrorResponse response = ErrorResponse.of(
                    ErrorCode.AUTH_MISSING_API_KEY,
                    ex.getMessage());

            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
        }

        // Any other illegal state hides its message from the client; the type and message appear
        // only in the log, with the stack trace.
        LOGGER.error("unexpected_state path={} error_type={} error={}",
                request.getRequestURI(), ex.getClass().getSimpleName(), ex.getMessage(), ex);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    @ExceptionHandler(VoucherAdapter.VoucherTooLargeException.class)
    public ResponseEntity<ErrorResponse> handleVoucherTooLarge(
            VoucherAdapter.VoucherTooLargeException ex,
            HttpServletRequest request) {

        LOGGER.warn("voucher_too_large path={} parts_needed={} error={}",
                request.getRequestURI(), ex.partsNeeded(), ex.getMessage());

        // The same message serves as the top-level message and as the message of the single
        // parts_needed field error, whose rejected value is the number of parts needed.
        ErrorResponse response = ErrorResponse.withFieldErrors(
                ErrorCode.VOUCHER_TOO_LARGE,
                ex.getMessage(),
                List.of(ErrorResponse.FieldError.of("parts_needed", ex.getMessage(), ex.partsNeeded())));

        return ResponseEntity.badRequest().body(response);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ErrorResponse> handleIllegalArgument(
            IllegalArgumentException ex,
            HttpServletRequest request) {

        // Unlike the illegal-state case, the exception message is returned to the client as the
        // body message.
        LOGGER.warn("illegal_argument path={} error={}", request.getRequestURI(), ex.getMessage());

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.VALIDATION_FAILED,
                ex.getMessage());

        return ResponseEntity.badRequest().body(response);
    }

    @ExceptionHandler(CompletionException.class)
    public ResponseEntity<ErrorResponse> handleCompletionException(
            CompletionException ex,
            HttpServletRequest request) {

        // getCause may be null; handleWrappedException then skips every type check and ends in the
        // generic 500 with the wrapper logged.
        return handleWrappedException(ex.getCause(), ex, request);
    }

    @ExceptionHandler(ExecutionException.class)
    public ResponseEntity<ErrorResponse> handleExecutionException(
            ExecutionException ex,
            HttpServletRequest request) {

        return handleWrappedException(ex.getCause(), ex, request);
    }

    /**
     * Checks the cause against the wallet and not-found types first, then descends one cause level
     * at a time through nested wrappers, keeping the outermost wrapper for logging. For example,
     * CompletionException, then RuntimeException, then InvalidTokenException resolves on the
     * second call and returns 400. A cause of any other type, such as IllegalArgumentException
     * without a cause, is not routed to its own handler and ends as a 500.
     */
    private ResponseEntity<ErrorResponse> handleWrappedException(
            Throwable cause,
            Exception wrapper,
            HttpServletRequest request) {

        // The specific types must be tested before the RuntimeException branch below, or a
        // matching cause that has a cause of its own would be unwrapped past its handler.
        if (cause instanceof ResourceNotFoundException notFound) {
            return handleResourceNotFound(notFound, request);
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

        // A wrapper or runtime exception that matched nothing is unwrapped further only when it
        // has a cause; one without a cause falls through to the 500 below.
        if (cause instanceof CompletionException || cause instanceof ExecutionException
                || cause instanceof RuntimeException) {
            Throwable innerCause = cause.getCause();
            if (innerCause != null) {
                return handleWrappedException(innerCause, wrapper, request);
            }
        }

        // The original outer wrapper, not the innermost cause, is passed as the throwable, so the
        // full chain shows in the stack trace; when cause is null, the wrapper's own message is
        // logged instead.
        LOGGER.error("async_exception path={} wrapper_type={} cause_type={} error={}",
                request.getRequestURI(),
                wrapper.getClass().getSimpleName(),
                cause != null ? cause.getClass().getSimpleName() : "null",
                cause != null ? cause.getMessage() : wrapper.getMessage(),
                wrapper);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    /**
     * The handler returns void and writes no body, because the client has already gone; it only
     * leaves a debug log line.
     */
    @ExceptionHandler({
            AsyncRequestNotUsableException.class,
            ClientAbortException.class
    })
    public void handleClientDisconnect(Exception ex, HttpServletRequest request) {
        LOGGER.debug("client_disconnect path={} type={} error={}",
                request.getRequestURI(), ex.getClass().getSimpleName(), ex.getMessage());
    }

    /**
     * An async request that timed out on the server while the client still waits gets a 503. An
     * event stream whose response is already committed just ends; nothing more is written.
     */
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public ResponseEntity<ErrorResponse> handleAsyncRequestTimeout(
            AsyncRequestTimeoutException ex,
            HttpServletRequest request,
            HttpServletResponse httpResponse) {

        // Once the response is committed, the status and headers can no longer change, so no error
        // body is attempted.
        if (httpResponse.isCommitted()) {
            LOGGER.debug("async_request_timeout_committed path={}", request.getRequestURI());
            return null;
        }
        LOGGER.warn("async_request_timeout path={}", request.getRequestURI());

        // The INTERNAL_ERROR code is paired with 503 here, not with 500.
        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "Request timed out");

        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(response);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponse> handleGenericException(
            Exception ex,
            HttpServletRequest request) {

        // The exception is the last argument with no placeholder of its own, so the stack trace is
        // logged; the client gets only the fixed message.
        LOGGER.error("unexpected_error path={} error_type={} error={}",
                request.getRequestURI(), ex.getClass().getSimpleName(), ex.getMessage(), ex);

        ErrorResponse response = ErrorResponse.of(
                ErrorCode.INTERNAL_ERROR,
                "An unexpected error occurred");

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    /**
     * Keeps the text after the last dot of the property path, so "create.request.amount" gives
     * "amount"; a path with no dot is returned whole.
     */
    private String extractFieldName(ConstraintViolation<?> violation) {
        String path = violation.getPropertyPath().toString();
        int lastDot = path.lastIndexOf('.');
        return lastDot >= 0 ? path.substring(lastDot + 1) : path;
    }
}
