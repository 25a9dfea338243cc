package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for a wallet snapshot.
 *
 * <p>Serialized with Jackson using snake_case field names.</p>
 *
 * @param authorPubkey snapshot author public key (64 hex)
 * @param identifier snapshot identifier hint
 * @param version snapshot version string
 * @param createdAt snapshot timestamp
 * @param balances per-unit balance entries
 * @param eventId optional event ID
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record WalletSnapshotResponse(
        @JsonProperty("author_pubkey") String authorPubkey,
        @JsonProperty("identifier") String identifier,
        @JsonProperty("version") String version,
        @JsonProperty("created_at") Instant createdAt,
        @JsonProperty("balances") List<BalanceEntry> balances,
        @JsonProperty("event_id") String eventId
) {

    /**
     * Copies balances into an unmodifiable list. BalanceEntry holds only a String and a long, so
     * neither the list nor its entries can change after construction. A null entry throws
     * NullPointerException.
     */
    public WalletSnapshotResponse {
        balances = balances == null ? null : List.copyOf(balances);
    }

    @JsonProperty("author_pubkey")
    @Override
    public String authorPubkey() {
        return authorPubkey;
    }

    @JsonProperty("identifier")
    @Override
    public String identifier() {
        return identifier;
    }

    @JsonProperty("version")
    @Override
    public String version() {
        return version;
    }

    @JsonProperty("created_at")
    @Override
    public Instant createdAt() {
        return createdAt;
    }

    @JsonProperty("balances")
    @Override
    public List<BalanceEntry> balances() {
        return balances;
    }

    @JsonProperty("event_id")
    @Override
    public String eventId() {
        return eventId;
    }

    /**
     * A per-unit balance entry in the response.
     *
     * @param unit the unit (e.g., "sat")
     * @param amount the balance amount
     */
    public record BalanceEntry(
            @JsonProperty("unit") String unit,
            @JsonProperty("amount") long amount
    ) {
        /**
         * amount in BalanceEntry is a primitive, so a zero balance is written as 0 rather than
         * omitted. No sign or range check is made.
         */
        @JsonProperty("unit")
        @Override
        public String unit() {
            return unit;
        }

        @JsonProperty("amount")
        @Override
        public long amount() {
            return amount;
        }
    }

    /**
     * Builder for {@link WalletSnapshotResponse}.
     */
    public static class Builder {
        private String authorPubkey;
        private String identifier;
        private String version;
        private Instant createdAt;
        private List<BalanceEntry> balances;
        private String eventId;

        /**
         * Sets the author's public key.
         *
         * @param authorPubkey the 64-character hex x-only pubkey
         * @return this builder
         */
        public Builder authorPubkey(String authorPubkey) {
            this.authorPubkey = authorPubkey;
            return this;
        }

        /**
         * Sets the wallet identifier.
         *
         * @param identifier the identifier hint
         * @return this builder
         */
        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        /**
         * Sets the version string.
         *
         * @param version the version
         * @return this builder
         */
        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Sets the creation timestamp.
         *
         * @param createdAt the creation time
         * @return this builder
         */
        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Sets the balance entries.
         *
         * @param balances the list of per-unit balance entries
         * @return this builder
         */
        public Builder balances(List<BalanceEntry> balances) {
            // The list is copied only in build(), so changes made to it before build() are
            // included.
            this.balances = balances;
            return this;
        }

        /**
         * Sets the Nostr event ID.
         *
         * @param eventId the event ID
         * @return this builder
         */
        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        /**
         * Builds the WalletSnapshotResponse.
         *
         * @return the built response
         */
        public WalletSnapshotResponse build() {
            // authorPubkey, identifier and version are adjacent Strings. A swapped argument
            // compiles without error, so keep component order.
            return new WalletSnapshotResponse(
                    authorPubkey, identifier, version, createdAt, balances, eventId
            );
        }
    }

    /**
     * Creates a new builder for WalletSnapshotResponse.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }
}
