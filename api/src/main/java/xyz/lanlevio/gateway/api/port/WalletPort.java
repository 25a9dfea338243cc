package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.mint.AddMintRequest;
import xyz.lanlevio.gateway.api.dto.mint.MintInfoResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalIssuanceLimitsResponse;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionFilter;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionResponse;
import xyz.lanlevio.gateway.api.dto.transaction.VoucherTransactionListResponse;
import xyz.lanlevio.gateway.api.dto.voucher.ConsolidateVouchersRequest;
import xyz.lanlevio.gateway.api.dto.voucher.ConsolidateVouchersResponse;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.PaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitPreviewRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitPreviewResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.dto.wallet.BalanceResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MeltRequest;
import xyz.lanlevio.gateway.api.dto.wallet.MeltResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintQuoteRequest;
import xyz.lanlevio.gateway.api.dto.wallet.MintQuoteResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintTokensResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveResponse;
import xyz.lanlevio.gateway.api.dto.wallet.SendRequest;
import xyz.lanlevio.gateway.api.dto.wallet.SendResponse;
import xyz.lanlevio.gateway.api.dto.wallet.TokenMetadataResponse;
import xyz.lanlevio.gateway.api.dto.wallet.TokenValidateResponse;

/**
 * Port interface for wallet operations.
 *
 * <p>This interface defines the contract for all wallet-related operations.</p>
 */
public interface WalletPort {

    // ========== Token Operations ==========

    /**
     * Get the wallet balance.
     *
     * @param mintUrl the mint URL
     * @param unit the currency unit
     * @return balance response
     */
    BalanceResponse getBalance(String mintUrl, String unit);

    /**
     * Create a mint quote (Lightning invoice for ecash).
     *
     * @param request the mint quote request
     * @return mint quote response
     */
    MintQuoteResponse createMintQuote(MintQuoteRequest request);

    /**
     * Get mint quote status.
     *
     * @param quoteId the quote ID
     * @return mint quote response with current status
     */
    MintQuoteResponse getMintQuote(String quoteId);

    /**
     * Mint tokens from a paid quote.
     *
     * @param quoteId the paid quote ID
     * @return mint tokens response with Cashu token
     */
    MintTokensResponse mintTokens(String quoteId);

    /**
     * Send Cashu tokens.
     *
     * @param request the send request
     * @return send response with token
     */
    SendResponse send(SendRequest request);

    /**
     * Get decoded Cashu token metadata.
     *
     * @param token the Cashu token to decode
     * @return token metadata response with decoded details
     */
    TokenMetadataResponse getTokenMetadata(String token);

    /**
     * Validate Cashu token without redeeming.
     *
     * @param token the token to validate
     * @return validation response
     */
    TokenValidateResponse validateToken(String token);

    /**
     * Receive Cashu tokens.
     *
     * @param request the receive request
     * @return receive response
     */
    ReceiveResponse receive(ReceiveRequest request);

    /**
     * Melt tokens to Lightning.
     *
     * <p>Converts ecash tokens into a Lightning Network payment.</p>
     *
     * @param request the melt request
     * @return melt response with payment status
     */
    MeltResponse melt(MeltRequest request);

    /**
     * Melt tokens from a wallet to Lightning.
     *
     * <p>This method melts tokens directly from a wallet's stored tokens, rather than
     * from a user-provided token string.</p>
     *
     * @param walletId the wallet ID
     * @param amountSats the amount to melt in satoshis
     * @param destinationInvoice the BOLT11 invoice to pay
     */
    void meltTokens(String walletId, long amountSats, String destinationInvoice);

    // ========== Voucher Operations ==========

    /**
     * List vouchers.
     *
     * @param state filter by state
     * @param limit max results
     * @param offset pagination offset
     * @return list of vouchers
     */
    List<VoucherResponse> listVouchers(String state, int limit, int offset);

    /**
     * Create a voucher.
     *
     * @param request the voucher request
     * @return created voucher response
     */
    VoucherResponse createVoucher(CreateVoucherRequest request);

    /**
     * Create a voucher with an idempotency key.
     *
     * <p>By default the key is ignored and {@link #createVoucher(CreateVoucherRequest)} is used.</p>
     *
     * @param request the voucher request
     * @param idempotencyKey optional idempotency key
     * @return created voucher response
     */
    default VoucherResponse createVoucher(CreateVoucherRequest request, String idempotencyKey) {
        // Implementations that don't override this drop the key, so repeated calls with the same
        // key each create a separate voucher.
        return createVoucher(request);
    }

