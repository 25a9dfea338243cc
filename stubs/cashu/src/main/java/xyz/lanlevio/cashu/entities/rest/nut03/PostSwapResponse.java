// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest.nut03): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest.nut03;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindSignature;

/** NUT-03 swap answer: {@code {"signatures":[BlindSignature]}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostSwapResponse {

    @JsonProperty("signatures")
    private List<BlindSignature> blindSignatures;
}
