package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for wallet send operations.
 *
 * <p>Optional metadata fields use nullable boxed types so that a missing
 * value is emitted as absent rather than as a fabricated zero; {@code null}
 * values are omitted from JSON.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record SendResponse(

        @JsonProperty("status")
        String status,

        @JsonProperty("amount")
        long amount,

        @JsonProperty("unit")
        String unit,

        @JsonProperty("method")
        String method,

        @JsonProperty("fee")
        Long fee,

        @JsonProperty("token")
        String token,

        @JsonProperty("sent_at")
        Instant sentAt,

        @JsonProperty("message")
        String message,

        /**
         * Change token string, if any. Omitted from JSON when {@code null}.
         */
        @JsonProperty("change_token")
        String changeToken,

        /**
         * Face value of the change token, or {@code null}.
         */
        @JsonProperty("change_face_value")
        Long changeFaceValue,

        /**
         * Token-currency amount of the change token, or {@code null}.
         */
        @JsonProperty("change_token_amount")
        Long changeTokenAmount
) {

    /**
     * 8-arg constructor without change-token metadata. The three change-token
     * fields default to {@code null} and are omitted from JSON.
     */
    public SendResponse(String status, long amount, String unit, String method,
                        Long fee, String token, Instant sentAt, String message) {
        // Passing null for all three change fields keeps change_token, change_face_value and
        // change_token_amount out of the JSON entirely.
        this(status, amount, unit, method, fee, token, sentAt, message, null, null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset boxed fields stay null and are omitted; amount is primitive, so it defaults to 0 and
     * is always written.
     */
    public static class Builder {
        private String status;
        private long amount;
        private String unit;
        private String method;
        /**
         * Boxed so an unknown fee is omitted instead of being reported as a zero fee.
         */
        private Long fee;
        private String token;
        private Instant sentAt;
        private String message;
        private String changeToken;
        private Long changeFaceValue;
        private Long changeTokenAmount;

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder fee(Long fee) {
            this.fee = fee;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder sentAt(Instant sentAt) {
            this.sentAt = sentAt;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder changeToken(String changeToken) {
            this.changeToken = changeToken;
            return this;
        }

        public Builder changeFaceValue(Long changeFaceValue) {
            this.changeFaceValue = changeFaceValue;
            return this;
        }

        public Builder changeTokenAmount(Long changeTokenAmount) {
            this.changeTokenAmount = changeTokenAmount;
            return this;
        }

        /**
         * Arguments must follow the record's order. status, unit, method, token, message and
         * changeToken are Strings, and fee, changeFaceValue and changeTokenAmount are Longs, so a
         * swap within either group compiles silently.
         */
        public SendResponse build() {
            return new SendResponse(status, amount, unit, method, fee, token,
                    sentAt, message, changeToken, changeFaceValue, changeTokenAmount);
        }
    }
}
