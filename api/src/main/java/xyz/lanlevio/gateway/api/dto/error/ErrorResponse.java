package xyz.lanlevio.gateway.api.dto.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Standard error response envelope.
 *
 * <p>All error responses follow this structure for consistent client handling.
 *
 * @param error The main error details
 * @see ErrorCode
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record ErrorResponse(
        @JsonProperty("error") ErrorDetails error
) {

    /**
     * Creates an error response from an error code.
     */
    public static ErrorResponse of(ErrorCode errorCode) {
        // The timestamp is taken when this response is built. Details, field errors and trace ID
        // are left null, so NON_NULL drops them from the JSON.
        return new ErrorResponse(new ErrorDetails(
                errorCode.getCode(),
                errorCode.getDefaultMessage(),
                null,
                null,
                Instant.now(),
                null
        ));
    }

    /**
     * Creates an error response from an error code with custom message.
     */
    public static ErrorResponse of(ErrorCode errorCode, String message) {
        // The message is used as given. A null message is left out of the JSON rather than
        // replaced by the code's default message.
        return new ErrorResponse(new ErrorDetails(
                errorCode.getCode(),
                message,
                null,
                null,
                Instant.now(),
                null
        ));
    }

    /**
     * Creates an error response with details.
     */
    public static ErrorResponse of(ErrorCode errorCode, String message, String details) {
        return new ErrorResponse(new ErrorDetails(
                errorCode.getCode(),
                message,
                details,
                null,
                Instant.now(),
                null
        ));
    }

    /**
     * Creates an error response with field errors for validation failures.
     */
    public static ErrorResponse withFieldErrors(ErrorCode errorCode, String message,
                                                 List<FieldError> fieldErrors) {
        // The list is copied in ErrorDetails, so later changes to the caller's list are not seen.
        // A null element in it throws NullPointerException.
        return new ErrorResponse(new ErrorDetails(
                errorCode.getCode(),
                message,
                null,
                fieldErrors,
                Instant.now(),
                null
        ));
    }

    /**
     * Creates an error response with trace ID for debugging.
     */
    public static ErrorResponse withTraceId(ErrorCode errorCode, String message, String traceId) {
        // Only the trace ID is added; with a null traceId the "trace_id" key is left out of the
        // JSON.
        return new ErrorResponse(new ErrorDetails(
                errorCode.getCode(),
                message,
                null,
                null,
                Instant.now(),
                traceId
        ));
    }

    /**
     * Error details within the response envelope.
     *
     * @param code Machine-readable error code
     * @param message Human-readable error message
     * @param details Additional context about the error
     * @param fieldErrors Field-level validation errors
     * @param timestamp When the error occurred
     * @param traceId Request correlation ID for support
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ErrorDetails(
            @JsonProperty("code") String code,
            @JsonProperty("message") String message,
            @JsonProperty("details") String details,
            @JsonProperty("field_errors") List<FieldError> fieldErrors,
            @JsonProperty("timestamp") Instant timestamp,
            @JsonProperty("trace_id") String traceId
    ) {
        public ErrorDetails {
            // A null list stays null so that "field_errors" is omitted. A non-null list becomes an
            // immutable copy; List.copyOf throws NullPointerException on null elements.
            fieldErrors = fieldErrors == null ? null : List.copyOf(fieldErrors);
        }
    }

    /**
     * Field-level validation error.
     *
     * @param field Name of the field that failed validation
     * @param message Validation error message
     * @param value The value that was rejected (may be null)
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record FieldError(
            @JsonProperty("field") String field,
            @JsonProperty("message") String message,
            @JsonProperty("rejected_value") Object value
    ) {
        /**
         * Creates a field error without the rejected value.
         */
        public static FieldError of(String field, String message) {
            // Here the value is null, so NON_NULL omits "rejected_value".
            return new FieldError(field, message, null);
        }

        /**
         * Creates a field error with the rejected value.
         */
        public static FieldError of(String field, String message, Object value) {
            // A null value behaves like the two-argument form; a non-null value is serialized as
            // Jackson finds it.
            return new FieldError(field, message, value);
        }
    }
}
