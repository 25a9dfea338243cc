// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import xyz.lanlevio.cashu.common.util.JsonUtils;

/** A NUT-11 witness {@code {"signatures":[hex...]}}; {@code toString()} is that JSON. */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Witness {

    private List<String> signatures = new ArrayList<>();

    public void addSignature(String signatureHex) {
        signatures.add(signatureHex);
    }

    public static Witness fromString(String json) {
        try {
            return JsonUtils.JSON_MAPPER.readValue(json, Witness.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("witness is not valid JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        try {
            return JsonUtils.JSON_MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
