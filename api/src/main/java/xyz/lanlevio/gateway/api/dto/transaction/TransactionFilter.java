package xyz.lanlevio.gateway.api.dto.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Filter criteria for transaction queries.
 *
 * @param types transaction types to include
 * @param units currency units to include
 * @param mintUrl specific mint to filter by
 * @param fromDate start date
 * @param toDate end date
 * @param minAmount minimum amount
 * @param maxAmount maximum amount
 * @param limit maximum number of results
 * @param offset pagination offset
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TransactionFilter(
        @JsonProperty("types")
        List<String> types,

        @JsonProperty("units")
        List<String> units,

        @JsonProperty("mint_url")
        String mintUrl,

        @JsonProperty("from_date")
        Instant fromDate,

        @JsonProperty("to_date")
        Instant toDate,

        @JsonProperty("min_amount")
        Long minAmount,

        @JsonProperty("max_amount")
        Long maxAmount,

        @JsonProperty("limit")
        Integer limit,

        @JsonProperty("offset")
        Integer offset
) {

    /**
     * Null lists stay null. Non-null lists are copied and become immutable. A null element makes
     * List.copyOf throw NullPointerException. An empty list stays empty and is distinct from null.
     */
    public TransactionFilter {
        // Keep immutable copies of the lists
        types = types == null ? null : List.copyOf(types);
        units = units == null ? null : List.copyOf(units);
    }

    /**
     * Create a builder for TransactionFilter.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the effective limit (default 100 if not specified).
     */
    public int effectiveLimit() {
        // The raw limit stays null in the record; only this accessor supplies 100. A zero,
        // negative or very large limit is returned unchanged.
        return limit != null ? limit : 100;
    }

    /**
     * Get the effective offset (default 0 if not specified).
     */
    public int effectiveOffset() {
        // As with limit, the record keeps null and only this accessor supplies 0. A negative
        // offset is returned unchanged.
        return offset != null ? offset : 0;
    }

    /**
     * Builder for TransactionFilter.
     */
    public static class Builder {
        /**
         * All fields start null, meaning "not set". build() passes them through as they are, so
         * absent criteria stay null in the filter.
         */
        private List<String> types;
        private List<String> units;
        private String mintUrl;
        private Instant fromDate;
        private Instant toDate;
        private Long minAmount;
        private Long maxAmount;
        private Integer limit;
        private Integer offset;

        /**
         * Only the reference is stored. The copy is made at build(), so changes to the list before
         * that call are included.
         */
        public Builder types(List<String> types) {
            this.types = types;
            return this;
        }

        public Builder units(List<String> units) {
            this.units = units;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder fromDate(Instant fromDate) {
            this.fromDate = fromDate;
            return this;
        }

        public Builder toDate(Instant toDate) {
            this.toDate = toDate;
            return this;
        }

        public Builder minAmount(Long minAmount) {
            this.minAmount = minAmount;
            return this;
        }

        public Builder maxAmount(Long maxAmount) {
            this.maxAmount = maxAmount;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(Integer offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Arguments must follow the record's component order. limit and offset are both Integer,
         * and minAmount and maxAmount are both Long, so a swap compiles silently.
         */
        public TransactionFilter build() {
            return new TransactionFilter(
                    types, units, mintUrl, fromDate, toDate,
                    minAmount, maxAmount, limit, offset
            );
        }
    }
}
