package xyz.lanlevio.gateway.security.audit;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured audit logger for security and operational events.
 *
 * <p>This logger provides comprehensive audit logging with:</p>
 * <ul>
 *   <li>Structured log format using SLF4J</li>
 *   <li>Configurable audit sinks</li>
 *   <li>Event type categorization</li>
 *   <li>Automatic event building</li>
 *   <li>Redaction of sensitive detail values</li>
 * </ul>
 *
 * <p>Usage example:</p>
 * <pre>{@code
 * AuditLogger auditLogger = new AuditLogger();
 * auditLogger.logAuthentication("client-123", "req-456", "/api/v1/resource", true, null);
 * }</pre>
 */
public class AuditLogger {

    /**
     * A fixed logger name instead of the class name, so logging configuration can route every
     * audit line by the name AUDIT.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("AUDIT");
    private static final String REDACTED = "[REDACTED]";
    /**
     * Entries are matched as substrings of the lowercased key, so they must be lowercase.
     * "Authorization" and "x_session_token" are redacted, and so is any key that merely contains
     * one of these words, such as "token_count".
     */
    private static final Set<String> SENSITIVE_DETAIL_KEYS = Set.of(
        "authorization",
        "cookie",
        "credential",
        "credentials",
        "preimage",
        "proof",
        "secret",
        "session",
        "session_id",
        "signature",
        "token",
        "api_key",
        "apikey"
    );

    /**
     * Copy-on-write so registerSink can run while events are being logged; each logging pass
     * iterates a snapshot and never sees a half-updated list.
     */
    private final List<AuditSink> sinks;

    /**
     * Creates an audit logger with default SLF4J logging only.
     */
    public AuditLogger() {
        this.sinks = new CopyOnWriteArrayList<>();
    }

    /**
     * Creates an audit logger with custom sinks.
     *
     * @param sinks the audit sinks to write to
     */
    public AuditLogger(List<AuditSink> sinks) {
        // Copies the caller's list, so later changes to that list do not reach this logger.
        this.sinks = new CopyOnWriteArrayList<>(sinks);
    }

    /**
     * Registers an additional audit sink.
     *
     * @param sink the sink to add
     */
    public void registerSink(AuditSink sink) {
        sinks.add(sink);
    }

    /**
     * Logs an audit event.
     *
     * @param event the event to log
     */
    public void log(AuditEvent event) {
        // Sanitizing happens once, before both outputs, so neither the SLF4J line nor any sink
        // receives unredacted or untruncated detail values.
        AuditEvent sanitizedEvent = sanitize(event);

        // Log to SLF4J
        logToSlf4j(sanitizedEvent);

        // Write to all configured sinks
        logToSinks(sanitizedEvent);
    }

    /**
     * Logs an authentication event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param path the requested path
     * @param success whether authentication succeeded
     * @param reason failure reason (if not successful)
     */
    public void logAuthentication(String clientId, String requestId, String path, boolean success, String reason) {
        // Map.of rejects null values, so a null reason yields empty details rather than a "reason"
        // entry.
        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.AUTHENTICATION)
                .clientId(clientId)
                .requestId(requestId)
                .path(path)
                .success(success)
                .details(reason != null ? Map.of("reason", reason) : Map.of())
                .build();

