package xyz.lanlevio.gateway.api.dto.nip05;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;

/**
 * Request DTO for creating a NIP-05 record, either for a bunker key ({@code key_name}) or for a
 * raw hex pubkey ({@code pubkey}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateNip05Request(
        @NotBlank(message = "Username is required")
        @JsonProperty("username") String username,

        @JsonProperty("domain") String domain,

        @JsonProperty("key_name") String keyName,

        @JsonProperty("relays") List<String> relays,

        @Pattern(regexp = "^[0-9a-fA-F]{64}$", message = "pubkey must be 64 hex characters")
        @JsonProperty("pubkey") String pubkey
) {

    public CreateNip05Request {
        relays = relays == null ? null : List.copyOf(relays);
    }

    /**
     * True when the record is for the pubkey given in the body rather than for a bunker key.
     */
    @JsonIgnore
    public boolean isRawPubkeyMode() {
        return pubkey != null && !pubkey.isBlank();
    }
}
