// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest.nut09): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest.nut09;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindedMessage;

/** NUT-09 POST /v1/restore: {@code {"outputs":[BlindedMessage]}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostRestoreRequest {

    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;
}
