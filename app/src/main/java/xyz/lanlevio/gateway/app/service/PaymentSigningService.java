package xyz.lanlevio.gateway.app.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.payment.CoSignRequest;
import xyz.lanlevio.gateway.api.dto.payment.CoSignResponse;
import xyz.lanlevio.gateway.api.dto.payment.PaymentThresholdInfo;
import xyz.lanlevio.gateway.api.port.PaymentSigningPort;
import xyz.lanlevio.gateway.app.config.PaymentSigningProperties;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;

/**
 * Application service for co-signing large payment transactions via a bunker.
 *
 * <p>This service orchestrates payment co-signing by:</p>
 * <ol>
 *   <li>Validating the request and checking threshold compliance</li>
 *   <li>Parsing the Nostr event JSON</li>
 *   <li>Retrieving the bunker key by name</li>
 *   <li>Delegating signing to the bunker via SigningPort</li>
 *   <li>Logging audit information</li>
 * </ol>
 *
 * <p><b>Security Features:</b></p>
 * <ul>
 *   <li>Threshold enforcement: Only accepts co-sign requests at or above the configured threshold</li>
 *   <li>Audit logging: All signing requests are logged with unique audit IDs</li>
 * </ul>
 *
 * @see PaymentSigningPort
 * @see SigningPort
 * @see CoSignRequest
 * @see CoSignResponse
 */
