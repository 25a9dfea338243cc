package xyz.lanlevio.gateway.api.dto.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request to decrypt content using an identity's keypair.
 *
 * @param identityName the name of the identity to use for decryption
 * @param senderPubkey the sender's public key (64-character hex string)
 * @param ciphertext the encrypted content to decrypt
 * @param algorithm the encryption algorithm (NIP-04 or NIP-44)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DecryptRequest(
        @JsonProperty("identity_name")
        @NotBlank(message = "Identity name is required")
        String identityName,

        @JsonProperty("sender_pubkey")
        @NotBlank(message = "Sender pubkey is required")
        @Pattern(regexp = "^[0-9a-fA-F]{64}$", message = "Sender pubkey must be 64 hex characters")
        String senderPubkey,

        @JsonProperty("ciphertext")
        @NotBlank(message = "Ciphertext is required")
        @jakarta.validation.constraints.Size(max = 16384, message = "ciphertext cannot exceed 16384 characters")
        String ciphertext,

        @JsonProperty("algorithm")
        @NotNull(message = "Algorithm is required")
        EncryptRequest.EncryptionAlgorithm algorithm
) {

    /** Masks the ciphertext so it never shows up in logs. */
    @Override
    public String toString() {
        // Only the ciphertext passes through Redacted.mask. The identity name, sender pubkey and
        // algorithm print as given. A component added to this record is not picked up here
        // automatically, so it must be appended by hand and masked if it carries message content.
        return "DecryptRequest[identityName=" + identityName + ", senderPubkey=" + senderPubkey + ", ciphertext=" + Redacted.mask(ciphertext) + ", algorithm=" + algorithm + "]";
    }
}
