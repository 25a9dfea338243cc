/*
 * Registers fallback implementations of the wallet and wallet-sync ports so the customer service
 * can start without real wallet beans. The wallet fallback answers queries for balance,
 * transactions and mints with zero or empty results. It throws WalletOperationException for work
 * that needs a real wallet, such as minting, sending, receiving, melting, splitting and adding
 * mints. It keeps vouchers in an in-memory map that redeem and revoke rewrite, and it refuses
 * voucher creation with a self-custody message. The sync fallback reports sync as disabled and
 * keeps one auto-sync flag, which setAutoSync writes and getSyncStatus reads back.
 */
package xyz.lanlevio.gateway.customer.config;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.mint.AddMintRequest;
import xyz.lanlevio.gateway.api.dto.mint.MintInfoResponse;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSyncStatusResponse;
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
import xyz.lanlevio.gateway.api.port.WalletSyncPort;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;

/**
 * Provides self-contained fallback wallet beans for the customer-service so the
 * application boots without real wallet beans.
 *
 * <p>The wallet port bean is created only when no other {@link WalletPort} exists;
 * the sync port bean only when no {@link NostrGatewayService} bean exists. Most
 * operations throw, reporting that they are not configured.</p>
 */
@Configuration
public class StandaloneCustomerFallbackConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandaloneCustomerFallbackConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    WalletPort walletPort() {
        // Spring writes this line only when it actually builds this bean, so finding it in the log
        // shows that the fallback wallet port is the one in use.
        LOGGER.info("customer_wallet_fallback_enabled component=wallet_port");
        return new FallbackWalletPort();
    }

    @Bean
    @ConditionalOnMissingBean(NostrGatewayService.class)
    WalletSyncPort walletSyncPort() {
        // The condition checks for a NostrGatewayService bean, not a WalletSyncPort bean, so this
        // line appears whenever no such gateway bean is defined.
        LOGGER.info("customer_wallet_fallback_enabled component=wallet_sync_port");
        return new FallbackWalletSyncPort();
    }

    /**
     * Each unsupported operation builds its exception through unsupported(...) and throws it at
     * the call site. The voucher methods share the vouchers map through getExistingVoucher, which
     * turns a missing id into VoucherNotFoundException before anything is written.
     */
    private static final class FallbackWalletPort implements WalletPort {
        private static final AtomicLong VOUCHER_SEQUENCE = new AtomicLong();

        /**
         * Keyed by voucher id, and each value is an immutable VoucherResponse. Redeem and revoke
         * swap in a rebuilt copy rather than mutating one. ConcurrentHashMap lets concurrent
         * requests read and replace entries without external locking, but it rejects null keys, so
         * a null voucherId passed to get or put throws NullPointerException.
         */
        private final Map<String, VoucherResponse> vouchers = new ConcurrentHashMap<>();

        @Override
        public BalanceResponse getBalance(String unit, String mintUrl) {
            // The unit and mintUrl filters are ignored. The result always has an empty per-unit
            // map, an empty list and a total of 0, stamped with the current time.
            return new BalanceResponse(Map.of(), List.of(), 0, Instant.now());
        }

        @Override
        public MintQuoteResponse createMintQuote(MintQuoteRequest request) {
            throw unsupported("Mint quote creation");
        }

        @Override
        public MintQuoteResponse getMintQuote(String quoteId) {
            // Any quote id gets the not-found exception rather than the not-configured one,
            // because createMintQuote here can never have produced a quote.
            throw new QuoteNotFoundException(quoteId);
        }

        @Override
        public MintTokensResponse mintTokens(String quoteId) {
            throw unsupported("Mint token issuance");
        }

        @Override
        public SendResponse send(SendRequest request) {
            throw unsupported("Wallet send");
        }

        @Override
        public TokenMetadataResponse getTokenMetadata(String token) {
            throw unsupported("Token metadata");
        }

        @Override
        public TokenValidateResponse validateToken(String token) {
            throw unsupported("Token validation");
        }

        @Override
        public ReceiveResponse receive(ReceiveRequest request) {
            throw unsupported("Wallet receive");
        }

        @Override
        public MeltResponse melt(MeltRequest request) {
            throw unsupported("Wallet melt");
        }

        @Override
        public void meltTokens(String mintUrl, long amount, String currency) {
            throw unsupported("Token burn (meltTokens)");
        }

        @Override
        public List<VoucherResponse> listVouchers(String status, int page, int pageSize) {
            // A null status matches every voucher, and any other status is compared ignoring case.
            // Vouchers are sorted newest issuedAt first, and a null issuedAt makes the comparator
            // throw NullPointerException. Page numbers start at 1, and page 0 or below is treated
            // as page 1. For example, page=3 and pageSize=10 skips 20 and takes 10. The multiply
            // is done in long so large pages don't overflow int. A pageSize of 0 still returns up
            // to one voucher because the limit is at least 1. A negative pageSize with page
            // greater than 1 gives a negative skip, which Stream.skip rejects with
            // IllegalArgumentException.
            return vouchers.values().stream()
                    .filter(voucher -> status == null || status.equalsIgnoreCase(voucher.status()))
                    .sorted(Comparator.comparing(VoucherResponse::issuedAt).reversed())
                    .skip((long) Math.max(page - 1, 0) * pageSize)
                    .limit(Math.max(pageSize, 1))
                    .toList();
        }

        @Override
        public VoucherResponse createVoucher(CreateVoucherRequest request) {
            // Voucher creation is self-custodial in the customer-wallet; this
            // fallback always refuses it.
            throw selfCustodyGuard("Voucher creation — state.enabled=false, no adapter wired");
        }

        @Override
        public Optional<VoucherResponse> getVoucher(String voucherId) {
            // Unlike redeem, revoke and payment status, an unknown id returns an empty Optional
            // instead of throwing.
            return Optional.ofNullable(vouchers.get(voucherId));
        }

        @Override
        public VoucherResponse redeemVoucher(String voucherId, String redeemerId) {
            // This fails with VoucherNotFoundException before any new object is built or stored.
            VoucherResponse current = getExistingVoucher(voucherId);
            // VoucherResponse is rebuilt field by field. Only status (set to REDEEMED) and
            // redeemedAt (set to now) differ from the stored voucher. A field added to
            // VoucherResponse must be copied here and in revokeVoucher, or it is lost on redeem or
            // revoke.
            VoucherResponse redeemed = VoucherResponse.builder()
                    .voucherId(current.voucherId())
                    .faceValue(current.faceValue())
                    .faceUnit(current.faceUnit())
                    .faceDecimals(current.faceDecimals())
                    .displayFaceValue(current.displayFaceValue())
                    .backingStrategy(current.backingStrategy())
                    .splittable(current.splittable())
                    .splitGranularity(current.splitGranularity())
                    .tokenAmount(current.tokenAmount())
                    .tokenUnit(current.tokenUnit())
                    .issuanceRatio(current.issuanceRatio())
                    .cost(current.cost())
                    .fee(current.fee())
                    .issuerId(current.issuerId())
                    .issuerPublicKey(current.issuerPublicKey())
                    .status("REDEEMED")
                    .memo(current.memo())
                    .merchantMetadata(current.merchantMetadata())
                    .issuedAt(current.issuedAt())
                    .expiresAt(current.expiresAt())
                    .redeemedAt(Instant.now())
                    .paymentRequest(current.paymentRequest())
                    .paymentState(current.paymentState())
                    .paymentHash(current.paymentHash())
                    .quoteId(current.quoteId())
                    .token(current.token())
                    .isSplit(current.isSplit())
                    .originalFaceValue(current.originalFaceValue())
                    .unit(current.unit())
                    .build();
            // Replacing the entry under the same key makes later getVoucher and listVouchers calls
            // return the redeemed copy.
            vouchers.put(voucherId, redeemed);
            return redeemed;
        }

        @Override
        public VoucherResponse revokeVoucher(String voucherId, String reason) {
            VoucherResponse current = getExistingVoucher(voucherId);
            // Same copy as in redeemVoucher, but status becomes REVOKED and redeemedAt keeps its
            // stored value. A non-null reason replaces the memo, and a null reason keeps the old
            // memo.
            VoucherResponse revoked = VoucherResponse.builder()
                    .voucherId(current.voucherId())
                    .faceValue(current.faceValue())
                    .faceUnit(current.faceUnit())
                    .faceDecimals(current.faceDecimals())
                    .displayFaceValue(current.displayFaceValue())
                    .backingStrategy(current.backingStrategy())
                    .splittable(current.splittable())
                    .splitGranularity(current.splitGranularity())
                    .tokenAmount(current.tokenAmount())
                    .tokenUnit(current.tokenUnit())
                    .issuanceRatio(current.issuanceRatio())
                    .cost(current.cost())
                    .fee(current.fee())
                    .issuerId(current.issuerId())
                    .issuerPublicKey(current.issuerPublicKey())
                    .status("REVOKED")
                    .memo(reason != null ? reason : current.memo())
                    .merchantMetadata(current.merchantMetadata())
                    .issuedAt(current.issuedAt())
                    .expiresAt(current.expiresAt())
                    .redeemedAt(current.redeemedAt())
                    .paymentRequest(current.paymentRequest())
                    .paymentState(current.paymentState())
                    .paymentHash(current.paymentHash())
                    .quoteId(current.quoteId())
                    .token(current.token())
                    .isSplit(current.isSplit())
                    .originalFaceValue(current.originalFaceValue())
                    .unit(current.unit())
                    .build();
            vouchers.put(voucherId, revoked);
            return revoked;
        }

        @Override
        public PaymentStatusResponse getVoucherPaymentStatus(String voucherId) {
            // The lookup is done only so an unknown id throws VoucherNotFoundException. The
            // response always says NOT_REQUIRED and copies just the voucher's expiry.
            VoucherResponse voucher = getExistingVoucher(voucherId);
            return PaymentStatusResponse.builder()
                    .voucherId(voucherId)
                    .paymentState("NOT_REQUIRED")
                    .expiresAt(voucher.expiresAt())
                    .build();
        }

        @Override
        public VoucherSplitPreviewResponse previewVoucherSplit(VoucherSplitPreviewRequest request) {
            throw unsupported("Voucher split preview");
        }

        @Override
        public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
            throw unsupported("Voucher split");
        }

        @Override
        public ConsolidateVouchersResponse consolidateVouchers(ConsolidateVouchersRequest request) {
            throw unsupported("Voucher consolidation");
        }

        @Override
        public TransactionQueryResult listTransactions(TransactionFilter filter) {
            // When the filter or either field is null, limit defaults to 50 and offset to 0. For
            // example, a filter with limit 20 and a null offset yields an empty result with total
            // 0, limit 20 and offset 0.
            int limit = filter != null && filter.limit() != null ? filter.limit() : 50;
            int offset = filter != null && filter.offset() != null ? filter.offset() : 0;
            return new TransactionQueryResult(List.of(), 0, limit, offset);
        }

        @Override
        public Optional<TransactionResponse> getTransaction(String transactionId) {
            return Optional.empty();
        }

        @Override
        public String exportTransactions(String format, TransactionFilter filter) {
            // Calling equalsIgnoreCase on the literal means a null format falls through to the
            // empty string instead of throwing. "JSON" in any case gets an empty JSON array, and
            // every other format gets an empty string.
            return "json".equalsIgnoreCase(format) ? "[]" : "";
        }

        @Override
        public VoucherTransactionListResponse listVoucherTransactions(String txType, String voucherId, int limit, int offset) {
            // The caller's limit and offset are echoed back unchanged around an empty list with a
            // total of 0.
            return VoucherTransactionListResponse.of(List.of(), 0, limit, offset);
        }

        @Override
        public List<MintInfoResponse> listMints() {
            return List.of();
        }

        @Override
        public MintInfoResponse addMint(AddMintRequest request) {
            throw unsupported("Mint configuration");
        }

        @Override
        public Optional<MintInfoResponse> getMintInfo(String mintUrl) {
            return Optional.empty();
        }

        @Override
        public void removeMint(String mintUrl) {
        }

        private VoucherResponse getExistingVoucher(String voucherId) {
            return Optional.ofNullable(vouchers.get(voucherId))
                    .orElseThrow(() -> new VoucherNotFoundException(voucherId));
        }

        /**
         * The operation label becomes the start of the message. For example, "Wallet send" gives
         * "Wallet send is not configured in standalone fallback mode". The exception is returned,
         * not thrown, so each caller writes throw and the compiler accepts methods that have a
         * return type.
         */
        private WalletOperationException unsupported(String operation) {
            return new WalletOperationException(operation + " is not configured in standalone fallback mode");
        }

        /**
         * Builds the exception for voucher-issuance paths, which are self-custody
         * only, with a guidance message instead of a silent no-op.
         */
        private WalletOperationException selfCustodyGuard(String operation) {
            return new WalletOperationException(
                    operation + " — the customer-wallet is self-custodial (Constitution Principle II). " +
                    "Voucher state is client-held; the backend MUST NOT persist vouchers, proofs, or balances.");
        }
    }

    /**
     * No relay connection or snapshot store is kept. Publish, restore and trigger throw
     * WalletOperationException, while the latest-snapshot and list queries return empty results.
     */
    private static final class FallbackWalletSyncPort implements WalletSyncPort {
        /**
         * Declared volatile so a value written by setAutoSync on one request thread is seen by
         * getSyncStatus on another. It starts as false.
         */
        private volatile boolean autoSyncEnabled;

        @Override
        public WalletSnapshotResponse publishSnapshot(WalletSnapshotRequest request) {
            throw new WalletPort.WalletOperationException("Wallet sync is not configured in standalone fallback mode");
        }

        @Override
        public Optional<WalletSnapshotResponse> getLatestSnapshot(String identifier, List<String> relayUrls) {
            return Optional.empty();
        }

        @Override
        public List<WalletSnapshotResponse> listSnapshots(String authorPubkey, String identifier, int limit) {
            return List.of();
        }

        @Override
        public RestoreSnapshotResponse restoreFromSnapshot(RestoreSnapshotRequest request) {
            throw new WalletPort.WalletOperationException("Wallet sync is not configured in standalone fallback mode");
        }

        @Override
        public WalletSyncStatusResponse getSyncStatus() {
            // The status always reports sync disabled, no relays and a zero interval. Only
            // autoSync reflects state, namely whatever setAutoSync last stored.
            return WalletSyncStatusResponse.builder()
                    .enabled(false)
                    .configuredRelays(List.of())
                    .connectedRelays(List.of())
                    .syncIntervalSeconds(0)
                    .autoSync(autoSyncEnabled)
                    .build();
        }

        @Override
        public WalletSyncStatusResponse setAutoSync(boolean enabled) {
            // The flag is stored even though sync stays disabled. Returning a fresh getSyncStatus
            // lets the caller see the new autoSync value at once.
            autoSyncEnabled = enabled;
            return getSyncStatus();
        }

        @Override
        public WalletSyncStatusResponse triggerSync() {
            throw new WalletPort.WalletOperationException("Wallet sync is not configured in standalone fallback mode");
        }
    }

    private static String stableHash(String value) {
        if (value == null || value.isBlank()) {
            return UUID.randomUUID().toString().replace("-", "");
        }
        return HexFormat.of().formatHex(ByteBuffer.allocate(4)
                .putInt(value.hashCode())
                .array());
    }
}
