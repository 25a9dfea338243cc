// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.util): see the README's stubs section.
package xyz.lanlevio.cashu.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The JSON mapper for Cashu NUT bodies: unknown fields ignored, nulls left out. */
public final class JsonUtils {

    public static final ObjectMapper JSON_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JsonUtils() {
    }
}