    /**
     * Get portal issuance limits for the given currency.
     *
     * @return issuance limits, or empty if not configured
     */
    default Optional<PortalIssuanceLimitsResponse> issuanceLimits(String currency, int faceDecimals) {
        // Ignores both arguments here. Callers must read an empty result as "no limits
        // configured", not as a failure.
        return Optional.empty();
    }

    /**
     * Get a voucher by ID.
     *
     * @param voucherId the voucher ID
     * @return voucher response, or empty if not found
     */
    Optional<VoucherResponse> getVoucher(String voucherId);

    /**
     * Redeem a voucher.
     *
     * @param voucherId the voucher ID
     * @param walletToken the wallet token to receive the redeemed value
     * @return voucher response
     */
    VoucherResponse redeemVoucher(String voucherId, String walletToken);

    /**
     * Revoke a voucher.
     *
     * @param voucherId the voucher ID
     * @param reason the reason for revocation
     * @return voucher response
     */
    VoucherResponse revokeVoucher(String voucherId, String reason);

    /**
     * Get the payment status of a voucher.
     *
     * @param voucherId the voucher ID
     * @return payment status response
     */
    PaymentStatusResponse getVoucherPaymentStatus(String voucherId);

    // ========== Split Operations ==========

    /**
     * Preview a voucher split operation.
     *
     * @param request the split preview request
     * @return split preview response
     */
    VoucherSplitPreviewResponse previewVoucherSplit(VoucherSplitPreviewRequest request);

