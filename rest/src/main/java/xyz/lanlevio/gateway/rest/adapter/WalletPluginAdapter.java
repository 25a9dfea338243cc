package xyz.lanlevio.gateway.rest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.RandomStringSecret;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.gateway.api.dto.mint.AddMintRequest;
import xyz.lanlevio.gateway.api.dto.mint.MintInfoResponse;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionFilter;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionResponse;
import xyz.lanlevio.gateway.api.dto.transaction.VoucherTransactionListResponse;
import xyz.lanlevio.gateway.api.dto.transaction.VoucherTransactionResponse;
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
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.rest.service.MockPaymentService;
import xyz.lanlevio.gateway.rest.swap.MintSwapService;
import xyz.lanlevio.gateway.rest.util.Bolt11Utils;
import xyz.lanlevio.gateway.rest.voucher.DefaultDenominationCalculator;
import xyz.lanlevio.gateway.rest.voucher.DefaultProofCompatibilityValidator;
import xyz.lanlevio.gateway.rest.voucher.DefaultSatAmountCalculator;
import xyz.lanlevio.gateway.rest.voucher.SignedVoucherCodec;
import xyz.lanlevio.gateway.rest.voucher.VoucherConsolidationCalculator;
import xyz.lanlevio.gateway.rest.voucher.VoucherSplitCalculator;
import xyz.lanlevio.wallet.core.Balance;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.MeltRequestContext;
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
import xyz.lanlevio.wallet.core.token.TokenDecodingException;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * WalletPort adapter backed by the wallet plugin's {@link H2WalletService} and {@link MintApi}.
 *
 * <p>For voucher creation, this adapter uses {@link TokenBackingCalculator}, when present,
 * to determine how many sats to mint from the mint based on the backing strategy.</p>
 */
public class WalletPluginAdapter implements WalletPort {
    private static final Logger LOGGER = LoggerFactory.getLogger(WalletPluginAdapter.class);

    private final H2WalletService walletService;
    private final MintApi mintApi;
    private final VoucherService voucherService;
    private final TokenCodec tokenCodec;
    private final TokenBackingCalculator tokenBackingCalculator;
    private final SignedVoucherCodec signedVoucherCodec;
    private final VoucherSplitCalculator voucherSplitCalculator;
    private final VoucherConsolidationCalculator voucherConsolidationCalculator;
    private final String defaultMintUrl;
    private final double voucherDiscountRate;
    private final double voucherPlatformFee;
    private final MockPaymentService mockPaymentService;
    private final IdentityKeyService identityKeyService;

    // In-memory registry of known mints
    private final Map<String, MintInfoResponse> mintRegistry = new ConcurrentHashMap<>();

    // In-memory registry of pending mint quotes
    private final Map<String, MintQuoteState> quoteRegistry = new ConcurrentHashMap<>();


    private record MintQuoteState(
            String quoteId,
            long amount,
            String unit,
            String mintUrl,
            String status,
            Instant createdAt,
            Instant expiresAt
    ) {}

    /**
     * Payment state of a voucher, tracked in memory by voucher ID.
     */
    public record VoucherPaymentState(
            String state,           // PENDING, PAID, CONFIRMED, EXPIRED, FAILED
            String paymentRequest,  // bolt11 invoice (null after confirmed)
            String paymentHash,     // BOLT#11 payment hash for lookup
            String quoteId,         // Mint quote ID for polling
            Long amountSat,         // Cost of the voucher in sats
            Instant expiresAt,      // When the payment invoice expires
            Instant paidAt,         // When payment was confirmed
            String errorMessage     // Error details if FAILED
    ) {
        public static VoucherPaymentState pending(String paymentRequest, String paymentHash, String quoteId, long amountSat, Instant expiresAt) {
            return new VoucherPaymentState("PENDING", paymentRequest, paymentHash, quoteId, amountSat, expiresAt, null, null);
        }

        public static VoucherPaymentState paid(String paymentHash, String quoteId, long amountSat) {
            return new VoucherPaymentState("PAID", null, paymentHash, quoteId, amountSat, null, Instant.now(), null);
        }

        public static VoucherPaymentState confirmed(String paymentHash, String quoteId, long amountSat) {
            return new VoucherPaymentState("CONFIRMED", null, paymentHash, quoteId, amountSat, null, Instant.now(), null);
        }

        public static VoucherPaymentState expired(String paymentHash, String quoteId, long amountSat) {
            return new VoucherPaymentState("EXPIRED", null, paymentHash, quoteId, amountSat, null, null, "Quote expired before payment was received");
        }

        public static VoucherPaymentState failed(String paymentHash, String quoteId, long amountSat, String errorMessage) {
            return new VoucherPaymentState("FAILED", null, paymentHash, quoteId, amountSat, null, null, errorMessage);
        }
    }

