package xyz.lanlevio.gateway.api.dto.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response containing list of voucher transactions.
 *
 * @param transactions the list of voucher transactions
 * @param total total number of transactions
 * @param limit applied limit
 * @param offset applied offset
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherTransactionListResponse(
        @JsonProperty("transactions")
        List<VoucherTransactionResponse> transactions,

        @JsonProperty("total")
        int total,

        @JsonProperty("limit")
        int limit,

        @JsonProperty("offset")
        int offset
) {

    /**
     * Null stays null. Otherwise an immutable copy is kept, and null elements make List.copyOf
     * throw NullPointerException.
     */
    public VoucherTransactionListResponse {
        // Keep an immutable copy of the list
        transactions = transactions == null ? null : List.copyOf(transactions);
    }

    /**
     * Create a response with transactions.
     */
    public static VoucherTransactionListResponse of(
            List<VoucherTransactionResponse> transactions,
            int total,
            int limit,
            int offset) {
        // Unlike TransactionListResponse, no has_more is derived. total, limit and offset are
        // stored unchecked. A null list is accepted here because size() is never called.
        return new VoucherTransactionListResponse(transactions, total, limit, offset);
    }
}
