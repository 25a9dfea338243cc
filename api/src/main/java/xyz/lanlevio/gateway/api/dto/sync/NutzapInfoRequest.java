package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;

/**
 * Request to register nutzap configuration.
 *
 * @param mints Cashu mint URLs
 * @param relays Nostr relay URLs
 * @param p2pkPubkey public key for P2PK-locked nutzaps
 * @param relayUrls additional relay URLs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record NutzapInfoRequest(
        @JsonProperty("mints")
        @NotEmpty(message = "At least one mint URL is required")
        java.util.List<String> mints,

        @JsonProperty("relays")
        @NotEmpty(message = "At least one relay URL is required")
        java.util.List<String> relays,

        @JsonProperty("p2pk_pubkey")
        String p2pkPubkey,

        @JsonProperty("relay_urls")
        @jakarta.validation.constraints.Size(max = 50, message = "relayUrls cannot exceed 50 entries")
        java.util.List<String> relayUrls
) {

    /** Creates a defensive copy of the mutable lists. */
    public NutzapInfoRequest {
        // Each list is copied on its own. A null list stays null so @NotEmpty and @Size can report
        // it, and a non-null list becomes unmodifiable. A null URL in any list throws
        // NullPointerException here. Only relayUrls has a size cap; mints and relays are
        // unbounded.
        mints = mints == null ? null : java.util.List.copyOf(mints);
        relays = relays == null ? null : java.util.List.copyOf(relays);
        relayUrls = relayUrls == null ? null : java.util.List.copyOf(relayUrls);
    }

    /**
     * Creates a new builder for NutzapInfoRequest.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for NutzapInfoRequest.
     */
    public static class Builder {
        private java.util.List<String> mints;
        private java.util.List<String> relays;
        private String p2pkPubkey;
        private java.util.List<String> relayUrls;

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

        public Builder relayUrls(java.util.List<String> relayUrls) {
            this.relayUrls = relayUrls;
            return this;
        }

        /**
         * Nothing is validated here. The constructor copies the builder's lists, so later edits to
         * the caller's lists do not affect the built request. p2pkPubkey has no constraint and may
         * be null.
         */
        public NutzapInfoRequest build() {
            return new NutzapInfoRequest(mints, relays, p2pkPubkey, relayUrls);
        }
    }
}
