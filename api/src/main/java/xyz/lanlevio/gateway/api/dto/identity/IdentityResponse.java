/*
 * Carries an identity's public summary as a record; null fields are left out of the JSON and
 * unknown input properties are ignored. The compact constructor snapshots the relays list, and the
 * nested Builder collects fields in any order before build() passes them through that same
 * constructor, so both ways of creating an instance get the same copying.
 */
package xyz.lanlevio.gateway.api.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for identity summary (without secrets).
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record IdentityResponse(
        @JsonProperty("name") String name,
        @JsonProperty("npub") String npub,
        @JsonProperty("pubkey_hex") String pubkeyHex,
        @JsonProperty("relays") List<String> relays,
        @JsonProperty("locked") boolean locked,
        @JsonProperty("description") String description,
        @JsonProperty("lightning_address") String lightningAddress,
        @JsonProperty("created_at") Instant createdAt,
        @JsonProperty("last_used_at") Instant lastUsedAt
) {
    /**
     * Stores an immutable copy of the relays list.
     */
    public IdentityResponse {
        // List.copyOf throws NullPointerException if any relay entry is null; a null list stays
        // null and is omitted from output, and later edits to the caller's list are not seen.
        relays = relays == null ? null : List.copyOf(relays);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and unsynchronized; unset fields stay null, while locked defaults to false, so an
     * identity built without calling locked(...) serializes as unlocked.
     */
    public static class Builder {
        private String name;
        private String npub;
        private String pubkeyHex;
        private List<String> relays;
        private boolean locked;
        private String description;
        private String lightningAddress;
        private Instant createdAt;
        private Instant lastUsedAt;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder npub(String npub) {
            this.npub = npub;
            return this;
        }

        public Builder pubkeyHex(String pubkeyHex) {
            this.pubkeyHex = pubkeyHex;
            return this;
        }

        public Builder relays(List<String> relays) {
            // Keeps the caller's reference; copying happens only when build() runs the
            // constructor.
            this.relays = relays;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder lightningAddress(String lightningAddress) {
            this.lightningAddress = lightningAddress;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder lastUsedAt(Instant lastUsedAt) {
            this.lastUsedAt = lastUsedAt;
            return this;
        }

        public IdentityResponse build() {
            return new IdentityResponse(name, npub, pubkeyHex, relays, locked,
                    description, lightningAddress, createdAt, lastUsedAt);
        }
    }
}
