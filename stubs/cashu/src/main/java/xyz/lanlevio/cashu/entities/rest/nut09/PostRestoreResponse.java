// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest.nut09): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest.nut09;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;

/** NUT-09 restore answer: the outputs the mint has signed and their signatures, in step. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostRestoreResponse {

    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;

    @JsonProperty("signatures")
    @JsonAlias("promises")
    private List<BlindSignature> blindSignatures;
}
