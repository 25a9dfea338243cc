// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A NUT-00 proof {@code {"amount","id","secret","C","witness"}}. The secret travels as its exact
 * string and is read back verbatim as a {@link LiteralSecret}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Proof<T extends Secret> {

    private Integer amount;

    @JsonProperty("id")
    private String keySetId;

    @JsonSerialize(using = ToStringSerializer.class)
    @JsonDeserialize(as = LiteralSecret.class)
    private T secret;

    @JsonProperty("C")
    private Signature unblindedSignature;

    /** NUT-11 witness JSON ({@code {"signatures":[...]}}), if any. */
    private String witness;
}
