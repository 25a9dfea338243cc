// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A NUT-00 V4 token: {@code "cashuB"} + base64url (no padding) of the CBOR map
 * {@code {m: mint, u: unit, d: memo, t: [{i: keyset id bytes, p: [{a, s, c, d, w}]}]}}.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenV4 {

    private static final String PREFIX = "cashuB";
    private static final String URI_PREFIX = "cashu:";
    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

    @JsonProperty("m")
    private String mintUrl;

    @JsonProperty("u")
    private String unit;

    @JsonProperty("d")
    private String memo;

    @JsonProperty("t")
    private List<TokenData> tokenDataList;

    /** The token string; {@code withUriPrefix} puts {@code cashu:} in front of it. */
    public String serialize(boolean withUriPrefix) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (CBORGenerator generator = (CBORGenerator) CBOR.getFactory().createGenerator(out)) {
                write(generator, CBOR.convertValue(this, Map.class));
            }
            String token = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
            return withUriPrefix ? URI_PREFIX + token : token;
        } catch (Exception e) {
            throw new IllegalStateException("token serialization failed: " + e.getMessage(), e);
        }
    }

    /** Writes maps and arrays with definite lengths, as other Cashu wallets expect. */
    private static void write(CBORGenerator generator, Object value) throws IOException {
        if (value instanceof Map<?, ?> map) {
            generator.writeStartObject(map, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                generator.writeFieldName((String) entry.getKey());
                write(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof List<?> list) {
            generator.writeStartArray(list, list.size());
            for (Object item : list) {
                write(generator, item);
            }
            generator.writeEndArray();
        } else {
            CBOR.writeValue(generator, value);
        }
    }

    public static TokenV4 deserialize(String token) {
        if (token == null) {
            throw new IllegalArgumentException("token is null");
        }
        String t = token.strip();
        if (t.startsWith(URI_PREFIX)) {
            t = t.substring(URI_PREFIX.length());
        }
        if (!t.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not a cashuB token");
        }
        try {
            return CBOR.readValue(Base64.getUrlDecoder().decode(t.substring(PREFIX.length())), TokenV4.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("token decoding failed: " + e.getMessage(), e);
        }
    }

    /** One {@code t} entry: the proofs of one keyset. */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenData {

        @JsonProperty("i")
        private byte[] keySetId;

        @JsonProperty("p")
        private List<TokenProof> proofs;

        /** One {@code p} entry. */
        @Data
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class TokenProof {

            @JsonProperty("a")
            private Integer amount;

            @JsonProperty("s")
            private String secret;

            @JsonProperty("c")
            private byte[] signature;

            /** DLEQ proof {@code {e, s, r}}, kept as read. */
            @JsonProperty("d")
            private Map<String, Object> dleq;

            /** NUT-11 witness JSON. */
            @JsonProperty("w")
            private String witness;
        }
    }
}