    /**
     * Constructs an adapter with all required services.
     *
     * @param walletService Wallet service for proof storage
     * @param mintApi Mint API client
     * @param voucherService Voucher service for voucher operations
     * @param tokenCodec Token codec for encoding/decoding
     * @param defaultMintUrl Default mint URL for minting operations
     */
    public WalletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            String defaultMintUrl) {
        this(walletService, mintApi, voucherService, tokenCodec, null, null, defaultMintUrl, 0.0, 0.0, null);
    }

    /**
     * Constructs an adapter without backing calculator.
     *
     * @param walletService Wallet service for proof storage
     * @param mintApi Mint API client
     * @param voucherService Voucher service for voucher operations
     * @param tokenCodec Token codec for encoding/decoding
     * @param defaultMintUrl Default mint URL for minting operations
     * @param voucherDiscountRate Merchant discount rate for voucher cost
     * @param voucherPlatformFee Platform fee rate for voucher cost
     */
    public WalletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            String defaultMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee) {
        this(walletService, mintApi, voucherService, tokenCodec, null, null, defaultMintUrl, voucherDiscountRate, voucherPlatformFee, null);
    }

    /**
     * Constructs an adapter with token backing calculator support.
     *
     * @param walletService WalletService for proof storage
     * @param mintApi MintApi for token operations
     * @param voucherService VoucherService for voucher operations
     * @param tokenCodec TokenCodec for encoding/decoding vouchers
     * @param tokenBackingCalculator Calculator for token amounts based on backing strategy
     * @param defaultMintUrl Default mint URL for token operations
     * @param voucherDiscountRate Default discount rate for voucher costs (fallback)
     * @param voucherPlatformFee Default platform fee for voucher costs (fallback)
     */
    public WalletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            String defaultMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee) {
        this(walletService, mintApi, voucherService, tokenCodec, tokenBackingCalculator, null, defaultMintUrl, voucherDiscountRate, voucherPlatformFee, null);
    }

    /**
     * Constructs an adapter with token backing calculator and mock payment service support.
     *
     * @param walletService WalletService for proof storage
     * @param mintApi MintApi for token operations
     * @param voucherService VoucherService for voucher operations
     * @param tokenCodec TokenCodec for encoding/decoding vouchers
     * @param tokenBackingCalculator Calculator for token amounts based on backing strategy
     * @param defaultMintUrl Default mint URL for token operations
     * @param voucherDiscountRate Default discount rate for voucher costs (fallback)
     * @param voucherPlatformFee Default platform fee for voucher costs (fallback)
     * @param mockPaymentService MockPaymentService for auto-confirming vouchers (may be null)
     */
    public WalletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            String defaultMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee,
            MockPaymentService mockPaymentService) {
        this(walletService, mintApi, voucherService, tokenCodec, tokenBackingCalculator, null, defaultMintUrl, voucherDiscountRate, voucherPlatformFee, mockPaymentService);
    }

    /**
     * Constructs an adapter with token backing calculator, identity key service, and mock payment service support.
     *
     * <p>The identity key service supplies the key used to sign issued and consolidated vouchers.</p>
     *
     * @param walletService WalletService for proof storage
     * @param mintApi MintApi for token operations
     * @param voucherService VoucherService for voucher operations
     * @param tokenCodec TokenCodec for encoding/decoding vouchers
     * @param tokenBackingCalculator Calculator for token amounts based on backing strategy
     * @param identityKeyService Identity key service for the wallet's signing key
     * @param defaultMintUrl Default mint URL for token operations
     * @param voucherDiscountRate Default discount rate for voucher costs (fallback)
     * @param voucherPlatformFee Default platform fee for voucher costs (fallback)
     * @param mockPaymentService MockPaymentService for auto-confirming vouchers (may be null)
     */
    public WalletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            IdentityKeyService identityKeyService,
            String defaultMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee,
            MockPaymentService mockPaymentService) {
        this(walletService, mintApi, voucherService, tokenCodec, tokenBackingCalculator, identityKeyService, defaultMintUrl, voucherDiscountRate, voucherPlatformFee, mockPaymentService, null);
    }

    /**
     * Constructs an adapter with all services, including swap support for voucher splits.
     *
     * <p>When a {@code mintSwapService} is provided, the voucher split calculator is built
     * with it and the default denomination, compatibility and sat amount helpers.</p>
     *
     * @param walletService WalletService for proof storage
     * @param mintApi MintApi for token operations
     * @param voucherService VoucherService for voucher operations
     * @param tokenCodec TokenCodec for encoding/decoding vouchers
     * @param tokenBackingCalculator Calculator for token amounts based on backing strategy
     * @param identityKeyService Identity key service for the wallet's signing key
     * @param defaultMintUrl Default mint URL for token operations
     * @param voucherDiscountRate Default discount rate for voucher costs (fallback)
     * @param voucherPlatformFee Default platform fee for voucher costs (fallback)
     * @param mockPaymentService MockPaymentService for auto-confirming vouchers (may be null)
     * @param mintSwapService Service for swap operations in voucher splits (may be null)
     */
    public WalletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            IdentityKeyService identityKeyService,
            String defaultMintUrl,
            double voucherDiscountRate,
            double voucherPlatformFee,
            MockPaymentService mockPaymentService,
            MintSwapService mintSwapService) {
        this.walletService = Objects.requireNonNull(walletService, "walletService");
        this.mintApi = Objects.requireNonNull(mintApi, "mintApi");
        this.voucherService = voucherService;
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
        this.tokenBackingCalculator = tokenBackingCalculator;
        this.identityKeyService = identityKeyService;
        this.signedVoucherCodec = new SignedVoucherCodec();
        this.voucherSplitCalculator = createVoucherSplitCalculator(tokenBackingCalculator, mintSwapService);
        this.voucherConsolidationCalculator = new VoucherConsolidationCalculator(signedVoucherCodec);
        this.defaultMintUrl = defaultMintUrl;
        this.voucherDiscountRate = voucherDiscountRate;
        this.voucherPlatformFee = voucherPlatformFee;
        this.mockPaymentService = mockPaymentService;
    }

    private VoucherSplitCalculator createVoucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            MintSwapService mintSwapService) {
        if (tokenBackingCalculator == null) {
            return null;
        }
        if (mintSwapService != null) {
            return new VoucherSplitCalculator(
                tokenBackingCalculator,
                signedVoucherCodec,
                new DefaultDenominationCalculator(),
                new DefaultProofCompatibilityValidator(signedVoucherCodec),
                new DefaultSatAmountCalculator(),
                mintSwapService
            );
        }
        return new VoucherSplitCalculator(
            tokenBackingCalculator,
            signedVoucherCodec
        );
    }

    @Override
    public BalanceResponse getBalance(String unit, String mintUrl) {
        LOGGER.debug("wallet_adapter get_balance unit={} mint_url={}", unit, mintUrl);

        Balance balance = walletService.balance();
        Map<String, Long> totals = balance.totalsByUnit();

        // Filter by unit if specified
        Map<String, Long> filteredTotals;
        if (unit != null && !unit.isBlank()) {
            filteredTotals = totals.containsKey(unit)
                ? Map.of(unit, totals.get(unit))
                : Map.of(unit, 0L);
        } else {
            filteredTotals = totals;
        }

        return BalanceResponse.builder()
            .balances(filteredTotals)
            .byMint(List.of())
            .totalProofs(0)
            .queriedAt(Instant.now())
            .build();
    }

    @Override
    public MintQuoteResponse createMintQuote(MintQuoteRequest request) {
        String mintUrl = (request.mintUrl() != null && !request.mintUrl().isBlank())
            ? request.mintUrl()
            : defaultMintUrl;

        LOGGER.info("wallet_adapter create_mint_quote amount={} unit={} mint_url={}",
                request.amount(), request.unit(), mintUrl);

        try {
            // Get real quote from mint
            MintApi.MintQuote mintQuote = mintApi.quoteMint(mintUrl, request.unit(), request.amount());

            // Extract payment request from raw JSON response
            String paymentRequest = null;
            int expirySeconds = 600; // Default 10 minutes

            if (mintQuote.rawJson() != null && !mintQuote.rawJson().isEmpty()) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readTree(mintQuote.rawJson());

                    if (jsonNode.has("request")) {
                        paymentRequest = jsonNode.get("request").asText();
                    }
                    if (jsonNode.has("expiry")) {
                        expirySeconds = jsonNode.get("expiry").asInt(600);
                    }
                } catch (Exception e) {
                    LOGGER.warn("wallet_adapter failed_to_parse_quote_json error={}", e.getMessage());
                }
            }

            Instant createdAt = Instant.now();

            // Use expiry value directly - check if it's already an epoch timestamp
            Instant expiresAt;
            long currentEpochSeconds = Instant.now().getEpochSecond();
            // If expiry is more than half of current epoch time, treat it as epoch timestamp
            if (expirySeconds > currentEpochSeconds / 2) {
                expiresAt = Instant.ofEpochSecond(expirySeconds);
            } else {
                // Treat as seconds offset from now
                expiresAt = createdAt.plusSeconds(expirySeconds);
            }

            // Store quote state
            MintQuoteState state = new MintQuoteState(
                mintQuote.quoteId(),
                request.amount(),
                request.unit(),
                mintUrl,
                "PENDING",
                createdAt,
                expiresAt
            );
            quoteRegistry.put(mintQuote.quoteId(), state);

            LOGGER.info("wallet_adapter mint_quote_created quote_id={} payment_request={} expires_at={}",
                    mintQuote.quoteId(), paymentRequest != null ? "present" : "null", expiresAt);

            return MintQuoteResponse.builder()
                .quoteId(mintQuote.quoteId())
                .paymentRequest(paymentRequest)
                .amount(request.amount())
                .faceValue(request.amount())
                .fee(0L)
                .unit(request.unit())
                .mintUrl(mintUrl)
                .state("PENDING")
                .expiresAt(expiresAt)
                .createdAt(createdAt)
                .build();
        } catch (Exception e) {
            LOGGER.error("wallet_adapter create_mint_quote_failed amount={} error={}",
                    request.amount(), e.getMessage(), e);
            throw new WalletOperationException("Failed to create mint quote: " + e.getMessage(), e);
        }
    }

    @Override
    public MintQuoteResponse getMintQuote(String quoteId) {
        LOGGER.debug("wallet_adapter get_mint_quote quote_id={}", quoteId);

        MintQuoteState state = quoteRegistry.get(quoteId);
        if (state == null) {
            throw new QuoteNotFoundException(quoteId);
        }

        return MintQuoteResponse.builder()
            .quoteId(state.quoteId())
            .paymentRequest("lnbc" + state.amount() + "n1...")
            .amount(state.amount())
            .unit(state.unit())
            .mintUrl(state.mintUrl())
            .state(state.status())
            .expiresAt(state.expiresAt())
            .createdAt(state.createdAt())
            .build();
    }

    @Override
    public MintTokensResponse mintTokens(String quoteId) {
        LOGGER.info("wallet_adapter mint_tokens quote_id={}", quoteId);

        MintQuoteState state = quoteRegistry.get(quoteId);
        if (state == null) {
            throw new QuoteNotFoundException(quoteId);
        }

        if (!"PAID".equalsIgnoreCase(state.status()) && !isMintQuotePaid(state)) {
            throw new QuoteNotPaidException(quoteId);
        }

        // Initialize wallet service
        initWalletService(state.mintUrl(), state.unit());

        // Mint tokens using wallet service
        walletService.mintWithQuote(quoteId, state.amount(), state.unit(), state.mintUrl());

        // Update quote status
        quoteRegistry.put(quoteId, new MintQuoteState(
            state.quoteId(), state.amount(), state.unit(), state.mintUrl(),
            "ISSUED", state.createdAt(), state.expiresAt()));

        return MintTokensResponse.builder()
            .amount(state.amount())
            .unit(state.unit())
            .mintUrl(state.mintUrl())
            .mintedAt(Instant.now())
            .build();
    }

    @Override
    public SendResponse send(SendRequest request) {
        LOGGER.info("wallet_adapter send amount={} unit={} method={} mint_url={}",
                request.amount(), request.unit(), request.method(), request.mintUrl());

        // Initialize wallet service
        initWalletService(request.mintUrl(), request.unit());

        if ("lightning".equalsIgnoreCase(request.method())) {
            return sendLightning(request);
        } else if ("p2pk".equalsIgnoreCase(request.method())) {
            return sendP2pk(request);
        } else {
            throw new WalletOperationException("Unsupported send method: " + request.method());
        }
    }

    private SendResponse sendLightning(SendRequest request) {
        if (request.invoice() == null || request.invoice().isBlank()) {
            throw new WalletOperationException("Lightning invoice is required for lightning method");
        }

        try {
            var lightningRequest = new SendService.SendLightningRequest(
                request.amount(),
                request.unit(),
                request.mintUrl(),
                request.invoice()
            );
            var result = walletService.sendLightning(lightningRequest);

            String status = result.isSuccess() ? "SUCCESS" : "FAILED";
            return SendResponse.builder()
                .status(status)
                .amount(request.amount())
                .unit(request.unit())
                .method("lightning")
                .sentAt(Instant.now())
                .message(result.message())
                .build();
        } catch (Exception e) {
            LOGGER.error("wallet_adapter send_lightning_failed amount={} error={}",
                    request.amount(), e.getMessage());
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    private SendResponse sendP2pk(SendRequest request) {
        try {
            // Prepare P2PK send (select proofs)
            var p2pkRequest = new SendService.P2pkSendRequest(
                request.amount(),
                request.unit(),
                request.mintUrl()
            );
            var preparedSend = walletService.prepareP2pkSend(p2pkRequest);

            // Commit the send (removes proofs from wallet)
            preparedSend.commit();

            // Encode proofs as token
            TokenEnvelope envelope = new TokenEnvelope(
                request.mintUrl(),
                request.unit(),
                preparedSend.proofs().stream()
                    .map(p -> new TokenEnvelope.TokenProof(
                        p.amount(),
                        p.cHex(),
                        p.secret(),
                        p.keysetId()
                    ))
                    .toList()
            );
            String token = tokenCodec.encode(envelope);

            return SendResponse.builder()
                .status("SUCCESS")
                .amount(preparedSend.totalAmount())
                .unit(request.unit())
                .method("p2pk")
                .token(token)
                .sentAt(Instant.now())
                .build();
        } catch (Exception e) {
            LOGGER.error("wallet_adapter send_p2pk_failed amount={} error={}",
                    request.amount(), e.getMessage());
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    @Override
    public TokenMetadataResponse getTokenMetadata(String token) {
        LOGGER.debug("wallet_adapter get_token_metadata token_preview={}", truncateToken(token));

        try {
            TokenEnvelope envelope = tokenCodec.decode(token);

            long totalAmount = envelope.proofs().stream()
                .mapToLong(TokenEnvelope.TokenProof::amount)
                .sum();

            // Extract memo from the underlying token
            String memo = null;
            try {
                TokenV4 tokenV4 = TokenV4.deserialize(token);
                memo = tokenV4.getMemo();
            } catch (Exception e) {
                LOGGER.debug("wallet_adapter token_metadata memo_extraction_failed error={}", e.getMessage());
                // memo stays null, which is acceptable
            }

            return new TokenMetadataResponse(
                envelope.mintUrl(),
                envelope.unit(),
                totalAmount,
                envelope.proofs().size(),
                memo
            );
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_adapter token_metadata_failed error={}", e.getMessage());
            throw new InvalidTokenException("Failed to decode token: " + e.getMessage());
        }
    }

    @Override
    public TokenValidateResponse validateToken(String token) {
        LOGGER.debug("wallet_adapter validate_token token_preview={}", truncateToken(token));

        try {
            TokenEnvelope envelope = tokenCodec.decode(token);
            String mintUrl = envelope.mintUrl();

            // Extract secrets from token proofs and convert to HashToCurveSecret
            List<HashToCurveSecret> hashToCurveSecrets = new ArrayList<>();
            for (TokenEnvelope.TokenProof proof : envelope.proofs()) {
                byte[] secretBytes = proof.secret();
                // Create RandomStringSecret from bytes and wrap in HashToCurveSecret
                hashToCurveSecrets.add(new HashToCurveSecret(RandomStringSecret.fromBytes(secretBytes)));
            }

            // Create request for mint state verification
            PostCheckStateRequest checkRequest = new PostCheckStateRequest(hashToCurveSecrets);

            // Call the actual mint's check endpoint
            PostCheckStateResponse checkResponse = mintApi.check(mintUrl, checkRequest);

            // Aggregate states from the mint's response
            List<TokenValidateResponse.ProofState> proofStates = new ArrayList<>();
            boolean hasSpent = false;
            boolean hasPending = false;

            if (checkResponse.getStates() != null) {
                for (PostCheckStateResponse.ResponseState state : checkResponse.getStates()) {
                    String y = state.getHashToCurveSecret() != null
                        ? state.getHashToCurveSecret().toString()
                        : null;
                    String stateStr = state.getState() != null ? state.getState() : "UNKNOWN";

                    proofStates.add(new TokenValidateResponse.ProofState(y, stateStr));

                    if ("SPENT".equals(stateStr)) {
                        hasSpent = true;
                    } else if ("PENDING".equals(stateStr)) {
                        hasPending = true;
                    }
                }
            }

            // Determine overall state
            String overallState;
            boolean valid;
            if (hasSpent) {
                overallState = "SPENT";
                valid = false;  // Spent tokens are not valid for further operations
            } else if (hasPending) {
                overallState = "PENDING";
                valid = true;   // Pending tokens may still be valid
            } else {
                overallState = "UNSPENT";
                valid = true;   // Unspent tokens are valid
            }

            LOGGER.info("wallet_adapter validate_token_completed mint_url={} proof_count={} state={} valid={}",
                    mintUrl, envelope.proofs().size(), overallState, valid);

            return new TokenValidateResponse(valid, overallState, proofStates);
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_adapter validate_token_decode_failed error={}", e.getMessage());
            throw new InvalidTokenException("Failed to decode token: " + e.getMessage());
        } catch (Exception e) {
            LOGGER.error("wallet_adapter validate_token_failed error={}", e.getMessage(), e);
            throw new WalletOperationException("Failed to validate token: " + e.getMessage(), e);
        }
    }

    @Override
    public ReceiveResponse receive(ReceiveRequest request) {
        LOGGER.info("wallet_adapter receive token_preview={}", truncateToken(request.token()));

        try {
            // Decode token
            TokenEnvelope envelope = tokenCodec.decode(request.token());
            String mintUrl = request.mintUrl() != null ? request.mintUrl() : envelope.mintUrl();

            // Initialize wallet service
            initWalletService(mintUrl, envelope.unit());

            // Convert token proofs to NewProof format
            List<NewProof> proofs = envelope.proofs().stream()
                .map(p -> new NewProof(p.amount(), p.cHex(), p.secret(), p.keysetId()))
                .toList();

            // Calculate total amount for logging
            long totalAmount = proofs.stream().mapToLong(NewProof::amount).sum();
            LOGGER.info("wallet_adapter receive_attempt mint_url={} unit={} proof_count={} total_amount={}",
                    mintUrl, envelope.unit(), proofs.size(), totalAmount);

            // Extract and validate SignedVoucher from token if present (supports both direct and NUT-10 formats)
            Optional<SignedVoucher> signedVoucherOpt = extractAndValidateSignedVoucher(envelope);

            // Log voucher info if present and validated
            signedVoucherOpt.ifPresent(sv -> {
                LOGGER.info("wallet_adapter receive_voucher_validated voucher_id={} issuer_id={} face_value={} backing_strategy={}",
                        sv.getSecret().getVoucherId(), sv.getSecret().getIssuerId(),
                        sv.getSecret().getFaceValue(), sv.getSecret().getBackingStrategy());
            });

            // Import proofs into wallet
            ReceiveService.ImportRequest importRequest = new ReceiveService.ImportRequest(
                mintUrl,
                envelope.unit(),
                proofs
            );
            var importResult = walletService.importProofs(importRequest);

            LOGGER.info("wallet_adapter receive_complete mint_url={} imported_count={} imported_amount={} duplicate_count={} fresh_proof_count={}",
                    mintUrl, importResult.importedCount(), importResult.importedAmount(),
                    importResult.duplicateCount(), importResult.freshProofs().size());

            // Create new token for fresh proofs (if any)
            String newToken = null;
            if (!importResult.freshProofs().isEmpty()) {
                TokenEnvelope freshEnvelope = new TokenEnvelope(
                    mintUrl,
                    envelope.unit(),
                    importResult.freshProofs().stream()
                        .map(p -> new TokenEnvelope.TokenProof(
                            p.amount(),
                            p.cHex(),
                            p.secret(),
                            p.keysetId()
                        ))
                        .toList()
                );
                newToken = tokenCodec.encode(freshEnvelope);
                LOGGER.info("wallet_adapter receive_new_token_created token_length={}", newToken.length());
            }

            return ReceiveResponse.builder()
                .amount(importResult.importedAmount())
                .unit(envelope.unit())
                .mintUrl(mintUrl)
                .importedCount(importResult.importedCount())
                .duplicateCount(importResult.duplicateCount())
                .receivedAt(Instant.now())
                .token(newToken)
                // Voucher metadata (null for legacy tokens)
                .faceValue(signedVoucherOpt.map(sv -> sv.getSecret().getFaceValue()).orElse(null))
                .faceUnit(signedVoucherOpt.map(sv -> sv.getSecret().getUnit()).orElse(null))
                .faceDecimals(signedVoucherOpt.map(sv -> sv.getSecret().getFaceDecimals()).orElse(null))
                .tokenAmount(importResult.importedAmount())
                .backingStrategy(signedVoucherOpt.map(sv -> sv.getSecret().getBackingStrategy()).orElse(null))
                .issuanceRatio(signedVoucherOpt.map(sv -> sv.getSecret().getIssuanceRatio()).orElse(null))
                .issuerId(signedVoucherOpt.map(sv -> sv.getSecret().getIssuerId()).orElse(null))
                .build();
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_adapter receive_failed_decode error={}", e.getMessage());
            throw new InvalidTokenException("Failed to decode token: " + e.getMessage());
        } catch (InvalidTokenException e) {
            // Re-throw InvalidTokenException as-is (preserves message for voucher validation errors)
            LOGGER.error("wallet_adapter receive_failed_validation error={}", e.getMessage());
            throw e;
        } catch (Exception e) {
            LOGGER.error("wallet_adapter receive_failed error={}", e.getMessage(), e);
            // Check if this is a "token already spent/removed" error
            String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (errorMsg.contains("spent") || errorMsg.contains("already")) {
                throw new WalletOperationException("Token has already been redeemed", e);
            }
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    /**
     * Extracts and validates a SignedVoucher from token proofs.
     * Supports both direct format (voucher bytes directly) and NUT-10 format (["VOUCHER", hex]).
     *
     * @param envelope The token envelope containing proofs
     * @return Optional containing the validated SignedVoucher, or empty if no voucher found
     * @throws InvalidTokenException if voucher signature verification fails or the voucher has expired
     */
    private Optional<SignedVoucher> extractAndValidateSignedVoucher(TokenEnvelope envelope) {
        if (envelope.proofs() == null || envelope.proofs().isEmpty()) {
            return Optional.empty();
        }

        int proofIndex = 0;
        for (var proof : envelope.proofs()) {
            byte[] secretBytes = proof.secret();

            LOGGER.info("wallet_adapter checking_proof_for_voucher proof_index={} amount={} secret_length={}",
                    proofIndex, proof.amount(), secretBytes != null ? secretBytes.length : 0);

            if (secretBytes == null || secretBytes.length == 0) {
                proofIndex++;
                continue;
            }

            String secretString = new String(secretBytes, StandardCharsets.UTF_8);
            LOGGER.debug("wallet_adapter proof_secret_string proof_index={} starts_with_bracket={} secret_preview={}",
                    proofIndex, secretString.startsWith("["),
                    secretString.length() > 60 ? secretString.substring(0, 60) + "..." : secretString);

            // Try direct format first (fast path) - voucher bytes directly in secret
            try {
                SignedVoucher signedVoucher = signedVoucherCodec.deserialize(secretBytes);

                // Successfully deserialized as direct format
                LOGGER.info("wallet_adapter found_direct_signed_voucher proof_index={}", proofIndex);
                return validateAndReturnVoucher(signedVoucher);
            } catch (IllegalArgumentException e) {
                // Not direct format - try NUT-10 format: ["VOUCHER", hexString]
                LOGGER.debug("wallet_adapter receive_proof_not_direct_voucher proof_index={} trying_nut10 reason={}",
                        proofIndex, e.getMessage());
            }

            // Try NUT-10 format parsing
            try {
                if (secretString.startsWith("[\"VOUCHER\"")) {
                    LOGGER.info("wallet_adapter detected_nut10_voucher_format proof_index={} secret_preview={}",
                            proofIndex, secretString.length() > 50 ? secretString.substring(0, 50) + "..." : secretString);

                    ObjectMapper mapper = new ObjectMapper();
                    List<?> secretList = mapper.readValue(secretString, List.class);

                    if (secretList.size() >= 2 && "VOUCHER".equals(secretList.get(0))) {
                        String hexData = String.valueOf(secretList.get(1));
                        LOGGER.debug("wallet_adapter nut10_hex_data proof_index={} hex_length={} hex_preview={}",
                                proofIndex, hexData.length(),
                                hexData.length() > 40 ? hexData.substring(0, 40) + "..." : hexData);

                        byte[] voucherData = HexFormat.of().parseHex(hexData);
                        LOGGER.info("wallet_adapter nut10_voucher_hex_decoded proof_index={} data_length={}",
                                proofIndex, voucherData.length);

                        SignedVoucher signedVoucher = signedVoucherCodec.deserialize(voucherData);
                        LOGGER.info("wallet_adapter found_nut10_signed_voucher proof_index={} voucher_id={}",
                                proofIndex, signedVoucher.getSecret().getVoucherId());
                        return validateAndReturnVoucher(signedVoucher);
                    }
                } else {
                    LOGGER.debug("wallet_adapter proof_not_voucher_format proof_index={} starts_with={}",
                            proofIndex, secretString.length() > 20 ? secretString.substring(0, 20) : secretString);
                }
            } catch (InvalidTokenException e) {
                // Voucher failed validation - re-throw immediately
                LOGGER.warn("wallet_adapter voucher_validation_failed proof_index={} error={}",
                        proofIndex, e.getMessage());
                throw e;
            } catch (Exception e2) {
                // Not NUT-10 format either - continue to next proof
                LOGGER.debug("wallet_adapter receive_proof_not_nut10_voucher proof_index={} error_type={} reason={}",
                        proofIndex, e2.getClass().getSimpleName(), e2.getMessage());
            }

            proofIndex++;
        }

        LOGGER.info("wallet_adapter receive_legacy_token no_signed_voucher_found checked_proofs={}", proofIndex);
        return Optional.empty();
    }

    private Optional<SignedVoucher> validateAndReturnVoucher(SignedVoucher signedVoucher) {
        String voucherId = signedVoucher.getSecret().getVoucherId().toString();
        var expiresAt = signedVoucher.getSecret().getExpiresAt();
        long now = Instant.now().getEpochSecond();

        LOGGER.info("wallet_adapter validating_voucher voucher_id={} expires_at={} current_time={} is_expired={}",
                voucherId, expiresAt, now, signedVoucher.isExpired());

        // Reject vouchers whose signature does not verify
        if (!signedVoucher.verify()) {
            LOGGER.warn("wallet_adapter receive_voucher_signature_invalid voucher_id={}", voucherId);
            throw new InvalidTokenException(
                "Voucher signature invalid. The voucher metadata may have been tampered with. " +
                "Please request a new voucher from the issuer.");
        }

        // Reject expired vouchers
        if (signedVoucher.isExpired()) {
            LOGGER.warn("wallet_adapter receive_voucher_expired voucher_id={} expires_at={} current_time={} diff_seconds={}",
                    voucherId, expiresAt, now, expiresAt != null ? (expiresAt - now) : null);
            throw new InvalidTokenException(
                "Voucher has expired at " + expiresAt + " (current: " + now + "). " +
                "Please request a new voucher from the issuer.");
        }

        LOGGER.info("wallet_adapter voucher_validation_passed voucher_id={}", voucherId);
        return Optional.of(signedVoucher);
    }

    @Override
    public MeltResponse melt(MeltRequest request) {
        LOGGER.info("wallet_adapter melt amount={} unit={} mint_url={}",
                request.amount(), request.unit(), request.mintUrl());

        // Initialize wallet service
        initWalletService(request.mintUrl(), request.unit());

        try {
            var meltContext = new MeltRequestContext(
                request.amount(),
                request.unit(),
                request.invoice(),
                request.mintUrl()
            );
            walletService.melt(meltContext);

            return MeltResponse.builder()
                .status("SUCCESS")
                .amount(request.amount())
                .unit(request.unit())
                .meltedAt(Instant.now())
                .build();
        } catch (Exception e) {
            LOGGER.error("wallet_adapter melt_failed amount={} error={}",
                    request.amount(), e.getMessage());
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    @Override
    public List<VoucherResponse> listVouchers(String status, int page, int pageSize) {
        LOGGER.debug("wallet_adapter list_vouchers status={} page={} page_size={}", status, page, pageSize);

        if (voucherService == null) {
            return List.of();
        }

        List<StoredVoucher> vouchers = voucherService.listVouchers();

        return vouchers.stream()
            .filter(v -> status == null || status.equalsIgnoreCase(v.status()))
            .skip((long)(page - 1) * pageSize)
            .limit(pageSize)
            .map(this::toVoucherResponse)
            .toList();
    }

    @Override
    public VoucherResponse createVoucher(CreateVoucherRequest request) {
        String effectiveUnit = request.getEffectiveUnit();

        LOGGER.info("wallet_adapter create_voucher amount={} unit={}", request.faceValue(), effectiveUnit);

        String mintUrl = (request.mintUrl() != null && !request.mintUrl().isBlank())
            ? request.mintUrl()
            : defaultMintUrl;

        // Try VoucherService first if available
        if (voucherService != null) {
            try {
                // Convert gateway BackingStrategy to domain BackingStrategy
                BackingStrategy domainStrategy = (request.backingStrategy() != null)
                    ? BackingStrategy.valueOf(request.backingStrategy().name())
                    : BackingStrategy.MINIMAL;

                var issueRequest = new VoucherService.IssueVoucherRequest(
                    request.faceValue(),
                    effectiveUnit,
                    mintUrl,
                    request.expiresInDays(),
                    request.memo(),
                    domainStrategy
                );
                var result = voucherService.issueAndBackup(issueRequest);

                return toVoucherResponseWithToken(result.voucher(), result.token());
            } catch (Exception e) {
                // If insufficient balance, fall back to direct voucher creation
                if (e.getMessage() != null && e.getMessage().contains("Insufficient balance")) {
                    LOGGER.info("wallet_adapter create_voucher insufficient_balance_fallback amount={} unit={} error={}",
                            request.faceValue(), request.unit(), e.getMessage());
                    return createVoucherDirect(request);
                }
                LOGGER.error("wallet_adapter create_voucher_failed error={}", e.getMessage());
                throw new WalletOperationException(e.getMessage(), e);
            }
        }

        // Fallback: Create voucher directly via wallet plugin (mint quote)
        return createVoucherDirect(request);
    }

    /**
     * Creates a voucher directly from a voucher mint quote. Used when no VoucherService is
     * configured or when it reports insufficient balance.
     *
     * <p>The token amount is taken from the merchant denomination config when present,
     * otherwise from the TokenBackingCalculator for the requested backing strategy,
     * otherwise a fixed fallback amount is used.</p>
     *
     * <p>The voucher is stored as pending and its token is minted on finalization.</p>
     *
     * @param request Voucher creation request (supports merchant denomination config)
     * @return Voucher response with PENDING status and payment info
     */
    private VoucherResponse createVoucherDirect(CreateVoucherRequest request) {
        String mintUrl = (request.mintUrl() != null && !request.mintUrl().isBlank())
            ? request.mintUrl()
            : defaultMintUrl;
        String faceUnit = request.faceUnit() != null ? request.faceUnit() : request.getEffectiveUnit();
        if (faceUnit == null) {
            faceUnit = "sat";
        }
        long faceValue = request.faceValue();
        int faceDecimals = request.getEffectiveFaceDecimals();

        // Backing strategy defaults to MINIMAL
        xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy backingStrategy =
            (request.backingStrategy() != null) ? request.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL;

        long tokenAmount;
        double issuanceRatio;  // The actual ratio used for conversion
        long cost;
        long platformFee;

        // Merchant-provided denomination config takes precedence
        if (request.hasMerchantDenominationConfig()) {
            // Backing sats come from the merchant denomination config
            tokenAmount = request.calculateBackingSatsFromMerchantConfig(faceValue);
            issuanceRatio = request.getMerchantIssuanceRatio();
            backingStrategy = xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.PROPORTIONAL; // Merchant config is always proportional

            if (tokenBackingCalculator != null) {
                cost = tokenBackingCalculator.calculateCost(tokenAmount);
                platformFee = tokenBackingCalculator.calculatePlatformFee(tokenAmount);
            } else {
                cost = tokenAmount;
                platformFee = 0;
            }

            LOGGER.info("wallet_adapter create_voucher_direct_merchant_config face_value={} face_unit={} denomination_cents={} token_amount={} issuance_ratio={} cost={} fee={}",
                    faceValue, faceUnit, request.denominationCents(), tokenAmount, issuanceRatio, cost, platformFee);
        } else if (tokenBackingCalculator != null) {
            // Use TokenBackingCalculator to compute token amount based on backing strategy
            tokenAmount = tokenBackingCalculator.calculateTokenAmount(backingStrategy, faceValue);
            issuanceRatio = tokenBackingCalculator.calculateIssuanceRatio(faceValue, tokenAmount);
            cost = tokenBackingCalculator.calculateCost(tokenAmount);
            platformFee = tokenBackingCalculator.calculatePlatformFee(tokenAmount);

            LOGGER.info("wallet_adapter create_voucher_direct face_value={} face_unit={} backing_strategy={} token_amount={} issuance_ratio={} cost={} fee={}",
                    faceValue, faceUnit, backingStrategy, tokenAmount, issuanceRatio, cost, platformFee);
        } else {
            // Fallback when no calculator is configured: fixed 10 sat backing
            tokenAmount = 10L;
            // issuanceRatio = faceValue / tokenAmount
            issuanceRatio = (double) faceValue / tokenAmount;
            cost = tokenAmount;
            platformFee = 0;

            LOGGER.info("wallet_adapter create_voucher_direct_fallback face_value={} unit={} backing_strategy={} token_amount={} (no calculator)",
                    faceValue, faceUnit, backingStrategy, tokenAmount);
        }

        try {
            // Request a voucher mint quote for the backing amount
            MintApi.MintQuote mintQuote = mintApi.quoteVoucherMint(mintUrl, "sat", tokenAmount);

            // Extract payment request from quote response
            String paymentRequest = null;
            Instant expiresAt = Instant.now().plusSeconds(600); // Default 10 min expiry

            if (mintQuote.rawJson() != null && !mintQuote.rawJson().isEmpty()) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readTree(mintQuote.rawJson());

                    if (jsonNode.has("request")) {
                        paymentRequest = jsonNode.get("request").asText();
                    }
                    if (jsonNode.has("expiry")) {
                        int expirySeconds = jsonNode.get("expiry").asInt(600);
                        if (expirySeconds > Instant.now().getEpochSecond() / 2) {
                            expiresAt = Instant.ofEpochSecond(expirySeconds);
                        } else {
                            expiresAt = Instant.now().plusSeconds(expirySeconds);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("wallet_adapter failed_to_parse_quote_json error={}", e.getMessage());
                }
            }

            // Extract payment hash from bolt11 invoice for lookups
            String paymentHash = Bolt11Utils.extractPaymentHash(paymentRequest);
            if (paymentHash != null) {
                LOGGER.debug("wallet_adapter extracted_payment_hash payment_hash={}", paymentHash);
            } else {
                LOGGER.debug("wallet_adapter payment_hash_extraction_failed using_quote_id_as_fallback quote_id={}",
                        mintQuote.quoteId());
            }

            // Generate voucher ID
            String voucherId = UUID.randomUUID().toString();
            Instant issuedAt = Instant.now();

            Instant voucherExpiresAt = null;
            if (request.expiresInDays() != null && request.expiresInDays() > 0) {
                voucherExpiresAt = issuedAt.plusSeconds(request.expiresInDays() * 24L * 3600L);
            }

            // Store pending voucher for later finalization
            PendingVoucher pending = new PendingVoucher(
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
                request.merchantMetadata(),
                paymentRequest,
                issuedAt,
                expiresAt,
                voucherExpiresAt,
                true  // isVoucherQuote - skip payment check for vouchers
            );
            pendingVouchers.put(voucherId, pending);

            // Initialize voucher payment state for payment correlation
            voucherPaymentRegistry.put(voucherId, VoucherPaymentState.pending(
                paymentRequest, paymentHash, mintQuote.quoteId(), cost, expiresAt));

            LOGGER.info("wallet_adapter voucher_pending voucher_id={} quote_id={} face_value={} token_amount={} cost={} fee={} backing_strategy={} payment_hash={}",
                    voucherId, mintQuote.quoteId(), faceValue, tokenAmount, cost, platformFee,
                    backingStrategy, paymentHash);

            // Schedule mock payment if enabled (for testing payment flows)
            if (mockPaymentService != null && mockPaymentService.isEnabled()) {
                String mockPaymentKey = paymentHash != null ? paymentHash : mintQuote.quoteId();
                LOGGER.info("wallet_adapter scheduling_mock_payment voucher_id={} mock_pay_key={} delay_ms={}",
                        voucherId, mockPaymentKey, MOCK_PAYMENT_DELAY_MS);
                mockPaymentService.scheduleMockPayment(voucherId, mockPaymentKey, MOCK_PAYMENT_DELAY_MS);
            }

            // Return PENDING status - token will be available after finalization
            var responseBuilder = VoucherResponse.builder()
                .voucherId(voucherId)
                .faceValue(faceValue)
                .faceUnit(faceUnit)
                .faceDecimals(faceDecimals)
                .displayFaceValue(formatFaceValue(faceValue, faceUnit, faceDecimals))
                .tokenAmount(tokenAmount)
                .tokenUnit("sat")
                .issuanceRatio(issuanceRatio)
                .cost(cost)
                .fee(platformFee)
                .issuerId(request.issuerId())
                .status("PENDING")
                .paymentState("PENDING")
                .paymentRequest(paymentRequest)
                .paymentHash(paymentHash)
                .quoteId(mintQuote.quoteId())
                .memo(request.memo())
                .merchantMetadata(request.merchantMetadata())
                .issuedAt(issuedAt)
                .expiresAt(expiresAt);
            responseBuilder.backingStrategy(backingStrategy != null ? backingStrategy : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL);
            return responseBuilder.build();

        } catch (Exception e) {
            LOGGER.error("wallet_adapter create_voucher_direct_failed error={}", e.getMessage(), e);
            throw new WalletOperationException("Failed to create voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Formats a face value with its unit for human-readable display.
     * Uses standard currency symbols for common units, and the unit code with trailing space for others.
     *
     * @param faceValue The numeric face value
     * @param faceUnit The unit code (EUR, USD, GBP, sat, etc.)
     * @param faceDecimals Decimal places for the value
     * @return Formatted display value (e.g., "$100.50", "100 sat")
     */
    private String formatFaceValue(long faceValue, String faceUnit, int faceDecimals) {
        if (faceDecimals == 0) {
            // Whole units - no decimal formatting
            return faceValue + " " + faceUnit;
        }

        // Convert to decimal value
        double value = faceValue / Math.pow(10, faceDecimals);

        // Use currency symbol for known units, unit + space for other units
        String symbol = switch (faceUnit.toUpperCase()) {
            case "EUR" -> "€";
            case "USD" -> "$";
            case "GBP" -> "£";
            default -> faceUnit + " ";  // e.g., "sat 1000.00"
        };

        return String.format("%s%.2f", symbol, value);
    }

    /**
     * Parses merchant metadata JSON string to Map for wallet storage.
     *
     * @param merchantMetadataJson JSON string of merchant metadata (may be null)
     * @return Parsed Map, or null if input is null/blank or cannot be parsed
     */
    private Map<String, Object> parseMerchantMetadata(String merchantMetadataJson) {
        if (merchantMetadataJson == null || merchantMetadataJson.isBlank()) {
            return null;
        }
        try {
            return JsonUtils.JSON_MAPPER.readValue(merchantMetadataJson, Map.class);
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter parse_merchant_metadata_failed error={}", e.getMessage());
            return null;
        }
    }

    /**
     * Pending voucher awaiting finalization.
     * The actual Cashu token is minted only when the voucher is finalized.
     */
    private record PendingVoucher(
        String voucherId,
        String quoteId,
        long faceValue,
        String faceUnit,
        int faceDecimals,
        xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy backingStrategy,
        long tokenAmount,
        double issuanceRatio,
        long cost,
        long platformFee,
        String mintUrl,
        String issuerId,
        String memo,
        Map<String, Object> merchantMetadata,
        String paymentRequest,
        Instant issuedAt,
        Instant expiresAt,
        Instant voucherExpiresAt,
        boolean isVoucherQuote  // True for vouchers (skip payment check), false for regular mint quotes
    ) {}

    // In-memory storage for pending vouchers keyed by voucherId
    private final Map<String, PendingVoucher> pendingVouchers = new ConcurrentHashMap<>();

    // In-memory storage for finalized vouchers keyed by voucherId
    // Stores the token after finalization
    private final Map<String, FinalizedVoucher> finalizedVouchers = new ConcurrentHashMap<>();

    // In-memory voucher payment tracking
    // Maps voucher ID to payment state
    private final Map<String, VoucherPaymentState> voucherPaymentRegistry = new ConcurrentHashMap<>();

    /** Mock payment delay in milliseconds for development/testing */
    private static final long MOCK_PAYMENT_DELAY_MS = 2000;

    /**
     * Finalized voucher with its minted Cashu token.
     */
    private record FinalizedVoucher(
        PendingVoucher original,
        String token,
        Instant finalizedAt
    ) {}

    @Override
    public Optional<VoucherResponse> getVoucher(String voucherId) {
        LOGGER.debug("wallet_adapter get_voucher voucher_id={}", voucherId);

        // Check finalized vouchers first (already have token)
        FinalizedVoucher finalized = finalizedVouchers.get(voucherId);
        if (finalized != null) {
            return Optional.of(toFinalizedVoucherResponse(finalized));
        }

        // Check pending vouchers (may be finalized now)
        PendingVoucher pending = pendingVouchers.get(voucherId);
        if (pending != null) {
            return Optional.of(getOrFinalizePendingVoucher(pending));
        }

        // Check VoucherService storage
        if (voucherService == null) {
            return Optional.empty();
        }

        return voucherService.getVoucher(voucherId)
            .map(this::toVoucherResponse);
    }

    /**
     * Converts a finalized voucher to response DTO.
     */
    private VoucherResponse toFinalizedVoucherResponse(FinalizedVoucher finalized) {
        PendingVoucher pending = finalized.original();
        xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy strategy =
            (pending.backingStrategy() != null) ? pending.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL;

        var responseBuilder = VoucherResponse.builder()
            .voucherId(pending.voucherId())
            .faceValue(pending.faceValue())
            .faceUnit(pending.faceUnit())
            .faceDecimals(pending.faceDecimals())
            .displayFaceValue(formatFaceValue(pending.faceValue(), pending.faceUnit(), pending.faceDecimals()))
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
            .expiresAt(pending.voucherExpiresAt())
            .token(finalized.token());
        responseBuilder.backingStrategy(pending.backingStrategy() != null ? pending.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL);
        return responseBuilder.build();
    }

    /**
     * Finalizes a pending voucher once its payment has been recorded as paid (voucher quotes)
     * or its mint quote is paid.
     * This performs lazy finalization on each getVoucher call.
     */
    private VoucherResponse getOrFinalizePendingVoucher(PendingVoucher pending) {
        try {
            boolean isPaid;
            if (pending.isVoucherQuote()) {
                // Voucher quotes are finalized once the payment registry records the payment
                VoucherPaymentState paymentState = voucherPaymentRegistry.get(pending.voucherId());
                isPaid = paymentState != null
                    && ("PAID".equals(paymentState.state()) || "CONFIRMED".equals(paymentState.state()));
                LOGGER.info("wallet_adapter voucher_quote_payment_check voucher_id={} quote_id={} paid={}",
                        pending.voucherId(), pending.quoteId(), isPaid);
            } else {
                // For regular mint quotes, check payment status normally
                isPaid = mintApi.mintQuotePaid(pending.mintUrl(), "sat", pending.quoteId());
            }

            if (isPaid) {
                // Payment received! Now mint the tokens
                return finalizePendingVoucher(pending);
            }

            // Still pending - return current status
            var responseBuilder = VoucherResponse.builder()
                .voucherId(pending.voucherId())
                .faceValue(pending.faceValue())
                .faceUnit(pending.faceUnit())
                .faceDecimals(pending.faceDecimals())
                .displayFaceValue(formatFaceValue(pending.faceValue(), pending.faceUnit(), pending.faceDecimals()))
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
                .expiresAt(pending.expiresAt());
            responseBuilder.backingStrategy(pending.backingStrategy() != null ? pending.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL);
            return responseBuilder.build();

        } catch (WalletOperationException e) {
            // A failed finalization may already have minted or committed proofs, so the caller
            // must learn of it rather than see the voucher as still pending
            throw e;
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter check_pending_voucher_failed voucher_id={} error={}",
                    pending.voucherId(), e.getMessage());
            // Return pending status when the payment check fails
            var responseBuilder = VoucherResponse.builder()
                .voucherId(pending.voucherId())
                .faceValue(pending.faceValue())
                .faceUnit(pending.faceUnit())
                .faceDecimals(pending.faceDecimals())
                .tokenAmount(pending.tokenAmount())
                .tokenUnit("sat")
                .issuanceRatio(pending.issuanceRatio())
                .cost(pending.cost())
                .fee(pending.platformFee())
                .status("PENDING")
                .paymentState("PENDING")
                .paymentRequest(pending.paymentRequest())
                .quoteId(pending.quoteId())
                .issuedAt(pending.issuedAt())
                .expiresAt(pending.expiresAt());
            responseBuilder.backingStrategy(pending.backingStrategy() != null ? pending.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL);
            return responseBuilder.build();
        }
    }

    /**
     * Mints the Cashu token for a pending voucher, embeds the signed voucher in its proofs and stores it.
     */
    private VoucherResponse finalizePendingVoucher(PendingVoucher pending) {
        LOGGER.info("wallet_adapter finalizing_voucher voucher_id={} quote_id={} token_amount={} is_voucher_quote={}",
                pending.voucherId(), pending.quoteId(), pending.tokenAmount(), pending.isVoucherQuote());

        try {
            if (identityKeyService == null) {
                throw new WalletOperationException("Voucher finalization failed. Reason: identity key service unavailable. Suggestion: configure identity key service.");
            }

            // Initialize wallet
            initWalletService(pending.mintUrl(), "sat");

            // Voucher quotes are minted without a payment check
            if (pending.isVoucherQuote()) {
                LOGGER.info("wallet_adapter minting_voucher_skip_payment_check voucher_id={} quote_id={}",
                        pending.voucherId(), pending.quoteId());
                walletService.mintWithQuoteSkipPaymentCheck(pending.quoteId(), pending.tokenAmount(), "sat", pending.mintUrl());
            } else {
                walletService.mintWithQuote(pending.quoteId(), pending.tokenAmount(), "sat", pending.mintUrl());
            }

            // Prepare P2PK send with exact amount
            var p2pkRequest = new SendService.P2pkSendRequest(
                pending.tokenAmount(),
                "sat",
                pending.mintUrl()
            );
            var preparedSend = walletService.prepareP2pkSend(p2pkRequest);
            preparedSend.commit();

            // Resolve backing strategy
            xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy strategy =
                (pending.backingStrategy() != null) ? pending.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL;

            // The identity key signs the voucher
            IdentityKey merchantKey = identityKeyService.loadOrCreate();
            String issuerPubkeyHex = merchantKey.publicKeyHex();
            String issuerPrivkeyHex = HexFormat.of().formatHex(merchantKey.privateKeyEncoded());

            // Use merchant-provided issuerId if present, otherwise fall back to pubkey
            String voucherIssuerId = pending.issuerId() != null ? pending.issuerId() : issuerPubkeyHex;

            // Build the voucher secret
            VoucherSecret voucherSecret = VoucherSecret.builder()
                .voucherId(UUID.fromString(pending.voucherId()))
                .issuerId(voucherIssuerId)  // Uses merchant-provided issuerId or pubkey as fallback
                .unit(pending.faceUnit())
                .faceValue(pending.faceValue())
                .expiresAt(pending.voucherExpiresAt() != null ? pending.voucherExpiresAt().getEpochSecond() : null)
                .memo(pending.memo())
                .backingStrategy(strategy.name())
                .issuanceRatio(pending.issuanceRatio())
                .faceDecimals(pending.faceDecimals())
                .build();

            // Sign the voucher with the identity private key
            SignedVoucher signedVoucher = VoucherSignatureService.createSigned(
                voucherSecret, issuerPrivkeyHex, issuerPubkeyHex);

            // Serialize the SignedVoucher to bytes for embedding in proofs
            byte[] signedVoucherBytes = signedVoucherCodec.serialize(signedVoucher);

            LOGGER.debug("wallet_adapter embedding_signed_voucher voucher_id={} backing_strategy={} issuance_ratio={} secret_bytes={}",
                    pending.voucherId(), strategy, pending.issuanceRatio(), signedVoucherBytes.length);

            // Swap proofs to obfuscate secrets AND embed signed voucher
            var swapRequest = new SendService.SwapWithCustomSecretRequest(
                preparedSend.proofs(),
                signedVoucherBytes,  // Embed signed voucher
                pending.mintUrl(),
                "sat"
            );

            List<ProofRecord> swappedProofs = walletService.swapWithCustomSecret(swapRequest);
            LOGGER.debug("wallet_adapter swapped_proofs_for_voucher voucher_id={} proof_count={}",
                    pending.voucherId(), swappedProofs.size());

            // Log swapped proof secrets
            for (int i = 0; i < swappedProofs.size(); i++) {
                ProofRecord proof = swappedProofs.get(i);
                String secretPreview = "(null)";
                if (proof.secret() != null) {
                    String secretText = new String(proof.secret(), StandardCharsets.UTF_8);
                    secretPreview = secretText.substring(0, Math.min(100, secretText.length()));
                }
                LOGGER.info("wallet_adapter swapped_proof_secret voucher_id={} proof_index={} amount={} secret_preview={}",
                        pending.voucherId(), i, proof.amount(), secretPreview);
            }

            // Encode as token
            TokenEnvelope envelope = new TokenEnvelope(
                pending.mintUrl(),
                "sat",
                swappedProofs.stream()
                    .map(p -> new TokenEnvelope.TokenProof(
                        p.amount(), p.cHex(), p.secret(), p.keysetId()))
                    .toList()
            );
            String token = tokenCodec.encode(envelope);

            // Store finalized voucher
            FinalizedVoucher finalized = new FinalizedVoucher(pending, token, Instant.now());
            finalizedVouchers.put(pending.voucherId(), finalized);
            pendingVouchers.remove(pending.voucherId());

            // Update voucher payment state to CONFIRMED
            voucherPaymentRegistry.put(pending.voucherId(),
                VoucherPaymentState.confirmed(null, pending.quoteId(), pending.cost()));

            LOGGER.info("wallet_adapter voucher_finalized voucher_id={} face_value={} token_amount={} backing_strategy={} token_length={}",
                    pending.voucherId(), pending.faceValue(), pending.tokenAmount(), pending.backingStrategy(), token.length());

            // Persist voucher to voucher service
            if (voucherService != null) {
                try {
                    // Convert Instant expiresAt to Unix timestamp for storage
                    Long expiresAtUnix = pending.voucherExpiresAt() != null
                        ? pending.voucherExpiresAt().getEpochSecond()
                        : null;

                    // Signature from the SignedVoucher, public key from the identity key
                    String signatureHex = HexFormat.of().formatHex(signedVoucher.getIssuerSignature());

                    // Use the strategy from pending voucher
                    BackingStrategy storedStrategy = (pending.backingStrategy() != null)
                        ? BackingStrategy.valueOf(pending.backingStrategy().name())
                        : BackingStrategy.MINIMAL;

                    // Use merchant-provided issuerId if present, otherwise fall back to the signing key pubkey
                    String persistIssuerId = pending.issuerId() != null
                        ? pending.issuerId()
                        : issuerPubkeyHex;

                    var storedVoucher = new StoredVoucher(
                        pending.voucherId(),
                        persistIssuerId,
                        pending.faceUnit(),  // face_value unit (EUR, USD, etc.)
                        pending.faceValue(),
                        pending.faceDecimals(),  // Decimal places for display formatting
                        expiresAtUnix,
                        pending.memo(),
                        storedStrategy,
                        pending.issuanceRatio(),
                        pending.merchantMetadata(),  // Store merchant-specific metadata
                        signatureHex,
                        issuerPubkeyHex,
                        pending.issuedAt(),
                        "issued",
                        token,
                        pending.tokenAmount(),
                        null,
                        null,
                        null
                    );
                    // Use tracked issuance: triggers ledger update
                    voucherService.importVoucher(storedVoucher, true);
                    LOGGER.info("wallet_adapter voucher_persisted_and_ledger_scheduled voucher_id={}", pending.voucherId());
                } catch (Exception e) {
                    LOGGER.warn("wallet_adapter voucher_persist_failed voucher_id={} error={}",
                            pending.voucherId(), e.getMessage());
                }
            }

            // Return full response with token
            var responseBuilder = VoucherResponse.builder()
                .voucherId(pending.voucherId())
                .faceValue(pending.faceValue())
                .faceUnit(pending.faceUnit())
                .faceDecimals(pending.faceDecimals())
                .displayFaceValue(formatFaceValue(pending.faceValue(), pending.faceUnit(), pending.faceDecimals()))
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
            responseBuilder.backingStrategy(pending.backingStrategy() != null ? pending.backingStrategy() : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL);
            return responseBuilder.build();

        } catch (Exception e) {
            LOGGER.error("wallet_adapter finalize_voucher_failed voucher_id={} error={}",
                    pending.voucherId(), e.getMessage(), e);
            throw new WalletOperationException("Failed to finalize voucher: " + e.getMessage(), e);
        }
    }

    @Override
    public VoucherResponse redeemVoucher(String voucherId, String redeemerId) {
        LOGGER.info("wallet_adapter redeem_voucher voucher_id={} redeemer_id={}", voucherId, redeemerId);

        if (voucherService == null) {
            throw new VoucherNotFoundException(voucherId);
        }

        try {
            // Mark as redeemed in storage
            var redeemRequest = new VoucherService.RedeemVoucherRequest(voucherId);
            voucherService.redeemVoucher(redeemRequest);

            // Fetch updated voucher
            StoredVoucher voucher = voucherService.getVoucher(voucherId)
                .orElseThrow(() -> new VoucherNotFoundException(voucherId));

            return toVoucherResponse(voucher);
        } catch (VoucherNotFoundException e) {
            throw e;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("not found")) {
                throw new VoucherNotFoundException(voucherId);
            }
            throw new VoucherNotRedeemableException(voucherId, e.getMessage());
        }
    }

    @Override
    public VoucherResponse revokeVoucher(String voucherId, String reason) {
        LOGGER.info("wallet_adapter revoke_voucher voucher_id={} reason={}", voucherId, reason);

        if (voucherService == null) {
            throw new VoucherNotFoundException(voucherId);
        }

        try {
            var revokeRequest = new VoucherService.RevokeVoucherRequest(voucherId,
                reason != null ? reason : "Revoked via API");
            voucherService.revokeVoucher(revokeRequest);

            // Fetch updated voucher
            StoredVoucher voucher = voucherService.getVoucher(voucherId)
                .orElseThrow(() -> new VoucherNotFoundException(voucherId));

            return toVoucherResponse(voucher);
        } catch (VoucherNotFoundException e) {
            throw e;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("not found")) {
                throw new VoucherNotFoundException(voucherId);
            }
            throw new VoucherNotRevocableException(voucherId, e.getMessage());
        }
    }

    @Override
    public PaymentStatusResponse getVoucherPaymentStatus(String voucherId) {
        LOGGER.debug("wallet_adapter get_voucher_payment_status voucher_id={}", voucherId);

        // Look up payment state in registry
        VoucherPaymentState paymentState = voucherPaymentRegistry.get(voucherId);

        if (paymentState != null) {
            // We have explicit payment state tracking
            return PaymentStatusResponse.builder()
                .voucherId(voucherId)
                .paymentState(paymentState.state())
                .paymentRequest(paymentState.paymentRequest())
                .paymentHash(paymentState.paymentHash())
                .quoteId(paymentState.quoteId())
                .amountSat(paymentState.amountSat())
                .expiresAt(paymentState.expiresAt())
                .paidAt(paymentState.paidAt())
                .errorMessage(paymentState.errorMessage())
                .build();
        }

        if (voucherService == null) {
            throw new VoucherNotFoundException(voucherId);
        }

        // Check if voucher exists in storage
        StoredVoucher voucher = voucherService.getVoucher(voucherId)
            .orElseThrow(() -> new VoucherNotFoundException(voucherId));

        // Fall back to deriving state from voucher status
        String derivedState = derivePaymentStateFromVoucherStatus(voucher.status());

        return PaymentStatusResponse.builder()
            .voucherId(voucherId)
            .paymentState(derivedState)
            .amountSat(voucher.tokenAmount() != null ? calculateVoucherCost(voucher.tokenAmount()) : null)
            .build();
    }

    @Override
    public VoucherSplitPreviewResponse previewVoucherSplit(VoucherSplitPreviewRequest request) {
        Objects.requireNonNull(request, "request");
        if (voucherSplitCalculator == null) {
            throw new WalletOperationException("Voucher split failed. Reason: backing calculator unavailable. Suggestion: enable backing strategy configuration.");
        }
        if (request.token() == null || request.token().isBlank()) {
            throw new InvalidTokenException("Voucher split failed. Reason: token is blank. Suggestion: provide a valid voucher token.");
        }
        if (request.sendFaceValue() == null || request.sendFaceValue() <= 0) {
            throw new InvalidTokenException("Voucher split failed. Reason: sendFaceValue must be positive. Suggestion: retry with a value greater than zero.");
        }

        var quote = voucherSplitCalculator.previewSplit(
            request.token(),
            request.sendFaceValue(),
            request.roundingMode()
        );

        var sendPortion = new VoucherSplitPreviewResponse.Portion(
            quote.sendFaceValue(),
            quote.sendTokenAmount(),
            formatFaceValue(quote.sendFaceValue(), quote.faceUnit(), quote.faceDecimals())
        );
        var keepPortion = new VoucherSplitPreviewResponse.Portion(
            quote.keepFaceValue(),
            quote.keepTokenAmount(),
            formatFaceValue(quote.keepFaceValue(), quote.faceUnit(), quote.faceDecimals())
        );

        LOGGER.info(
            "voucher_split_preview backing_strategy={} requested_face_value={} rounding_mode={} swap_required={} estimated_swap_fee={} result=success",
            quote.backingStrategy(),
            request.sendFaceValue(),
            quote.roundingModeUsed(),
            quote.swapRequired(),
            quote.estimatedSwapFee()
        );

        return VoucherSplitPreviewResponse.builder()
            .originalFaceValue(quote.originalFaceValue())
            .originalTokenAmount(quote.originalTokenAmount())
            .send(sendPortion)
            .keep(keepPortion)
            .backingStrategy(quote.backingStrategy())
            .roundingModeUsed(quote.roundingModeUsed())
            .roundingApplied(quote.roundingApplied())
            .roundingDeltaFaceValue(quote.roundingDeltaFaceValue())
            .swapRequired(quote.swapRequired())
            .estimatedSwapFee(quote.estimatedSwapFee())
            .swapReason(quote.swapRequiredReason())
            .isFullSend(quote.isFullSend())
            .build();
    }

    @Override
    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
        Objects.requireNonNull(request, "request");
        if (voucherSplitCalculator == null) {
            throw new WalletOperationException("Voucher split failed. Reason: backing calculator unavailable. Suggestion: enable backing strategy configuration.");
        }
        if (request.token() == null || request.token().isBlank()) {
            throw new InvalidTokenException("Voucher split failed. Reason: token is blank. Suggestion: provide a valid voucher token.");
        }
        if (request.sendFaceValue() == null || request.sendFaceValue() <= 0) {
            throw new InvalidTokenException("Voucher split failed. Reason: sendFaceValue must be positive. Suggestion: retry with a value greater than zero.");
        }

        // Execute the split
        var result = voucherSplitCalculator.applySplit(
            request.token(),
            request.sendFaceValue(),
            request.roundingMode(),
            request.memo(),
            request.isSwapAllowed()
        );

        LOGGER.info(
            "voucher_split_execute backing_strategy={} send_face_value={} rounding_mode={} swap_performed={} swap_fee={} result=success",
            result.backingStrategy(),
            result.sendFaceValue(),
            result.roundingModeUsed(),
            result.swapPerformed(),
            result.swapFeePaid()
        );

        // Record the split transaction if tracking is enabled
        if (splitTransactionTrackingEnabled && splitTransactionRecorder != null) {
            try {
                splitTransactionRecorder.recordSplit(
                    result.originalVoucherId(),
                    result.sendTokenAmount(),
                    result.keepTokenAmount(),
                    result.sendFaceValue(),
                    result.keepFaceValue(),
                    result.faceUnit(),
                    result.faceDecimals(),
                    result.issuerId(),
                    request.memo()
                );
                LOGGER.debug("voucher_split_execute transaction_recorded");
            } catch (Exception e) {
                LOGGER.warn("voucher_split_execute transaction_record_failed error={}", e.getMessage());
                // Continue with the response - transaction recording is best-effort
            }
        }

        return VoucherSplitResponse.builder()
            .sendToken(result.sendToken())
            .keepToken(result.keepToken())
            .sendFaceValue(result.sendFaceValue())
            .keepFaceValue(result.keepFaceValue())
            .sendTokenAmount(result.sendTokenAmount())
            .keepTokenAmount(result.keepTokenAmount())
            .sendDisplayFaceValue(formatFaceValue(result.sendFaceValue(), result.faceUnit(), result.faceDecimals()))
            .keepDisplayFaceValue(formatFaceValue(result.keepFaceValue(), result.faceUnit(), result.faceDecimals()))
            .backingStrategy(result.backingStrategy())
            .roundingModeUsed(result.roundingModeUsed())
            .roundingApplied(result.roundingApplied())
            .swapPerformed(result.swapPerformed())
            .swapFee(result.swapFeePaid())
            .isFullSend(result.isFullSend())
            .issuerId(result.issuerId())
            .faceUnit(result.faceUnit())
            .faceDecimals(result.faceDecimals())
            .build();
    }

    @Override
    public ConsolidateVouchersResponse consolidateVouchers(ConsolidateVouchersRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.tokens() == null || request.tokens().size() < 2) {
            throw new VoucherConsolidationException("Consolidation failed. Reason: at least 2 tokens required. Suggestion: provide multiple vouchers to consolidate.");
        }

        try {
            // 1. Get identity key for signing
            if (identityKeyService == null) {
                throw new WalletOperationException("Consolidation failed. Reason: identity key service unavailable. Suggestion: configure identity key service.");
            }
            IdentityKey identityKey = identityKeyService.loadOrCreate();
            String issuerPrivkeyHex = HexFormat.of().formatHex(identityKey.privateKeyEncoded());
            String issuerPubkeyHex = identityKey.publicKeyHex();

            // 2. Validate and extract data using calculator
            var consolidationResult = voucherConsolidationCalculator.applyConsolidation(
                request.tokens(),
                issuerPrivkeyHex,
                issuerPubkeyHex
            );

            // 3. Decode all input tokens to get proofs
            List<NewProof> allProofs = new ArrayList<>();
            String mintUrl = consolidationResult.mintUrl();
            String unit = "sat"; // Default unit for swap

            for (String tokenString : consolidationResult.tokenStrings()) {
                try {
                    TokenEnvelope envelope = tokenCodec.decode(tokenString);
                    List<NewProof> proofs = envelope.proofs().stream()
                        .map(p -> new NewProof(p.amount(), p.cHex(), p.secret(), p.keysetId()))
                        .toList();
                    allProofs.addAll(proofs);
                } catch (Exception e) {
                    LOGGER.warn("wallet_adapter consolidate_decode_failed token_preview={} error={}",
                        tokenString.substring(0, Math.min(20, tokenString.length())), e.getMessage());
                }
            }

            if (allProofs.isEmpty()) {
                throw new VoucherConsolidationException("Consolidation failed. Reason: no proofs could be decoded. Suggestion: verify tokens are valid.");
            }

            // 4. Initialize wallet service with correct mint
            initWalletService(mintUrl, unit);

            // 5. Convert NewProof to ProofRecord and swap with SignedVoucher embedded
            // Convert NewProof to ProofRecord (with placeholder id)
            List<ProofRecord> proofsToSwap = allProofs.stream()
                .map(p -> new ProofRecord(0, mintUrl, unit, p.amount(), p.cHex(), p.secret(), p.keysetId()))
                .toList();

            var swapRequest = new SendService.SwapWithCustomSecretRequest(
                proofsToSwap,
                consolidationResult.signedVoucherBytes(),
                mintUrl,
                unit
            );
            List<ProofRecord> swappedProofs = walletService.swapWithCustomSecret(swapRequest);

            LOGGER.info("wallet_adapter consolidate_vouchers voucher_id={} token_count={} swapped_proof_count={}",
                    consolidationResult.voucherId(), consolidationResult.tokenStrings().size(), swappedProofs.size());

            // 6. Encode as token
            TokenEnvelope envelope = new TokenEnvelope(
                consolidationResult.mintUrl(),
                "sat",
                swappedProofs.stream()
                    .map(p -> new TokenEnvelope.TokenProof(
                        p.amount(), p.cHex(), p.secret(), p.keysetId()))
                    .toList()
            );
            String consolidatedToken = tokenCodec.encode(envelope);

            // 7. Build response
            Instant expiresAt = consolidationResult.expiresAt() != null
                ? Instant.ofEpochSecond(consolidationResult.expiresAt())
                : null;

            return ConsolidateVouchersResponse.builder()
                .voucherId(consolidationResult.voucherId())
                .token(consolidatedToken)
                .faceValue(consolidationResult.totalFaceValue())
                .faceUnit(consolidationResult.faceUnit())
                .faceDecimals(consolidationResult.faceDecimals())
                .displayFaceValue(formatFaceValue(
                    consolidationResult.totalFaceValue(),
                    consolidationResult.faceUnit(),
                    consolidationResult.faceDecimals()
                ))
                .tokenAmount(consolidationResult.totalTokenAmount())
                .tokenUnit("sat")
                .issuanceRatio(consolidationResult.issuanceRatio())
                .backingStrategy(consolidationResult.backingStrategy())
                .issuerId(consolidationResult.issuerId())
                .issuerPublicKey(consolidationResult.issuerPublicKey())
                .expiresAt(expiresAt)
                .merchantMetadata(parseMerchantMetadata(consolidationResult.merchantMetadata()))
                .consolidatedCount(consolidationResult.consolidatedCount())
                .build();
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_adapter consolidate_failed_decode error={}", e.getMessage());
            throw new VoucherConsolidationException("Failed to encode consolidated token: " + e.getMessage(), e);
        } catch (VoucherConsolidationException | InvalidTokenException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("wallet_adapter consolidate_failed error={}", e.getMessage(), e);
            throw new VoucherConsolidationException("Consolidation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Derives a payment state from voucher status.
     * Used when no explicit payment state is tracked in the registry.
     */
    private String derivePaymentStateFromVoucherStatus(String voucherStatus) {
        if (voucherStatus == null) {
            return "PENDING";
        }
        return switch (voucherStatus.toUpperCase()) {
            case "ISSUED", "REDEEMED" -> "CONFIRMED";  // Token was minted, payment must have been received
            case "PENDING", "AWAITING_PAYMENT", "CREATED" -> "PENDING";
            case "EXPIRED" -> "EXPIRED";
            case "REVOKED" -> "FAILED";
            default -> "PENDING";
        };
    }

    /**
     * Updates the voucher payment state in the registry.
     * This should be called when payment events occur.
     *
     * @param voucherId The voucher ID
     * @param state The new payment state
     */
    public void updateVoucherPaymentState(String voucherId, VoucherPaymentState state) {
        LOGGER.info("wallet_adapter update_voucher_payment_state voucher_id={} state={}",
                voucherId, state.state());
        voucherPaymentRegistry.put(voucherId, state);
    }

    @Override
    public TransactionQueryResult listTransactions(TransactionFilter filter) {
        LOGGER.debug("wallet_adapter list_transactions filter={}", filter);

        // Stub: transaction query not yet implemented
        return new TransactionQueryResult(List.of(), 0, filter.limit(), filter.offset());
    }

    @Override
    public Optional<TransactionResponse> getTransaction(String transactionId) {
        LOGGER.debug("wallet_adapter get_transaction transaction_id={}", transactionId);

        // Stub: transaction query not yet implemented
        return Optional.empty();
    }

    @Override
    public String exportTransactions(String format, TransactionFilter filter) {
        LOGGER.info("wallet_adapter export_transactions format={}", format);

        // Stub: transaction export not yet implemented
        if ("json".equalsIgnoreCase(format)) {
            return "[]";
        }
        return "transaction_id,type,amount,unit,timestamp\n";
    }

    @Override
    public VoucherTransactionListResponse listVoucherTransactions(
            String txType,
            String voucherId,
            int limit,
            int offset) {
        LOGGER.debug("wallet_adapter list_voucher_transactions tx_type={} voucher_id={} limit={} offset={}",
                txType, voucherId, limit, offset);

        // Voucher transaction tracking not yet implemented
        List<VoucherTransactionResponse> transactions = List.of();
        int total = 0;

        return VoucherTransactionListResponse.of(transactions, total, limit, offset);
    }

    @Override
    public List<MintInfoResponse> listMints() {
        LOGGER.debug("wallet_adapter list_mints count={}", mintRegistry.size());
        return new ArrayList<>(mintRegistry.values());
    }

    @Override
    public MintInfoResponse addMint(AddMintRequest request) {
        LOGGER.info("wallet_adapter add_mint mint_url={}", request.mintUrl());

        if (mintRegistry.containsKey(request.mintUrl())) {
            throw new MintAlreadyConfiguredException(request.mintUrl());
        }

        // Mint info is built from the request only
        var mintInfo = MintInfoResponse.builder()
            .mintUrl(request.mintUrl())
            .name(request.alias())
            .supportedUnits(List.of(request.defaultUnit() != null ? request.defaultUnit() : "sat"))
            .build();

        mintRegistry.put(request.mintUrl(), mintInfo);
        return mintInfo;
    }

    @Override
    public Optional<MintInfoResponse> getMintInfo(String mintUrl) {
        LOGGER.debug("wallet_adapter get_mint_info mint_url={}", mintUrl);
        return Optional.ofNullable(mintRegistry.get(mintUrl));
    }

    @Override
    public void removeMint(String mintUrl) {
        LOGGER.info("wallet_adapter remove_mint mint_url={}", mintUrl);

        if (!mintRegistry.containsKey(mintUrl)) {
            throw new MintNotFoundException(mintUrl);
        }

        mintRegistry.remove(mintUrl);
    }

    // ============ Helper Methods ============

    private void initWalletService(String mintUrl, String unit) {
        var config = new WalletConfig(mintUrl, unit);
        walletService.init(config);
    }

    private boolean isMintQuotePaid(MintQuoteState state) {
        try {
            return mintApi.mintQuotePaid(state.mintUrl(), state.unit(), state.quoteId());
        } catch (Exception e) {
            LOGGER.warn("wallet_adapter mint_quote_paid_check_failed quote_id={} error={}",
                    state.quoteId(), e.getMessage());
            return false;
        }
    }

    private VoucherResponse toVoucherResponse(StoredVoucher voucher) {
        Instant expiresAt = voucher.expiresAt() != null
            ? Instant.ofEpochSecond(voucher.expiresAt())
            : null;

        long faceValue = voucher.faceValue();

        // Use stored tokenAmount if available, otherwise fallback to faceValue
        long tokenAmount = voucher.tokenAmount() != null ? voucher.tokenAmount() : faceValue;
        long cost = calculateVoucherCost(tokenAmount);
        long fee = tokenAmount - cost;

        // Convert domain BackingStrategy to gateway BackingStrategy
        xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy gatewayStrategy =
            (voucher.backingStrategy() != null)
                ? xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.valueOf(voucher.backingStrategy().name())
                : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL;

        // Stored vouchers are reported with confirmed payment
        return VoucherResponse.builder()
            .voucherId(voucher.voucherId())
            .faceValue(faceValue)
            .faceUnit(voucher.unit())
            .faceDecimals(voucher.faceDecimals())
            .displayFaceValue(formatFaceValue(faceValue, voucher.unit(), voucher.faceDecimals()))
            .tokenAmount(tokenAmount)
            .tokenUnit("sat")
            .issuanceRatio(voucher.issuanceRatio())
            .backingStrategy(gatewayStrategy)
            .cost(cost)
            .fee(fee)
            .issuerId(voucher.issuerId())
            .issuerPublicKey(voucher.issuerPublicKey())
            .status(voucher.status())
            .paymentState("CONFIRMED")
            .memo(voucher.memo())
            .merchantMetadata(voucher.merchantMetadata())
            .issuedAt(voucher.issuedAt())
            .expiresAt(expiresAt)
            .token(voucher.token())
            .build();
    }

    private long calculateVoucherCost(long faceValue) {
        // Cost = faceValue * (1 - discountRate) * (1 + platformFee)
        double baseCost = faceValue * (1.0 - voucherDiscountRate);
        double totalCost = baseCost * (1.0 + voucherPlatformFee);
        return Math.round(totalCost);
    }

    private VoucherResponse toVoucherResponseWithToken(StoredVoucher voucher, String token) {
        Instant expiresAt = voucher.expiresAt() != null
            ? Instant.ofEpochSecond(voucher.expiresAt())
            : null;

        long faceValue = voucher.faceValue();

        // Use stored tokenAmount if available, otherwise fallback to faceValue
        long tokenAmount = voucher.tokenAmount() != null ? voucher.tokenAmount() : faceValue;
        long cost = calculateVoucherCost(tokenAmount);
        long fee = tokenAmount - cost;

        // Convert domain BackingStrategy to gateway BackingStrategy
        xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy gatewayStrategy =
            (voucher.backingStrategy() != null)
                ? xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.valueOf(voucher.backingStrategy().name())
                : xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy.MINIMAL;

        // Issued vouchers are reported with confirmed payment
        return VoucherResponse.builder()
            .voucherId(voucher.voucherId())
            .faceValue(faceValue)
            .faceUnit(voucher.unit())
            .faceDecimals(voucher.faceDecimals())
            .displayFaceValue(formatFaceValue(faceValue, voucher.unit(), voucher.faceDecimals()))
            .tokenAmount(tokenAmount)
            .tokenUnit("sat")
            .issuanceRatio(voucher.issuanceRatio())
            .backingStrategy(gatewayStrategy)
            .cost(cost)
            .fee(fee)
            .issuerId(voucher.issuerId())
            .issuerPublicKey(voucher.issuerPublicKey())
            .status(voucher.status())
            .paymentState("CONFIRMED")
            .memo(voucher.memo())
            .merchantMetadata(voucher.merchantMetadata())
            .issuedAt(voucher.issuedAt())
            .expiresAt(expiresAt)
            .token(token)
            .build();
    }

    private String truncateToken(String token) {
        if (token == null) return "(null)";
        return token.length() <= 20 ? token : token.substring(0, 20) + "...";
    }

    // ==================== Voucher Split Transaction Tracking ====================

    /**
     * Callback interface for recording voucher split transactions.
     * This allows the adapter to delegate split tracking to an external component.
     *
     * <p>The callback is invoked after a successful voucher split execution,
     * passed the split result details for transaction logging.</p>
     */
    @FunctionalInterface
    public interface SplitTransactionRecorder {
        /**
         * Records a voucher split transaction.
         *
         * @param originalVoucherId The original voucher's ID before the split
         * @param sendTokenAmount Token amount allocated to the send portion
         * @param keepTokenAmount Token amount retained by voucher owner
         * @param sendFaceValue Face value of the send portion
         * @param keepFaceValue Face value of the kept portion
         * @param faceUnit Currency unit for face values
         * @param faceDecimals Decimal places for display formatting
         * @param issuerId Voucher issuer ID
         * @param memo Optional description
         */
        void recordSplit(
            String originalVoucherId,
            long sendTokenAmount,
            long keepTokenAmount,
            long sendFaceValue,
            long keepFaceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String memo
        );
    }

    /** Recorder for split transactions (optional - null if not configured) */
    private volatile SplitTransactionRecorder splitTransactionRecorder;

    /** Flag indicating if split transaction tracking is enabled */
    private volatile boolean splitTransactionTrackingEnabled = false;

    /**
     * Sets the split transaction recorder callback.
     * When set, successful voucher split operations will be recorded via this callback.
     *
     * @param recorder The recorder to use, or null to disable recording
     */
    public void setSplitTransactionRecorder(SplitTransactionRecorder recorder) {
        this.splitTransactionRecorder = recorder;
        LOGGER.info("wallet_adapter split_transaction_recorder_set recorder={}", recorder != null);
    }

    /**
     * Enables or disables split transaction tracking.
     * When disabled, splits will still execute but won't be recorded.
     *
     * @param enabled true to enable tracking, false to disable
     */
    public void setSplitTransactionTrackingEnabled(boolean enabled) {
        this.splitTransactionTrackingEnabled = enabled;
        LOGGER.info("wallet_adapter split_transaction_tracking_set enabled={}", enabled);
    }

    /**
     * Checks if split transaction tracking is enabled.
     *
     * @return true if tracking is enabled
     */
    public boolean isSplitTransactionTrackingEnabled() {
        return splitTransactionTrackingEnabled;
    }
}
