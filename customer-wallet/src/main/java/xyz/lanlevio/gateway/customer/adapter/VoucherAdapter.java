package xyz.lanlevio.gateway.customer.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedLockedVoucher;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.PaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.ExchangeRatePort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.api.validation.NumberValidation;
import xyz.lanlevio.gateway.customer.exchange.BtcRateExchangeService;
import xyz.lanlevio.gateway.customer.util.Bolt11Utils;
import xyz.lanlevio.gateway.customer.voucher.FinalizationBackoff;
import xyz.lanlevio.gateway.customer.voucher.FinalizationLock;
import xyz.lanlevio.gateway.customer.voucher.InMemoryPendingVoucherStore;
import xyz.lanlevio.gateway.customer.voucher.LogRedaction;
import xyz.lanlevio.gateway.customer.voucher.PendingVoucherFinisher;
import xyz.lanlevio.gateway.customer.voucher.PendingVoucherStore;
import xyz.lanlevio.gateway.customer.voucher.SignedVoucherCodec;
import xyz.lanlevio.gateway.customer.voucher.VoucherAdapterHelpers;
import xyz.lanlevio.gateway.customer.voucher.VoucherRecords;
import xyz.lanlevio.gateway.customer.voucher.VoucherResponseBuilder;
import xyz.lanlevio.gateway.customer.wallet.ProofY;
import xyz.lanlevio.wallet.core.Balance;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.SendService;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.util.SecretLogRef;

/**
 * Adapter for voucher issuance and finalization.
 * Uses VoucherService when available, otherwise issues vouchers directly against the mint.
 */
