// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest.nut03): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest.nut03;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

/** NUT-03 POST /v1/swap: {@code {"inputs":[Proof],"outputs":[BlindedMessage]}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostSwapRequest<T extends Secret> {

    private List<Proof<T>> inputs;

    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;
}
