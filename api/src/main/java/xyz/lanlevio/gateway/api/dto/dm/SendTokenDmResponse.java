package xyz.lanlevio.gateway.api.dto.dm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for a sent token DM.
 *
 * @param eventId          The Nostr event ID of the sent DM
 * @param senderPubkey     The sender's public key
 * @param recipientPubkey  The recipient's public key
 * @param amount           The token amount sent
 * @param unit             The currency unit (sat, msat, etc.)
 * @param memo             The memo included with the token
 * @param relaysPublished  The relays where the DM was published
 * @param sentAt           Timestamp when the DM was sent
 * @param status           Send status
 * @param nip60EventId     NIP-60 wallet event ID (null if not applicable)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SendTokenDmResponse(
        @JsonProperty("event_id") String eventId,
        @JsonProperty("sender_pubkey") String senderPubkey,
        @JsonProperty("recipient_pubkey") String recipientPubkey,
        @JsonProperty("amount") Long amount,
        @JsonProperty("unit") String unit,
        @JsonProperty("memo") String memo,
        @JsonProperty("relays_published") List<String> relaysPublished,
        @JsonProperty("sent_at") Instant sentAt,
        @JsonProperty("status") String status,
        @JsonProperty("nip60_event_id") String nip60EventId
) {

    /**
     * A null list becomes an empty list, so relaysPublished is never null. The copy is
     * unmodifiable, and a null element makes List.copyOf throw NullPointerException.
     */
    public SendTokenDmResponse {
        relaysPublished = relaysPublished != null ? List.copyOf(relaysPublished) : List.of();
    }

    /**
     * Convenience constructor without NIP-60 field (null).
     */
    public SendTokenDmResponse(String eventId, String senderPubkey, String recipientPubkey,
                                Long amount, String unit, String memo,
                                List<String> relaysPublished, Instant sentAt, String status) {
        // This delegates to the canonical constructor, so the relaysPublished copy above still
        // applies. nip60EventId is always null on this path.
        this(eventId, senderPubkey, recipientPubkey, amount, unit, memo,
             relaysPublished, sentAt, status, null);
    }

    /**
     * The builder can set nip60EventId; leaving it unset gives the same result as the shorter
     * constructor.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A mutable builder. Unset fields become null, and relaysPublished becomes an empty list.
     */
    public static class Builder {
        private String eventId;
        private String senderPubkey;
        private String recipientPubkey;
        private Long amount;
        private String unit;
        private String memo;
        private List<String> relaysPublished;
        private Instant sentAt;
        private String status;
        private String nip60EventId;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder senderPubkey(String senderPubkey) {
            this.senderPubkey = senderPubkey;
            return this;
        }

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        public Builder amount(Long amount) {
            this.amount = amount;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder relaysPublished(List<String> relaysPublished) {
            this.relaysPublished = relaysPublished;
            return this;
        }

        public Builder sentAt(Instant sentAt) {
            this.sentAt = sentAt;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder nip60EventId(String nip60EventId) {
            this.nip60EventId = nip60EventId;
            return this;
        }

        public SendTokenDmResponse build() {
            // Positional arguments must follow the component order. The three adjacent Strings
            // (eventId, senderPubkey, recipientPubkey) can be swapped without a compile error.
            return new SendTokenDmResponse(eventId, senderPubkey, recipientPubkey, amount, unit,
                    memo, relaysPublished, sentAt, status, nip60EventId);
        }
    }
}
