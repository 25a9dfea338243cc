// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.nut10): see the README's stubs section.
package xyz.lanlevio.cashu.common.nut10;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.util.JsonUtils;

/**
 * A NUT-10 well-known secret {@code ["KIND",{"nonce":..,"data":..,"tags":[[key,values..],..]}]}.
 * {@code toString()} is that JSON, written compactly; data is the hex of {@link #getData()}.
 */
@Getter
@Setter
public class WellKnownSecret implements Secret {

    private static final SecureRandom RANDOM = new SecureRandom();

    public enum Kind { P2PK, HTLC, VOUCHER, P2PK_VOUCHER }

    private Kind kind;
    private String nonce;
    private String data;
    private List<Tag> tags = new ArrayList<>();

    public WellKnownSecret() {
    }

    /** A secret of the given kind over the given data, with a fresh random nonce. */
    protected WellKnownSecret(Kind kind, byte[] data) {
        this.kind = kind;
        this.nonce = Hex.toHexString(randomBytes());
        this.data = Hex.toHexString(data);
    }

    /** A copy of another secret's kind, nonce, data and tags. */
    protected WellKnownSecret(WellKnownSecret other) {
        this.kind = other.getKind();
        this.nonce = other.getNonce();
        this.data = other.data;
        this.tags = new ArrayList<>();
        for (Tag tag : other.getTags()) {
            this.tags.add(new Tag(tag.getKey(), new ArrayList<>(tag.getValues())));
        }
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** The data field hex-decoded, or null when absent. */
    public byte[] getData() {
        return data == null ? null : Hex.decode(data);
    }

    /** Values of the first tag with this key, or null when absent. */
    public List<Object> getTagValues(String key) {
        for (Tag tag : getTags()) {
            if (key.equals(tag.getKey())) {
                return tag.getValues();
            }
        }
        return null;
    }

    /** Replaces the first tag with this key, or adds it at the end. */
    public void setTag(String key, List<Object> values) {
        for (Tag tag : tags) {
            if (key.equals(tag.getKey())) {
                tag.setValues(new ArrayList<>(values));
                return;
            }
        }
        tags.add(new Tag(key, new ArrayList<>(values)));
    }

    public void removeTag(String key) {
        tags.removeIf(tag -> key.equals(tag.getKey()));
    }

    @JsonValue
    protected List<Object> toJson() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nonce", nonce);
        body.put("data", data);
        List<List<Object>> tagList = new ArrayList<>();
        for (Tag tag : getTags()) {
            List<Object> entry = new ArrayList<>();
            entry.add(tag.getKey());
            entry.addAll(tag.getValues());
            tagList.add(entry);
        }
        body.put("tags", tagList);
        return List.of(kind.name(), body);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static WellKnownSecret fromJson(JsonNode node) {
        if (!node.isArray() || node.size() != 2 || !node.get(0).isTextual() || !node.get(1).isObject()) {
            throw new IllegalArgumentException("not a NUT-10 secret");
        }
        WellKnownSecret secret = new WellKnownSecret();
        secret.kind = Kind.valueOf(node.get(0).asText());
        JsonNode body = node.get(1);
        secret.nonce = body.hasNonNull("nonce") ? body.get("nonce").asText() : null;
        secret.data = body.hasNonNull("data") ? body.get("data").asText() : null;
        for (JsonNode entry : body.path("tags")) {
            List<Object> values = new ArrayList<>();
            for (int i = 1; i < entry.size(); i++) {
                values.add(JsonUtils.JSON_MAPPER.convertValue(entry.get(i), Object.class));
            }
            secret.tags.add(new Tag(entry.get(0).asText(), values));
        }
        return secret;
    }

    @Override
    public String toString() {
        try {
            return JsonUtils.JSON_MAPPER.writeValueAsString(toJson());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tag {@code [key, values...]}. */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class Tag {
        private String key;
        private List<Object> values;
    }
}
