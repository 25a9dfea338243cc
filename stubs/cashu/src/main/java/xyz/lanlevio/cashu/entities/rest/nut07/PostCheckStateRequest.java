// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest.nut07): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest.nut07;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.HashToCurveSecret;

/** NUT-07 POST /v1/checkstate: {@code {"Ys":[hex...]}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostCheckStateRequest {

    @JsonProperty("Ys")
    private List<HashToCurveSecret> ys;
}
