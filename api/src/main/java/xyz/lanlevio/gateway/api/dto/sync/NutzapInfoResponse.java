package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response confirming nutzap configuration registration.
 *
 * @param pubkey the registered public key
 * @param mints registered Cashu mint URLs
 * @param relays registered Nostr relay URLs
 * @param p2pkPubkey the registered P2PK pubkey (may be null)
 * @param eventId the Nostr event ID
 * @param createdAt timestamp when the config was registered
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record NutzapInfoResponse(
        @JsonProperty("pubkey")
        String pubkey,

        @JsonProperty("mints")
        java.util.List<String> mints,

        @JsonProperty("relays")
        java.util.List<String> relays,

        @JsonProperty("p2pk_pubkey")
        String p2pkPubkey,

        @JsonProperty("event_id")
        String eventId,

        @JsonProperty("created_at")
        Instant createdAt
) {

    /** Creates a defensive copy of the mutable lists. */
    public NutzapInfoResponse {
        // mints and relays are copied into unmodifiable lists. A null list stays null and NON_NULL
        // then drops it from the JSON. A null element throws NullPointerException at construction.
        mints = mints == null ? null : java.util.List.copyOf(mints);
        relays = relays == null ? null : java.util.List.copyOf(relays);
    }

    /**
     * Creates a new builder for NutzapInfoResponse.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for NutzapInfoResponse.
     */
    public static class Builder {
        private String pubkey;
        private java.util.List<String> mints;
        private java.util.List<String> relays;
        private String p2pkPubkey;
        private String eventId;
        private Instant createdAt;

        public Builder pubkey(String pubkey) {
            this.pubkey = pubkey;
            return this;
        }

        public Builder mints(java.util.List<String> mints) {
            this.mints = mints;
            return this;
        }

        public Builder relays(java.util.List<String> relays) {
            this.relays = relays;
            return this;
        }

        public Builder p2pkPubkey(String p2pkPubkey) {
            this.p2pkPubkey = p2pkPubkey;
            return this;
        }

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * No field is required. Every unset field stays null and, through NON_NULL, is absent from
         * the JSON, so a response lacking eventId or createdAt still serializes without error.
         */
        public NutzapInfoResponse build() {
            return new NutzapInfoResponse(pubkey, mints, relays, p2pkPubkey, eventId, createdAt);
        }
    }
}
