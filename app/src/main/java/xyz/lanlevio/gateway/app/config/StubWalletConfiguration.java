/*
 * Spring configuration that registers in-memory fallback implementations of the wallet, nutzap and
 * wallet sync ports, so the gateway can start without a real wallet backend. The wallet stub is
 * chosen by a property, and the other two are chosen only when no other bean of their port type is
 * registered. Most operations that need a real wallet throw WalletPort.WalletOperationException or
 * a not-found exception, while read operations return empty or zero results. The wallet stub does
 * keep vouchers: it issues them from a shared counter, stores them in a concurrent map, and moves
 * each from ISSUED to REDEEMED or REVOKED. The nutzap and sync stubs each hold a single boolean
 * flag that their setters change.
 */
package xyz.lanlevio.gateway.app.config;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.mint.AddMintRequest;
import xyz.lanlevio.gateway.api.dto.mint.MintInfoResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoRequest;
import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapListResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapResponse;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.SendNutzapRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSyncStatusResponse;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionFilter;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionResponse;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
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
import xyz.lanlevio.gateway.api.port.NutzapPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.api.port.WalletSyncPort;

/**
 * Fallback wallet, nutzap and wallet sync ports. The wallet port stub is registered when
 * gateway wallet integration is disabled; the nutzap and sync stubs when no other bean of
 * their type is available.
 */
@Configuration
@EnableConfigurationProperties(GatewayWalletProperties.class)
public class StubWalletConfiguration {

    /**
     * Logger for the bean factory methods only; each nested stub declares its own LOGGER, which
     * hides this one inside that class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StubWalletConfiguration.class);

    /**
     * The condition depends only on the property, not on other beans: it matches when
     * gateway.wallet.enabled is "false" or not set at all. With the property set to true, this
     * bean is skipped, so some other WalletPort bean must supply the port.
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.enabled", havingValue = "false", matchIfMissing = true)
    WalletPort stubWalletPort(GatewayWalletProperties properties) {
        // The same Voucher settings object is handed to the stub, which reads its backing and fee
        // values on every voucher call rather than copying them here.
        GatewayWalletProperties.Voucher voucherConfig = properties.getVoucher();
        // The backing and fee settings are logged at startup because they decide every stub
        // voucher's token amount, cost and fee.
        LOGGER.info("wallet_stub_enabled reason=no_other_wallet_port_bean_exists "
                        + "fixed_backing_sats={} minimal_backing_sats={} sats_per_minor_unit={} platform_fee_rate={}",
                voucherConfig.getFixedBackingSats(),
                voucherConfig.getMinimalBackingSats(),
                voucherConfig.getSatsPerMinorUnit(),
                voucherConfig.getPlatformFeeRate());
        // Each call to this factory creates a fresh, empty voucher store, but voucher ids still
        // come from the static sequence shared by all stub instances.
        return new StubWalletPort(voucherConfig);
    }

    @Bean
    @ConditionalOnMissingBean(NutzapPort.class)
    NutzapPort stubNutzapPort() {
        LOGGER.info("nutzap_stub_enabled reason=no_nutzap_port_bean_available");
        return new StubNutzapPort();
    }

    /**
     * Follows the same missing-bean rule as the nutzap stub, applied to WalletSyncPort.
     */
    @Bean
    @ConditionalOnMissingBean(WalletSyncPort.class)
    WalletSyncPort stubWalletSyncPort() {
        LOGGER.info("wallet_sync_stub_enabled reason=no_wallet_sync_port_bean_available");
        return new StubWalletSyncPort();
    }

    /**
     * Sync stub: lookups return empty results, status reports the feature as disabled, and
     * publish, restore and trigger calls throw.
     */
    private static class StubWalletSyncPort implements WalletSyncPort {

        private static final Logger LOGGER = LoggerFactory.getLogger(StubWalletSyncPort.class);
        /**
         * Kept only in memory on this instance, so the value resets to false on every restart;
         * setAutoSync writes it and both status methods report it.
         */
        private boolean autoSyncEnabled = false;

