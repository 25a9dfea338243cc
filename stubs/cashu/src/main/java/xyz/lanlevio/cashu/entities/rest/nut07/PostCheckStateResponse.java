// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest.nut07): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest.nut07;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.HashToCurveSecret;

/** NUT-07 check-state answer: {@code {"states":[{"Y","state","witness"}]}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostCheckStateResponse {

    private List<ResponseState> states;

    /** One proof's state: UNSPENT, PENDING or SPENT. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseState {

        @JsonProperty("Y")
        private HashToCurveSecret hashToCurveSecret;

        private String state;

        private String witness;
    }
}
