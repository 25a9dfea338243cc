/*
 * Binds and validates a request to register a mint. The URL pattern needs an https scheme, a host
 * of letters, digits, dots or hyphens, an optional port and an optional path, so a plain http URL
 * or one with a query string fails. The port is checked only as one to five digits, so 99999
 * passes. alias and defaultUnit are optional, since @Size accepts null.
 */
package xyz.lanlevio.gateway.api.dto.mint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * Request DTO for adding a mint.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AddMintRequest(
        @JsonProperty("mint_url")
        @NotBlank(message = "Mint URL is required")
        @Size(max = 512, message = "mintUrl cannot exceed 512 characters")
        @Pattern(
                regexp = "^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~!$&'()*+,;=:@%/-]*)?$",
                message = "mintUrl must be an https URL"
        )
        String mintUrl,

        @Size(max = 128, message = "alias cannot exceed 128 characters")
        @JsonProperty("alias") String alias,

        @Size(max = 16, message = "defaultUnit cannot exceed 16 characters")
        @JsonProperty("default_unit") String defaultUnit
) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mintUrl;
        private String alias;
        private String defaultUnit;

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder defaultUnit(String defaultUnit) {
            this.defaultUnit = defaultUnit;
            return this;
        }

        /**
         * Builds directly from whatever was set, with no validation, so a builder can produce a
         * request that the annotated constraints would reject.
         */
        public AddMintRequest build() {
            return new AddMintRequest(mintUrl, alias, defaultUnit);
        }
    }
}