public class PaymentSigningService implements PaymentSigningPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentSigningService.class);

    private final BunkerConnectionPort bunkerConnectionPort;
    private final SigningPort signingPort;
    private final PaymentSigningProperties properties;
    private final ObjectMapper objectMapper;

    /**
     * Constructs a new PaymentSigningService.
     *
     * @param bunkerConnectionPort the bunker connection port
     * @param signingPort          the signing port for cryptographic operations
     * @param properties           the payment signing configuration properties
     * @throws NullPointerException if any parameter is {@code null}
     */
    public PaymentSigningService(
        BunkerConnectionPort bunkerConnectionPort,
        SigningPort signingPort,
        PaymentSigningProperties properties
    ) {
        this.bunkerConnectionPort = Objects.requireNonNull(bunkerConnectionPort,
            "BunkerConnectionPort cannot be null");
        this.signingPort = Objects.requireNonNull(signingPort,
            "SigningPort cannot be null");
        this.properties = Objects.requireNonNull(properties,
            "PaymentSigningProperties cannot be null");
        // A private default mapper. Only readTree and convertValue use it, so unknown JSON fields
        // never cause a failure.
        this.objectMapper = new ObjectMapper();

        LOGGER.info("payment_signing_service_initialized threshold_sats={} co_signing_enabled={}",
            properties.getLargeThresholdSats(),
            properties.isCoSigningEnabled());
    }

    @Override
    public CompletableFuture<CoSignResponse> requestCoSign(CoSignRequest request) {
        // A null request throws immediately. Every other rejection is returned as a failed future.
        Objects.requireNonNull(request, "CoSignRequest cannot be null");

        final String auditId = generateAuditId();
        final long amountSats = request.amountSats();
        final String keyName = request.keyName();

        LOGGER.info("payment_cosign_requested audit_id={} key_name={} amount_sats={}",
            auditId, keyName, amountSats);

        // Step 1: Validate payment amount meets threshold (before key lookup)
        if (!requiresCoSign(amountSats)) {
            LOGGER.warn("payment_cosign_rejected audit_id={} reason=below_threshold amount_sats={} threshold_sats={}",
                auditId, amountSats, properties.getLargeThresholdSats());

            return CompletableFuture.failedFuture(new PaymentSigningException(
                PaymentSigningException.FailureReason.BELOW_THRESHOLD,
                "Payment amount " + amountSats + " sats is below the co-signing threshold of " +
                    properties.getLargeThresholdSats() + " sats. Use local signing instead."
            ));
        }

        // Step 2: Parse event JSON
        final NostrEvent event;
        // Any parse error, including a missing required field, is turned into an INVALID_EVENT
        // failed future rather than thrown to the caller.
        try {
            event = parseEvent(request.eventJson());
        } catch (Exception e) {
            LOGGER.error("payment_cosign_rejected audit_id={} reason=invalid_event error={}",
                auditId, e.getMessage());

            return CompletableFuture.failedFuture(new PaymentSigningException(
                PaymentSigningException.FailureReason.INVALID_EVENT,
                "Invalid event JSON: " + e.getMessage(),
                e
            ));
        }

        // Step 3: Retrieve the bunker key (lookup by name, not pubkey)
        return bunkerConnectionPort.getKey(keyName)
            .thenCompose(optIdentity -> {
                if (optIdentity.isEmpty()) {
                    LOGGER.error("payment_cosign_rejected audit_id={} reason=key_not_found key_name={}",
                        auditId, keyName);

                    return CompletableFuture.failedFuture(new PaymentSigningException(
                        PaymentSigningException.FailureReason.KEY_NOT_FOUND,
                        "Bunker key '" + keyName + "' not found"
                    ));
                }

                BunkerIdentity identity = optIdentity.get();
                LOGGER.debug("payment_cosign_signing audit_id={} key_name={} pubkey={}",
                    auditId, keyName, truncatePubkey(identity.getPublicKey().toHex()));

                // Step 4: Sign the event via the bunker
                return signingPort.signEvent(identity, event)
                    .thenApply(result -> {
                        // The success audit line is written before the response is built. The
                        // failure audit line is written in the exceptionally handler below.
                        logAuditEvent(auditId, keyName, amountSats, result.eventId(), true, null);

                        LOGGER.info("payment_cosign_success audit_id={} key_name={} amount_sats={} event_id={}",
                            auditId, keyName, amountSats, truncateEventId(result.eventId()));

                        return CoSignResponse.of(
                            result.eventId(),
                            result.signature(),
                            keyName,
                            amountSats,
                            auditId
                        );
                    });
            })
            .exceptionally(error -> {
                // Unwrap to the root cause
                Throwable cause = unwrapException(error);

                // Log failure for audit
                logAuditEvent(auditId, keyName, amountSats, null, false, cause.getMessage());

                // Failures raised earlier in the chain, such as KEY_NOT_FOUND, arrive here too, so
                // they are rethrown as-is to keep their reason instead of being relabelled.
                // Throwing from exceptionally makes callers see it wrapped in a
                // CompletionException.
                if (cause instanceof PaymentSigningException) {
                    throw (PaymentSigningException) cause;
                }

                LOGGER.error("payment_cosign_failed audit_id={} key_name={} amount_sats={} error={}",
                    auditId, keyName, amountSats, cause.getMessage(), cause);

                // Every other failure, including a signing error from the bunker, is reported as
                // BUNKER_CONNECTION_FAILED.
                throw new PaymentSigningException(
                    PaymentSigningException.FailureReason.BUNKER_CONNECTION_FAILED,
                    "Failed to co-sign payment: " + cause.getMessage(),
                    cause
                );
            });
    }

    @Override
    public boolean requiresCoSign(long amountSats) {
        // The threshold is inclusive. With a threshold of 100000, an amount of 100000 needs
        // co-signing and 99999 does not.
        return properties.isCoSigningEnabled() &&
               amountSats >= properties.getLargeThresholdSats();
    }

    @Override
    public PaymentThresholdInfo getThresholdInfo() {
        return new PaymentThresholdInfo(
            properties.getLargeThresholdSats(),
            properties.isCoSigningEnabled()
        );
    }

    /**
     * Parses a Nostr event from JSON string.
     *
     * @param eventJson the JSON string representing a Nostr event
     * @return the parsed NostrEvent
     * @throws Exception if parsing fails
     */
    private NostrEvent parseEvent(String eventJson) throws Exception {
        JsonNode node = objectMapper.readTree(eventJson);

        // A missing kind, content or pubkey gives a null node, which throws a NullPointerException
        // here. A non-numeric kind does not throw, because asInt returns 0.
        int kind = node.get("kind").asInt();
        String content = node.get("content").asText();
        String pubkey = node.get("pubkey").asText();
        // Without created_at the current time is used, so the signed event id then depends on when
        // the request was made.
        long createdAt = node.has("created_at")
            ? node.get("created_at").asLong()
            : Instant.now().getEpochSecond();

        List<Tag> domainTags = List.of();
        // Absent or non-array tags give an empty list. Null or empty tag arrays are dropped, not
        // passed to Tag.of.
        if (node.has("tags") && node.get("tags").isArray()) {
            // Parse tags - convert each tag array to Tag domain object
            List<List<String>> rawTags = objectMapper.convertValue(node.get("tags"),
                objectMapper.getTypeFactory().constructCollectionType(
                    List.class,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)
                ));
            domainTags = rawTags.stream()
                .filter(tag -> tag != null && !tag.isEmpty())
                .map(Tag::of)
                .collect(Collectors.toList());
        }

        // Only these fields are read. Any id or sig in the incoming JSON is ignored and the event
        // is rebuilt unsigned.
        return NostrEvent.createUnsigned(kind, content, pubkey, domainTags, createdAt);
    }

    /**
     * Logs an audit event.
     *
     * <p>Audit logs include:</p>
     * <ul>
     *   <li>Audit ID for correlation</li>
     *   <li>Key name used for signing</li>
     *   <li>Payment amount</li>
     *   <li>Success/failure status</li>
     *   <li>Event ID on success, error details on failure</li>
     * </ul>
     *
     * @param auditId      unique audit identifier
     * @param keyName      the bunker key name
     * @param amountSats   the payment amount in satoshis
     * @param eventId      the signed event ID (null on failure)
     * @param success      whether signing was successful
     * @param errorMessage error message if failed, null on success
     */
    private void logAuditEvent(
        String auditId,
        String keyName,
        long amountSats,
        String eventId,
        boolean success,
        String errorMessage
    ) {
        if (success) {
            LOGGER.info("payment_audit audit_id={} key_name={} amount_sats={} event_id={} status=success",
                auditId, keyName, amountSats, truncateEventId(eventId));
        } else {
            LOGGER.warn("payment_audit audit_id={} key_name={} amount_sats={} status=failed error={}",
                auditId, keyName, amountSats, errorMessage);
        }
    }

    /**
     * Generates a unique audit ID for tracking signing requests.
     *
     * @return a unique audit identifier
     */
    private String generateAuditId() {
        // Keeps the first 8 hex characters of a random UUID, for example "pay-1a2b3c4d". That is
        // 32 random bits, enough to correlate log lines but not guaranteed unique.
        return "pay-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Unwraps a throwable to its root cause.
     *
     * @param error the throwable from an exceptionally handler
     * @return the root cause
     */
    private Throwable unwrapException(Throwable error) {
        Throwable current = error;
        // The self-reference check stops the loop on a throwable whose cause is itself.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Truncates a public key for safe logging (shows first 8 characters of keys longer than 16).
     *
     * @param pubkey the full hex-encoded public key
     * @return truncated pubkey safe for logs
     */
    private static String truncatePubkey(String pubkey) {
        // Values of 16 characters or fewer are logged whole. A 64-character hex key is logged as
        // its first 8 characters plus "...".
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    /**
     * Truncates an event ID for safe logging (shows first 16 characters).
     *
     * @param eventId the full event ID
     * @return truncated event ID safe for logs
     */
    private static String truncateEventId(String eventId) {
        // A 64-character event id is logged as its first 16 characters plus "...". Ids of 16
        // characters or fewer, and null, are returned unchanged.
        if (eventId == null || eventId.length() <= 16) {
            return eventId;
        }
        return eventId.substring(0, 16) + "...";
    }
}
