/*
 * Adapts the WalletPort interface onto CustomerWalletClient for the Merchant Portal, keeping the
 * client as its only state. Listing, creating, fetching and revoking vouchers, plus issuance
 * limits and voucher payment status, are forwarded to the client. Every other WalletPort method
 * throws UnsupportedOperationException: balances, minting, sending, receiving, melting,
 * redemption, splits, consolidation, transactions and mint management. Unsupported calls therefore
 * fail only when invoked, not when the bean is wired.
 */
package xyz.lanlevio.gateway.portal.rest.service;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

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
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.portal.rest.client.CustomerWalletClient;

@Service
public class CustomerWalletPortAdapter implements WalletPort {

    /**
     * Set once in the constructor, which Spring fills through constructor injection.
     */
    private final CustomerWalletClient customerWalletClient;

    public CustomerWalletPortAdapter(CustomerWalletClient customerWalletClient) {
        this.customerWalletClient = customerWalletClient;
    }

    public BalanceResponse getBalance(String unit, String mintUrl) {
        // Builds the exception via unsupported() and throws it here, which lets this non-void
        // method compile without a return value.
        throw unsupported();
    }

    public MintQuoteResponse createMintQuote(MintQuoteRequest request) {
        throw unsupported();
    }

    public MintQuoteResponse getMintQuote(String quoteId) {
        throw unsupported();
    }

    public MintTokensResponse mintTokens(String quoteId) {
        throw unsupported();
    }

    public SendResponse send(SendRequest request) {
        throw unsupported();
    }

    public TokenMetadataResponse getTokenMetadata(String token) {
        throw unsupported();
    }

    public TokenValidateResponse validateToken(String token) {
        throw unsupported();
    }

    public ReceiveResponse receive(ReceiveRequest request) {
        throw unsupported();
    }

    public MeltResponse melt(MeltRequest request) {
        throw unsupported();
    }

    /**
     * Even the void melt variant throws rather than silently doing nothing, so a caller cannot
     * mistake a skipped melt for a completed one.
     */
    public void meltTokens(String mintUrl, long amount, String currency) {
        throw unsupported();
    }

    @Override
    public List<VoucherResponse> listVouchers(String status, int page, int pageSize) {
        // Passes status, page and pageSize to the client and returns its list as is.
        return customerWalletClient.listVouchers(status, page, pageSize);
    }

    @Override
    public VoucherResponse createVoucher(CreateVoucherRequest request) {
        // The overload without a key passes null, so this path and the keyed overload share one
        // client method.
        return customerWalletClient.createVoucher(request, null);
    }

    @Override
    public VoucherResponse createVoucher(CreateVoucherRequest request, String idempotencyKey) {
        // The caller's idempotency key, possibly null, goes straight to the client.
        return customerWalletClient.createVoucher(request, idempotencyKey);
    }

    @Override
    public java.util.Optional<PortalIssuanceLimitsResponse> issuanceLimits(String currency, int faceDecimals) {
        // The Optional from the client is returned directly.
        return customerWalletClient.issuanceLimits(currency, faceDecimals);
    }

    @Override
    public java.util.Optional<VoucherResponse> getVoucher(String voucherId) {
        return customerWalletClient.getVoucher(voucherId);
    }

    /**
     * Redemption is not offered here even though other voucher calls are forwarded.
     */
    public VoucherResponse redeemVoucher(String voucherId, String redeemerId) {
        throw unsupported();
    }

    @Override
    public VoucherResponse revokeVoucher(String voucherId, String reason) {
        // The reason is forwarded, and the client's third argument is always null from this
        // adapter.
        return customerWalletClient.revokeVoucher(voucherId, reason, null);
    }

    @Override
    public PaymentStatusResponse getVoucherPaymentStatus(String voucherId) {
        return customerWalletClient.getVoucherPaymentStatus(voucherId);
    }

    /**
     * Split preview and execution, consolidation and the transaction methods below all throw the
     * same exception.
     */
    public VoucherSplitPreviewResponse previewVoucherSplit(VoucherSplitPreviewRequest request) {
        throw unsupported();
    }

    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
        throw unsupported();
    }

    public ConsolidateVouchersResponse consolidateVouchers(ConsolidateVouchersRequest request) {
        throw unsupported();
    }

    public WalletPort.TransactionQueryResult listTransactions(TransactionFilter filter) {
        throw unsupported();
    }

    public java.util.Optional<TransactionResponse> getTransaction(String transactionId) {
        throw unsupported();
    }

    public String exportTransactions(String format, TransactionFilter filter) {
        throw unsupported();
    }

    public VoucherTransactionListResponse listVoucherTransactions(String txType, String voucherId, int limit, int offset) {
        throw unsupported();
    }

    /**
     * Mint listing and management are likewise unsupported.
     */
    public List<MintInfoResponse> listMints() {
        throw unsupported();
    }

    public MintInfoResponse addMint(AddMintRequest request) {
        throw unsupported();
    }

    public java.util.Optional<MintInfoResponse> getMintInfo(String mintUrl) {
        throw unsupported();
    }

    public void removeMint(String mintUrl) {
        throw unsupported();
    }

    /**
     * Returns a new exception instead of throwing, so each call site can use throw, and every
     * unsupported method reports the same message.
     */
    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(
                "This operation belongs to Customer Wallet and is not exposed by Merchant Portal");
    }
}
