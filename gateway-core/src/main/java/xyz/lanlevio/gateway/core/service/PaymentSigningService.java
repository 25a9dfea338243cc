package xyz.lanlevio.gateway.core.service;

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
import xyz.lanlevio.gateway.core.config.PaymentSigningProperties;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;

/**
 * Implementation of PaymentSigningPort that looks up bunker identities through
 * {@link BunkerConnectionPort} and delegates signing to {@link SigningPort}.
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>Check that the amount requires co-signing</li>
 *   <li>Parse the unsigned event JSON into a domain model</li>
 *   <li>Retrieve the bunker identity by key name</li>
 *   <li>Delegate signing to the signing port</li>
 *   <li>Log the payment signing action for audit trail</li>
 *   <li>Return the signed event and signature</li>
 * </ol>
 *
 * @see PaymentSigningPort
 * @see BunkerConnectionPort
 * @see xyz.lanlevio.identity.api.ports.SigningPort
 */
public class PaymentSigningService implements PaymentSigningPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentSigningService.class);

    private final BunkerConnectionPort bunkerConnectionPort;
    private final SigningPort signingPort;
    private final PaymentSigningProperties properties;
    private final ObjectMapper objectMapper;

    /**
     * Creates a new PaymentSigningService.
     *
     * @param bunkerConnectionPort the port for looking up bunker keys
     * @param signingPort the port for performing cryptographic signing operations
     * @param properties the payment signing configuration
     * @param objectMapper Jackson ObjectMapper for JSON parsing
     */
    public PaymentSigningService(
            BunkerConnectionPort bunkerConnectionPort,
            SigningPort signingPort,
            PaymentSigningProperties properties,
            ObjectMapper objectMapper) {
        this.bunkerConnectionPort = Objects.requireNonNull(bunkerConnectionPort,
                "BunkerConnectionPort cannot be null");
        this.signingPort = Objects.requireNonNull(signingPort,
                "SigningPort cannot be null");
        this.properties = Objects.requireNonNull(properties,
                "PaymentSigningProperties cannot be null");
        this.objectMapper = Objects.requireNonNull(objectMapper,
                "ObjectMapper cannot be null");

        LOGGER.info("payment_signing_service_initialized threshold_sats={} co_signing_enabled={}",
                properties.getLargeThresholdSats(), properties.isCoSigningEnabled());
    }

    @Override
    public CompletableFuture<CoSignResponse> requestCoSign(CoSignRequest request) {
        Objects.requireNonNull(request, "CoSignRequest cannot be null");

        // The audit id is created before any check, so rejected requests also carry an id in the
        // logs that the caller can match.
        String auditId = generateAuditId();
        long amountSats = request.amountSats();
        String keyName = request.keyName();

        LOGGER.info("payment_cosign_requested audit_id={} key_name={} amount_sats={}",
                auditId, keyName, amountSats);

        // Validate: amount must meet the threshold
        if (!requiresCoSign(amountSats)) {
            // requiresCoSign is also false when co-signing is disabled, so in that case every
            // amount ends up here and is reported as BELOW_THRESHOLD.
            LOGGER.warn("payment_cosign_rejected audit_id={} reason=below_threshold " +
                            "amount_sats={} threshold_sats={}",
                    auditId, amountSats, properties.getLargeThresholdSats());

            return CompletableFuture.failedFuture(
                    new PaymentSigningException(
                            PaymentSigningException.FailureReason.BELOW_THRESHOLD,
                            "Payment amount " + amountSats + " sats is below the co-signing threshold of " +
                                    properties.getLargeThresholdSats() + " sats. Use local signing instead."
                    )
            );
        }

        // Parse the event JSON into a domain NostrEvent
        NostrEvent event;
        // Parse errors, including a missing required field, become an INVALID_EVENT failed future
        // instead of being thrown. Like the threshold rejection, this returns before the chain
        // below, so no payment_audit entry is written.
        try {
            event = parseEvent(request.eventJson());
        } catch (Exception e) {
            LOGGER.error("payment_cosign_rejected audit_id={} reason=invalid_event error={}",
                    auditId, e.getMessage());

            return CompletableFuture.failedFuture(
                    new PaymentSigningException(
                            PaymentSigningException.FailureReason.INVALID_EVENT,
                            "Invalid event JSON: " + e.getMessage(),
                            e
                    )
            );
        }

        // Retrieve the bunker identity and delegate signing
        return bunkerConnectionPort.getKey(keyName)
                .thenCompose(optIdentity -> {
                    // An unknown key name fails the chain with KEY_NOT_FOUND. The exceptionally
                    // stage below passes this reason through unchanged.
                    if (optIdentity.isEmpty()) {
                        LOGGER.error("payment_cosign_rejected audit_id={} reason=key_not_found key_name={}",
                                auditId, keyName);

                        return CompletableFuture.failedFuture(
                                new PaymentSigningException(
                                        PaymentSigningException.FailureReason.KEY_NOT_FOUND,
                                        "Bunker key '" + keyName + "' not found"
                                )
                        );
                    }

                    BunkerIdentity identity = optIdentity.get();
                    LOGGER.debug("payment_cosign_signing audit_id={} key_name={} pubkey={}",
                            auditId, keyName, truncatePubkey(identity.getPublicKey().toHex()));

                    // The event was parsed before the key lookup, so a bad payload never reaches
                    // the bunker.
                    return signingPort.signEvent(identity, event)
                            .thenApply(result -> {
                                // Audit log the successful signing
                                logAuditEvent(auditId, keyName, amountSats,
                                        result.eventId(), true, null);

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

                    // Audit log the failure
                    logAuditEvent(auditId, keyName, amountSats, null, false,
                            cause.getMessage());

                    // A PaymentSigningException from an earlier stage keeps its own reason. Any
                    // other cause, such as a lookup or signing error, becomes
                    // BUNKER_CONNECTION_FAILED. Callers that join the future must unwrap the
                    // CompletionException to reach it.
                    if (cause instanceof PaymentSigningException) {
                        throw (PaymentSigningException) cause;
                    }

                    LOGGER.error("payment_cosign_failed audit_id={} key_name={} amount_sats={} error={}",
                            auditId, keyName, amountSats, cause.getMessage(), cause);

                    throw new PaymentSigningException(
                            PaymentSigningException.FailureReason.BUNKER_CONNECTION_FAILED,
                            "Failed to co-sign payment: " + cause.getMessage(),
                            cause
                    );
                });
    }

    @Override
    public boolean requiresCoSign(long amountSats) {
        // The threshold is inclusive. With a threshold of 100000, 100000 sats needs co-signing and
        // 99999 does not.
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
     * Parses a JSON-encoded Nostr event into a domain NostrEvent object.
     *
     * <p>The expected JSON format follows NIP-01:
     * <pre>{@code
     * {
     *   "kind": 1,
     *   "content": "...",
     *   "pubkey": "...",
     *   "created_at": 1234567890,
     *   "tags": [["t", "value"]]
     * }
     * }</pre>
     *
     * @param eventJson the JSON string representation of the event
     * @return the parsed domain NostrEvent
     * @throws Exception if parsing fails
     */
    private NostrEvent parseEvent(String eventJson) throws Exception {
        JsonNode root = objectMapper.readTree(eventJson);

        // kind, content and pubkey are required; a missing one throws a NullPointerException,
        // which the caller turns into INVALID_EVENT. A non-numeric kind gives 0 from asInt rather
        // than an error.
        int kind = root.get("kind").asInt();
        String content = root.get("content").asText();
        String pubkey = root.get("pubkey").asText();
        // Without created_at the server clock is used, so the signed event carries the gateway's
        // time.
        long createdAt = root.has("created_at")
                ? root.get("created_at").asLong()
                : Instant.now().getEpochSecond();

        // Parse tags
        List<Tag> domainTags = List.of();
        // A tags field that is not an array is ignored and the event gets no tags. Null or empty
        // inner tags are dropped before Tag.of.
        if (root.has("tags") && root.get("tags").isArray()) {
            List<List<String>> rawTags = objectMapper.convertValue(
                    root.get("tags"),
                    objectMapper.getTypeFactory().constructCollectionType(
                            List.class,
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)
                    )
            );
            domainTags = rawTags.stream()
                    .filter(t -> t != null && !t.isEmpty())
                    .map(Tag::of)
                    .collect(Collectors.toList());
        }

        return NostrEvent.createUnsigned(
                kind, content, pubkey, domainTags, createdAt
        );
    }

    /**
     * Logs an audit trail entry for the signing operation.
     *
     * @param auditId the audit tracking ID
     * @param keyName the signing key name used
     * @param amountSats the payment amount in satoshis
     * @param eventId the resulting event ID (null if failed)
     * @param success whether the signing was successful
     * @param errorMessage the error message if failed (null if successful)
     */
    private void logAuditEvent(String auditId, String keyName, long amountSats,
                               String eventId, boolean success, String errorMessage) {
        if (success) {
            LOGGER.info("payment_audit audit_id={} key_name={} amount_sats={} event_id={} status=success",
                    auditId, keyName, amountSats, truncateEventId(eventId));
        } else {
            LOGGER.warn("payment_audit audit_id={} key_name={} amount_sats={} status=failed error={}",
                    auditId, keyName, amountSats, errorMessage);
        }
    }

    /**
     * Generates a unique audit ID for tracking signing operations.
     */
    private String generateAuditId() {
        // Uses the first 8 characters of a random UUID, for example "pay-" followed by 8 hex
        // digits.
        return "pay-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Follows the cause chain to the root cause.
     */
    private Throwable unwrapException(Throwable error) {
        Throwable current = error;
        // Stops at a throwable that is its own cause. The message of the innermost cause is what
        // goes into the audit log and the wrapping exception.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static String truncatePubkey(String pubkey) {
        // A 64-character hex key is logged as its first 8 characters plus "...". Values of 16
        // characters or fewer are logged whole.
        return pubkey != null && pubkey.length() > 16
                ? pubkey.substring(0, 8) + "..."
                : pubkey;
    }

    private static String truncateEventId(String eventId) {
        // Unlike the pubkey, the event id keeps 16 characters in logs.
        return eventId != null && eventId.length() > 16
                ? eventId.substring(0, 16) + "..."
                : eventId;
    }
}