    /**
     * Execute a voucher split operation.
     *
     * @param request the split execution request
     * @return split execution response
     */
    VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request);

    /**
     * Consolidate sibling vouchers into a new single voucher.
     *
     * @param request the consolidation request
     * @return consolidation response
     */
    ConsolidateVouchersResponse consolidateVouchers(ConsolidateVouchersRequest request);

    // ========== Transaction Query Operations ==========

    /**
     * List transactions based on filter criteria.
     *
     * @param filter the filter criteria
     * @return list of transactions matching the filter
     */
    TransactionQueryResult listTransactions(TransactionFilter filter);

    /**
     * Get transaction details by ID.
     *
     * @param transactionId the transaction ID
     * @return transaction response, or empty if not found
     */
    Optional<TransactionResponse> getTransaction(String transactionId);

    /**
     * Export transactions to the specified format.
     *
     * @param format the export format
     * @param filter filter criteria
     * @return the exported data as a string
     */
    String exportTransactions(String format, TransactionFilter filter);

    /**
     * List voucher transactions for a specific voucher.
     *
     * @param username the username
     * @param voucherId the voucher ID
     * @param limit max results
     * @param offset pagination offset
     * @return list of voucher transactions
     */
    VoucherTransactionListResponse listVoucherTransactions(String username, String voucherId,
                                                           int limit, int offset);

    // ========== Mint Management ==========

    /**
     * List configured mints.
     *
     * @return list of mints
     */
    List<MintInfoResponse> listMints();

    /**
     * Add a new mint.
     *
     * @param request the add mint request
     * @return created mint response
     */
    MintInfoResponse addMint(AddMintRequest request);

    /**
     * Get mint info.
     *
     * @param mintUrl the mint URL
     * @return mint info response
     */
    Optional<MintInfoResponse> getMintInfo(String mintUrl);

    /**
     * Remove a mint.
     *
     * @param mintUrl the mint URL
     */
    void removeMint(String mintUrl);

    // ========== Transaction Query Result ==========

    /**
     * Result of a transaction query with pagination info.
     *
     * @param transactions list of matching transactions
     * @param total total count of matching transactions
     * @param limit pagination limit
     * @param offset pagination offset
     */
    record TransactionQueryResult(
        List<TransactionResponse> transactions,
        int total,
        int limit,
        int offset
    ) {}

    // ========== Exceptions ==========

    /**
     * Base exception for wallet operations.
     */
    class WalletOperationException extends RuntimeException {
        /**
         * Unchecked, so port methods need not declare it. Catching this type also catches every
         * exception below, since they all extend it.
         */
        public WalletOperationException(String message) {
            super(message);
        }

        /**
         * Keeps the underlying cause so the original failure stays in the stack trace.
         */
        public WalletOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Exception thrown when balance is insufficient.
     */
    class InsufficientBalanceException extends WalletOperationException {
        /**
         * Plain amounts with no unit recorded; the operation that threw defines what they count.
         */
        private final long requested;
        private final long available;

        /**
         * The message is built from the numbers. For example, 500 and 120 give "Insufficient
         * balance: requested 500, available 120". Nothing here checks that requested exceeds
         * available.
         */
        public InsufficientBalanceException(long requested, long available) {
            super("Insufficient balance: requested " + requested + ", available " + available);
            this.requested = requested;
            this.available = available;
        }

        /**
         * Lets handlers report both amounts without parsing the message text.
         */
        public long getRequested() { return requested; }
        public long getAvailable() { return available; }
    }

    /**
     * Exception thrown when a quote is not found.
     */
    class QuoteNotFoundException extends WalletOperationException {
        /**
         * The ID is concatenated as given, so a null ID yields "Quote not found: null".
         */
        public QuoteNotFoundException(String quoteId) {
            super("Quote not found: " + quoteId);
        }
    }

    /**
     * Exception thrown when a quote is not paid yet.
     */
    class QuoteNotPaidException extends WalletOperationException {
        /**
         * Kept separate from QuoteNotFoundException so callers can tell an unknown quote from one
         * that exists but is still unpaid.
         */
        public QuoteNotPaidException(String quoteId) {
            super("Quote not yet paid: " + quoteId);
        }
    }

    /**
     * Exception thrown when token validation fails.
     */
    class InvalidTokenException extends WalletOperationException {
        /**
         * The message is passed through with no prefix, unlike the ID-based exceptions here.
         */
        public InvalidTokenException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a voucher is not found.
     */
    class VoucherNotFoundException extends WalletOperationException {
        /**
         * The same text format as the other not-found exceptions, so only the type tells them
         * apart.
         */
        public VoucherNotFoundException(String voucherId) {
            super("Voucher not found: " + voucherId);
        }
    }

    /**
     * Exception thrown when a voucher cannot be redeemed.
     */
    class VoucherNotRedeemableException extends WalletOperationException {
        /**
         * Joins the ID and the reason. For example, "v1" and "expired" give "Voucher v1 cannot be
         * redeemed: expired".
         */
        public VoucherNotRedeemableException(String voucherId, String reason) {
            super("Voucher " + voucherId + " cannot be redeemed: " + reason);
        }
    }

    /**
     * Exception thrown when a voucher cannot be revoked.
     */
    class VoucherNotRevocableException extends WalletOperationException {
        /**
         * Same shape as the redeem case. Only the verb in the message and the type differ.
         */
        public VoucherNotRevocableException(String voucherId, String reason) {
            super("Voucher " + voucherId + " cannot be revoked: " + reason);
        }
    }

    /**
     * Exception thrown when a mint is not found/configured.
     */
    class MintNotFoundException extends WalletOperationException {
        /**
         * The message says "not configured" rather than "not found", matching how mints are added
         * through the port.
         */
        public MintNotFoundException(String mintUrl) {
            super("Mint not configured: " + mintUrl);
        }
    }

    /**
     * Exception thrown when a mint is already configured.
     */
    class MintAlreadyConfiguredException extends WalletOperationException {
        /**
         * Signals a duplicate add. The mint URL is reported exactly as passed.
         */
        public MintAlreadyConfiguredException(String mintUrl) {
            super("Mint already configured: " + mintUrl);
        }
    }

    /**
     * Exception thrown when a transaction is not found.
     */
    class TransactionNotFoundException extends WalletOperationException {
        /**
         * Same pattern as the other not-found exceptions, keyed by transaction ID.
         */
        public TransactionNotFoundException(String transactionId) {
            super("Transaction not found: " + transactionId);
        }
    }

    /**
     * Exception thrown when voucher consolidation fails.
     */
    class VoucherConsolidationException extends WalletOperationException {
        /**
         * Extends WalletOperationException, so a catch block for it must come before one for the
         * base type.
         */
        public VoucherConsolidationException(String message) {
            super(message);
        }

        /**
         * Keeps the underlying cause of a consolidation failure for chaining.
         */
        public VoucherConsolidationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
