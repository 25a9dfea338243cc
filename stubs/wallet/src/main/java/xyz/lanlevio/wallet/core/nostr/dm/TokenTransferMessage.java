// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON payload of a direct message that carries a Cashu token, with optional voucher and bundle data:
 * {@code {"type":"cashu_token_transfer","v":1,"token":..., ...}}; absent fields are left out.
 */
public final class TokenTransferMessage {

    static final String TYPE = "cashu_token_transfer";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> fields;

    private TokenTransferMessage(Map<String, Object> fields) {
        this.fields = fields;
    }

    public static Builder builder(String token) {
        return new Builder(token);
    }

    /**
     * @throws TokenTransferSerializationException when the text is not a token-transfer message
     */
    public static TokenTransferMessage fromJson(String json) {
        Map<String, Object> map;
        try {
            map = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
        } catch (Exception e) {
            throw new TokenTransferSerializationException("not a token transfer message: not a JSON object", e);
        }
        if (!TYPE.equals(map.get("type")) || !(map.get("token") instanceof String token) || token.isBlank()) {
            throw new TokenTransferSerializationException("not a token transfer message", null);
        }
        return new TokenTransferMessage(map);
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(fields);
        } catch (Exception e) {
            throw new TokenTransferSerializationException("cannot serialise token transfer message", e);
        }
    }

    public String token() {
        return text("token");
    }

    public String memo() {
        return text("memo");
    }

    public Long amountHint() {
        return number("amount_hint");
    }

    public String unit() {
        return text("unit");
    }

    public String voucherId() {
        return text("voucher_id");
    }

    public Long faceValue() {
        return number("face_value");
    }

    public String faceUnit() {
        return text("face_unit");
    }

    public Integer faceDecimals() {
        return integer("face_decimals");
    }

    public Long tokenAmount() {
        return number("token_amount");
    }

    public String backingStrategy() {
        return text("backing_strategy");
    }

    public String issuerId() {
        return text("issuer_id");
    }

    public Long expiresAt() {
        return number("expires_at");
    }

    public Long createdAt() {
        return number("created_at");
    }

    public String requestId() {
        return text("request_id");
    }

    public String senderPubkey() {
        return text("sender_pubkey");
    }

    public String bundleId() {
        return text("bundle_id");
    }

    public Long bundleTotal() {
        return number("bundle_total");
    }

    public Integer bundlePartIndex() {
        return integer("bundle_part_index");
    }

    public Integer bundlePartCount() {
        return integer("bundle_part_count");
    }

    public String bundlePartId() {
        return text("bundle_part_id");
    }

    public Integer bundleAttempt() {
        return integer("bundle_attempt");
    }

    private String text(String key) {
        Object value = fields.get(key);
        return value == null ? null : value.toString();
    }

    private Long number(String key) {
        return fields.get(key) instanceof Number n ? n.longValue() : null;
    }

    private Integer integer(String key) {
        return fields.get(key) instanceof Number n ? n.intValue() : null;
    }

    public static final class Builder {

        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder(String token) {
            fields.put("type", TYPE);
            fields.put("v", 1);
            fields.put("token", token);
        }

        private Builder put(String key, Object value) {
            if (value != null) {
                fields.put(key, value);
            } else {
                fields.remove(key);
            }
            return this;
        }

        public Builder memo(String value) {
            return put("memo", value);
        }

        public Builder amountHint(Long value) {
            return put("amount_hint", value);
        }

        public Builder unit(String value) {
            return put("unit", value);
        }

        public Builder voucherId(String value) {
            return put("voucher_id", value);
        }

        public Builder faceValue(Long value) {
            return put("face_value", value);
        }

        public Builder faceUnit(String value) {
            return put("face_unit", value);
        }

        public Builder faceDecimals(Integer value) {
            return put("face_decimals", value);
        }

        public Builder tokenAmount(Long value) {
            return put("token_amount", value);
        }

        public Builder backingStrategy(String value) {
            return put("backing_strategy", value);
        }

        public Builder issuerId(String value) {
            return put("issuer_id", value);
        }

        public Builder requestId(String value) {
            return put("request_id", value);
        }

        public Builder senderPubkey(String value) {
            return put("sender_pubkey", value);
        }

        public Builder expiresAt(Long value) {
            return put("expires_at", value);
        }

        public Builder createdAt(Long value) {
            return put("created_at", value);
        }

        public Builder bundleId(String value) {
            return put("bundle_id", value);
        }

        public Builder bundleTotal(Long value) {
            return put("bundle_total", value);
        }

        public Builder bundlePartIndex(Integer value) {
            return put("bundle_part_index", value);
        }

        public Builder bundlePartCount(Integer value) {
            return put("bundle_part_count", value);
        }

        public Builder bundlePartId(String value) {
            return put("bundle_part_id", value);
        }

        public Builder bundleAttempt(Integer value) {
            return put("bundle_attempt", value);
        }

        public TokenTransferMessage build() {
            return new TokenTransferMessage(new LinkedHashMap<>(fields));
        }
    }

    /** The content is not (or cannot be turned into) a token-transfer message. */
    public static class TokenTransferSerializationException extends RuntimeException {
        public TokenTransferSerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