public class VoucherAdapter implements PendingVoucherFinisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherAdapter.class);

    private final H2WalletService walletService;
    private final MintApi mintApi;
    private final VoucherService voucherService;
    private final TokenCodec tokenCodec;
    private final TokenBackingCalculator tokenBackingCalculator;
    private final SignedVoucherCodec signedVoucherCodec;
    private final String defaultMintUrl;
    private final String publicMintUrl;
    private final double voucherDiscountRate;
    private final double voucherPlatformFee;
    private final Object mockPaymentService;
    /**
     * Merchant identity key used as the issuer secp256k1 key for VoucherSecret signing.
     * Its public key hex is the default issuer_id of a voucher.
     */
    private final IdentityKeyService identityKeyService;
    private final ExchangeRatePort exchangeRatePort;
    private WalletH2WriteMetrics walletH2WriteMetrics;

    @Autowired(required = false)
    public void setWalletH2WriteMetrics(WalletH2WriteMetrics metrics) {
        this.walletH2WriteMetrics = metrics;
    }
    private static final int MAX_VOUCHERS = 100_000;
    private static final Duration VOUCHER_TTL = Duration.ofHours(24);

    // In-memory storage for vouchers
    private final Map<String, VoucherRecords.PendingVoucher> pendingVouchers = Caffeine.newBuilder()
            .maximumSize(MAX_VOUCHERS)
            .expireAfterWrite(VOUCHER_TTL)
            .<String, VoucherRecords.PendingVoucher>build()
            .asMap();
    private final Map<String, VoucherRecords.FinalizedVoucher> finalizedVouchers = Caffeine.newBuilder()
            .maximumSize(MAX_VOUCHERS)
            .expireAfterWrite(VOUCHER_TTL)
            .<String, VoucherRecords.FinalizedVoucher>build()
            .asMap();

    // In-memory registry keyed by voucherId — holds the last-known payment state for every voucher.
    // Updated proactively: initialized on PENDING creation, updated to CONFIRMED on ISSUED finalization.
    private final Map<String, VoucherRecords.VoucherPaymentState> voucherPaymentRegistry = Caffeine.newBuilder()
            .maximumSize(MAX_VOUCHERS)
            .expireAfterWrite(VOUCHER_TTL)
            .<String, VoucherRecords.VoucherPaymentState>build()
            .asMap();

    // Lock against concurrent finalization of the same voucher
    private FinalizationLock finalizationLock = new FinalizationLock(VoucherAdapterHelpers.FINALIZATION_LOCK_TIMEOUT_MS); // 60 second timeout

    // Exponential backoff for repeated finalization failures
    // Prevents rapid retry loops when mint is unavailable or swap repeatedly fails
    private FinalizationBackoff finalizationBackoff = new FinalizationBackoff();

    // Quotes minted here whose sale was not settled, so a later attempt reuses their tokens
    // Caffeine auto-expires entries after 24 hours
    private final Set<String> mintedQuotes = Collections.newSetFromMap(
            Caffeine.newBuilder()
                    .maximumSize(10_000)
                    .expireAfterWrite(Duration.ofHours(24))
                    .<String, Boolean>build()
                    .asMap());

    // Swap operation cache to detect duplicate swap attempts
    // Key: proof hash
    // Value: SwapAttemptRecord with timestamp and result; Caffeine auto-expires entries after 15 minutes
    private final Map<String, VoucherRecords.SwapAttemptRecord> swapAttemptCache = Caffeine.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(Duration.ofMinutes(15))
            .<String, VoucherRecords.SwapAttemptRecord>build()
            .asMap();

    private final PendingVoucherStore pendingVoucherStore;

    /** Upper bounds for the issuance-limit searches: sats for a single coupon, minor units of face value. */
    private static final long MAX_SEARCH_SATS = 1_000_000L;
    private static final long MAX_SEARCH_FACE_MINOR = 100_000_000L;


    /**
     * Creates a new VoucherAdapter.
     */
    public VoucherAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            IdentityKeyService identityKeyService,
            String defaultMintUrl,
            String publicMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee) {
        this(walletService, mintApi, voucherService, tokenCodec, tokenBackingCalculator,
                signedVoucherCodec, identityKeyService, null, null, defaultMintUrl, publicMintUrl,
                voucherDiscountRate, voucherPlatformFee, new InMemoryPendingVoucherStore());
    }

    /** Full constructor with an explicit pending-voucher store. */
    public VoucherAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            IdentityKeyService identityKeyService,
            Object mockPaymentService,
            ExchangeRatePort exchangeRatePort,
            String defaultMintUrl,
            String publicMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee,
            PendingVoucherStore pendingVoucherStore) {
        this.walletService = walletService;
        this.mintApi = mintApi;
        this.voucherService = voucherService;
        this.tokenCodec = tokenCodec;
        this.tokenBackingCalculator = tokenBackingCalculator;
        this.signedVoucherCodec = signedVoucherCodec;
        this.identityKeyService = identityKeyService;
        this.mockPaymentService = mockPaymentService;
        this.exchangeRatePort = exchangeRatePort;
        this.defaultMintUrl = defaultMintUrl;
        this.publicMintUrl = publicMintUrl;
        this.voucherDiscountRate = voucherDiscountRate;
        this.voucherPlatformFee = voucherPlatformFee;
        this.pendingVoucherStore = pendingVoucherStore;
    }

    public VoucherResponse createVoucher(CreateVoucherRequest request) {
        String effectiveUnit = VoucherAdapterHelpers.getEffectiveUnit(request);
        LOGGER.info("wallet_adapter create_voucher amount={} unit={}", request.faceValue(), effectiveUnit);

        String mintUrl = (request.mintUrl() != null && !request.mintUrl().isBlank())
                ? request.mintUrl()
                : defaultMintUrl;

        // Use VoucherService if available. Requests with merchant metadata, a recipient lock
        // or an issuance warrant go through the direct path, which signs them into the secret;
        // fiat face values go there too, which prices them at the exchange rate.
        if (voucherService != null
                && !VoucherAdapterHelpers.isFiatUnit(effectiveUnit)
                && !hasMerchantMetadata(request)
                && !hasRecipientLock(request)
                && !hasIssuanceWarrant(request)) {
            try {
                if (request.backingStrategy() == null) {
                    throw new IllegalArgumentException("backing_strategy is required for voucher issuance");
                }
                BackingStrategy domainStrategy = BackingStrategy.valueOf(request.backingStrategy().name());

                VoucherService.IssueVoucherRequest issueRequest =
                        new VoucherService.IssueVoucherRequest(
                                request.faceValue(),
                                effectiveUnit,
                                mintUrl,
                                request.expiresInDays(),
                                request.memo(),
                                domainStrategy,
                                null,
                                null,
                                request.issuerId());

                VoucherService.IssueVoucherResult result = voucherService.issueAndBackup(issueRequest);

                // Record the issued voucher so it can be found again. Best-effort: a failed
                // record is logged but does not fail issuance.
                recordIssuedVoucher(result, mintUrl);

                return VoucherResponseBuilder.toVoucherResponseWithToken(result.voucher(), result.token(),
                        voucherDiscountRate, voucherPlatformFee);

            } catch (Exception e) {
                // Check if this is a balance issue - fall back to deferred payment
                String msg = e.getMessage();
                if (msg != null && (msg.contains("Insufficient funds") || msg.contains("Insufficient balance"))) {
                    LOGGER.info("wallet_adapter create_voucher insufficient_balance_fallback amount={} unit={} error={}",
                            request.faceValue(), request.unit(), msg);
                    // Fall back to direct creation
                    return createVoucherDirect(request);
                }
                LOGGER.error("wallet_adapter create_voucher_failed error={}", msg);
                throw new WalletPort.WalletOperationException(msg, e);
            }
        }

        // Fallback: Direct voucher creation
        return createVoucherDirect(request);
    }

    /**
     * Creates a voucher directly using the wallet service without VoucherService.
     * The voucher stays pending until its mint quote is paid.
     */
    private VoucherResponse createVoucherDirect(CreateVoucherRequest request) {
        String mintUrl = (request.mintUrl() != null && !request.mintUrl().isBlank())
                ? request.mintUrl()
                : defaultMintUrl;

        String faceUnit = request.faceUnit() != null ? request.faceUnit() : VoucherAdapterHelpers.getEffectiveUnit(request);
        if (faceUnit == null) faceUnit = "sat";
        long faceValue = request.faceValue();
        int faceDecimals = VoucherAdapterHelpers.getEffectiveFaceDecimals(request);

        // Calculate backing token amount based on strategy or backing_sats
        long tokenAmount;
        double issuanceRatio;
        long cost;
        long platformFee;
        if (request.backingStrategy() == null) {
            throw new IllegalArgumentException("backing_strategy is required for voucher issuance");
        }
        xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy backingStrategy = request.backingStrategy();
        // A wrong-typed lock key would fail every finalization, so refuse it before any quote.
        lockKeyFrom(request.merchantMetadata());

        // Priority 1: If backing_sats is explicitly provided, use it directly
        if (request.backingSats() != null && request.backingSats() > 0) {
            tokenAmount = request.backingSats();
            issuanceRatio = NumberValidation.requirePositiveFinite((double) faceValue / tokenAmount, "issuanceRatio");
            backingStrategy = xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.PROPORTIONAL;

            if (tokenBackingCalculator != null) {
                cost = tokenBackingCalculator.calculateCost(tokenAmount);
                platformFee = tokenBackingCalculator.calculatePlatformFee(tokenAmount);
            } else {
                cost = tokenAmount;
                platformFee = 0;
            }
            LOGGER.info("wallet_adapter create_voucher_direct_backing_sats " +
                            "face_value={} face_unit={} backing_sats={} issuance_ratio={} cost={} fee={}",
                    faceValue, faceUnit, tokenAmount, issuanceRatio, cost, platformFee);
        }
        // Priority 2: If the merchant sent a denomination config, derive the backing from it
        else if (VoucherAdapterHelpers.hasMerchantDenominationConfig(request)) {
            tokenAmount = VoucherAdapterHelpers.calculateBackingSatsFromMerchantConfig(request, faceValue);
            issuanceRatio = NumberValidation.requirePositiveFinite(VoucherAdapterHelpers.getMerchantIssuanceRatio(request), "issuanceRatio");
            backingStrategy = xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.PROPORTIONAL;
            if (tokenBackingCalculator != null) {
                cost = tokenBackingCalculator.calculateCost(tokenAmount);
                platformFee = tokenBackingCalculator.calculatePlatformFee(tokenAmount);
            } else {
                cost = tokenAmount;
                platformFee = 0;
            }
            LOGGER.info("wallet_adapter create_voucher_direct_merchant_config " +
                            "face_value={} face_unit={} denomination_cents={} token_amount={} " +
                            "issuance_ratio={} cost={} fee={}",
                    faceValue, faceUnit, request.denominationCents(), tokenAmount,
                    issuanceRatio, cost, platformFee);
        } else if (backingStrategy == xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.PROPORTIONAL
                && exchangeRatePort != null && VoucherAdapterHelpers.isFiatUnit(faceUnit)) {
            // PROPORTIONAL backing: convert fiat face value to equivalent sats via exchange rate.
            tokenAmount = exchangeRatePort.fiatToSats(faceValue, faceUnit, faceDecimals);
            issuanceRatio = NumberValidation.requirePositiveFinite((double) faceValue / tokenAmount, "issuanceRatio");
            if (tokenBackingCalculator != null) {
                cost = tokenBackingCalculator.calculateCost(tokenAmount);
                platformFee = tokenBackingCalculator.calculatePlatformFee(tokenAmount);
            } else {
                cost = tokenAmount;
                platformFee = 0;
            }
            LOGGER.info("wallet_adapter create_voucher_direct_exchange_rate " +
                            "face_value={} face_unit={} backing_strategy={} token_amount={} issuance_ratio={} cost={} fee={}",
                    faceValue, faceUnit, backingStrategy, tokenAmount, issuanceRatio, cost, platformFee);
        } else if (tokenBackingCalculator != null) {
            tokenAmount = tokenBackingCalculator.calculateTokenAmount(backingStrategy, faceValue);
            issuanceRatio = tokenBackingCalculator.calculateIssuanceRatio(faceValue, tokenAmount);
            cost = tokenBackingCalculator.calculateCost(tokenAmount);
            platformFee = tokenBackingCalculator.calculatePlatformFee(tokenAmount);
            LOGGER.info("wallet_adapter create_voucher_direct face_value={} face_unit={} backing_strategy={} token_amount={} issuance_ratio={} cost={} fee={}",
                    faceValue, faceUnit, backingStrategy, tokenAmount, issuanceRatio, cost, platformFee);
        } else {
            // Fallback: default to 1:1
            tokenAmount = faceValue;
            issuanceRatio = NumberValidation.requirePositiveFinite((double) faceValue / tokenAmount, "issuanceRatio"); // = 1.0
            cost = tokenAmount;
            platformFee = 0;
            LOGGER.info("wallet_adapter create_voucher_direct_fallback face_value={} unit={} backing_strategy={} token_amount={} (no calculator)",
                    faceValue, faceUnit, backingStrategy, tokenAmount);
        }

        try {
            // Reject up front a token too large to receive, with a message that names the cause,
            // instead of letting the wallet refuse it later as an unexplained parse failure.
            rejectIfTokenWouldBeUnreceivable(mintUrl, tokenAmount, faceValue, faceUnit);

            // Create mint quote in sats
            MintApi.MintQuote mintQuote = mintApi.quoteVoucherMint(mintUrl, "sat", tokenAmount);

            // Extract payment request and expiry from the quote's raw JSON
            String paymentRequest = null;
            Instant expiresAt = Instant.now().plusSeconds(600);
            if (mintQuote.rawJson() != null && !mintQuote.rawJson().isEmpty()) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode node = mapper.readTree(mintQuote.rawJson());
                    if (node.has("request")) {
                        paymentRequest = node.get("request").asText();
                    }
                    if (node.has("expiry")) {
                        // expiry may be absolute Unix seconds or a relative number of seconds
                        int expirySeconds = node.get("expiry").asInt(600);
                        // Values above half the current epoch second count are taken as absolute
                        if (expirySeconds > Instant.now().getEpochSecond() / 2) {
                            expiresAt = Instant.ofEpochSecond(expirySeconds);
                        } else {
                            expiresAt = Instant.now().plusSeconds(expirySeconds);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("wallet_adapter voucher_quote failed_to_parse_quote_json error={}", e.getMessage());
                }
            }

            // Extract payment hash from BOLT11
            String paymentHash = Bolt11Utils.extractPaymentHash(paymentRequest);
            if (paymentHash != null) {
                LOGGER.debug("wallet_adapter extracted_payment_hash payment_hash={}", paymentHash);
            } else {
                LOGGER.debug("wallet_adapter payment_hash_extraction_failed using_quote_id_as_fallback quote_ref={}", LogRedaction.quoteRef(mintQuote.quoteId()));
            }

            String voucherId = UUID.randomUUID().toString();
            Instant issuedAt = Instant.now();
            Instant voucherExpiresAt = null;
            if (request.expiresInDays() != null && request.expiresInDays() > 0) {
                voucherExpiresAt = issuedAt.plusSeconds(request.expiresInDays() * 24L * 3600L);
            }

            VoucherRecords.PendingVoucher pending = new VoucherRecords.PendingVoucher(
                    voucherId,
                    mintQuote.quoteId(),
                    faceValue,
                    faceUnit,
                    faceDecimals,
                    backingStrategy,
                    tokenAmount,
                    issuanceRatio,
                    cost,
                    platformFee,
                    mintUrl,
                    request.issuerId(),
                    request.memo(),
                    withRecipientLock(request.merchantMetadata(), request.recipientPubkey()),
                    paymentRequest,  // Store BOLT11 for payment
                    issuedAt,
                    expiresAt,
                    voucherExpiresAt,
                    true, // This is a voucher quote - requires voucherQuotePaid() check
                    request.issuanceWarrant());

            // Durable first: the recipe is in the store before the caller is told anything,
            // so a crash before confirmation leaves it recoverable.
            pendingVoucherStore.save(pending);
            pendingVouchers.put(voucherId, pending);

            // Initialize payment state as PENDING in the registry
            voucherPaymentRegistry.put(voucherId, VoucherRecords.VoucherPaymentState.pending(
                    paymentRequest, paymentHash, mintQuote.quoteId(), cost, expiresAt));

            LOGGER.info("wallet_adapter voucher_pending voucher_id={} quote_ref={} face_value={} token_amount={} cost={} fee={} backing_strategy={} payment_hash={}",
                    voucherId, LogRedaction.quoteRef(mintQuote.quoteId()), faceValue, tokenAmount, cost, platformFee, backingStrategy, paymentHash);

            // Build the pending VoucherResponse directly
            var responseBuilder = VoucherResponse.builder()
                    .voucherId(voucherId)
                    .faceValue(faceValue)
                    .faceUnit(faceUnit)
                    .faceDecimals(faceDecimals)
                    .displayFaceValue(VoucherAdapterHelpers.formatFaceValue(faceValue, faceUnit, faceDecimals))
                    .tokenAmount(tokenAmount)
                    .tokenUnit("sat")
                    .issuanceRatio(issuanceRatio)
                    .cost(cost)
                    .fee(platformFee)
                    .issuerId(request.issuerId())
                    .status("PENDING")
                    .paymentState("PENDING")  // Initially pending payment
                    .paymentRequest(paymentRequest)
                    .paymentHash(paymentHash)
                    .quoteId(mintQuote.quoteId())
                    .memo(request.memo())
                    .merchantMetadata(request.merchantMetadata())
                    .issuedAt(issuedAt)
                    .expiresAt(expiresAt);

            responseBuilder.backingStrategy(backingStrategy);

            return responseBuilder.build();

        } catch (BtcRateExchangeService.RateUnavailableException rateFailure) {
            // Rethrow unchanged rather than wrapping it in a generic failure.
            throw rateFailure;
        } catch (VoucherTooLargeException tooLarge) {
            // Keep the message and the parts hint intact for the client.
            throw tooLarge;
        } catch (Exception e) {
            LOGGER.error("wallet_adapter create_voucher_direct_failed error={}", e.getMessage(), e);
            throw new WalletPort.WalletOperationException("Failed to create voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Refuses a voucher whose backing token cannot be received by its mint.
     *
     * <p>The size is the token that the receiving wallet will be asked to parse, computed from
     * the token amount against the mint's active denominations.
     *
     * <p>An inspection failure does not refuse the request: reading the keyset is a courtesy, and
     * a mint that is temporarily unreachable should not take issuance down with it.
     */
    private void rejectIfTokenWouldBeUnreceivable(
            String mintUrl, long tokenAmount, long faceValue, String faceUnit) {
        final Set<Integer> denominations;
        try {
            denominations = activeKeysetDenominations(mintUrl);
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter token_size_precheck_skipped mint_url={} token_amount={} error={} — issuing anyway; the check is a guard rail, not a gate",
                    mintUrl, tokenAmount, e.getMessage());
            return;
        }
        if (denominations.isEmpty()) {
            LOGGER.warn("wallet_adapter token_size_precheck_skipped mint_url={} token_amount={} reason=no_denominations",
                    mintUrl, tokenAmount);
            return;
        }
        if (VoucherTokenSizeEstimator.fits(tokenAmount, denominations)) {
            return;
        }
        List<Long> plannedSplit =
                VoucherTokenSizeEstimator.splitFaceValue(faceValue, tokenAmount, denominations);
        final int partsNeeded = plannedSplit.size() > 1 ? plannedSplit.size() : -1;
        LOGGER.error("wallet_adapter voucher_refused_token_too_large face_value={} face_unit={} token_amount={} proofs={} estimated_chars={} budget_chars={} parts_needed={}",
                faceValue, faceUnit, tokenAmount,
                VoucherTokenSizeEstimator.proofCount(tokenAmount, denominations),
                VoucherTokenSizeEstimator.estimateChars(tokenAmount, denominations),
                VoucherTokenSizeEstimator.budgetChars(), partsNeeded);
        throw new VoucherTooLargeException(
                tokenTooLargeMessage(tokenAmount, denominations, partsNeeded), partsNeeded);
    }

    /** A single voucher that cannot be carried whole; {@link #partsNeeded()} is the split to offer. */
    public static final class VoucherTooLargeException extends IllegalArgumentException {
        private final int partsNeeded;

        public VoucherTooLargeException(String message, int partsNeeded) {
            super(message);
            this.partsNeeded = partsNeeded;
        }

        /** Suggested number of parts, or -1 when no split was found. */
        public int partsNeeded() {
            return partsNeeded;
        }
    }

    /**
     * Names the actual size, the limit, and the remedy — in that order, because together they
     * are the answer. A refusal without the number leaves the operator guessing.
     */
    static String tokenTooLargeMessage(long tokenAmount, Collection<Integer> denominations, int parts) {
        int proofs = VoucherTokenSizeEstimator.proofCount(tokenAmount, denominations);
        int estimated = VoucherTokenSizeEstimator.estimateChars(tokenAmount, denominations);
        long suggestion = VoucherTokenSizeEstimator.largestFittingAmountAtOrBelow(tokenAmount, denominations);
        StringBuilder message = new StringBuilder()
                .append("This amount cannot be issued as a single coupon: ")
                .append(tokenAmount).append(" sat needs ");
        if (proofs < 0) {
            message.append("denominations this mint does not offer.");
        } else {
            message.append(proofs).append(" proofs (about ").append(estimated)
                    .append(" characters, limit ").append(VoucherTokenSizeEstimator.budgetChars()).append(").");
        }
        if (parts > 1) {
            message.append(" Issue it as ").append(parts).append(" coupons");
            if (suggestion > 0) {
                message.append(", or use ").append(suggestion).append(" sat for a single one");
            }
            message.append('.');
        } else if (suggestion > 0) {
            message.append(" The largest single coupon available is ").append(suggestion).append(" sat.");
        }
        return message.toString();
    }

    /**
     * The most the default mint will issue as a single coupon, and the most across eight coupons,
     * expressed as face value in the requested unit, with the satoshi figures alongside.
     */
    public Optional<VoucherIssuanceLimits> issuanceLimits(String faceUnit, int faceDecimals) {
        final Set<Integer> denominations;
        try {
            denominations = activeKeysetDenominations(defaultMintUrl);
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter issuance_limits_unavailable reason=keyset error={}", e.getMessage());
            return Optional.empty();
        }
        if (denominations.isEmpty()) {
            return Optional.empty();
        }
        long maxSingleSats = VoucherTokenSizeEstimator.largestFittingAmountAtOrBelow(
                MAX_SEARCH_SATS, denominations);
        if (maxSingleSats <= 0) {
            return Optional.empty();
        }
        long maxTotalSats = maxSingleSats * 8L;
        try {
            return Optional.of(new VoucherIssuanceLimits(faceUnit,
                    satsToFace(maxSingleSats, faceUnit, faceDecimals),
                    satsToFace(maxTotalSats, faceUnit, faceDecimals),
                    maxSingleSats, maxTotalSats, 8));
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter issuance_limits_unavailable reason=rate unit={} error={}",
                    faceUnit, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Inverts the rate conversion by binary search: the rates port only offers the forward
     * direction, and the forward direction is monotone, so the largest face value whose cost fits
     * a satoshi ceiling is findable. Non-fiat units, or no rates port, are 1:1.
     */
    private long satsToFace(long satsCeiling, String faceUnit, int faceDecimals) {
        if (exchangeRatePort == null || !VoucherAdapterHelpers.isFiatUnit(faceUnit)) {
            return satsCeiling;
        }
        long low = 0;
        long high = MAX_SEARCH_FACE_MINOR;
        while (low < high) {
            long mid = low + (high - low + 1) / 2;
            if (exchangeRatePort.fiatToSats(mid, faceUnit, faceDecimals) <= satsCeiling) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * What the issuer can carry, at both ceilings: face-value figures in minor units, the
     * {@code *Sats} figures, and the coupon count used for the total.
     */
    public record VoucherIssuanceLimits(String faceUnit,
            long maxSingleMinor, long maxTotalMinor,
            long maxSingleSats, long maxTotalSats, int maxCoupons) {}

    /** Denominations of the mint's active sat keyset, for size estimation. */
    private Set<Integer> activeKeysetDenominations(String mintUrl) {
        GetActiveKeySetsResponse active = mintApi.activeKeysets(mintUrl);
        String keysetId = active.getActiveKeySets().stream()
                .filter(k -> "sat".equalsIgnoreCase(k.getUnit()) && k.isActive())
                .map(k -> k.getId().toString())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no active sat keyset"));
        return mintApi.keyset(mintUrl, keysetId).getKeySets().stream()
                .filter(k -> keysetId.equals(String.valueOf(k.getId())))
                .findFirst()
                .map(k -> k.getKeys().getValues().keySet().stream()
                        .map(BigInteger::intValue)
                        .collect(Collectors.toSet()))
                .orElse(Set.of());
    }

    /** The payment state recorded for a voucher this wallet issued, if it still holds one. */
    public Optional<PaymentStatusResponse> getVoucherPaymentStatus(String voucherId) {
        return Optional.ofNullable(voucherPaymentRegistry.get(voucherId)).map(state -> PaymentStatusResponse.builder()
                .voucherId(voucherId)
                .paymentState(state.state())
                .paymentRequest(state.paymentRequest())
                .paymentHash(state.paymentHash())
                .quoteId(state.quoteId())
                .amountSat(state.amountSat())
                .expiresAt(state.expiresAt())
                .paidAt(state.paidAt())
                .errorMessage(state.errorMessage())
                .build());
    }

    public Optional<VoucherResponse> getVoucher(String voucherId) {
        LOGGER.debug("wallet_adapter get_voucher voucher_id={}", voucherId);

        // Check finalized vouchers first
        VoucherRecords.FinalizedVoucher finalized = finalizedVouchers.get(voucherId);
        if (finalized != null) {
            return Optional.of(VoucherResponseBuilder.toFinalizedVoucherResponse(finalized));
        }

        // Check pending vouchers
        VoucherRecords.PendingVoucher pending = pendingVoucher(voucherId);
        if (pending != null) {
            return Optional.of(getOrFinalizePendingVoucher(pending));
        }

        // Try VoucherService if available
        if (voucherService != null) {
            return voucherService.getVoucher(voucherId)
                    .map(v -> VoucherResponseBuilder.toVoucherResponse(v, voucherDiscountRate, voucherPlatformFee));
        }

        return Optional.empty();
    }

    /**
     * The cache first, the store behind it.
     *
     * <p>A hit found in the store is put back into the cache.
     */
    private VoucherRecords.PendingVoucher pendingVoucher(String voucherId) {
        VoucherRecords.PendingVoucher cached = pendingVouchers.get(voucherId);
        if (cached != null) {
            return cached;
        }
        return pendingVoucherStore.find(voucherId)
                .map(stored -> {
                    pendingVouchers.putIfAbsent(voucherId, stored);
                    return stored;
                })
                .orElse(null);
    }

    /**
     * Returns the status response for a pending voucher, finalizing it when its quote is paid.
     *
     * <p>While the voucher backs off, is unpaid, is being finalized elsewhere, or fails to
     * finalize, the answer is a PENDING status. Only a permanently unfinalizable voucher throws.
     */
    private VoucherResponse getOrFinalizePendingVoucher(VoucherRecords.PendingVoucher pending) {
        // Peek without consuming: this answers a client poll, and a poll is not an attempt.
        if (finalizationBackoff.isWaiting(pending.voucherId())) {
            LOGGER.debug("wallet_adapter finalization_backing_off voucher_id={}", pending.voucherId());
            return pendingResponse(pending);
        }
        try {
            boolean isPaid = isQuotePaid(pending);
            if (isPaid) {
                // Payment detected - finalize the voucher (mint tokens and create proper response).
                VoucherResponse finalized = finalizePendingVoucher(pending);
                finalizationBackoff.clear(pending.voucherId());
                return finalized;
            }
            // A poll is neither a success nor a failure — it neither clears the delay nor adds to it.
            return pendingResponse(pending);
        } catch (VoucherPermanentlyUnfinalizableException terminal) {
            // Unrecoverable: drop the voucher and its stored recipe.
            pendingVouchers.remove(pending.voucherId());
            forgetRecipe(pending.voucherId());
            throw terminal;
        } catch (FinalizationInProgressException inProgress) {
            // Another finalization holds this voucher.
            return pendingResponse(pending);
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter check_pending_voucher_failed voucher_id={} error={}",
                    pending.voucherId(), LogRedaction.describe(e, pending.quoteId()));
            finalizationBackoff.recordFailure(pending.voucherId());
            // Answer PENDING rather than propagating the error; re-polling is safe (the
            // backoff gate and the per-voucher finalization lock guard it).
            return pendingResponse(pending);
        }
    }

    /** A PENDING view, from whatever fields are known. */
    private static VoucherResponse pendingResponse(VoucherRecords.PendingVoucher pending) {
        return VoucherResponse.builder()
                .voucherId(pending.voucherId())
                .faceValue(pending.faceValue())
                .faceUnit(pending.faceUnit())
                .faceDecimals(pending.faceDecimals())
                .displayFaceValue(VoucherAdapterHelpers.formatFaceValue(pending.faceValue(), pending.faceUnit(), pending.faceDecimals()))
                .tokenAmount(pending.tokenAmount())
                .tokenUnit("sat")
                .issuanceRatio(pending.issuanceRatio())
                .cost(pending.cost())
                .fee(pending.platformFee())
                .issuerId(pending.issuerId())
                .status("PENDING")
                .paymentState("PENDING")
                .paymentRequest(pending.paymentRequest())
                .quoteId(pending.quoteId())
                .memo(pending.memo())
                .merchantMetadata(pending.merchantMetadata())
                .issuedAt(pending.issuedAt())
                .expiresAt(pending.expiresAt())
                .backingStrategy(pending.backingStrategy() != null
                        ? pending.backingStrategy()
                        : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL)
                .build();
    }

    /**
     * Asks the mint whether the quote was paid: the voucher quote endpoint for voucher quotes,
     * the mint quote endpoint otherwise.
     */
    private boolean isQuotePaid(VoucherRecords.PendingVoucher pending) {
        return pending.isVoucherQuote()
                ? mintApi.voucherQuotePaid(pending.mintUrl(), "sat", pending.quoteId())
                : mintApi.mintQuotePaid(pending.mintUrl(), "sat", pending.quoteId());
    }

    private VoucherResponse finalizePendingVoucher(VoucherRecords.PendingVoucher pending) {
        LOGGER.info("wallet_adapter finalizing_voucher voucher_id={} quote_ref={} token_amount={} is_voucher_quote={}",
                pending.voucherId(), LogRedaction.quoteRef(pending.quoteId()), pending.tokenAmount(), pending.isVoucherQuote());

        // Track atomic purchase operation if metrics available
        if (walletH2WriteMetrics != null) {
            walletH2WriteMetrics.incrementAtomicPurchase();
        }

        // Acquire the per-voucher lock to prevent concurrent finalization
        long now = System.currentTimeMillis();
        FinalizationLock.Handle lockHandle = finalizationLock.tryAcquire(pending.voucherId(), now);
        if (lockHandle == null) {
            long heldForMs = finalizationLock.heldForMs(pending.voucherId(), now);
            LOGGER.info("wallet_adapter finalization_already_in_progress voucher_id={} started_ms_ago={}", pending.voucherId(), heldForMs);
            // Per-voucher contention, not a system failure: answer with the catchable
            // in-progress exception so the poll path honors its PENDING-retry policy.
            throw new FinalizationInProgressException();
        }

        // Whether this call minted (or reused) the voucher quote's tokens, so the finally can
        // remember them when the sale is not settled.
        boolean quoteMintedForThisSale = false;
        // Whether the minted tokens' fate is decided, so the finally knows to keep or forget them.
        boolean quoteSettled = false;

        try {
            initWalletService(pending.mintUrl(), "sat");

            // Mint the backing tokens using the correct quote type
            if (pending.isVoucherQuote()) {
                LOGGER.info("wallet_adapter minting_voucher_fresh voucher_id={} quote_ref={} required={}",
                        pending.voucherId(), LogRedaction.quoteRef(pending.quoteId()), pending.tokenAmount());
                mintPaidVoucherQuote(pending);
                quoteMintedForThisSale = true;
            } else {
                // Plain mint quote: skip minting when the balance already covers the amount.
                Balance currentBalance = walletService.balance();
                long availableSats = currentBalance.totalsByUnit().getOrDefault("sat", 0L);
                if (availableSats >= pending.tokenAmount()) {
                    LOGGER.info("wallet_adapter skip_minting_sufficient_balance voucher_id={} available={} required={}",
                            pending.voucherId(), availableSats, pending.tokenAmount());
                } else {
                    walletService.mintWithQuote(pending.quoteId(), pending.tokenAmount(), "sat", pending.mintUrl());
                }
            }

            // Create P2PK send request to get token proofs with exact issuance amount
            // This allows us to properly swap them for a voucher with custom embedded secret
            SendService.P2pkSendRequest p2pkRequest = new SendService.P2pkSendRequest(
                    pending.tokenAmount(),
                    "sat",
                    pending.mintUrl(),
                    true
            );

            // Get the prepared proofs for the backing token. If the stored set carries a spent
            // proof, reconcile and retry once; still spent is a permanent failure.
            SendService.PreparedP2pkSend prepared = prepareBackingProofs(pending, p2pkRequest);

            // Check if any proofs are already spent before attempting swap
            // Y-values come from ProofY.of(), which hashes the secrets to the curve
            try {
                List<HashToCurveSecret> proofsToCheck = prepared.proofs().stream()
                        .map(p -> ProofY.of(p.secret()))
                        .toList();

                PostCheckStateRequest checkRequest = new PostCheckStateRequest(proofsToCheck);
                PostCheckStateResponse checkResponse = mintApi.check(pending.mintUrl(), checkRequest);

                // If check succeeds and any proof is spent, skip the doomed swap attempt
                boolean anySpent = checkResponse.getStates() != null && checkResponse.getStates().stream()
                        .anyMatch(state -> !"UNSPENT".equalsIgnoreCase(state.getState()));

                if (anySpent) {
                    // Cancel the prepared send to return proofs to available state
                    prepared.cancel();
                    LOGGER.error("wallet_adapter voucher_finalization_aborted voucher_id={} reason=proofs_already_spent_on_mint suggestion=This indicates a previous partial failure. The tokens were spent but voucher was not created.",
                            pending.voucherId());
                    throw new RuntimeException("Voucher finalization failed: proofs are already spent on the mint. " +
                            "This indicates a previous partial failure that cannot be recovered automatically. " +
                            "The associated tokens (" + pending.tokenAmount() + " sats) may be lost.");
                }

                LOGGER.debug("wallet_adapter pre_swap_check_passed voucher_id={} proof_count={}",
                        pending.voucherId(), prepared.proofs().size());
            } catch (RuntimeException e) {
                // Re-throw if it's our "proofs already spent" error
                if (e.getMessage() != null && e.getMessage().contains("proofs are already spent")) {
                    throw e;
                }
                // For other errors (check endpoint unavailable, etc.), log and proceed with swap
                LOGGER.warn("wallet_adapter pre_swap_check_failed voucher_id={} error={} outcome=proceeding_with_swap",
                        pending.voucherId(), e.getMessage());
            }

            // Determine backing strategy from pending voucher
            // PendingVoucher.backingStrategy is Gateway enum, convert to domain enum
            // Fall back to PROPORTIONAL when unset.
            BackingStrategy strategy = pending.backingStrategy() != null
                ? BackingStrategy.valueOf(pending.backingStrategy().name())
                : BackingStrategy.PROPORTIONAL;

            // Merchant identity key used to sign the voucher secret.
            IdentityKey merchantKey = identityKeyService.loadOrCreate();
            String issuerPubkeyHex = merchantKey.publicKeyHex();
            String issuerPrivkeyHex = HexFormat.of().formatHex(merchantKey.privateKeyEncoded());

            // issuer_id: the requested issuer id, or the merchant public key hex when none was given.
            String voucherIssuerId = pending.issuerId() != null ? pending.issuerId() : issuerPubkeyHex;

            // Build the unsigned voucher secret from live pending-voucher data
            VoucherSecret voucherSecret = VoucherSecret.builder()
                    .voucherId(UUID.fromString(pending.voucherId()))
                    .issuerId(voucherIssuerId)
                    .unit(pending.faceUnit())
                    .faceValue(pending.faceValue())
                    .expiresAt(pending.voucherExpiresAt() != null
                            ? pending.voucherExpiresAt().getEpochSecond() : null)
                    .memo(pending.memo())
                    .backingStrategy(strategy.name())
                    .issuanceRatio(pending.issuanceRatio())
                    .faceDecimals(pending.faceDecimals())
                    .merchantMetadata(merchantMetadataJson(pending.merchantMetadata()))
                    .issuanceWarrant(pending.issuanceWarrant())
                    .build();

            // Locked or bearer: fixed by whether a lock key is present in the metadata.
            String lockKey = lockKeyFrom(pending.merchantMetadata());
            final byte[] signedVoucherBytes;
            final byte[] issuerSignature;
            if (lockKey == null) {
                SignedVoucher signedVoucher = VoucherSignatureService.createSigned(
                        voucherSecret, issuerPrivkeyHex, issuerPubkeyHex);
                signedVoucherBytes = signedVoucherCodec.serialize(signedVoucher);
                issuerSignature = signedVoucher.getIssuerSignature();
            } else {
                SignedLockedVoucher locked = SignedLockedVoucher.createSigned(
                        lockedFrom(voucherSecret, lockKey), issuerPrivkeyHex, issuerPubkeyHex);
                signedVoucherBytes = signedVoucherCodec.serializeLocked(locked);
                issuerSignature = HexFormat.of().parseHex(locked.getSecret().getIssuerSignature());
                LOGGER.info("wallet_adapter voucher_locked voucher_id={} lock_key={}",
                        pending.voucherId(), lockKey.substring(0, 12));
            }

            LOGGER.debug("wallet_adapter embedding_signed_voucher voucher_id={} backing_strategy={} issuance_ratio={} secret_bytes={}",
                    pending.voucherId(), strategy, pending.issuanceRatio(), signedVoucherBytes.length);

            // Swap proofs with embedded signed voucher secret.
            // A locked voucher gets a resigner that re-signs each swap secret with the issuer key.
            SendService.SwapWithCustomSecretRequest swapRequest = new SendService.SwapWithCustomSecretRequest(
                    prepared.proofs(),
                    signedVoucherBytes,
                    pending.mintUrl(),
                    "sat",
                    lockKey != null,
                    lockKey == null ? null : resignerFor(issuerPrivkeyHex, issuerPubkeyHex)
            );

            // Generate unique request ID for this swap attempt
            String swapRequestId = UUID.randomUUID().toString().substring(0, 8);

            // Generate proof hash to detect duplicate swap attempts
            String proofHash = VoucherAdapterHelpers.computeProofHash(prepared.proofs());

            // Clean up expired entries and check for duplicate
            VoucherAdapterHelpers.cleanupSwapAttemptCache(swapAttemptCache);
            VoucherRecords.SwapAttemptRecord existingAttempt = swapAttemptCache.get(proofHash);

            if (existingAttempt != null) {
                long ageMs = System.currentTimeMillis() - existingAttempt.startedAt();
                if (existingAttempt.completed()) {
                    // A swap with these exact proofs already completed - this is a duplicate
                    LOGGER.warn("wallet_adapter swap_duplicate_detected voucher_id={} request_id={} previous_request_id={} previous_success={} age_ms={}",
                            pending.voucherId(), swapRequestId, existingAttempt.requestId(),
                            existingAttempt.success(), ageMs);
                    if (!existingAttempt.success() && existingAttempt.errorMessage() != null
                            && existingAttempt.errorMessage().contains("already used")) {
                        prepared.commit();
                        throw new RuntimeException("Swap failed (duplicate detected): " + existingAttempt.errorMessage());
                    }
                } else if (ageMs < 5000) {
                    // Swap was started recently (< 5 seconds ago) but hasn't completed - likely in-flight
                    LOGGER.warn("wallet_adapter swap_in_progress_skipping voucher_id={} request_id={} previous_request_id={} age_ms={}",
                            pending.voucherId(), swapRequestId, existingAttempt.requestId(), ageMs);
                    throw new RuntimeException("Swap already in progress, skipping duplicate attempt");
                }
            }

            // Record swap attempt START before making the call
            swapAttemptCache.put(proofHash, new VoucherRecords.SwapAttemptRecord(swapRequestId, pending.voucherId(), System.currentTimeMillis(), false, false, null));

            LOGGER.info("wallet_adapter swap_request_sending voucher_id={} request_id={} proof_hash={} proof_count={}",
                    pending.voucherId(), swapRequestId, proofHash, prepared.proofs().size());

            // Each swap failure settles the prepared proofs differently: spent proofs are
            // committed, permanently unspendable ones are retired, anything else is cancelled
            // and returned to selectable. The catch is scoped to the swap alone.
            final List<ProofRecord> swappedProofs;
            try {
                swappedProofs = walletService.swapWithCustomSecret(swapRequest);
            } catch (Exception swapError) {
                String errorMsg = swapError.getMessage() != null ? swapError.getMessage().toLowerCase() : "";
                boolean proofsAlreadyUsed = isProofsAlreadySpent(errorMsg);
                boolean permanentlyUnspendable = isPermanentlyUnspendable(errorMsg);
                swapAttemptCache.put(proofHash, new VoucherRecords.SwapAttemptRecord(swapRequestId, pending.voucherId(), System.currentTimeMillis(), true, false, errorMsg));
                if (proofsAlreadyUsed) {
                    // The mint has spent them; nothing can return them, so the wallet marks them.
                    prepared.commit();
                    quoteSettled = true;
                    LOGGER.warn("wallet_adapter swap_failed_proofs_committed_as_spent voucher_id={} request_id={} reason=proofs_already_used_on_mint",
                            pending.voucherId(), swapRequestId);
                } else if (permanentlyUnspendable) {
                    // The proof can never satisfy the mint. Returning it would make it
                    // selectable again and block the next issuance the same way, so retire it.
                    prepared.commit();
                    LOGGER.error("[alert] wallet_adapter swap_failed_proofs_retired voucher_id={} request_id={} reason=permanently_unspendable error={} — the proof can never satisfy the mint, so it is retired rather than returned to the pool where it would block every later issuance",
                            pending.voucherId(), swapRequestId, swapError.getMessage());
                } else {
                    // Any other failure: return the proofs so a retried finalization can
                    // select them again.
                    prepared.cancel();
                    LOGGER.error("wallet_adapter swap_failed_proofs_cancelled voucher_id={} request_id={} error={}",
                            pending.voucherId(), swapRequestId, swapError.getMessage());
                }
                throw swapError;
            }

            quoteSettled = true;
            recordSettledSwap(pending, swapRequestId, prepared, swappedProofs.size());

            // Mark swap as successful in cache
            swapAttemptCache.computeIfPresent(proofHash, (hash, attempt) ->
                    attempt.markCompleted(true, null));

            LOGGER.debug("wallet_adapter swapped_proofs_for_voucher voucher_id={} proof_count={}",
                    pending.voucherId(), swappedProofs.size());

            // Log each swapped proof's secret reference for diagnostic purposes
            for (int i = 0; i < swappedProofs.size(); i++) {
                var proof = swappedProofs.get(i);
                LOGGER.debug("wallet_adapter swapped_proof voucher_id={} proof_index={} amount={} secret_kind={} secret_ref={}",
                        pending.voucherId(), i, proof.amount(), SecretLogRef.kindOf(proof.secret()), SecretLogRef.of(proof.secret()));
                LOGGER.info("wallet_adapter swapped_proof_dleq_emit voucher_id={} proof_index={} dleqE_present={} dleqS_present={} r_present={}",
                        pending.voucherId(), i,
                        proof.dleqE() != null, proof.dleqS() != null, proof.blindingFactor() != null);
            }

            // Encode the swapped proofs into a token, including DLEQ proofs if present.
            // Stamp the mint URL with the public-facing URL when one is configured.
            String stampUrl = (publicMintUrl != null && !publicMintUrl.isBlank()) ? publicMintUrl : pending.mintUrl();
            TokenEnvelope envelope = new TokenEnvelope(
                    stampUrl,
                    "sat",
                    swappedProofs.stream()
                            .map(p -> p.dleqE() != null && p.dleqS() != null
                                    ? new TokenEnvelope.TokenProof(
                                            p.amount(),
                                            p.cHex(),
                                            p.secret(),
                                            p.keysetId(),
                                            new TokenEnvelope.DLEQData(p.dleqE(), p.dleqS(), p.blindingFactor()))
                                    : new TokenEnvelope.TokenProof(p.amount(), p.cHex(), p.secret(), p.keysetId()))
                            .toList()
            );
            final String token = tokenCodec.encode(envelope);

            // Diagnostic: does the constructed TokenEnvelope carry DLEQ, and does the encoded
            // token decode back with DLEQ intact?
            try {
                TokenEnvelope decoded = tokenCodec.decode(token);
                boolean tokenHasDleq = !decoded.proofs().isEmpty() && decoded.proofs().get(0).hasDLEQ();
                boolean envelopeHasDleq = !envelope.proofs().isEmpty() && envelope.proofs().get(0).hasDLEQ();
                LOGGER.info("wallet_adapter encoded_token_dleq_check voucher_id={} envelope_hasDLEQ={} token_hasDLEQ={} token_prefix={}",
                        pending.voucherId(), envelopeHasDleq, tokenHasDleq, token.substring(0, Math.min(10, token.length())));
                // Token fingerprint for cross-correlation. Never log the token itself:
                // it is spendable bearer value.
                LOGGER.info("wallet_adapter encoded_token voucher_id={} len={} token_hash={}",
                        pending.voucherId(), token.length(), tokenHash(token));
            } catch (Exception e) {
                LOGGER.warn("wallet_adapter encoded_token_dleq_check_failed voucher_id={} err={}",
                        pending.voucherId(), e.toString());
            }

            // Mark as finalized
            VoucherRecords.FinalizedVoucher finalizedVoucher = new VoucherRecords.FinalizedVoucher(
                    pending,
                    token,
                    Instant.now()
            );
            finalizedVouchers.put(pending.voucherId(), finalizedVoucher);
            pendingVouchers.remove(pending.voucherId());
            forgetRecipe(pending.voucherId());

            // Update payment state registry to CONFIRMED
            voucherPaymentRegistry.put(pending.voucherId(), VoucherRecords.VoucherPaymentState.confirmed(
                    null, pending.quoteId(), pending.cost()));

            LOGGER.info("wallet_adapter voucher_finalized voucher_id={} face_value={} token_amount={} backing_strategy={} token_length={}",
                    pending.voucherId(), pending.faceValue(), pending.tokenAmount(), pending.backingStrategy(), token.length());

            // Persist via VoucherService.importVoucher() so the voucher is stored alongside
            // vouchers issued through VoucherService. Best-effort: failure is only logged.
            if (voucherService != null) {
                try {
                    String sigHex = HexFormat.of().formatHex(issuerSignature);

                    BackingStrategy storedStrategy = pending.backingStrategy() != null
                            ? BackingStrategy.valueOf(pending.backingStrategy().name())
                            : BackingStrategy.PROPORTIONAL;

                    StoredVoucher storedVoucher = new StoredVoucher(
                            pending.voucherId(),
                            voucherIssuerId,
                            pending.faceUnit(),
                            pending.faceValue(),
                            pending.faceDecimals(),
                            pending.voucherExpiresAt() != null ? pending.voucherExpiresAt().getEpochSecond() : null,
                            pending.memo(),
                            storedStrategy,
                            pending.issuanceRatio(),
                            pending.merchantMetadata(),
                            sigHex,
                            issuerPubkeyHex,
                            pending.issuedAt(),
                            "issued",
                            token,
                            pending.tokenAmount(),
                            null,
                            null,
                            null
                    );

                    // overwrite=true: replace any existing record for this voucher
                    voucherService.importVoucher(storedVoucher, true);
                    LOGGER.info("wallet_adapter voucher_persisted_and_ledger_scheduled voucher_id={}", pending.voucherId());
                } catch (Exception e) {
                    LOGGER.warn("wallet_adapter voucher_persist_failed voucher_id={} error={}", pending.voucherId(), e.getMessage());
                }
            }

            VoucherResponse.Builder builder = VoucherResponse.builder()
                    .voucherId(pending.voucherId())
                    .faceValue(pending.faceValue())
                    .faceUnit(pending.faceUnit())
                    .faceDecimals(pending.faceDecimals())
                    .displayFaceValue(VoucherAdapterHelpers.formatFaceValue(pending.faceValue(), pending.faceUnit(), pending.faceDecimals()))
                    .tokenAmount(pending.tokenAmount())
                    .tokenUnit("sat")
                    .issuanceRatio(pending.issuanceRatio())
                    .cost(pending.cost())
                    .fee(pending.platformFee())
                    .issuerId(pending.issuerId())
                    .status("ISSUED")
                    .paymentState("CONFIRMED")
                    .quoteId(pending.quoteId())
                    .memo(pending.memo())
                    .merchantMetadata(pending.merchantMetadata())
                    .issuedAt(pending.issuedAt())
                    .token(token);

            builder.backingStrategy(pending.backingStrategy() != null
                    ? pending.backingStrategy()
                    : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL);

            return builder.build();

        } catch (VoucherPermanentlyUnfinalizableException terminal) {
            LOGGER.error("wallet_adapter finalize_voucher_failed voucher_id={} error={} terminal=true",
                    pending.voucherId(), LogRedaction.describe(terminal, pending.quoteId()));
            // Propagate for the poll caller; the resume caller catches it and abandons the voucher.
            throw terminal;
        } catch (Exception e) {
            LOGGER.error("wallet_adapter finalize_voucher_failed voucher_id={} error={}",
                    pending.voucherId(), LogRedaction.describe(e, pending.quoteId()));
            // Full trace goes to debug only — it carries the quote id and the mint's reply.
            LOGGER.debug("wallet_adapter finalize_voucher_failed_trace voucher_id={}", pending.voucherId(), e);
            throw new WalletPort.WalletOperationException(
                    "Failed to finalize voucher: " + LogRedaction.withoutQuoteId(e.getMessage(), pending.quoteId()), e);
        } finally {
            if (quoteMintedForThisSale && !quoteSettled) {
                // Minted here but not settled: remember it so the next attempt reuses the tokens.
                mintedQuotes.add(pending.quoteId());
            }
            // Always release the finalization lock
            boolean released = finalizationLock.release(pending.voucherId(), lockHandle);
            if (released) {
                LOGGER.debug("wallet_adapter finalization_lock_released voucher_id={}", pending.voucherId());
            } else {
                LOGGER.warn("wallet_adapter finalization_lock_stale_on_release voucher_id={} held_ms={}",
                        pending.voucherId(), System.currentTimeMillis() - lockHandle.acquiredAtMs());
            }
        }
    }

    /**
     * Records a freshly-issued voucher so it can be found again. Stored in
     * {@link #finalizedVouchers} keyed by voucher_id — the same store a pending→finalized
     * voucher lands in.
     */
    private void recordIssuedVoucher(VoucherService.IssueVoucherResult result, String mintUrl) {
        if (result == null || result.voucher() == null) {
            return;
        }
        StoredVoucher v = result.voucher();
        String token = result.token() != null ? result.token() : v.token();
        try {
            long tokenAmount = v.tokenAmount() != null ? v.tokenAmount() : v.faceValue();
            long cost = VoucherAdapterHelpers.calculateVoucherCost(tokenAmount, voucherDiscountRate, voucherPlatformFee);
            VoucherRecords.PendingVoucher issued = new VoucherRecords.PendingVoucher(
                    v.voucherId(), null, v.faceValue(), v.unit(), v.faceDecimals(),
                    VoucherResponseBuilder.gatewayStrategy(v), tokenAmount, v.issuanceRatio(),
                    cost, tokenAmount - cost, mintUrl, v.issuerId(), v.memo(),
                    v.merchantMetadata(), null, v.issuedAt(), null,
                    v.expiresAt() != null ? Instant.ofEpochSecond(v.expiresAt()) : null, false);
            finalizedVouchers.put(v.voucherId(),
                    new VoucherRecords.FinalizedVoucher(issued, token, Instant.now(), v.issuerPublicKey()));
            voucherPaymentRegistry.put(v.voucherId(), VoucherRecords.VoucherPaymentState.confirmed(null, null, cost));
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter issued_voucher_record_failed voucher_id={} error={}",
                    v.voucherId(), e.getMessage());
        }
    }
    static boolean hasMerchantMetadata(CreateVoucherRequest request) {
        return request.merchantMetadata() != null && !request.merchantMetadata().isEmpty();
    }

    /**
     * A voucher that cannot be finalized and that retrying will not help: the mint has already
     * issued its quote, or keeps reporting its backing proofs spent.
     */
    public static final class VoucherPermanentlyUnfinalizableException extends IllegalStateException {
        public VoucherPermanentlyUnfinalizableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Replaces the finalization backoff. */
    void useFinalizationBackoff(FinalizationBackoff backoff) {
        this.finalizationBackoff = backoff;
    }

    /** Replaces the finalization lock. */
    void useFinalizationLock(FinalizationLock lock) {
        this.finalizationLock = lock;
    }

    /* --------------------------- PendingVoucherFinisher --------------------------- */

    @Override
    public boolean isFinished(String voucherId) {
        return finalizedVouchers.containsKey(voucherId);
    }

    @Override
    public boolean isPaid(VoucherRecords.PendingVoucher recipe) {
        return isQuotePaid(recipe);
    }

    @Override
    public PendingVoucherFinisher.Outcome finish(VoucherRecords.PendingVoucher recipe) {
        // Repopulate the cache so a concurrent poll answers from memory, not the store.
        pendingVouchers.putIfAbsent(recipe.voucherId(), recipe);

        if (finalizationBackoff.isWaiting(recipe.voucherId())) {
            return PendingVoucherFinisher.Outcome.RETRY;
        }
        try {
            finalizePendingVoucher(recipe);
            finalizationBackoff.clear(recipe.voucherId());
            return PendingVoucherFinisher.Outcome.FINISHED;
        } catch (VoucherPermanentlyUnfinalizableException terminal) {
            // Nothing here clears it; retrying would only ask the mint for the same answer.
            pendingVouchers.remove(recipe.voucherId());
            return PendingVoucherFinisher.Outcome.ABANDONED;
        } catch (FinalizationInProgressException inProgress) {
            // Another finalization holds this voucher right now; retry later.
            return PendingVoucherFinisher.Outcome.RETRY;
        } catch (RuntimeException failed) {
            // The delay belongs to the voucher: it is the same gate the poll path waits on.
            LOGGER.warn("wallet_adapter resume_finalize_failed voucher_id={} error={}",
                    recipe.voucherId(), LogRedaction.describe(failed, recipe.quoteId()));
            finalizationBackoff.recordFailure(recipe.voucherId());
            return PendingVoucherFinisher.Outcome.RETRY;
        }
    }

    private void forgetRecipe(String voucherId) {
        try {
            pendingVoucherStore.delete(voucherId);
        } catch (RuntimeException e) {
            // Best-effort: a failed delete leaves the recipe in the store and is only logged.
            LOGGER.warn("wallet_adapter pending_voucher_delete_failed voucher_id={} error={}",
                    voucherId, e.getMessage());
        }
    }

    /**
     * Finalization raced another finalization for the same voucher. A control-flow signal,
     * catchable and not a system error.
     */
    static final class FinalizationInProgressException extends IllegalStateException {
        FinalizationInProgressException() {
            super("Voucher finalization already in progress");
        }
    }

    /**
     * Selects the backing proofs, reconciling once against the mint if they carry a proof it has
     * already spent.
     *
     * <p>Never loops: one rescue, then a finalization that fails permanently and names the cause.
     */
    private SendService.PreparedP2pkSend prepareBackingProofs(
            VoucherRecords.PendingVoucher pending, SendService.P2pkSendRequest request) {
        try {
            return walletService.prepareP2pkSend(request);
        } catch (RuntimeException prepareError) {
            if (!isProofsAlreadySpent(lowercased(prepareError))) {
                throw prepareError;
            }
            int retired = retireSpentProofs(pending);
            LOGGER.warn("wallet_adapter prepare_retried_after_spent_proofs voucher_id={} retired_proofs={}",
                    pending.voucherId(), retired);
            return prepareOnceMoreOrAbort(pending, request);
        }
    }

    /** One last preparation: a clean result proceeds, spent proofs again end this voucher's attempt. */
    private SendService.PreparedP2pkSend prepareOnceMoreOrAbort(
            VoucherRecords.PendingVoucher pending, SendService.P2pkSendRequest request) {
        try {
            return walletService.prepareP2pkSend(request);
        } catch (RuntimeException retryError) {
            if (!isProofsAlreadySpent(lowercased(retryError))) {
                throw retryError;
            }
            throw spentProofsAbort(pending, retireSpentProofs(pending), retryError);
        }
    }

    /**
     * Reconciles the wallet's proofs against the mint and retires the spent ones. Returns the
     * count retired, or 0 when the reconcile fails.
     */
    private int retireSpentProofs(VoucherRecords.PendingVoucher pending) {
        try {
            return walletService.reconcileSpentProofs("sat", pending.mintUrl());
        } catch (RuntimeException reconcileError) {
            LOGGER.warn("wallet_adapter reconcile_after_spent_proofs_failed voucher_id={} error={} outcome=voucher_still_aborted",
                    pending.voucherId(), reconcileError.getMessage(), reconcileError);
            return 0;
        }
    }

    /** Logs and builds the terminal error for proofs the mint still reports spent. */
    private static VoucherPermanentlyUnfinalizableException spentProofsAbort(
            VoucherRecords.PendingVoucher pending, int retired, RuntimeException cause) {
        LOGGER.error("[alert] wallet_adapter voucher_finalization_aborted voucher_id={} reason=proofs_already_spent_on_mint stage=prepare retired_proofs={} error={}. The mint reports the selected proofs spent and retrying did not get past them. Dead proofs are retired locally, so the next issuance selects live ones. Issue #61.",
                pending.voucherId(), retired, cause.getMessage());
        return new VoucherPermanentlyUnfinalizableException(
                "Voucher finalization failed: the mint reports these proofs are already spent. " +
                "This voucher cannot be recovered; retrying it will not help.", cause);
    }

    /**
     * Mints the quote that paid this voucher.
     *
     * <p>A quote already minted here by an earlier, unsettled attempt is not minted again: its
     * tokens are reused. A quote the mint reports as already issued is terminal.
     */
    private void mintPaidVoucherQuote(VoucherRecords.PendingVoucher pending) {
        if (mintedQuotes.remove(pending.quoteId())) {
            LOGGER.info("wallet_adapter quote_already_minted_here voucher_id={} quote_ref={} outcome=reuse_float",
                    pending.voucherId(), LogRedaction.quoteRef(pending.quoteId()));
            return;
        }
        try {
            walletService.mintWithQuoteSkipPaymentCheck(pending.quoteId(), pending.tokenAmount(), "sat", pending.mintUrl());
        } catch (RuntimeException mintError) {
            if (!isQuoteAlreadyIssued(lowercased(mintError))) {
                throw mintError;
            }
            LOGGER.error("[alert] wallet_adapter voucher_finalization_aborted voucher_id={} quote_ref={} reason=quote_already_issued amount={}. The mint minted this paid quote on an earlier attempt and the gateway did not keep the proofs, so this sale cannot finish. Recovery: imani-wallet-lib#104. Issue #143.",
                    pending.voucherId(), LogRedaction.quoteRef(pending.quoteId()), pending.tokenAmount());
            throw new VoucherPermanentlyUnfinalizableException(
                    "Voucher finalization failed: the mint has already issued this quote. " +
                    "Retrying it will not help.", mintError);
        }
    }

    private static String lowercased(RuntimeException error) {
        return error.getMessage() == null ? "" : error.getMessage().toLowerCase();
    }

    /**
     * Whether the mint refused because it had already issued this quote.
     */
    static boolean isQuoteAlreadyIssued(String lowercasedError) {
        return lowercasedError.contains("mint_error_code=20002")
                || lowercasedError.contains("quote has already been issued")
                || lowercasedError.contains("quote_already_issued");
    }

    /**
     * Books a swap that already happened.
     *
     * <p>After the mint settles, a failed commit must not fail the voucher. Instead the change
     * proofs are imported and the spent inputs are retired in the background. Neither step
     * retries the swap against the mint.
     */
    private void recordSettledSwap(VoucherRecords.PendingVoucher pending, String swapRequestId,
            SendService.PreparedP2pkSend prepared, int issuedProofs) {
        try {
            prepared.commit();
            LOGGER.info("wallet_adapter swap_succeeded_and_committed voucher_id={} request_id={} proof_count={}",
                    pending.voucherId(), swapRequestId, issuedProofs);
            return;
        } catch (RuntimeException commitError) {
            LOGGER.error("[alert] wallet_adapter settled_swap_not_recorded voucher_id={} request_id={} proof_count={} error={} outcome=voucher_delivered. The mint settled this swap, so the voucher is issued; its change and spent inputs are being recovered. Issue #143.",
                    pending.voucherId(), swapRequestId, issuedProofs, commitError.getMessage(), commitError);
            recoverChange(pending, prepared.changeProofs());
            retireBurntInputsInBackground(pending);
            return;
        }
    }

    /**
     * Imports the change the failed commit did not record. Never retries the swap.
     */
    private void recoverChange(VoucherRecords.PendingVoucher pending, List<ProofRecord> change) {
        if (change.isEmpty()) {
            return;
        }
        var incoming = change.stream()
                .map(p -> new NewProof(p.amount(), p.cHex(), p.secret(), p.keysetId(),
                        p.blindingFactor(), p.dleqE(), p.dleqS()))
                .toList();
        try {
            walletService.importProofs(new ReceiveService.ImportRequest(pending.mintUrl(), "sat", incoming));
            LOGGER.info("wallet_adapter settled_swap_change_recovered voucher_id={} proofs={}",
                    pending.voucherId(), incoming.size());
        } catch (Exception importError) {
            LOGGER.error("[alert] wallet_adapter settled_swap_change_lost voucher_id={} proofs={} amount={} error={}",
                    pending.voucherId(), incoming.size(),
                    incoming.stream().mapToLong(NewProof::amount).sum(), importError.getMessage(), importError);
        }
    }

    /**
     * Retires the spent inputs of a settled swap on a virtual thread, off the calling thread.
     * Best-effort: a failure is only logged.
     */
    private void retireBurntInputsInBackground(VoucherRecords.PendingVoucher pending) {
        Thread.ofVirtual()
                .name("retire-burnt-inputs-" + pending.voucherId())
                .start(() -> {
                    try {
                        int retired = walletService.reconcileSpentProofs("sat", pending.mintUrl());
                        LOGGER.info("wallet_adapter settled_swap_inputs_retired voucher_id={} retired_proofs={}",
                                pending.voucherId(), retired);
                    } catch (RuntimeException reconcileError) {
                        LOGGER.warn("wallet_adapter settled_swap_inputs_not_retired voucher_id={} error={} outcome=retired_when_a_sale_is_refused_on_them",
                                pending.voucherId(), reconcileError.getMessage());
                    }
                });
    }

    /**
     * Whether the mint refused a backing proof because it had already spent it — as distinct
     * from any other swap failure.
     */
    static boolean isProofsAlreadySpent(String lowercasedError) {
        if (lowercasedError == null) {
            return false;
        }
        return lowercasedError.contains("proof already used")
                || lowercasedError.contains("verify_proof_already_used_error")
                || lowercasedError.contains("already spent")
                || lowercasedError.contains("proofs_already_spent");
    }

    /**
     * Whether the mint rejected a swap for a reason that can never resolve: an invalid voucher
     * issuer signature or an expired voucher.
     */
    static boolean isPermanentlyUnspendable(String lowercasedError) {
        if (lowercasedError == null) {
            return false;
        }
        return lowercasedError.contains("voucher_signature_invalid")
                || lowercasedError.contains("90019")
                || lowercasedError.contains("voucher issuer signature verification failed")
                || lowercasedError.contains("voucher has expired");
    }

    /**
     * Whether the request names a recipient to lock the voucher to.
     */
    static boolean hasRecipientLock(CreateVoucherRequest request) {
        return request.recipientPubkey() != null && !request.recipientPubkey().isBlank();
    }

    /**
     * Whether the request carries an issuance warrant, which is carried into the signed secret.
     */
    static boolean hasIssuanceWarrant(CreateVoucherRequest request) {
        return request.issuanceWarrant() != null && !request.issuanceWarrant().isBlank();
    }

    /**
     * Serializes merchant metadata for the signed voucher secret.
     *
     * <p>Returns {@code null} when there is none, or when it cannot be serialized. Whatever is
     * passed here becomes permanent once it enters the secret.
     */
    private static String merchantMetadataJson(Map<String, Object> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return null;
        }
        try {
            return new ObjectMapper().writeValueAsString(metadata);
        } catch (Exception e) {
            // A non-serialisable value is a caller bug, not a reason to drop the voucher.
            LOGGER.warn("wallet_adapter merchant_metadata_serialise_failed error={}", e.getMessage());
            return null;
        }
    }

    /**
     * Validates and canonicalises a customer-chosen lock key.
     *
     * <p>A compressed 33-byte SEC1 point is expected; a bare 64-hex x-only key is prefixed with
     * {@code 02} (even y).
     *
     * <p>A key that is malformed or not a point on secp256k1 <b>degrades the voucher to
     * unlocked</b> rather than failing the request. A non-string or blank value is rejected.
     *
     * <p>Returns {@code null} for no lock.
     */
    static String lockKeyFrom(Map<String, Object> metadata) {
        if (metadata == null) {
            return null;
        }
        Object raw = metadata.get("lock_key");
        if (raw == null) {
            return null;
        }
        // A present-but-wrong-typed value discards a lock the caller believed it had set. That
        // cannot be defaulted to "no lock" silently.
        if (!(raw instanceof String key) || key.isBlank()) {
            throw new IllegalArgumentException(
                    "merchant_metadata.lock_key must be a compressed secp256k1 public key");
        }

        String normalised = key.length() == 64 ? "02" + key : key;
        if (!normalised.matches("(?i)^0[23][0-9a-f]{64}$")) {
            LOGGER.warn("wallet_adapter lock_key_malformed length={} — issuing UNLOCKED", key.length());
            return null;
        }
        try {
            var curve = CustomNamedCurves.getByName("secp256k1");
            // Rejects the point at infinity and off-curve coordinates. secp256k1 has
            // cofactor 1, so on-curve is the whole condition.
            ECPoint point =
                    curve.getCurve().decodePoint(HexFormat.of().parseHex(normalised));
            if (!point.isValid()) {
                throw new IllegalArgumentException("not on curve");
            }
        } catch (RuntimeException notAPoint) {
            LOGGER.warn("wallet_adapter lock_key_not_on_curve — issuing UNLOCKED reason={}", notAPoint.getMessage());
            return null;
        }
        return normalised.toLowerCase(Locale.ROOT);
    }

    /**
     * Re-signs a locked voucher swap secret with the issuer key. Anything that is not a locked
     * voucher secret, or fails to re-sign, is returned unchanged.
     */
    private static UnaryOperator<String> resignerFor(String issuerPrivkeyHex, String issuerPubkeyHex) {
        return secretJson -> {
            try {
                Secret parsed = SecretUtil.toSecret(secretJson);
                if (parsed instanceof P2PKVoucherSecret locked) {
                    return SignedLockedVoucher.createSigned(locked, issuerPrivkeyHex, issuerPubkeyHex)
                            .getSecret().toString();
                }
                LOGGER.warn("wallet_adapter resign_skipped reason=not_a_locked_voucher");
                return secretJson;
            } catch (RuntimeException e) {
                LOGGER.warn("wallet_adapter resign_failed cause={} — the mint will refuse this voucher", e.toString());
                return secretJson;
            }
        };
    }

    /**
     * Sets the recipient's pubkey as the metadata {@code lock_key}. Refuses to override an
     * explicit {@code lock_key}, and returns the input unchanged when there is no recipient.
     */
    private static Map<String, Object> withRecipientLock(Map<String, Object> merchantMetadata,
                                                         String recipientPubkey) {
        if (recipientPubkey == null || recipientPubkey.isBlank()) {
            return merchantMetadata;
        }
        if (merchantMetadata != null && merchantMetadata.get("lock_key") != null) {
            LOGGER.warn("wallet_adapter recipient_pubkey_ignored reason=lock_key_already_set — the signed metadata's lock wins");
            return merchantMetadata;
        }
        Map<String, Object> withLock = merchantMetadata == null ? new LinkedHashMap<>() : new LinkedHashMap<>(merchantMetadata);
        withLock.put("lock_key", recipientPubkey);
        LOGGER.info("wallet_adapter voucher_locked_to_recipient recipient_preview={}",
                recipientPubkey.substring(0, Math.min(12, recipientPubkey.length())));
        return withLock;
    }

    /** Re-wrap the voucher's tags and id under the lock key — the NUT-11 swap secret. */
    private static P2PKVoucherSecret lockedFrom(VoucherSecret voucher, String lockKeyHex) {
        P2PKVoucherSecret locked = new P2PKVoucherSecret(HexFormat.of().parseHex(lockKeyHex));
        for (WellKnownSecret.Tag tag : voucher.getTags()) {
            locked.setTag(tag.getKey(), tag.getValues());
        }
        locked.setVoucherId(voucher.getVoucherId().toString());
        return locked;
    }

    private void initWalletService(String mintUrl, String unit) {
        // The wallet talks to the given mint URL; the public mint URL, when configured,
        // is passed alongside it.
        String effectivePublicMintUrl = (publicMintUrl != null && !publicMintUrl.isBlank())
                ? publicMintUrl
                : mintUrl;

        WalletConfig config = new WalletConfig(
                mintUrl,
                unit,
                effectivePublicMintUrl
        );
        walletService.init(config);
    }

    /**
     * Returns a short SHA-256 fingerprint (16 hex chars) for an encoded cashu token.
     * Never enough to reconstruct spendable material. Never log the raw token.
     */
    private static String tokenHash(String token) {
        if (token == null || token.isEmpty()) return "(none)";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            return "(hash-unavailable)";
        }
    }
}
