/*
 * Describes a mint for API output: text fields that identify it, contact entries, a nuts map of
 * arbitrary values and the names of supported units. Null fields are left out of the JSON and
 * unknown input properties are ignored. Instances come from the compact constructor directly or
 * through the Builder, whose build() feeds that same constructor, so both paths get the collection
 * snapshots.
 */
package xyz.lanlevio.gateway.api.dto.mint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Response DTO containing mint information.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record MintInfoResponse(
        @JsonProperty("mint_url") String mintUrl,
        @JsonProperty("name") String name,
        @JsonProperty("pubkey") String pubkey,
        @JsonProperty("version") String version,
        @JsonProperty("description") String description,
        @JsonProperty("description_long") String descriptionLong,
        @JsonProperty("contact") List<ContactInfo> contact,
        @JsonProperty("motd") String motd,
        @JsonProperty("nuts") Map<String, Object> nuts,
        @JsonProperty("supported_units") List<String> supportedUnits
) {
    /**
     * Stores immutable copies of the contact list, nuts map and supported units list.
     */
    public MintInfoResponse {
        // Each copy throws NullPointerException on a null element; a null collection is kept as
        // null and omitted from output.
        contact = contact == null ? null : List.copyOf(contact);
        // Map.copyOf also rejects null keys and values, so a nuts entry whose value is null makes
        // construction fail. The copy has unspecified iteration order, and nested maps or lists
        // inside the Object values are not copied, so they stay shared and mutable.
        nuts = nuts == null ? null : Map.copyOf(nuts);
        supportedUnits = supportedUnits == null ? null : List.copyOf(supportedUnits);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Contact information for the mint operator.
     */
    public record ContactInfo(
            @JsonProperty("method") String method,
            @JsonProperty("info") String info
    ) {
    }

    /**
     * Holds the caller's references unchanged until build(), and every field defaults to null, so
     * any field that is never set is left out of the serialized response.
     */
    public static class Builder {
        private String mintUrl;
        private String name;
        private String pubkey;
        private String version;
        private String description;
        private String descriptionLong;
        private List<ContactInfo> contact;
        private String motd;
        private Map<String, Object> nuts;
        private List<String> supportedUnits;

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder pubkey(String pubkey) {
            this.pubkey = pubkey;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionLong(String descriptionLong) {
            this.descriptionLong = descriptionLong;
            return this;
        }

        public Builder contact(List<ContactInfo> contact) {
            this.contact = contact;
            return this;
        }

        public Builder motd(String motd) {
            this.motd = motd;
            return this;
        }

        public Builder nuts(Map<String, Object> nuts) {
            this.nuts = nuts;
            return this;
        }

        public Builder supportedUnits(List<String> supportedUnits) {
            this.supportedUnits = supportedUnits;
            return this;
        }

        public MintInfoResponse build() {
            return new MintInfoResponse(mintUrl, name, pubkey, version, description,
                    descriptionLong, contact, motd, nuts, supportedUnits);
        }
    }
}
