package xyz.lanlevio.gateway.api.dto.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for co-signing operation result.
 *
 * @param eventId     The Nostr event ID
 * @param signature   The event signature
 * @param keyName     The key used for signing
 * @param amountSats  The payment amount
 * @param signedAt    Timestamp when the event was signed (defaults to now)
 * @param auditId     Audit trail identifier for this co-signing operation
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CoSignResponse(
        @JsonProperty("eventId")
        String eventId,

        @JsonProperty("signature")
        String signature,

        @JsonProperty("keyName")
        String keyName,

        @JsonProperty("amountSats")
        long amountSats,

        @JsonProperty("signedAt")
        Instant signedAt,

        @JsonProperty("auditId")
        String auditId
) {
    /**
     * Every field except signedAt is required, and amountSats must be at least 1.
     */
    public CoSignResponse {
        if (eventId == null || eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be null or blank");
        }
        if (signature == null || signature.isBlank()) {
            throw new IllegalArgumentException("signature cannot be null or blank");
        }
        if (keyName == null || keyName.isBlank()) {
            throw new IllegalArgumentException("keyName cannot be null or blank");
        }
        if (amountSats <= 0) {
            throw new IllegalArgumentException("amountSats must be positive");
        }
        if (signedAt == null) {
            // A missing signedAt becomes the construction time, so a response deserialised without
            // it carries the time it was read, not the signing time.
            signedAt = Instant.now();
        }
        if (auditId == null || auditId.isBlank()) {
            throw new IllegalArgumentException("auditId cannot be null or blank");
        }
    }

    /**
     * The signing time is recorded as the moment this response is built.
     */
    public static CoSignResponse of(String eventId, String signature, String keyName,
                                     long amountSats, String auditId) {
        return new CoSignResponse(eventId, signature, keyName, amountSats, Instant.now(), auditId);
    }
}
