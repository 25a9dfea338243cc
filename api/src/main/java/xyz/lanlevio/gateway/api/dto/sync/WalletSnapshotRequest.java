package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request DTO for creating a wallet snapshot.
 *
 * <p>Serialized with Jackson using snake_case field names.</p>
 *
 * @param identifier optional wallet identifier for multi-snapshot authors
 * @param relayUrls optional list of relay URLs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record WalletSnapshotRequest(
        @JsonProperty("identifier") String identifier,
        @JsonProperty("relay_urls")
        @Size(max = 50, message = "relayUrls cannot exceed 50 entries")
        List<String> relayUrls
) {

    /**
     * Copies relayUrls into an unmodifiable list. Null stays null and is omitted from the JSON. A
     * null entry throws NullPointerException.
     */
    public WalletSnapshotRequest {
        relayUrls = relayUrls == null ? null : List.copyOf(relayUrls);
    }

    @JsonProperty("identifier")
    @Override
    public String identifier() {
        return identifier;
    }

    /**
     * Limits only the number of entries, to at most 50. The URL form is not validated here, and a
     * null list is valid.
     */
    @JsonProperty("relay_urls")
    @Size(max = 50, message = "relayUrls cannot exceed 50 entries")
    @Override
    public List<String> relayUrls() {
        return relayUrls;
    }

    /**
     * Builder for {@link WalletSnapshotRequest}.
     */
    public static class Builder {
        private String identifier;
        private List<String> relayUrls;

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
            // Stores the caller's list as is. The copy is made when build() calls the constructor.
            this.relayUrls = relayUrls;
            return this;
        }

        /**
         * Builds the WalletSnapshotRequest.
         *
         * @return the built request
         */
        public WalletSnapshotRequest build() {
            return new WalletSnapshotRequest(identifier, relayUrls);
        }
    }

    /**
     * Creates a new builder for WalletSnapshotRequest.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }
}
