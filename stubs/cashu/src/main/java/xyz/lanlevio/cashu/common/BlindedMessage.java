// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A NUT-00 blinded message {@code {"amount","id","B_"}}. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlindedMessage {

    private int amount;

    @JsonProperty("id")
    private KeysetId keySetId;

    @JsonProperty("B_")
    private PublicKey blindedMessage;
}
