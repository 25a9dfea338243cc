package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for receiving/importing an incoming Cashu token.
 *
 * <p>Besides the token and mint URL, the request can carry the
 * authenticated caller's public key ({@code callerPubkey}), which is set
 * server-side and not taken from client-supplied JSON.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ReceiveRequest(

        @JsonProperty("token")
        @NotBlank(message = "Token is required")
        String token,

        @JsonProperty("mint_url")
        String mintUrl,

        /**
         * Authenticated caller's public key, populated server-side via
         * {@link #withCallerPubkey(String)} or the builder.
         *
         * <p>Marked {@code READ_ONLY} so that it is ignored when deserializing
         * client-supplied bodies.</p>
         */
        @JsonProperty(access = JsonProperty.Access.READ_ONLY)
        String callerPubkey
) {

    /**
     * Two-arg constructor (token + mint_url).
     * Delegates with {@code callerPubkey = null}.
     *
     * @param token   the Cashu token string
     * @param mintUrl the mint URL
     */
    public ReceiveRequest(String token, String mintUrl) {
        // Leaves callerPubkey null, so a request built this way carries no caller key until
        // withCallerPubkey or the builder sets one.
        this(token, mintUrl, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a copy of this request with {@code callerPubkey} set to the
     * given value.
     */
    public ReceiveRequest withCallerPubkey(String pubkey) {
        // Records are immutable, so this returns a new instance with token and mintUrl carried
        // over and leaves the current one unchanged.
        return new ReceiveRequest(token, mintUrl, pubkey);
    }

    public static class Builder {
        private String token;
        private String mintUrl;
        private String callerPubkey;

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        /**
         * Sets the caller's public key.
         *
         * @param callerPubkey the caller's public key
         * @return this builder
         */
        public Builder callerPubkey(String callerPubkey) {
            this.callerPubkey = callerPubkey;
            return this;
        }

        public ReceiveRequest build() {
            return new ReceiveRequest(token, mintUrl, callerPubkey);
        }
    }
}
