package xyz.lanlevio.gateway.api.dto.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response containing decrypted plaintext.
 *
 * @param plaintext the decrypted message content
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DecryptResponse(@JsonProperty("plaintext") String plaintext) {
    /**
     * Replaces the record's generated toString so the decrypted plaintext goes through
     * Redacted.mask instead of printing in full.
     */
    @Override
    public String toString() {
        return "DecryptResponse[plaintext=" + xyz.lanlevio.gateway.api.dto.Redacted.mask(plaintext) + "]";
    }
}
