/*
 * Serves the WalletPort operations of a self-custodial wallet by delegating to one shared
 * H2WalletService and a MintApi client, and keeps mint quotes and configured mints in in-memory
 * maps. Mint quotes are fetched from the mint and held for up to 24 hours. A quote moves from
 * PENDING to PAID when a read finds its invoice paid, then to ISSUED once mintTokens has minted
 * it. Send, receive, melt and minting first re-initialise the wallet service for the request's
 * mint and unit, and any resulting proofs are encoded into tokens with TokenCodec. When a public
 * mint URL is configured, outgoing tokens carry it, and incoming or checked tokens that carry it
 * are routed to the internal default mint. Voucher creation, reads, payment status and issuance
 * limits go through an optional VoucherAdapter; the other voucher operations throw, and
 * transaction queries return empty results.
 */
package xyz.lanlevio.gateway.customer.wallet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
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
import xyz.lanlevio.gateway.api.service.voucher.VoucherValueCalculator;
import xyz.lanlevio.gateway.customer.adapter.VoucherAdapter;
import xyz.lanlevio.gateway.customer.voucher.SignedVoucherCodec;
import xyz.lanlevio.wallet.core.Balance;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.MeltRequestContext;
import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.SendService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.exception.PartialReceiptException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

public class JdbcWalletPort implements WalletPort {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcWalletPort.class);

    /**
     * Shared by every operation. initWalletService re-initialises it with the mint and unit of the
     * current request before send, receive, melt and mint calls, so its configuration follows the
     * latest such call.
     */
    private final H2WalletService walletService;
    private final MintApi mintApi;
    private final TokenCodec tokenCodec;
    private final String defaultMintUrl;
    /**
     * Externally reachable name of the default mint, null when either shorter constructor is used.
     * When set, it is stamped into outgoing tokens and mapped back to defaultMintUrl on incoming
     * ones.
     */
    private final String publicMintUrl;
    /**
     * Used only to read the request and expiry fields from a mint quote's raw JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final SignedVoucherCodec signedVoucherCodec = new SignedVoucherCodec();
    /**
     * Empty unless a voucher adapter is wired; voucher creation, reads, payment status and
     * issuance limits depend on it.
     */
    private final Optional<VoucherAdapter> voucherAdapter;

    @Override
    public Optional<PortalIssuanceLimitsResponse> issuanceLimits(String currency,
            int faceDecimals) {
        // An absent adapter, or an adapter with no limits for this currency and decimals, yields
        // Optional.empty(); otherwise the six limit fields are copied unchanged into the portal
        // response.
        return voucherAdapter.flatMap(adapter -> adapter.issuanceLimits(currency, faceDecimals))
                .map(limits -> new PortalIssuanceLimitsResponse(
                        limits.faceUnit(),
                        limits.maxSingleMinor(),
                        limits.maxTotalMinor(),
                        limits.maxSingleSats(),
                        limits.maxTotalSats(),
                        limits.maxCoupons()));
    }
    
    // In-memory registry for mint quotes (MVP - no DB persistence for quotes)
    private final ConcurrentMap<String, MintQuoteState> quoteRegistry = Caffeine.newBuilder()
            .maximumSize(100_000)
            .expireAfterWrite(Duration.ofHours(24))
            .<String, MintQuoteState>build().asMap();
    
    // In-memory registry for mints (self-custodial wallet doesn't have a mints table)
    private final ConcurrentMap<String, MintInfoResponse> mintRegistry = new ConcurrentHashMap<>();

    /**
     * Builds a port with no public mint URL and no voucher adapter. Tokens are then stamped with
     * the mint they were handled with, and every voucher call that needs the adapter throws
     * UnsupportedOperationException.
     */
    public JdbcWalletPort(H2WalletService walletService, MintApi mintApi, TokenCodec tokenCodec, String defaultMintUrl) {
        this(walletService, mintApi, tokenCodec, defaultMintUrl, null, Optional.empty());
    }

    /**
     * Like the four-argument form but with a voucher adapter; publicMintUrl stays null.
     */
    public JdbcWalletPort(H2WalletService walletService, MintApi mintApi, TokenCodec tokenCodec, String defaultMintUrl,
            Optional<VoucherAdapter> voucherAdapter) {
        this(walletService, mintApi, tokenCodec, defaultMintUrl, null, voucherAdapter);
    }

    /**
     * Stores collaborators as given. A null or blank publicMintUrl is treated as unset everywhere
     * it is read.
     */
    public JdbcWalletPort(H2WalletService walletService, MintApi mintApi, TokenCodec tokenCodec, String defaultMintUrl,
                          String publicMintUrl, Optional<VoucherAdapter> voucherAdapter) {
        this.walletService = walletService;
        this.mintApi = mintApi;
        this.tokenCodec = tokenCodec;
        this.defaultMintUrl = defaultMintUrl;
        this.publicMintUrl = publicMintUrl;
        this.voucherAdapter = voucherAdapter;
    }

    /**
     * Resolve which mint URL the wallet service should talk to.
     *
     * <p>A blank request falls back to {@code defaultMintUrl}. A loopback URL
     * is rewritten to {@code defaultMintUrl} when one is configured; any other
     * URL passes through unchanged.
     */
    private String resolveMintUrl(String requested) {
        // Null or blank requests use defaultMintUrl, which may itself be null.
        if (requested == null || requested.isBlank()) {
            return defaultMintUrl;
        }
        // A loopback URL refers to the caller's machine, not this one; route
        // to the configured default mint instead.
        String lower = requested.toLowerCase();
        boolean isClientLoopback =
                lower.contains("://localhost")
                || lower.contains("://127.0.0.1")
                || lower.contains("://[::1]")
                || lower.contains("://0.0.0.0");
        // With no usable default, a loopback URL is returned unchanged rather than dropped.
        if (isClientLoopback
                && defaultMintUrl != null && !defaultMintUrl.isBlank()) {
            LOGGER.debug("wallet_port mint_url_rewrite requested={} resolved={}",
                    requested, defaultMintUrl);
            return defaultMintUrl;
        }
        return requested;
    }

    private static String normalize(String url) {
        if (url == null) return "";
        String trimmed = url.trim();
        if (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    @Override
    public MintQuoteResponse createMintQuote(MintQuoteRequest request) {
        // Only this method passes the requested mint through resolveMintUrl. The resolved URL is
        // saved in the quote, so later polling and minting reach the same mint.
        String mintUrl = resolveMintUrl(request.mintUrl());
        LOGGER.info("wallet_port create_mint_quote amount={} unit={} mint_url={}", 
                request.amount(), request.unit(), mintUrl);
        try {
            MintApi.MintQuote mintQuote = mintApi.quoteMint(mintUrl, request.unit(), request.amount());
            
            String paymentRequest = null;
            // Stays 600 seconds when the quote has no raw JSON, no expiry field or a non-numeric
            // expiry. JSON that fails to parse is only logged, and the quote still succeeds
            // without a payment request.
            int expirySeconds = 600;
            if (mintQuote.rawJson() != null && !mintQuote.rawJson().isEmpty()) {
                try {
                    JsonNode node = objectMapper.readTree(mintQuote.rawJson());
                    if (node.has("request")) {
                        paymentRequest = node.get("request").asText();
                    }
                    if (node.has("expiry")) {
                        expirySeconds = node.get("expiry").asInt(600);
                    }
                } catch (Exception e) {
                    LOGGER.warn("wallet_port mint_quote failed_to_parse_quote_json error={}", e.getMessage());
                }
            }
            
            Instant createdAt = Instant.now();
            Instant expiresAt;
            // The expiry value may be relative seconds or an absolute epoch second; values above
            // half the current epoch second are taken as absolute. For example, with a clock at
            // 1,000,000,000 the threshold is 500,000,000, so 600 becomes createdAt plus ten
            // minutes, while 1,000,000,600 is used as the instant itself.
            if (expirySeconds > Instant.now().getEpochSecond() / 2) {
                expiresAt = Instant.ofEpochSecond(expirySeconds);
            } else {
                expiresAt = createdAt.plusSeconds(expirySeconds);
            }
            
            // Store quote state for later minting
            MintQuoteState state = new MintQuoteState(
                mintQuote.quoteId(),
                request.amount(),
                request.unit(),
                mintUrl,
                "PENDING",
                createdAt,
                expiresAt,
                paymentRequest
            );
            // Keyed by the mint's own quote id, so a later quote with the same id replaces this
            // entry. Entries drop out 24 hours after their last write or when 100,000 are held,
            // after which lookups throw QuoteNotFoundException.
            quoteRegistry.put(mintQuote.quoteId(), state);
            
            LOGGER.info("wallet_port mint_quote_created quote_id={} payment_request={} expires_at={}", 
                mintQuote.quoteId(), paymentRequest != null ? "present" : "null", expiresAt);
            
            // fee is always reported as 0, and faceValue mirrors the requested amount.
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
            // Any failure here, from the quote call, the clock math or the registry, is wrapped in
            // WalletOperationException with the cause kept.
            LOGGER.error("wallet_port create_mint_quote_failed amount={} error={}", 
                    request.amount(), e.getMessage(), e);
            throw new WalletOperationException("Failed to create mint quote: " + e.getMessage(), e);
        }
    }

    @Override
    public MintQuoteResponse getMintQuote(String quoteId) {
        LOGGER.debug("wallet_port get_mint_quote quote_id={}", quoteId);
        // Polls the mint while the quote is still PENDING, so merely reading a quote can move it
        // to PAID.
        MintQuoteState state = refreshPaidState(quoteId);
        return MintQuoteResponse.builder()
                .quoteId(state.quoteId())
                .paymentRequest(state.paymentRequest())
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
        LOGGER.info("wallet_port mint_tokens quote_id={}", quoteId);
        MintQuoteState state = refreshPaidState(quoteId);
        // A quote already minted is ISSUED, not PAID, so a second call for the same id throws
        // QuoteNotPaidException before mintWithQuote runs again.
        if (!"PAID".equalsIgnoreCase(state.status())) {
            throw new QuoteNotPaidException(quoteId);
        }
        
        // Initialize wallet service with mint config
        initWalletService(state.mintUrl(), state.unit());
        
        // Mint tokens using wallet service
        walletService.mintWithQuote(quoteId, state.amount(), state.unit(), state.mintUrl());
        
        // Update quote status
        quoteRegistry.put(quoteId, new MintQuoteState(
            state.quoteId(),
            state.amount(),
            state.unit(),
            state.mintUrl(),
            "ISSUED",
            state.createdAt(),
            state.expiresAt(),
            state.paymentRequest()
        ));
        
        // If mintWithQuote throws, the status update above never runs and the quote stays PAID, so
        // the call can be repeated. The response uses the stored amount and a fresh timestamp;
        // nothing returned by the mint call is read.
        return MintTokensResponse.builder()
                .amount(state.amount())
                .unit(state.unit())
                .mintUrl(state.mintUrl())
                .mintedAt(Instant.now())
                .build();
    }

    /**
     * Internal method - marks a quote as PAID.
     */
    void markQuotePaid(String quoteId) {
        // Replaces the entry with a copy whose status is PAID and whose other fields are kept;
        // unknown ids throw QuoteNotFoundException. It is package-private and does not itself ask
        // the mint.
        MintQuoteState state = quoteRegistry.get(quoteId);
        if (state == null) {
            throw new QuoteNotFoundException(quoteId);
        }
        quoteRegistry.put(quoteId, new MintQuoteState(
            state.quoteId(),
            state.amount(),
            state.unit(),
            state.mintUrl(),
            "PAID",
            state.createdAt(),
            state.expiresAt(),
            state.paymentRequest()
        ));
    }

    /** The registered quote, marked PAID once the mint reports its invoice paid. */
    private MintQuoteState refreshPaidState(String quoteId) {
        // Only a PENDING quote triggers a network check; PAID and ISSUED quotes are returned as
        // stored.
        MintQuoteState state = quoteRegistry.get(quoteId);
        if (state == null) {
            throw new QuoteNotFoundException(quoteId);
        }
        if ("PENDING".equals(state.status()) && mintApi.mintQuotePaid(state.mintUrl(), state.unit(), quoteId)) {
            markQuotePaid(quoteId);
            // Re-read so the returned record carries the new PAID status rather than the stale
            // PENDING copy.
            state = quoteRegistry.get(quoteId);
        }
        return state;
    }

    private void initWalletService(String mintUrl, String unit) {
        // publicMintUrl, when set, becomes the URL the wallet config advertises; otherwise the
        // mint being contacted is used for both.
        String effectivePublicUrl = publicMintUrl != null && !publicMintUrl.isBlank() ? publicMintUrl : mintUrl;
        WalletConfig config = new WalletConfig(mintUrl, unit, effectivePublicUrl);
        walletService.init(config);
    }

    /**
     * Immutable snapshot of one quote. Status moves PENDING, then PAID, then ISSUED, each time by
     * putting a whole new record into quoteRegistry.
     */
    private record MintQuoteState(
        String quoteId,
        long amount,
        String unit,
        String mintUrl,
        String status,
        Instant createdAt,
        Instant expiresAt,
        String paymentRequest
    ) {}

    @Override
    public BalanceResponse getBalance(String unit, String mintUrl) {
        LOGGER.debug("wallet_port get_balance unit={} mint_url={}", unit, mintUrl);
        // The mintUrl argument is only logged; totals come from the whole wallet balance.
        Balance balance = walletService.balance();
        
        // Filter by unit if specified
        Map<String, Long> totals = balance.totalsByUnit();
        if (unit != null && !unit.isBlank()) {
            // A requested unit with no holdings is still reported, as 0, so the map always
            // contains the asked-for unit. A null or blank unit returns every total.
            totals = totals.containsKey(unit) ? Map.of(unit, totals.get(unit)) : Map.of(unit, 0L);
        }
        
        // byMint is always empty and totalProofs always 0, whatever the wallet holds.
        return BalanceResponse.builder()
                .balances(totals)
                .byMint(List.of())
                .totalProofs(0)
                .queriedAt(Instant.now())
                .build();
    }

    @Override
    public SendResponse send(SendRequest request) {
        LOGGER.info("wallet_port send amount={} unit={} method={} mint_url={}", 
            request.amount(), request.unit(), request.method(), request.mintUrl());
        
        // Initialize wallet service with mint config
        initWalletService(request.mintUrl(), request.unit());
        
        // The wallet service is initialised before the method is checked, so even an unsupported
        // method runs initWalletService first. Method names match case-insensitively.
        if ("lightning".equalsIgnoreCase(request.method())) {
            return sendLightning(request);
        } else if ("p2pk".equalsIgnoreCase(request.method())) {
            return sendP2pk(request);
        } else {
            throw new WalletOperationException("Unsupported send method: " + request.method());
        }
    }

    private SendResponse sendLightning(SendRequest request) {
        // This check sits outside the try block, so the missing-invoice exception reaches the
        // caller without the wrapping applied below.
        if (request.invoice() == null || request.invoice().isBlank()) {
            throw new WalletOperationException("Lightning invoice is required for lightning method");
        }
        
        try {
            SendService.SendLightningRequest lightningRequest = new SendService.SendLightningRequest(
                request.amount(),
                request.unit(),
                request.mintUrl(),
                request.invoice()
            );
            
            SendService.SendLightningResult result = walletService.sendLightning(lightningRequest);
            
            // A result that is not successful becomes a FAILED response rather than an exception;
            // only thrown errors are wrapped.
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
            LOGGER.error("wallet_port send_lightning_failed amount={} error={}", request.amount(), e.getMessage());
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    private SendResponse sendP2pk(SendRequest request) {
        try {
            // amount is unboxed here, so a null amount fails inside the try and surfaces as
            // WalletOperationException.
            SendService.P2pkSendRequest p2pkRequest = new SendService.P2pkSendRequest(
                request.amount().longValue(),
                request.unit(),
                request.mintUrl()
            );
            
            // Prepare the send and commit it
            SendService.PreparedP2pkSend prepared = walletService.prepareP2pkSend(p2pkRequest);
            prepared.commit(false);
            
            // Stamp publicMintUrl when configured, otherwise the requested mint URL
            String stampUrl = publicMintUrl != null && !publicMintUrl.isBlank() ? publicMintUrl : request.mintUrl();
            // Each proof keeps its DLEQ data, with the blinding factor, only when both dleqE and
            // dleqS are present; otherwise the four-field TokenProof is used.
            TokenEnvelope envelope = new TokenEnvelope(
                stampUrl,
                request.unit(),
                prepared.proofs().stream()
                    .map(p -> p.dleqE() != null && p.dleqS() != null
                        ? new TokenEnvelope.TokenProof(
                            p.amount(), p.cHex(), p.secret(), p.keysetId(),
                            new TokenEnvelope.DLEQData(
                                p.dleqE(), p.dleqS(), p.blindingFactor()))
                        : new TokenEnvelope.TokenProof(
                            p.amount(), p.cHex(), p.secret(), p.keysetId()))
                    .toList()
            );
            String token = tokenCodec.encode(envelope);
            
            // Encode change token if there was excess (change)
            String changeToken = null;
            Long changeTokenAmount = null;
            
            List<ProofRecord> changeProofs = prepared.changeProofs();
            // Change proofs get a separate token only when there are some; otherwise changeToken
            // and changeTokenAmount stay null. For example, change proofs of 2 and 8 give
            // changeTokenAmount 10.
            if (changeProofs != null && !changeProofs.isEmpty()) {
                TokenEnvelope changeEnvelope = new TokenEnvelope(
                    stampUrl,
                    request.unit(),
                    changeProofs.stream()
                        .map(p -> p.dleqE() != null && p.dleqS() != null
                            ? new TokenEnvelope.TokenProof(
                                p.amount(), p.cHex(), p.secret(), p.keysetId(),
                                new TokenEnvelope.DLEQData(
                                    p.dleqE(), p.dleqS(), p.blindingFactor()))
                            : new TokenEnvelope.TokenProof(
                                p.amount(), p.cHex(), p.secret(), p.keysetId()))
                        .toList()
                );
                changeToken = tokenCodec.encode(changeEnvelope);
                changeTokenAmount = changeProofs.stream()
                    .mapToLong(ProofRecord::amount)
                    .sum();
            }
            
            // amount comes from prepared.totalAmount(), not from the request.
            return SendResponse.builder()
                    .status("SUCCESS")
                    .amount(prepared.totalAmount())
                    .unit(request.unit())
                    .method("p2pk")
                    .token(token)
                    .sentAt(Instant.now())
                    .changeToken(changeToken)
                    .changeTokenAmount(changeTokenAmount)
                    .build();
        } catch (Exception e) {
            LOGGER.error("wallet_port send_p2pk_failed amount={} error={}", request.amount(), e.getMessage());
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    @Override
    public TokenMetadataResponse getTokenMetadata(String token) {
        LOGGER.debug("wallet_port get_token_metadata token_preview={}", truncateToken(token));
        try {
            // Decoding through tokenCodec decides success; only TokenDecodingException is mapped
            // to InvalidTokenException.
            var envelope = tokenCodec.decode(token);
            // The total is the sum of proof amounts; for example, proofs of 1, 4 and 16 give 21.
            var totalAmount = envelope.proofs().stream()
                    .mapToLong(p -> p.amount())
                    .sum();
            String memo = null;
            try {
                // The memo comes from a second, separate TokenV4 parse. If that parse fails, the
                // metadata is still returned with a null memo.
                TokenV4 tokenV4 = TokenV4.deserialize(token);
                memo = tokenV4.getMemo();
            } catch (Exception e) {
                LOGGER.debug("wallet_port token_metadata memo_extraction_failed error={}", e.getMessage());
            }
            return new TokenMetadataResponse(
                    envelope.mintUrl(),
                    envelope.unit(),
                    totalAmount,
                    envelope.proofs().size(),
                    memo
            );
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_port token_metadata_failed error={}", e.getMessage());
            throw new InvalidTokenException("Failed to decode token: " + e.getMessage());
        }
    }

    @Override
    public TokenValidateResponse validateToken(String token) {
        LOGGER.debug("wallet_port validate_token token_preview={}", truncateToken(token));
        try {
            var envelope = tokenCodec.decode(token);
            String mintUrl = envelope.mintUrl();

            List<HashToCurveSecret> hashToCurveSecrets = new ArrayList<>();
            for (var proof : envelope.proofs()) {
                // One entry per proof, in token order, is sent to the mint's check-state call.
                hashToCurveSecrets.add(ProofY.of(proof.secret()));
            }

            // Tokens stamped with publicMintUrl are checked against the
            // internal defaultMintUrl instead.
            String checkUrl = mintUrl;
            // The comparison goes through normalize, so a trailing slash or surrounding spaces do
            // not defeat the match.
            if (publicMintUrl != null && !publicMintUrl.isBlank()
                    && normalize(mintUrl).equals(normalize(publicMintUrl))) {
                checkUrl = defaultMintUrl;
            }
            PostCheckStateRequest checkRequest = new PostCheckStateRequest(hashToCurveSecrets);
            PostCheckStateResponse checkResponse = mintApi.check(checkUrl, checkRequest);

            List<TokenValidateResponse.ProofState> proofStates = new ArrayList<>();
            boolean hasSpent = false;
            boolean hasPending = false;

            // A null state list leaves both flags false and yields an empty, valid UNSPENT result.
            if (checkResponse.getStates() != null) {
                for (PostCheckStateResponse.ResponseState state : checkResponse.getStates()) {
                    String y = state.getHashToCurveSecret() != null 
                            ? state.getHashToCurveSecret().toString() : null;
                    // A missing state is recorded as UNKNOWN and counts as neither spent nor
                    // pending.
                    String stateStr = state.getState() != null ? state.getState() : "UNKNOWN";
                    
                    proofStates.add(new TokenValidateResponse.ProofState(y, stateStr));

                    if ("SPENT".equals(stateStr)) {
                        hasSpent = true;
                    } else if ("PENDING".equals(stateStr)) {
                        hasPending = true;
                    }
                }
            }

            String overallState;
            boolean valid;
            // SPENT outranks PENDING: one spent proof makes the whole token invalid, while pending
            // proofs still leave it valid. For example, states UNSPENT, PENDING, SPENT give SPENT
            // and false, and UNSPENT, PENDING give PENDING and true.
            if (hasSpent) {
                overallState = "SPENT";
                valid = false;
            } else if (hasPending) {
                overallState = "PENDING";
                valid = true;
            } else {
                overallState = "UNSPENT";
                valid = true;
            }

            LOGGER.info("wallet_port validate_token_completed mint_url={} proof_count={} state={} valid={}", 
                mintUrl, envelope.proofs().size(), overallState, valid);

            return new TokenValidateResponse(
                    valid,
                    overallState,
                    proofStates
            );
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_port validate_token_decode_failed error={}", e.getMessage());
            throw new InvalidTokenException("Failed to decode token: " + e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as the mint check call throwing, becomes
            // WalletOperationException.
            LOGGER.error("wallet_port validate_token_failed error={}", e.getMessage(), e);
            throw new WalletOperationException("Failed to validate token: " + e.getMessage(), e);
        }
    }

    @Override
    public ReceiveResponse receive(ReceiveRequest request) {
        LOGGER.info("wallet_port receive token_preview={}", truncateToken(request.token()));
        try {
            var envelope = tokenCodec.decode(request.token());
            // An explicit mint URL in the request takes precedence over the one stamped in the
            // token.
            String mintUrl = request.mintUrl() != null ? request.mintUrl() : envelope.mintUrl();

            // Unhairpin: a mint URL equal to publicMintUrl is replaced by the
            // internal defaultMintUrl.
            if (publicMintUrl != null && !publicMintUrl.isBlank()
                    && normalize(mintUrl).equals(normalize(publicMintUrl))) {
                LOGGER.debug("wallet_port receive_unhairpin public_mint_url={} internal_mint_url={}",
                        publicMintUrl, defaultMintUrl);
                mintUrl = defaultMintUrl;
            }
            
            // Initialize wallet service with mint config
            initWalletService(mintUrl, envelope.unit());
            
            // Import proofs from the token into the wallet
            List<NewProof> proofs = envelope.proofs().stream()
                    .map(p -> new NewProof(
                            p.amount(),
                            p.cHex(),
                            p.secret(),
                            p.keysetId()
                    ))
                    .toList();

            long totalAmount = proofs.stream().mapToLong(NewProof::amount).sum();
            // Voucher checks run before importProofs, so a voucher that fails its signature check
            // or has expired raises InvalidTokenException before any proof is imported. Tokens
            // without a voucher secret give null and proceed.
            var voucherMetadata = inspectVoucherReceiveMetadata(request.token());
            LOGGER.info("wallet_port receive_attempt mint_url={} unit={} proof_count={} total_amount={}",
                    mintUrl, envelope.unit(), proofs.size(), totalAmount);

            var importRequest = new ReceiveService.ImportRequest(
                    mintUrl,
                    envelope.unit(),
                    proofs
            );
            
            // Duplicates are counted separately, and importedAmount excludes them; that amount
            // drives the response amounts and the voucher face value.
            var result = walletService.importProofs(importRequest);
            LOGGER.info("wallet_port receive_complete mint_url={} imported_count={} imported_amount={} duplicate_count={} fresh_proof_count={}",
                    mintUrl, result.importedCount(), result.importedAmount(), result.duplicateCount(), result.freshProofs().size());

            // The voucher face value is recomputed from the amount actually imported, not from the
            // token's total.
            var receivedVoucherMetadata = voucherMetadata == null
                    ? null
                    : voucherMetadata.withCurrentAmount(result.importedAmount());

            // Generate a new token from the fresh proofs, stamped with
            // publicMintUrl when configured and the proofs come from
            // defaultMintUrl, otherwise with the mint they were received from.
            String stampUrl = publicMintUrl != null && !publicMintUrl.isBlank()
                    && normalize(mintUrl).equals(normalize(defaultMintUrl)) ? publicMintUrl : mintUrl;
            String newToken = null;
            if (!result.freshProofs().isEmpty()) {
                TokenEnvelope freshEnvelope = new TokenEnvelope(
                        stampUrl,
                        envelope.unit(),
                        result.freshProofs().stream()
                                .map(p -> p.dleqE() != null && p.dleqS() != null
                                        ? new TokenEnvelope.TokenProof(
                                                p.amount(), p.cHex(), p.secret(), p.keysetId(),
                                                new TokenEnvelope.DLEQData(
                                                        p.dleqE(), p.dleqS(), p.blindingFactor()))
                                        : new TokenEnvelope.TokenProof(
                                                p.amount(), p.cHex(), p.secret(), p.keysetId()))
                                .toList()
                );
                newToken = tokenCodec.encode(freshEnvelope);
                LOGGER.info("wallet_port receive_new_token_created token_length={}", newToken.length());
            }

            return ReceiveResponse.builder()
                    .amount(result.importedAmount())  // Use imported amount (excludes duplicates)
                    .unit(envelope.unit())
                    .mintUrl(mintUrl)
                    .importedCount(result.importedCount())
                    .duplicateCount(result.duplicateCount())
                    .receivedAt(Instant.now())
                    .token(newToken)
                    .tokenAmount(result.importedAmount())
                    .faceValue(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.faceValue())
                    .originalFaceValue(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.originalFaceValue())
                    .faceValueSource(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.faceValueSource())
                    .faceUnit(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.faceUnit())
                    .faceDecimals(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.faceDecimals())
                    .originalTokenAmount(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.originalTokenAmount())
                    .backingStrategy(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.backingStrategy())
                    .issuanceRatio(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.issuanceRatio())
                    .issuerId(receivedVoucherMetadata == null ? null : receivedVoucherMetadata.issuerId())
                    .build();
        } catch (TokenDecodingException e) {
            LOGGER.error("wallet_port receive_failed_decode error={}", e.getMessage());
            throw new InvalidTokenException("Failed to decode token: " + e.getMessage());
        } catch (InvalidTokenException e) {
            LOGGER.error("wallet_port receive_failed_validation error={}", e.getMessage());
            // Rethrown as is, so voucher errors raised by inspectVoucherReceiveMetadata are not
            // rewrapped by the generic handler below.
            throw e;
        } catch (PartialReceiptException e) {
            // A partly received token is reported with the amount that reached the wallet and the
            // counts of proofs not received or still unresolved, wrapped in
            // WalletOperationException.
            LOGGER.error("wallet_port receive_partial received_amount={} retryable_proofs={} unresolved_proofs={}",
                e.receivedAmount(), e.retryableProofs().size(), e.unresolvedProofs().size(), e);
            throw new WalletOperationException(
                "Token only partly received: " + e.receivedAmount() + " is in the wallet, "
                    + e.retryableProofs().size() + " proofs were not received and "
                    + e.unresolvedProofs().size() + " are unresolved",
                e);
        } catch (Exception e) {
            LOGGER.error("wallet_port receive_failed error={}", e.getMessage(), e);
            // Errors whose message contains already spent or already_spent, in any letter case,
            // become InvalidTokenException; everything else is wrapped as a receive failure.
            String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (msg.contains("already spent") || msg.contains("already_spent")) {
                throw new InvalidTokenException("Token has already been spent");
            }
            throw new WalletOperationException("Failed to receive token: " + e.getMessage(), e);
        }
    }

    /**
     * Log preview: null prints as null, and anything longer than 16 characters keeps its first 16
     * plus an ellipsis.
     */
    private static String truncateToken(String token) {
        if (token == null) return "null";
        return token.length() > 16 ? token.substring(0, 16) + "..." : token;
    }

    private VoucherReceiveMetadata inspectVoucherReceiveMetadata(String tokenString) {
        TokenV4 token;
        try {
            // Tokens that do not parse as TokenV4 carry no voucher metadata here; the failure only
            // skips this step.
            token = TokenV4.deserialize(tokenString);
        } catch (Exception e) {
            LOGGER.debug("wallet_port receive_voucher_metadata_token_v4_parse_skipped error={}", e.getMessage());
            return null;
        }

        if (token.getTokenDataList() == null || token.getTokenDataList().isEmpty()) {
            return null;
        }

        // A 1-based position across all token entries, counted before the blank check so logged
        // indexes match proof order.
        int proofIndex = 0;
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            if (data.getProofs() == null) {
                continue;
            }
            for (TokenV4.TokenData.TokenProof proof : data.getProofs()) {
                proofIndex++;
                String secretString = proof.getSecret();
                if (secretString == null || secretString.isBlank()) {
                    continue;
                }
                try {
                    // The first proof whose secret decodes to a signed voucher decides the result;
                    // later proofs are not inspected.
                    SignedVoucher signedVoucher = tryExtractSignedVoucher(secretString);
                    if (signedVoucher == null) {
                        continue;
                    }
                    // The signature is checked before expiry, so a voucher failing both checks
                    // reports the signature error.
                    if (!signedVoucher.verify()) {
                        throw new InvalidTokenException(
                                "Voucher token signature invalid. Reason: voucher signature failed verification. Suggestion: request a new voucher from the issuer.");
                    }
                    if (signedVoucher.isExpired()) {
                        throw new InvalidTokenException(
                                "Voucher token expired. Reason: voucher expiry exceeded. Suggestion: request a new voucher.");
                    }
                    return VoucherReceiveMetadata.from(signedVoucher);
                } catch (InvalidTokenException e) {
                    throw e;
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException, for example from a secret that is not valid
                    // Base64, skips only this proof; any other exception leaves the method.
                    LOGGER.debug("wallet_port receive_voucher_metadata_parse_skipped proof_index={} error={}",
                            proofIndex, e.getMessage());
                }
            }
        }
        // No proof carried a voucher.
        return null;
    }

    private SignedVoucher tryExtractSignedVoucher(String secretString) {
        // Secrets beginning with [ are read as well-known JSON secrets; anything else is treated
        // as Base64 of a serialized voucher.
        if (secretString.startsWith("[")) {
            try {
                WellKnownSecret wellKnownSecret =
                        JsonUtils.JSON_MAPPER.readValue(secretString, WellKnownSecret.class);
                if (wellKnownSecret.getKind() != WellKnownSecret.Kind.VOUCHER) {
                    return null;
                }
                byte[] voucherData = wellKnownSecret.getData();
                // Only VOUCHER-kind secrets with more than 32 bytes of data are deserialized.
                // Every failure on this JSON path returns null instead of throwing.
                if (voucherData == null || voucherData.length <= 32) {
                    return null;
                }
                return signedVoucherCodec.deserialize(voucherData);
            } catch (Exception e) {
                LOGGER.debug("wallet_port receive_voucher_metadata_nut10_parse_skipped error={}", e.getMessage());
                return null;
            }
        }

        // Base64 decoding throws IllegalArgumentException on invalid input, which the caller
        // treats as a proof without a voucher.
        byte[] secretBytes = Base64.getDecoder().decode(secretString);
        return signedVoucherCodec.deserialize(secretBytes);
    }

    /**
     * Voucher fields copied into ReceiveResponse. The record is built in two steps because the
     * current face value depends on the import result.
     */
    private record VoucherReceiveMetadata(
            Long faceValue,
            Long originalFaceValue,
            String faceValueSource,
            String faceUnit,
            Integer faceDecimals,
            Long originalTokenAmount,
            String backingStrategy,
            Double issuanceRatio,
            String issuerId
    ) {
        static VoucherReceiveMetadata from(SignedVoucher signedVoucher) {
            VoucherSecret secret = signedVoucher.getSecret();
            // A face value of zero or less is reported as absent.
            Long originalFaceValue = secret.getFaceValue().longValue() > 0 ? secret.getFaceValue() : null;
            // faceValue and originalTokenAmount start null; withCurrentAmount fills faceValue, and
            // nothing in this class sets originalTokenAmount.
            return new VoucherReceiveMetadata(
                    null, // Current coupon amount is unknown until import result is available.
                    originalFaceValue,
                    "derived_current",
                    secret.getUnit(),
                    secret.getFaceDecimals(),
                    null,
                    secret.getBackingStrategy(),
                    secret.getIssuanceRatio(),
                    secret.getIssuerId()
            );
        }

        /**
         * Returns a copy whose faceValue is computed by VoucherValueCalculator from the imported
         * token amount and issuanceRatio; the other fields are kept.
         */
        VoucherReceiveMetadata withCurrentAmount(long currentTokenAmount) {
            return new VoucherReceiveMetadata(
                    VoucherValueCalculator.currentFaceValue(currentTokenAmount, issuanceRatio),
                    originalFaceValue,
                    faceValueSource,
                    faceUnit,
                    faceDecimals,
                    originalTokenAmount,
                    backingStrategy,
                    issuanceRatio,
                    issuerId
            );
        }
    }

    @Override
    public MeltResponse melt(MeltRequest request) {
        LOGGER.info("wallet_port melt amount={} unit={} mint_url={}", 
                request.amount(), request.unit(), request.mintUrl());
        
        // Initialize wallet service with mint config
        initWalletService(request.mintUrl(), request.unit());
        
        // initWalletService runs before this try, so a failure there is not wrapped in
        // WalletOperationException.
        try {
            var context = new MeltRequestContext(
                    request.amount(),
                    request.unit(),
                    request.invoice(),
                    request.mintUrl()
            );
            
            walletService.melt(context);
            
            // Success means only that melt returned without throwing; the response echoes the
            // requested amount.
            return MeltResponse.builder()
                    .status("SUCCESS")
                    .amount(request.amount())
                    .unit(request.unit())
                    .meltedAt(Instant.now())
                    .build();
        } catch (Exception e) {
            LOGGER.error("wallet_port melt_failed amount={} error={}", request.amount(), e.getMessage());
            throw new WalletOperationException(e.getMessage(), e);
        }
    }

    @Override
    public void meltTokens(String mintUrl, long amount, String currency) {
        LOGGER.info("wallet_port melt_tokens_burn mint_url={} amount={} currency={}", 
            mintUrl, amount, currency);
        
        // Initialize wallet service with mint config
        initWalletService(mintUrl, currency);
        
        // Same melt path but with a null invoice. As in melt, wallet initialisation happens before
        // the try and is not wrapped.
        try {
            // Burn tokens without a lightning invoice
            var context = new MeltRequestContext(
                    amount,
                    currency,
                    null, // No invoice
                    mintUrl
            );
            
            walletService.melt(context);
            LOGGER.info("wallet_port melt_tokens_burn_completed amount={} currency={}", amount, currency);
        } catch (Exception e) {
            LOGGER.error("wallet_port melt_tokens_burn_failed amount={} error={}", amount, e.getMessage());
            throw new WalletOperationException("Token burn failed: " + e.getMessage(), e);
        }
    }

    // Voucher/transaction read surfaces are not exposed by JdbcWalletPort —
    // the customer-wallet is self-custodial per Constitution Principle II,
    // and issuance, voucher reads and payment status are routed through VoucherAdapter.
    //
    // Throwing cleanly gives callers a bright failure signal rather than
    // an "ok" with an empty payload.

    @Override
    public List<VoucherResponse> listVouchers(String status, int page, int pageSize) {
        // Always throws, as do redemption, revocation, split preview, split execution,
        // consolidation and voucher transaction listing below.
        throw selfCustodyGuard("Voucher listing");
    }

    /**
     * Without an adapter this throws the UnsupportedOperationException built by selfCustodyGuard;
     * with one, the request is passed through unchanged.
     */
    @Override
    public VoucherResponse createVoucher(CreateVoucherRequest request) {
        // Creation is delegated to the voucher adapter when one is wired.
        return voucherAdapter.orElseThrow(
                () -> selfCustodyGuard("Voucher creation — adapter not wired"))
                .createVoucher(request);
    }

    /**
     * An unwired adapter throws; otherwise the adapter's Optional is returned as is.
     */
    @Override
    public Optional<VoucherResponse> getVoucher(String voucherId) {
        // Reads are delegated to the voucher adapter when one is wired.
        return voucherAdapter.orElseThrow(
                () -> selfCustodyGuard("Voucher get — adapter not wired"))
                .getVoucher(voucherId);
    }

    @Override
    public VoucherResponse redeemVoucher(String voucherId, String redeemerId) {
        throw selfCustodyGuard("Voucher redemption");
    }

    @Override
    public VoucherResponse revokeVoucher(String voucherId, String reason) {
        throw selfCustodyGuard("Voucher revocation");
    }

    /**
     * An adapter with no status for the id yields null here, not an exception.
     */
    @Override
    public PaymentStatusResponse getVoucherPaymentStatus(String voucherId) {
        // Payment state is kept by the voucher adapter for the vouchers it issued.
        return voucherAdapter.orElseThrow(
                () -> selfCustodyGuard("Voucher payment status — adapter not wired"))
                .getVoucherPaymentStatus(voucherId).orElse(null);
    }

    @Override
    public VoucherSplitPreviewResponse previewVoucherSplit(VoucherSplitPreviewRequest request) {
        throw selfCustodyGuard("Voucher split preview");
    }

    @Override
    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
        throw selfCustodyGuard("Voucher split execution");
    }

    @Override
    public ConsolidateVouchersResponse consolidateVouchers(ConsolidateVouchersRequest request) {
        throw selfCustodyGuard("Voucher consolidation");
    }

    @Override
    public VoucherTransactionListResponse listVoucherTransactions(String txType, String voucherId, int limit, int offset) {
        throw selfCustodyGuard("Voucher transaction listing");
    }

    /**
     * Returns an empty page with total 0 that echoes the filter's limit and offset; no stored
     * transactions are read.
     */
    @Override
    public TransactionQueryResult listTransactions(TransactionFilter filter) {
        LOGGER.debug("wallet_port list_transactions filter={}", filter);
        return new TransactionQueryResult(List.of(), 0, filter.limit(), filter.offset());
    }

    /**
     * Always empty, whatever the id.
     */
    @Override
    public Optional<TransactionResponse> getTransaction(String transactionId) {
        LOGGER.debug("wallet_port get_transaction transaction_id={}", transactionId);
        return Optional.empty();
    }

    @Override
    public String exportTransactions(String format, TransactionFilter filter) {
        LOGGER.info("wallet_port export_transactions format={}", format);
        // json, in any letter case, yields an empty array; every other format, null included,
        // yields only the CSV header line.
        if ("json".equalsIgnoreCase(format)) {
            return "[]";
        }
        return "transaction_id,type,amount,unit,timestamp\n";
    }

    // === Mint Management ===
    // Note: Self-custodial wallet uses in-memory registry for MVP

    @Override
    public List<MintInfoResponse> listMints() {
        // Returns a copy, so callers changing the list do not alter the registry.
        LOGGER.debug("wallet_port list_mints count={}", mintRegistry.size());
        return new ArrayList<>(mintRegistry.values());
    }

    @Override
    public MintInfoResponse addMint(AddMintRequest request) {
        LOGGER.info("wallet_port add_mint mint_url={}", request.mintUrl());
        
        if (mintRegistry.containsKey(request.mintUrl())) {
            throw new MintAlreadyConfiguredException(request.mintUrl());
        }
        
        // Register the mint
        MintInfoResponse mintInfo = MintInfoResponse.builder()
                .mintUrl(request.mintUrl())
                .name(request.alias())
                .supportedUnits(List.of(request.defaultUnit() != null ? request.defaultUnit() : "sat"))
                .build();
        // Only the alias and one supported unit are recorded, sat when defaultUnit is null; the
        // mint itself is not contacted.
        mintRegistry.put(request.mintUrl(), mintInfo);
        return mintInfo;
    }

    @Override
    public Optional<MintInfoResponse> getMintInfo(String mintUrl) {
        LOGGER.debug("wallet_port get_mint_info mint_url={}", mintUrl);
        // Lookup is by exact string, and unknown URLs give Optional.empty().
        return Optional.ofNullable(mintRegistry.get(mintUrl));
    }

    @Override
    public void removeMint(String mintUrl) {
        LOGGER.info("wallet_port remove_mint mint_url={}", mintUrl);
        
        // Removing an unknown URL throws MintNotFoundException rather than doing nothing.
        if (!mintRegistry.containsKey(mintUrl)) {
            throw new MintNotFoundException(mintUrl);
        }
        mintRegistry.remove(mintUrl);
    }

    // No backend fallback: vouchers are self-custodied (Constitution
    // Principle II). Callers see an UnsupportedOperationException with a
    // clear message rather than an "ok" response.
    private static UnsupportedOperationException selfCustodyGuard(String operation) {
        // Returned rather than thrown, so callers can write throw selfCustodyGuard(...) and also
        // pass it to orElseThrow suppliers.
        return new UnsupportedOperationException(
                operation + " is not supported on JdbcWalletPort — the "
                + "customer-wallet is self-custodial (Constitution Principle II). "
                + "Voucher state is client-held; the backend MUST NOT persist "
                + "vouchers, proofs, or balances. If a caller is hitting this "
                + "guard, its request is routing to the wrong tier.");
    }
}
