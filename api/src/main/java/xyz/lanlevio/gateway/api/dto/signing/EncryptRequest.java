package xyz.lanlevio.gateway.api.dto.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

/**
 * Request to encrypt content using an identity's keypair.
 *
 * @param identityName the name of the identity to use for encryption
 * @param recipientPubkey the recipient's public key (64-character hex string)
 * @param plaintext the content to encrypt
 * @param algorithm the encryption algorithm (NIP-04 or NIP-44)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EncryptRequest(
        @JsonProperty("identity_name")
        @NotBlank(message = "Identity name is required")
        String identityName,

        @JsonProperty("recipient_pubkey")
        @NotBlank(message = "Recipient pubkey is required")
        @Pattern(regexp = "^[0-9a-fA-F]{64}$", message = "Recipient pubkey must be 64 hex characters")
        String recipientPubkey,

        @JsonProperty("plaintext")
        @NotBlank(message = "Plaintext is required")
        @jakarta.validation.constraints.Size(max = 16384, message = "plaintext cannot exceed 16384 characters")
        String plaintext,

        @JsonProperty("algorithm")
        @NotNull(message = "Algorithm is required")
        EncryptionAlgorithm algorithm
) {

    /**
     * Supported encryption algorithms.
     */
    public enum EncryptionAlgorithm {
        /**
         * Jackson reads and writes these constant names as the JSON value of algorithm.
         * DecryptRequest and EncryptResponse reuse this enum, so renaming a constant changes all
         * three wire formats.
         */
        NIP04,
        NIP44
    }

    /**
     * Only the plaintext is masked; the identity name, recipient pubkey and algorithm appear in
     * full. Any new component has to be added here by hand.
     */
    @Override
    public String toString() {
        return "EncryptRequest[identityName=" + identityName + ", recipientPubkey=" + recipientPubkey + ", plaintext=" + xyz.lanlevio.gateway.api.dto.Redacted.mask(plaintext) + ", algorithm=" + algorithm + "]";
    }
}
