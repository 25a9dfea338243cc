package xyz.lanlevio.gateway.api.dto.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response containing encrypted content.
 *
 * @param ciphertext the encrypted message content
 * @param algorithm the algorithm used for encryption
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EncryptResponse(
        @JsonProperty("ciphertext")
        String ciphertext,

        @JsonProperty("algorithm")
        EncryptRequest.EncryptionAlgorithm algorithm
) { }
