package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents an available recovery method for a user.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record RecoveryMethod(
        @JsonProperty("type")
        String type,

        @JsonProperty("description")
        String description,

        @JsonProperty("lightning_address")
        String lightningAddress,

        @JsonProperty("amount_sats")
        Integer amountSats
) {
    /**
     * Create a Lightning challenge recovery method.
     *
     * @param maskedAddress The masked Lightning address (e.g., "a***@wallet.example.com")
     * @param amountSats The invoice amount in sats
     * @return Lightning recovery method
     */
    public static RecoveryMethod lightning(String maskedAddress, int amountSats) {
        // The int is boxed to Integer, so amount_sats is always present in the JSON;
        // lightning_address is left out only if maskedAddress is null.
        return new RecoveryMethod(
                "lightning",
                "Pay a small invoice to verify ownership of your Lightning address",
                maskedAddress,
                amountSats
        );
    }

    /**
     * Create a signature recovery method.
     *
     * @return Signature recovery method
     */
    public static RecoveryMethod signature() {
        // Both nulls are dropped by NON_NULL inclusion, so clients receive only type and
        // description.
        return new RecoveryMethod(
                "signature",
                "Sign a message with your private key to prove ownership",
                null,
                null
        );
    }
}
