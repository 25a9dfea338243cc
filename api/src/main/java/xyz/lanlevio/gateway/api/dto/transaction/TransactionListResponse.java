package xyz.lanlevio.gateway.api.dto.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Paginated list of transactions.
 *
 * @param transactions the list of transactions
 * @param total total count (for pagination)
 * @param limit page size
 * @param offset pagination offset
 * @param hasMore whether more results exist
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TransactionListResponse(
        @JsonProperty("transactions")
        List<TransactionResponse> transactions,

        @JsonProperty("total")
        int total,

        @JsonProperty("limit")
        int limit,

        @JsonProperty("offset")
        int offset,

        @JsonProperty("has_more")
        boolean hasMore
) {

    /**
     * Null stays null. Otherwise an immutable copy is kept, and a null element makes List.copyOf
     * throw NullPointerException.
     */
    public TransactionListResponse {
        // Keep an immutable copy of the list
        transactions = transactions == null ? null : List.copyOf(transactions);
    }

    /**
     * Create a builder for TransactionListResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for TransactionListResponse.
     */
    public static class Builder {
        /**
         * Primitives default to 0, so an unset total makes hasMore false.
         */
        private List<TransactionResponse> transactions;
        private int total;
        private int limit;
        private int offset;

        public Builder transactions(List<TransactionResponse> transactions) {
            this.transactions = transactions;
            return this;
        }

        public Builder total(int total) {
            this.total = total;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public TransactionListResponse build() {
            // More rows exist when this page ends before total. Offset 20 with 10 rows and total
            // 45 gives 30 < 45, so true. With total 30 it is false. The count comes from the rows
            // actually returned, not from limit. A null list throws here. Building through the
            // canonical constructor skips this calculation and takes hasMore as given.
            boolean hasMore = offset + transactions.size() < total;
            return new TransactionListResponse(transactions, total, limit, offset, hasMore);
        }
    }
}
