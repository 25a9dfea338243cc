// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A NUT-01 keyset {@code {"id","unit","keys":{"1":"02..",...}}}. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeySet {

    private String id;
    private String unit;
    private Keys keys;

    /** Public keys by amount. */
    public static final class Keys {

        private final Map<BigInteger, PublicKey> values;

        public Keys(Map<BigInteger, PublicKey> values) {
            this.values = new TreeMap<>(values);
        }

        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        static Keys fromJson(Map<String, String> json) {
            Map<BigInteger, PublicKey> values = new TreeMap<>();
            json.forEach((amount, key) -> values.put(new BigInteger(amount), PublicKey.fromString(key)));
            return new Keys(values);
        }

        public Map<BigInteger, PublicKey> getValues() {
            return values;
        }

        @JsonValue
        Map<String, String> toJson() {
            Map<String, String> json = new LinkedHashMap<>();
            values.forEach((amount, key) -> json.put(amount.toString(), key.toString()));
            return json;
        }
    }
}
