package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for a Nutzap.
 *
 * <p>Serialized with Jackson using snake_case field names.</p>
 *
 * @param id nutzap identifier
 * @param eventId Nostr event ID
 * @param senderPubkey sender x-only public key (64 hex)
 * @param recipientPubkey recipient x-only public key (64 hex)
 * @param amount amount in unit
 * @param unit unit
 * @param comment optional comment
 * @param targetEventId optional target event ID
 * @param status status
 * @param createdAt creation timestamp
 * @param redeemedAt redeemed timestamp
 * @param token optional token
 * @param relays relay URLs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record NutzapResponse(
        @JsonProperty("id") String id,
        @JsonProperty("event_id") String eventId,
        @JsonProperty("sender_pubkey") String senderPubkey,
        @JsonProperty("recipient_pubkey") String recipientPubkey,
        @JsonProperty("amount") long amount,
        @JsonProperty("unit") String unit,
        @JsonProperty("comment") String comment,
        @JsonProperty("target_event_id") String targetEventId,
        @JsonProperty("status") String status,
        @JsonProperty("created_at") Instant createdAt,
        @JsonProperty("redeemed_at") Instant redeemedAt,
        @JsonProperty("token") String token,
        @JsonProperty("relays") List<String> relays
) {

    /**
     * Copies relays into an unmodifiable list, so later changes to the caller's list do not show
     * up here. A null list stays null so NON_NULL leaves "relays" out of the JSON. List.copyOf
     * throws NullPointerException if any entry is null.
     */
    public NutzapResponse {
        relays = relays == null ? null : List.copyOf(relays);
    }

    @JsonProperty("id")
    @Override
    public String id() {
        return id;
    }

    @JsonProperty("event_id")
    @Override
    public String eventId() {
        return eventId;
    }

    @JsonProperty("sender_pubkey")
    @Override
    public String senderPubkey() {
        return senderPubkey;
    }

    @JsonProperty("recipient_pubkey")
    @Override
    public String recipientPubkey() {
        return recipientPubkey;
    }

    /**
     * amount is a primitive, so NON_NULL never drops it. An unset amount is written as 0, not
     * omitted.
     */
    @JsonProperty("amount")
    @Override
    public long amount() {
        return amount;
    }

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

    @JsonProperty("status")
    @Override
    public String status() {
        return status;
    }

    @JsonProperty("created_at")
    @Override
    public Instant createdAt() {
        return createdAt;
    }

    @JsonProperty("redeemed_at")
    @Override
    public Instant redeemedAt() {
        return redeemedAt;
    }

    @JsonProperty("token")
    @Override
    public String token() {
        return token;
    }

    @JsonProperty("relays")
    @Override
    public List<String> relays() {
        return relays;
    }

    /**
     * Builder for {@link NutzapResponse}.
     */
    public static class Builder {
        /**
         * Fields start as null or 0. build() does no checks, so any field left unset reaches the
         * record as null, or 0 for amount.
         */
        private String id;
        private String eventId;
        private String senderPubkey;
        private String recipientPubkey;
        private long amount;
        private String unit;
        private String comment;
        private String targetEventId;
        private String status;
        private Instant createdAt;
        private Instant redeemedAt;
        private String token;
        private List<String> relays;

        /**
         * Sets the record ID.
         *
         * @param id the unique nutzap ID
         * @return this builder
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Sets the Nostr event ID.
         *
         * @param eventId the 64-character hex event ID
         * @return this builder
         */
        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        /**
         * Sets the sender's pubkey.
         *
         * @param senderPubkey the 64-character hex x-only pubkey
         * @return this builder
         */
        public Builder senderPubkey(String senderPubkey) {
            this.senderPubkey = senderPubkey;
            return this;
        }

        /**
         * Sets the recipient's pubkey.
         *
         * @param recipientPubkey the 64-character hex x-only pubkey
         * @return this builder
         */
        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        /**
         * Sets the amount.
         *
         * @param amount the amount in units
         * @return this builder
         */
        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Sets the unit.
         *
         * @param unit the unit (e.g., "sat")
         * @return this builder
         */
        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Sets the comment.
         *
         * @param comment optional comment
         * @return this builder
         */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Sets the target event ID.
         *
         * @param targetEventId the event ID being referenced
         * @return this builder
         */
        public Builder targetEventId(String targetEventId) {
            this.targetEventId = targetEventId;
            return this;
        }

        /**
         * Sets the status.
         *
         * @param status the status
         * @return this builder
         */
        public Builder status(String status) {
            this.status = status;
            return this;
        }

        /**
         * Sets the creation timestamp.
         *
         * @param createdAt the creation time
         * @return this builder
         */
        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Sets the redemption timestamp.
         *
         * @param redeemedAt the redemption time
         * @return this builder
         */
        public Builder redeemedAt(Instant redeemedAt) {
            this.redeemedAt = redeemedAt;
            return this;
        }

        /**
         * Sets the token.
         *
         * @param token the Cashu token
         * @return this builder
         */
        public Builder token(String token) {
            this.token = token;
            return this;
        }

        /**
         * Sets the relay URLs.
         *
         * @param relays the list of relay URLs
         * @return this builder
         */
        public Builder relays(List<String> relays) {
            // Only the reference is stored here. The defensive copy happens in build(), so changes
            // made to the list before build() are included and changes made after are not.
            this.relays = relays;
            return this;
        }

        /**
         * Builds the NutzapResponse.
         *
         * @return the built response
         */
        public NutzapResponse build() {
            // Arguments are positional and must follow the record component order. Several
            // neighbours are Strings, such as comment and targetEventId, and swapping them still
            // compiles.
            return new NutzapResponse(
                    id, eventId, senderPubkey, recipientPubkey, amount, unit,
                    comment, targetEventId, status, createdAt, redeemedAt, token, relays
            );
        }
    }

    /**
     * Creates a new builder for NutzapResponse.
     *
     * @return a new builder
     */
    public static Builder builder() {
        // Each call returns a fresh builder with no values set.
        return new Builder();
    }
}
