package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request DTO for wallet restoration from a snapshot.
 *
 * <p>Serialized with Jackson using snake_case field names (e.g., {@code event_id}).</p>
 *
 * @param eventId optional event ID
 * @param authorPubkey optional author's public key
 * @param identifier wallet identifier (optional)
 * @param relayUrls optional list of relay URLs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record RestoreSnapshotRequest(
        @Pattern(regexp = "^[0-9a-f]{64}$", message = "event_id must be 64 lowercase hex characters")
        @JsonProperty("event_id") String eventId,

        @Pattern(regexp = "^[0-9a-f]{64}$", message = "author_pubkey must be 64 lowercase hex characters")
        @JsonProperty("author_pubkey") String authorPubkey,

        @JsonProperty("identifier")
        @Size(max = 128, message = "identifier must not exceed 128 characters")
        String identifier,

        @JsonProperty("relay_urls")
        @Size(max = 50, message = "relayUrls cannot exceed 50 entries")
        List<@Pattern(regexp = "^wss://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~!$&'()*+,;=:@%/-]*)?$",
                message = "relay URLs must be wss://") String> relayUrls
) {

    public RestoreSnapshotRequest {
        relayUrls = relayUrls == null ? null : List.copyOf(relayUrls);
    }

    @JsonProperty("event_id")
    @Pattern(regexp = "^[0-9a-f]{64}$", message = "event_id must be 64 lowercase hex characters")
    @Override
    public String eventId() {
        return eventId;
    }

    @JsonProperty("author_pubkey")
    @Pattern(regexp = "^[0-9a-f]{64}$", message = "author_pubkey must be 64 lowercase hex characters")
    @Override
    public String authorPubkey() {
        return authorPubkey;
    }

    @JsonProperty("identifier")
    @Size(max = 128, message = "identifier must not exceed 128 characters")
    @Override
    public String identifier() {
        return identifier;
    }

    @JsonProperty("relay_urls")
    @Size(max = 50, message = "relayUrls cannot exceed 50 entries")
    @Override
    public List<@Pattern(regexp = "^wss://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~!$&'()*+,;=:@%/-]*)?$",
            message = "relay URLs must be wss://") String> relayUrls() {
        return relayUrls;
    }

    /**
     * Builder for {@link RestoreSnapshotRequest}.
     */
    public static class Builder {
        /**
         * No defaults and no copying happen here. All values go unchanged to the record
         * constructor, which makes the list copy.
         */
        private String eventId;
        private String authorPubkey;
        private String identifier;
        private List<String> relayUrls;

        /**
         * Sets the event ID.
         *
         * @param eventId the event ID (64 hex chars)
         * @return this builder
         */
        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        /**
         * Sets the author's public key.
         *
         * @param authorPubkey the author's public key (64 hex chars)
         * @return this builder
         */
        public Builder authorPubkey(String authorPubkey) {
            this.authorPubkey = authorPubkey;
            return this;
        }

        /**
         * Sets the wallet identifier.
         *
         * @param identifier the identifier hint for multi-snapshot authors
         * @return this builder
         */
        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        /**
         * Sets the relay URLs.
         *
         * @param relayUrls the list of relay URLs
         * @return this builder
         */
        public Builder relayUrls(List<String> relayUrls) {
            this.relayUrls = relayUrls;
            return this;
        }

        /**
         * Builds the RestoreSnapshotRequest.
         *
         * @return the built request
         */
        public RestoreSnapshotRequest build() {
            return new RestoreSnapshotRequest(eventId, authorPubkey, identifier, relayUrls);
        }
    }

    /**
     * Creates a new builder for RestoreSnapshotRequest.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }
}
