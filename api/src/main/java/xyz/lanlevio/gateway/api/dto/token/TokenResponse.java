package xyz.lanlevio.gateway.api.dto.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response containing token details.
 *
 * @param id the token ID
 * @param identityName the associated identity name
 * @param identityNpub the public key of the identity
 * @param clientName the client name
 * @param policyId the associated policy ID (may be null)
 * @param policyName the associated policy name (may be null)
 * @param connectionString the connection string
 * @param relay the relay URL
 * @param createdAt when the token was created
 * @param expiresAt when the token expires
 * @param lastUsedAt when the token was last used
 * @param usageCount number of times the token has been used
 * @param maxUsage maximum allowed usage count
 * @param revoked whether the token has been revoked
 * @param valid whether the token is currently valid
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenResponse(
        @JsonProperty("id")
        String id,

        @JsonProperty("identity_name")
        String identityName,

        @JsonProperty("identity_npub")
        String identityNpub,

        @JsonProperty("client_name")
        String clientName,

        @JsonProperty("policy_id")
        String policyId,

        @JsonProperty("policy_name")
        String policyName,

        @JsonProperty("connection_string")
        String connectionString,

        @JsonProperty("relay")
        String relay,

        @JsonProperty("created_at")
        Instant createdAt,

        @JsonProperty("expires_at")
        Instant expiresAt,

        @JsonProperty("last_used_at")
        Instant lastUsedAt,

        @JsonProperty("usage_count")
        long usageCount,

        @JsonProperty("max_usage")
        Long maxUsage,

        @JsonProperty("revoked")
        boolean revoked,

        @JsonProperty("valid")
        boolean valid
) {

    /**
     * Create a builder for TokenResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for TokenResponse.
     */
    public static class Builder {
        /**
         * Unset fields keep Java defaults: null for objects, 0 for usageCount and false for
         * revoked. The exception is valid.
         */
        private String id;
        private String identityName;
        private String identityNpub;
        private String clientName;
        private String policyId;
        private String policyName;
        private String connectionString;
        private String relay;
        private Instant createdAt;
        private Instant expiresAt;
        private Instant lastUsedAt;
        /**
         * A primitive is never null, so NON_NULL cannot drop usageCount; unset, it is written as
         * 0.
         */
        private long usageCount;
        /**
         * Boxed so that "no limit" can be null, which NON_NULL leaves out of the JSON.
         */
        private Long maxUsage;
        private boolean revoked;
        /**
         * Defaults to true, so a token built without calling valid(false) is reported valid. The
         * builder never derives valid from revoked, expiresAt or the usage count; callers must set
         * it.
         */
        private boolean valid = true;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder identityName(String identityName) {
            this.identityName = identityName;
            return this;
        }

        public Builder identityNpub(String identityNpub) {
            this.identityNpub = identityNpub;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder policyId(String policyId) {
            this.policyId = policyId;
            return this;
        }

        public Builder policyName(String policyName) {
            this.policyName = policyName;
            return this;
        }

        public Builder connectionString(String connectionString) {
            this.connectionString = connectionString;
            return this;
        }

        public Builder relay(String relay) {
            this.relay = relay;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder lastUsedAt(Instant lastUsedAt) {
            this.lastUsedAt = lastUsedAt;
            return this;
        }

        public Builder usageCount(long usageCount) {
            this.usageCount = usageCount;
            return this;
        }

        public Builder maxUsage(Long maxUsage) {
            this.maxUsage = maxUsage;
            return this;
        }

        public Builder revoked(boolean revoked) {
            this.revoked = revoked;
            return this;
        }

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        /**
         * Arguments must follow the record's component order exactly. Many neighbours are Strings
         * or Instants, so a swap still compiles. Nothing is validated or defaulted here.
         */
        public TokenResponse build() {
            return new TokenResponse(
                    id, identityName, identityNpub, clientName, policyId, policyName,
                    connectionString, relay, createdAt, expiresAt, lastUsedAt,
                    usageCount, maxUsage, revoked, valid
            );
        }
    }
}