        log(event);
    }

    /**
     * Logs an authorization event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param path the requested path
     * @param permission the required permission
     * @param granted whether access was granted
     */
    public void logAuthorization(String clientId, String requestId, String path, String permission, boolean granted) {
        // Map.of rejects null values, so permission must not be null.
        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.AUTHORIZATION)
                .clientId(clientId)
                .requestId(requestId)
                .path(path)
                .success(granted)
                .details(Map.of("permission", permission))
                .build();

        log(event);
    }

    /**
     * Logs an identity operation event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param operation the operation performed
     * @param identityName the identity name
     * @param success whether operation succeeded
     */
    public void logIdentityOperation(String clientId, String requestId, String operation, String identityName, boolean success) {
        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.IDENTITY_OPERATION)
                .clientId(clientId)
                .requestId(requestId)
                .success(success)
                .details(Map.of(
                    "operation", operation,
                    "identity_name", identityName
                ))
                .build();

        log(event);
    }

    /**
     * Logs a signing operation event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param operation the signing operation
     * @param identityName the identity name
     * @param eventKind the event kind (for Nostr events)
     * @param success whether operation succeeded
     */
    public void logSigningOperation(String clientId, String requestId, String operation, String identityName, Integer eventKind, boolean success) {
        // A mutable map lets event_kind be added only when a kind is given.
        Map<String, Object> details = new HashMap<>();
        details.put("operation", operation);
        details.put("identity_name", identityName);
        if (eventKind != null) {
            details.put("event_kind", eventKind);
        }

        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.SIGNING_OPERATION)
                .clientId(clientId)
                .requestId(requestId)
                .success(success)
                .details(details)
                .build();

        log(event);
    }

    /**
     * Logs a wallet operation event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param operation the wallet operation
     * @param amount the amount (if applicable)
     * @param unit the unit (if applicable)
     * @param success whether operation succeeded
     */
    public void logWalletOperation(String clientId, String requestId, String operation, long amount, String unit, boolean success) {
        Map<String, Object> details = new HashMap<>();
        details.put("operation", operation);
        // amount is a primitive and is always recorded; only unit is optional.
        details.put("amount", amount);
        if (unit != null) {
            details.put("unit", unit);
        }

        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.WALLET_OPERATION)
                .clientId(clientId)
                .requestId(requestId)
                .success(success)
                .details(details)
                .build();

        log(event);
    }

    /**
     * Logs a webhook operation event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param operation the webhook operation
     * @param webhookId the webhook ID
     * @param success whether operation succeeded
     */
    public void logWebhookOperation(String clientId, String requestId, String operation, String webhookId, boolean success) {
        Map<String, Object> details = new HashMap<>();
        details.put("operation", operation);
        details.put("webhook_id", webhookId);

        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.WEBHOOK_OPERATION)
                .clientId(clientId)
                .requestId(requestId)
                .success(success)
                .details(details)
                .build();

        log(event);
    }

    /**
     * Logs a rate limit event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param path the requested path
     * @param limit the rate limit threshold
     */
    public void logRateLimit(String clientId, String requestId, String path, int limit) {
        // Rate-limit events are always recorded as failures with action=blocked.
        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.RATE_LIMIT)
                .clientId(clientId)
                .requestId(requestId)
                .path(path)
                .success(false)
                .details(Map.of(
                    "limit", limit,
                    "action", "blocked"
                ))
                .build();

        log(event);
    }

    /**
     * Logs a security alert event.
     *
     * @param clientId the client ID
     * @param requestId the request ID
     * @param alertType the alert type
     * @param description the alert description
     * @param details additional details
     */
    public void logSecurityAlert(String clientId, String requestId, String alertType, String description, Map<String, Object> details) {
        // alert_type and description go in first, so caller details that use the same keys replace
        // them. Sensitive caller keys are still redacted later in log().
        Map<String, Object> alertDetails = new HashMap<>();
        alertDetails.put("alert_type", alertType);
        alertDetails.put("description", description);
        if (details != null) {
            alertDetails.putAll(details);
        }

        AuditEvent event = AuditEvent.builder()
                .eventId(generateEventId())
                .eventType(AuditEvent.EventType.SECURITY_ALERT)
                .clientId(clientId)
                .requestId(requestId)
                .success(false)
                .details(alertDetails)
                .build();

        log(event);
    }

    /**
     * Logs an event to SLF4J.
     */
    private void logToSlf4j(AuditEvent event) {
        // Details are rendered as space-separated key=value pairs with no quoting. Pair order
        // follows the immutable map built by sanitizeDetails and is not fixed.
        String detailsStr = event.details().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(" "));

        // Fields left unset print as "null". The event timestamp and user agent are not part of
        // this line.
        LOGGER.info("audit_event event_id={} event_type={} client_id={} request_id={} path={} method={} status_code={} success={} ip={} {}",
                event.eventId(),
                event.eventType(),
                event.clientId(),
                event.requestId(),
                event.path(),
                event.method(),
                event.statusCode(),
                event.success(),
                event.ipAddress(),
                detailsStr);
    }

    /**
     * Logs an event to all configured sinks.
     */
    private void logToSinks(AuditEvent event) {
        // A throwing sink is logged and skipped; the remaining sinks still receive the event, and
        // log() never propagates a sink failure. Only the exception message is kept, not the stack
        // trace.
        for (AuditSink sink : sinks) {
            try {
                sink.write(event);
            } catch (Exception e) {
                LOGGER.error("audit_sink_failed sink={} event_id={} error={}",
                        sink.getClass().getSimpleName(),
                        event.eventId(),
                        e.getMessage());
            }
        }
    }

    /**
     * Generates a unique event ID.
     */
    private String generateEventId() {
        return UUID.randomUUID().toString();
    }

    private AuditEvent sanitize(AuditEvent event) {
        // Copies every field unchanged except details. The argument order must follow AuditEvent's
        // components, so adding a component means updating this call.
        return new AuditEvent(
            event.eventId(),
            event.eventType(),
            event.timestamp(),
            event.clientId(),
            event.requestId(),
            event.path(),
            event.method(),
            event.statusCode(),
            event.success(),
            sanitizeDetails(event.details()),
            event.ipAddress(),
            event.userAgent()
        );
    }

    private Map<String, Object> sanitizeDetails(Map<String, Object> details) {
        // Null and empty both become an immutable empty map, so details are never null after
        // sanitizing, which logToSlf4j relies on.
        if (details == null || details.isEmpty()) {
            return Map.of();
        }

        Map<String, Object> sanitized = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            String key = entry.getKey();
            // A sensitive key has its whole value replaced, whatever its type; other values only
            // go through the length limit.
            sanitized.put(key, isSensitiveKey(key) ? REDACTED : sanitizeValue(entry.getValue()));
        }
        // The result is immutable, so a sink cannot change the details that later sinks see.
        return Collections.unmodifiableMap(sanitized);
    }

    private boolean isSensitiveKey(String key) {
        if (key == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale; under a Turkish locale
        // "API_KEY" would otherwise not lowercase to "api_key".
        String normalized = key.toLowerCase(Locale.ROOT);
        return SENSITIVE_DETAIL_KEYS.stream().anyMatch(normalized::contains);
    }

    private Object sanitizeValue(Object value) {
        // Strings over 256 characters are cut to their first 64 plus "...". A 300-character value
        // is logged as 67 characters, while a 256-character value passes whole. Only top-level
        // strings are checked; maps and lists pass through unchanged, contents included.
        if (value instanceof String stringValue && stringValue.length() > 256) {
            return stringValue.substring(0, 64) + "...";
        }
        return value;
    }

    /**
     * Interface for audit event sinks.
     */
    public interface AuditSink {
        /**
         * Writes an audit event to the sink.
         *
         * @param event the event to write
         */
        void write(AuditEvent event);
    }
}
