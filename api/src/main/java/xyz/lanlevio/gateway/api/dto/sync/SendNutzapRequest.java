package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request DTO for sending a Nutzap.
 *
 * <p>Serialized with Jackson using snake_case field names.</p>
 *
 * @param recipientPubkey recipient x-only public key (64 hex)
 * @param amount amount in the specified unit
 * @param unit unit (builder default "sat")
 * @param comment optional comment
 * @param targetEventId optional event ID being responded to
 * @param relayUrls optional list of relay URLs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record SendNutzapRequest(
        @NotBlank
        @JsonProperty("recipient_pubkey") String recipientPubkey,
        @Positive
        @JsonProperty("amount") long amount,
        @JsonProperty("unit") String unit,
        @JsonProperty("comment") String comment,
        @JsonProperty("target_event_id") String targetEventId,
        @JsonProperty("relay_urls")
        @Size(max = 50, message = "relayUrls cannot exceed 50 entries")
        List<String> relayUrls
) {

    /**
     * Copies relayUrls into an unmodifiable list. Null stays null, and a null entry throws
     * NullPointerException.
     */
    public SendNutzapRequest {
        relayUrls = relayUrls == null ? null : List.copyOf(relayUrls);
    }

    @NotBlank
    @JsonProperty("recipient_pubkey")
    @Override
    public String recipientPubkey() {
        return recipientPubkey;
    }

    @Positive
    @JsonProperty("amount")
    @Override
    public long amount() {
        return amount;
    }

    /**
     * The record itself gives unit no default. A request deserialized without "unit" has null
     * here. Only the builder supplies "sat".
     */
    @JsonProperty("unit")
    @Override
    public String unit() {
        return unit;
    }

    @JsonProperty("comment")
    @Override
    public String comment() {
        return comment;
    }

    @JsonProperty("target_event_id")
    @Override
    public String targetEventId() {
        return targetEventId;
    }

    @JsonProperty("relay_urls")
    @Size(max = 50, message = "relayUrls cannot exceed 50 entries")
    @Override
    public List<String> relayUrls() {
        return relayUrls;
    }

    /**
     * Builder for {@link SendNutzapRequest}.
     */
    public static class Builder {
        private String recipientPubkey;
        private long amount;
        /**
         * Default unit for builder use. Calling unit(null) replaces it with null.
         */
        private String unit = "sat";
        private String comment;
        private String targetEventId;
        private List<String> relayUrls;

        /**
         * Sets the recipient's public key.
         *
         * @param recipientPubkey the 64-character hex x-only pubkey
         * @return this builder
         */
        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        /**
         * Sets the amount to send.
         *
         * @param amount the amount in units
         * @return this builder
         */
        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Sets the unit (default is "sat").
         *
         * @param unit the unit (e.g., "sat", "usd")
         * @return this builder
         */
        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Sets an optional comment.
         *
         * @param comment the comment
         * @return this builder
         */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Sets the target event ID (event being responded to).
         *
         * @param targetEventId the event ID being referenced
         * @return this builder
         */
        public Builder targetEventId(String targetEventId) {
            this.targetEventId = targetEventId;
            return this;
        }

        /**
         * Sets the relay URLs for the nutzap event.
         *
         * @param relayUrls the list of relay URLs
         * @return this builder
         */
        public Builder relayUrls(List<String> relayUrls) {
            this.relayUrls = relayUrls;
            return this;
        }

        /**
         * Builds the SendNutzapRequest.
         *
         * @return the built request
         */
        public SendNutzapRequest build() {
            // recipientPubkey, unit, comment and targetEventId are all Strings. Keep them in
            // component order.
            return new SendNutzapRequest(recipientPubkey, amount, unit, comment, targetEventId, relayUrls);
        }
    }

    /**
     * Creates a new builder for SendNutzapRequest.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }
}
