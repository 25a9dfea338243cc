/*
 * Lists the recovery methods open to a NIP-05 identity, serialised with snake_case keys such as
 * pubkey_hex and available_methods.
 */
package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response containing available recovery methods for the given NIP-05 identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RecoveryInitResponse(
        @JsonProperty("nip05")
        String nip05,

        @JsonProperty("pubkey_hex")
        String pubkeyHex,

        @JsonProperty("available_methods")
        List<RecoveryMethod> availableMethods
) {
    /**
     * List.copyOf returns an unmodifiable list and throws NullPointerException on a null element,
     * while a null list stays null.
     */
    public RecoveryInitResponse {
        // Make defensive copy for immutability
        availableMethods = availableMethods == null ? null : List.copyOf(availableMethods);
    }

    /**
     * Goes through the compact constructor, so the list is still copied.
     */
    public static RecoveryInitResponse of(
            String nip05,
            String pubkeyHex,
            List<RecoveryMethod> availableMethods) {
        return new RecoveryInitResponse(nip05, pubkeyHex, availableMethods);
    }
}
