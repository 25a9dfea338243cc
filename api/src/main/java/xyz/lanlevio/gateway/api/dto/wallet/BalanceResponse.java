/*
 * Reports wallet balances as an immutable record: totals per key, a per-mint breakdown, a proof
 * count and the time of the query. NON_NULL drops null fields from the JSON output. Compact
 * constructors copy incoming collections, so the record never exposes a caller's mutable map or
 * list.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Response DTO for balance query.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record BalanceResponse(
        @JsonProperty("balances") Map<String, Long> balances,
        @JsonProperty("by_mint") List<MintBalance> byMint,
        @JsonProperty("total_proofs") int totalProofs,
        @JsonProperty("queried_at") Instant queriedAt
) {
    /**
     * Map.copyOf and List.copyOf make unmodifiable copies, so later changes to the caller's
     * collections do not leak into the record. They throw NullPointerException on null keys,
     * values or elements. A null collection stays null, so NON_NULL leaves the field out rather
     * than writing an empty one.
     */
    public BalanceResponse {
        balances = balances == null ? null : java.util.Map.copyOf(balances);
        byMint = byMint == null ? null : java.util.List.copyOf(byMint);
    }
    /**
     * Balance information for a specific mint.
     */
    public record MintBalance(
            @JsonProperty("mint_url") String mintUrl,
            @JsonProperty("balances") Map<String, Long> balances,
            @JsonProperty("proof_count") int proofCount
    ) {
        /**
         * Same defensive copy for a single mint's balances, with the same rejection of null keys
         * or values.
         */
        public MintBalance {
            balances = balances == null ? null : java.util.Map.copyOf(balances);
        }
    }

    /**
     * Builder for BalanceResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds references as given. The copy happens only when build() runs the record's compact
     * constructor, and totalProofs stays 0 if never set.
     */
    public static class Builder {
        private Map<String, Long> balances;
        private List<MintBalance> byMint;
        private int totalProofs;
        private Instant queriedAt;

        public Builder balances(Map<String, Long> balances) {
            this.balances = balances;
            return this;
        }

        public Builder byMint(List<MintBalance> byMint) {
            this.byMint = byMint;
            return this;
        }

        public Builder totalProofs(int totalProofs) {
            this.totalProofs = totalProofs;
            return this;
        }

        public Builder queriedAt(Instant queriedAt) {
            this.queriedAt = queriedAt;
            return this;
        }

        public BalanceResponse build() {
            return new BalanceResponse(balances, byMint, totalProofs, queriedAt);
        }
    }
}