        @Override
        public WalletSnapshotResponse publishSnapshot(WalletSnapshotRequest request) {
            LOGGER.warn("wallet_sync_stub publish_snapshot_not_supported");
            // Uses WalletPort's exception type, so callers can handle a missing sync backend the
            // same way as a missing wallet.
            throw new WalletPort.WalletOperationException("Wallet sync services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public Optional<WalletSnapshotResponse> getLatestSnapshot(String identifier, List<String> relayUrls) {
            LOGGER.debug("wallet_sync_stub get_latest_snapshot identifier={}", identifier);
            // An empty Optional means "no snapshot found", so callers see a normal miss rather
            // than an error.
            return Optional.empty();
        }

        @Override
        public List<WalletSnapshotResponse> listSnapshots(String authorPubkey, String identifier, int limit) {
            LOGGER.debug("wallet_sync_stub list_snapshots");
            // Returns an empty immutable list whatever limit is passed, including zero or negative
            // values.
            return List.of();
        }

        @Override
        public RestoreSnapshotResponse restoreFromSnapshot(RestoreSnapshotRequest request) {
            LOGGER.warn("wallet_sync_stub restore_from_snapshot_not_supported");
            throw new WalletPort.WalletOperationException("Wallet sync services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public WalletSyncStatusResponse getSyncStatus() {
            LOGGER.debug("wallet_sync_stub get_sync_status");
            // enabled is false even when autoSync is true, because no relays are configured or
            // connected in stub mode.
            return WalletSyncStatusResponse.builder()
                    .enabled(false)
                    .autoSync(autoSyncEnabled)
                    .configuredRelays(List.of())
                    .connectedRelays(List.of())
                    .build();
        }

        @Override
        public WalletSyncStatusResponse setAutoSync(boolean enabled) {
            LOGGER.info("wallet_sync_stub set_auto_sync enabled={}", enabled);
            // The flag is stored before the response is built, so the reply echoes the new value;
            // for example, setAutoSync(true) returns autoSync=true with enabled=false.
            this.autoSyncEnabled = enabled;
            return WalletSyncStatusResponse.builder()
                    .enabled(false)
                    .autoSync(autoSyncEnabled)
                    .configuredRelays(List.of())
                    .connectedRelays(List.of())
                    .build();
        }

        @Override
        public WalletSyncStatusResponse triggerSync() {
            LOGGER.warn("wallet_sync_stub trigger_sync_not_supported");
            // Manual sync throws instead of returning a status, because there are no relays to
            // sync with.
            throw new WalletPort.WalletOperationException("Wallet sync services not configured. Set gateway.wallet.enabled=true");
        }
    }

    /**
     * Nutzap stub: it stores no nutzaps, so lookups return empty, sends and publishes throw, and
     * only the auto-redeem flag is kept.
     */
    private static class StubNutzapPort implements NutzapPort {

        private static final Logger LOGGER = LoggerFactory.getLogger(StubNutzapPort.class);
        /**
         * An in-memory flag that starts false; setAutoRedeem changes it and isAutoRedeemEnabled
         * returns it, with nothing else reading it.
         */
        private boolean autoRedeemEnabled = false;

        @Override
        public java.util.Optional<NutzapInfoResponse> getNutzapInfo() {
            LOGGER.debug("nutzap_stub get_nutzap_info");
            // Both getNutzapInfo overloads report "no info published" as an empty Optional rather
            // than throwing.
            return java.util.Optional.empty();
        }

        @Override
        public java.util.Optional<NutzapInfoResponse> getNutzapInfo(String pubkey, List<String> relayUrls) {
            LOGGER.debug("nutzap_stub get_nutzap_info pubkey={}", pubkey);
            return java.util.Optional.empty();
        }

        @Override
        public NutzapInfoResponse publishNutzapInfo(NutzapInfoRequest request) {
            LOGGER.warn("nutzap_stub publish_nutzap_info_not_supported");
            throw new WalletPort.WalletOperationException("Nutzap services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public NutzapResponse sendNutzap(SendNutzapRequest request) {
            LOGGER.warn("nutzap_stub send_nutzap_not_supported");
            throw new WalletPort.WalletOperationException("Nutzap services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public NutzapListResponse listReceivedNutzaps(String status, Long minAmount, Long maxAmount, int limit, int offset) {
            LOGGER.debug("nutzap_stub list_received_nutzaps");
            // Builds an empty page that echoes the caller's limit and offset, with a zero count
            // and a false final flag; the status and amount filters are ignored.
            return new NutzapListResponse(List.of(), 0, limit, offset, false);
        }

        @Override
        public java.util.Optional<NutzapResponse> getNutzap(String nutzapId) {
            LOGGER.debug("nutzap_stub get_nutzap nutzap_id={}", nutzapId);
            return java.util.Optional.empty();
        }

        @Override
        public java.util.Optional<NutzapResponse> getNutzapByEventId(String eventId) {
            LOGGER.debug("nutzap_stub get_nutzap_by_event_id event_id={}", eventId);
            return java.util.Optional.empty();
        }

        @Override
        public NutzapResponse redeemNutzap(String nutzapId) {
            LOGGER.warn("nutzap_stub redeem_nutzap_not_supported");
            // Throws not-found rather than an operation error: the stub stores no nutzaps, so
            // every id is unknown, which matches getNutzap returning empty for the same id.
            throw new NutzapNotFoundException(nutzapId);
        }

        @Override
        public List<NutzapResponse> redeemAllPending() {
            LOGGER.debug("nutzap_stub redeem_all_pending");
            // Returns an empty list instead of throwing, because with nothing stored there is
            // nothing pending to redeem.
            return List.of();
        }

        @Override
        public void setAutoRedeem(boolean enabled) {
            LOGGER.info("nutzap_stub set_auto_redeem enabled={}", enabled);
            // The stored value is returned by isAutoRedeemEnabled below, but no redemption ever
            // runs in the stub.
            this.autoRedeemEnabled = enabled;
        }

        @Override
        public boolean isAutoRedeemEnabled() {
            return autoRedeemEnabled;
        }
    }

    /**
     * Wallet stub: ecash operations (quotes, minting, send, receive, melt, mints, splits) throw,
     * while vouchers are really kept in memory so their issue, redeem and revoke flows can run.
     */
    private static class StubWalletPort implements WalletPort {

        private static final Logger LOGGER = LoggerFactory.getLogger(StubWalletPort.class);
        /**
         * Static, so ids stay unique across every stub instance in the JVM and do not restart when
         * a new stub is built; the first voucher gets "v-1".
         */
        private static final AtomicLong VOUCHER_SEQUENCE = new AtomicLong(0);

        /**
         * Keyed by voucher id. Values are immutable records, and each state change replaces the
         * record for that id. Everything is lost on restart.
         */
        private final Map<String, StubVoucher> vouchers = new ConcurrentHashMap<>();
        private final GatewayWalletProperties.Voucher voucherConfig;

        StubWalletPort(GatewayWalletProperties.Voucher voucherConfig) {
            this.voucherConfig = voucherConfig;
        }

        @Override
        public BalanceResponse getBalance(String unit, String mintUrl) {
            LOGGER.debug("wallet_stub_get_balance unit={} mint_url={}", unit, mintUrl);
            // Reports an empty per-unit map, an empty list and a zero total, stamped with the
            // current time; the unit and mintUrl filters are only logged.
            return new BalanceResponse(Map.of(), List.of(), 0, Instant.now());
        }

        @Override
        public MintQuoteResponse createMintQuote(MintQuoteRequest request) {
            LOGGER.warn("wallet_stub_create_mint_quote_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public MintQuoteResponse getMintQuote(String quoteId) {
            LOGGER.warn("wallet_stub_get_mint_quote_not_supported");
            // Throws not-found because the stub can never have created a quote.
            throw new QuoteNotFoundException(quoteId);
        }

        @Override
        public MintTokensResponse mintTokens(String quoteId) {
            LOGGER.warn("wallet_stub_mint_tokens_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public SendResponse send(SendRequest request) {
            LOGGER.warn("wallet_stub_send_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public TokenMetadataResponse getTokenMetadata(String token) {
            LOGGER.warn("wallet_stub_get_token_metadata_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public ReceiveResponse receive(ReceiveRequest request) {
            LOGGER.warn("wallet_stub_receive_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public MeltResponse melt(MeltRequest request) {
            LOGGER.warn("wallet_stub_melt_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public List<VoucherResponse> listVouchers(String status, int page, int pageSize) {
            LOGGER.debug("wallet_stub_list_vouchers status={} page={} page_size={}", status, page, pageSize);
            // A null status matches every voucher, and any other status is compared ignoring case.
            // Results are sorted oldest first by issuedAt, and page numbers start at 1: page 2
            // with pageSize 10 skips 10 vouchers and returns up to 10. A page below 1 gives a
            // negative skip, which Stream.skip rejects with IllegalArgumentException, and pageSize
            // 0 returns an empty list.
            return vouchers.values().stream()
                    .filter(voucher -> status == null || status.equalsIgnoreCase(voucher.status()))
                    .sorted((a, b) -> a.issuedAt().compareTo(b.issuedAt()))
                    .skip((long) (page - 1) * pageSize)
                    .limit(pageSize)
                    .map(this::toResponse)
                    .toList();
        }

        @Override
        public VoucherResponse createVoucher(CreateVoucherRequest request) {
            // incrementAndGet is atomic, so concurrent calls never get the same id, for example
            // "v-1", then "v-2".
            String voucherId = "v-" + VOUCHER_SEQUENCE.incrementAndGet();
            Instant issuedAt = Instant.now();
            // A null expiresInDays means the voucher never expires (expiresAt stays null); 30
            // gives issuedAt plus 30 days.
            Instant expiresAt = request.expiresInDays() != null
                    ? issuedAt.plus(request.expiresInDays(), ChronoUnit.DAYS)
                    : null;

            // Determine backing strategy (default to MINIMAL)
            BackingStrategy strategy = request.backingStrategy() != null
                    ? request.backingStrategy()
                    : BackingStrategy.MINIMAL;

            // Calculate token amount based on strategy
            long tokenAmount = calculateTokenAmount(strategy, request.faceValue(), request.getEffectiveFaceDecimals());

            // Calculate issuance ratio
            double issuanceRatio = tokenAmount > 0 ? (double) request.faceValue() / tokenAmount : 0.0;

            // The issuance ratio stored here is face value per backing sat. For example, faceValue
            // 1000 backed by 250 sats gives 4.0. A zero token amount stores 0.0 instead of
            // dividing by zero. New vouchers start as ISSUED with no redeemedAt.
            StubVoucher voucher = new StubVoucher(
                    voucherId,
                    request.faceValue(),
                    request.getEffectiveUnit(),
                    request.getEffectiveFaceDecimals(),
                    strategy,
                    tokenAmount,
                    issuanceRatio,
                    request.issuerId(),
                    request.memo(),
                    request.merchantMetadata(),
                    issuedAt,
                    expiresAt,
                    null,
                    "ISSUED");
            // The voucher is stored before the response is built, so a getVoucher or listVouchers
            // call made right after creation finds it.
            vouchers.put(voucherId, voucher);

            // Generate mock token
            String mockToken = "cashuA" + java.util.Base64.getEncoder()
                    .encodeToString(("stub_token_" + voucherId + "_" + tokenAmount).getBytes());

            // The mock token above is Base64 of plain text built from the id and amount, with a
            // "cashuA" prefix; it is not issued by any mint.
            LOGGER.info("wallet_stub_voucher_created voucher_id={} face_value={} unit={} backing_strategy={} token_amount={} issuance_ratio={}",
                    voucherId, request.faceValue(), request.getEffectiveUnit(), strategy, tokenAmount, issuanceRatio);

            // Creation is the only path that returns a token. Later lookups go through toResponse,
            // which passes null, so the token can be read only once.
            return toResponseWithToken(voucher, mockToken);
        }

        /**
         * FIXED and MINIMAL return configured sat amounts that do not depend on face value.
         * PROPORTIONAL multiplies face value by satsPerMinorUnit: faceValue 1000 at 2 sats per
         * minor unit gives 2000. faceDecimals does not change the result, because both branches of
         * the conditional yield faceValue. A very large product overflows long silently.
         */
        private long calculateTokenAmount(BackingStrategy strategy, long faceValue, int faceDecimals) {
            // An exhaustive switch expression over the enum, so adding a BackingStrategy constant
            // stops compilation until it is handled here. A null strategy would throw, but
            // createVoucher replaces null with MINIMAL first.
            return switch (strategy) {
                case FIXED -> voucherConfig.getFixedBackingSats();
                case MINIMAL -> voucherConfig.getMinimalBackingSats();
                case PROPORTIONAL -> {
                    // PROPORTIONAL: faceValue (already in minor units) * satsPerMinorUnit
                    long minorUnits = faceDecimals > 0 ? faceValue : faceValue;
                    yield minorUnits * voucherConfig.getSatsPerMinorUnit();
                }
            };
        }

        @Override
        public Optional<VoucherResponse> getVoucher(String voucherId) {
            LOGGER.debug("wallet_stub_get_voucher voucher_id={}", voucherId);
            // An unknown id gives an empty Optional, not an exception, and the response carries no
            // token.
            return Optional.ofNullable(vouchers.get(voucherId)).map(this::toResponse);
        }

        @Override
        public synchronized VoucherResponse redeemVoucher(String voucherId, String redeemerId) {
            LOGGER.info("wallet_stub_redeem_voucher voucher_id={} redeemer_id={}", voucherId, redeemerId);
            StubVoucher voucher = vouchers.get(voucherId);
            if (voucher == null) {
                throw new VoucherNotFoundException(voucherId);
            }
            // Only ISSUED vouchers can change state, compared ignoring case; REDEEMED or REVOKED
            // ones are rejected, so a second redeem fails.
            if (!"ISSUED".equalsIgnoreCase(voucher.status())) {
                throw new VoucherNotRedeemableException(voucherId, "already redeemed or revoked");
            }
            // The record is immutable, so redeeming produces a copy with a timestamp and the
            // REDEEMED status, which then replaces the stored entry.
            StubVoucher redeemed = voucher.redeemed(Instant.now());
            vouchers.put(voucherId, redeemed);
            return toResponse(redeemed);
        }

        @Override
        public synchronized VoucherResponse revokeVoucher(String voucherId, String reason) {
            LOGGER.info("wallet_stub_revoke_voucher voucher_id={} reason={}", voucherId, reason);
            StubVoucher voucher = vouchers.get(voucherId);
            if (voucher == null) {
                throw new VoucherNotFoundException(voucherId);
            }
            if (!"ISSUED".equalsIgnoreCase(voucher.status())) {
                throw new VoucherNotRevocableException(voucherId, "already redeemed or revoked");
            }
            // The reason is only logged; revoked() does not keep it, and redeemedAt keeps its
            // previous null value.
            StubVoucher revoked = voucher.revoked(reason);
            vouchers.put(voucherId, revoked);
            return toResponse(revoked);
        }

        @Override
        public PaymentStatusResponse getVoucherPaymentStatus(String voucherId) {
            LOGGER.debug("wallet_stub_get_voucher_payment_status voucher_id={}", voucherId);
            StubVoucher voucher = vouchers.get(voucherId);
            if (voucher == null) {
                throw new VoucherNotFoundException(voucherId);
            }
            // Stub: derive payment state from voucher status
            String paymentState = switch (voucher.status().toUpperCase()) {
                case "ISSUED", "REDEEMED" -> "CONFIRMED";
                case "PENDING", "AWAITING_PAYMENT", "CREATED" -> "PENDING";
                case "EXPIRED" -> "EXPIRED";
                case "REVOKED" -> "FAILED";
                default -> "PENDING";
            };
            // amountSat is the backing token amount, not the fee-inclusive cost that
            // toResponseWithToken reports.
            return PaymentStatusResponse.builder()
                    .voucherId(voucherId)
                    .paymentState(paymentState)
                    .amountSat(voucher.tokenAmount())
                    .build();
        }

        @Override
        public VoucherSplitPreviewResponse previewVoucherSplit(VoucherSplitPreviewRequest request) {
            LOGGER.warn("wallet_stub_preview_split_not_supported");
            // The message gives the reason and a suggested action, so API clients can see why the
            // split failed.
            throw new WalletOperationException("Voucher split preview not available. "
                    + "Reason: wallet stub mode. Suggestion: enable gateway wallet integration.");
        }

        @Override
        public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
            LOGGER.warn("wallet_stub_execute_split_not_supported");
            throw new WalletOperationException("Voucher split execution not available. "
                    + "Reason: wallet stub mode. Suggestion: enable gateway wallet integration.");
        }

        @Override
        public TransactionQueryResult listTransactions(TransactionFilter filter) {
            LOGGER.debug("wallet_stub_list_transactions");
            // Returns an empty page that echoes the filter's limit and offset; a null filter
            // throws NullPointerException when limit() is read.
            return new TransactionQueryResult(List.of(), 0, filter.limit(), filter.offset());
        }

        @Override
        public Optional<TransactionResponse> getTransaction(String transactionId) {
            LOGGER.debug("wallet_stub_get_transaction transaction_id={}", transactionId);
            return Optional.empty();
        }

        @Override
        public String exportTransactions(String format, TransactionFilter filter) {
            LOGGER.debug("wallet_stub_export_transactions format={}", format);
            // "csv" in any letter case gives an empty string. Every other format, including null,
            // gives an empty JSON array.
            return "csv".equalsIgnoreCase(format) ? "" : "[]";
        }

        @Override
        public List<MintInfoResponse> listMints() {
            LOGGER.debug("wallet_stub_list_mints");
            return List.of();
        }

        @Override
        public MintInfoResponse addMint(AddMintRequest request) {
            LOGGER.warn("wallet_stub_add_mint_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        @Override
        public Optional<MintInfoResponse> getMintInfo(String mintUrl) {
            LOGGER.debug("wallet_stub_get_mint_info mint_url={}", mintUrl);
            // An unknown mint is reported as an empty Optional, since the stub registers no mints.
            return Optional.empty();
        }

        @Override
        public void removeMint(String mintUrl) {
            LOGGER.warn("wallet_stub_remove_mint_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        /**
         * Used for every read and state change, so only createVoucher's response ever carries a
         * token.
         */
        private VoucherResponse toResponse(StubVoucher voucher) {
            return toResponseWithToken(voucher, null);
        }

        private VoucherResponse toResponseWithToken(StubVoucher voucher, String token) {
            // Cost and fee are worked out on each call from the stored sat amount using the
            // current voucher settings, not saved on the voucher.
            long tokenAmount = voucher.tokenAmount();

            // Calculate cost including the platform fee, and the fee itself
            long cost = voucherConfig.calculateCostWithFee(tokenAmount);
            long fee = voucherConfig.calculatePlatformFee(tokenAmount);

            // Format display face value (e.g., 1000 EUR with faceDecimals=2 → "€10.00")
            String displayFaceValue = formatDisplayFaceValue(voucher.faceValue(), voucher.faceUnit(), voucher.faceDecimals());

            // tokenUnit is fixed to "sat", because every backing strategy produces a sat amount.
            return VoucherResponse.builder()
                    .voucherId(voucher.voucherId())
                    .faceValue(voucher.faceValue())
                    .faceUnit(voucher.faceUnit())
                    .faceDecimals(voucher.faceDecimals())
                    .displayFaceValue(displayFaceValue)
                    .backingStrategy(voucher.backingStrategy())
                    .tokenAmount(tokenAmount)
                    .tokenUnit("sat")
                    .issuanceRatio(voucher.issuanceRatio())
                    .cost(cost)
                    .fee(fee)
                    .issuerId(voucher.issuerId())
                    .status(voucher.status())
                    .memo(voucher.memo())
                    .merchantMetadata(voucher.merchantMetadata())
                    .issuedAt(voucher.issuedAt())
                    .expiresAt(voucher.expiresAt())
                    .redeemedAt(voucher.redeemedAt())
                    .token(token)
                    .build();
        }

        /**
         * Formats the face value with proper decimal places and currency symbol.
         *
         * @param faceValue the raw face value (e.g., 1000)
         * @param faceUnit the currency unit (e.g., "EUR")
         * @param faceDecimals the number of decimal places (e.g., 2)
         * @return formatted display value (e.g., "€10.00")
         */
        private String formatDisplayFaceValue(long faceValue, String faceUnit, int faceDecimals) {
            // With zero decimals the raw value is joined to the unit, so 1000 with "SAT" gives
            // "1000 SAT" and no symbol lookup happens.
            if (faceDecimals == 0) {
                // No decimals - just show value and unit (e.g., 1000 SAT)
                return faceValue + " " + faceUnit;
            }

            // Calculate the decimal value (e.g., 1000 / 100 = 10.00)
            double divisor = Math.pow(10, faceDecimals);
            // Floating-point division: 1000 with faceDecimals 2 gives 1000 / 100.0 = 10.0, and
            // 1500 with faceDecimals 3 gives 1.5.
            double displayValue = faceValue / divisor;

            // Get currency symbol
            String currencySymbol = getCurrencySymbol(faceUnit);

            // Always prints two decimal places, whatever faceDecimals is: 1500 with three decimals
            // in EUR prints "€1.50". Without an explicit locale, String.format uses the default
            // locale, so the decimal separator can be a comma.
            return String.format("%s%.2f", currencySymbol, displayValue);
        }

        private String getCurrencySymbol(String unit) {
            if (unit == null) {
                return "";
            }
            // Upper-casing first means "eur" and "EUR" map to the same symbol. SAT units get no
            // symbol, so 1000 SAT with 2 decimals prints "10.00".
            return switch (unit.toUpperCase()) {
                case "EUR" -> "€";
                case "USD" -> "$";
                case "GBP" -> "£";
                case "SAT", "SATS" -> "";
                // Unknown units fall back to the code plus a space, so 1000 CHF with 2 decimals
                // prints "CHF 10.00".
                default -> unit + " ";
            };
        }

        @Override
        public ConsolidateVouchersResponse consolidateVouchers(ConsolidateVouchersRequest request) {
            LOGGER.warn("wallet_stub_consolidate_vouchers_not_supported");
            throw new WalletOperationException("Wallet services not configured. Set gateway.wallet.enabled=true");
        }

        /**
         * Immutable voucher state. Each transition builds a new record through redeemed() or
         * revoked(), which the port then writes back into the map under the same id.
         */
        private record StubVoucher(
                String voucherId,
                long faceValue,
                String faceUnit,
                int faceDecimals,
                BackingStrategy backingStrategy,
                long tokenAmount,
                double issuanceRatio,
                String issuerId,
                String memo,
                Map<String, Object> merchantMetadata,
                Instant issuedAt,
                Instant expiresAt,
                Instant redeemedAt,
                String status) {

            /**
             * Copies every field unchanged except redeemedAt, which is set to the given time, and
             * status, which becomes REDEEMED.
             */
            StubVoucher redeemed(Instant redeemedAt) {
                return new StubVoucher(
                        voucherId,
                        faceValue,
                        faceUnit,
                        faceDecimals,
                        backingStrategy,
                        tokenAmount,
                        issuanceRatio,
                        issuerId,
                        memo,
                        merchantMetadata,
                        issuedAt,
                        expiresAt,
                        redeemedAt,
                        "REDEEMED");
            }

            /**
             * Copies every field unchanged, keeping the existing redeemedAt, and sets status to
             * REVOKED; the reason parameter is not stored.
             */
            StubVoucher revoked(String reason) {
                return new StubVoucher(
                        voucherId,
                        faceValue,
                        faceUnit,
                        faceDecimals,
                        backingStrategy,
                        tokenAmount,
                        issuanceRatio,
                        issuerId,
                        memo,
                        merchantMetadata,
                        issuedAt,
                        expiresAt,
                        redeemedAt,
                        "REVOKED");
            }
        }
    }
}
