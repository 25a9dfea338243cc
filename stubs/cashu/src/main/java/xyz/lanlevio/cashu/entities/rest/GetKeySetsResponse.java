// Stand-in for the Cashu library (xyz.lanlevio.cashu.entities.rest): see the README's stubs section.
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.KeySet;

/** NUT-01 GET /v1/keys[/{id}]: {@code {"keysets":[...]}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetKeySetsResponse {

    @JsonProperty("keysets")
    private List<KeySet> keySets;
}
