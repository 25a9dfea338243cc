package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.transaction.VoucherTransactionListResponse;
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
import xyz.lanlevio.gateway.api.dto.wallet.TokenMetadataRequest;
import xyz.lanlevio.gateway.api.dto.wallet.TokenMetadataResponse;
import xyz.lanlevio.gateway.api.dto.wallet.TokenValidateRequest;
import xyz.lanlevio.gateway.api.dto.wallet.TokenValidateResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST endpoints for Cashu wallet operations.
 *
 * <p>Base path: {@code /api/v1/wallet}
 *
 * <p>Provides Cashu wallet functionality through the gateway including
 * balance queries, mint quotes, token operations, and history.
 */
@RestController
@RequestMapping("/api/v1/wallet")
public class WalletController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletController.class);

    /**
     * All wallet work is delegated to the port; this controller only reads the caller id, logs,
     * writes audit entries and picks the HTTP status.
     */
    private final WalletPort walletPort;
    private final AuditLogger auditLogger;

    /**
     * Creates the wallet controller.
     *
     * @param walletPort the wallet port for delegating to business layer
     * @param auditLogger the audit logger
     */
    public WalletController(WalletPort walletPort, AuditLogger auditLogger) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Gets wallet balance.
     *
     * <p>GET /api/v1/wallet/balance
     *
     * @param unit optional filter by currency unit
     * @param mintUrl optional filter by mint URL
     * @return current balance
     */
    @GetMapping("/balance")
    public ResponseEntity<BalanceResponse> getBalance(
            @RequestParam(name = "unit", required = false) String unit,
            @RequestParam(name = "mint_url", required = false) String mintUrl) {

        // Falls back to the literal "unknown" when the security context holds no client id. Here
        // the id is only logged; the port call receives just the two optional filters, either of
        // which may be null.
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.debug("get_balance_request client_id={} unit={} mint_url={}",
                clientId, unit, mintUrl);

        BalanceResponse response = walletPort.getBalance(unit, mintUrl);
        return ResponseEntity.ok(response);
    }

    /**
     * Creates a Lightning mint quote.
     *
     * <p>POST /api/v1/wallet/mint/quote
     *
     * @param request the quote request
     * @param requestId optional request ID
     * @return the mint quote
     */
    @PostMapping("/mint/quote")
    public ResponseEntity<MintQuoteResponse> createMintQuote(
            @Valid @RequestBody MintQuoteRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // This id and the X-Request-ID header, which may be null, go to the audit entry and tie it
        // to the log line.
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("create_mint_quote_request client_id={} amount={} unit={} mint_url={} request_id={}",
                clientId, request.amount(), request.unit(), request.mintUrl(), requestId);

        MintQuoteResponse response = walletPort.createMintQuote(request);

        // Success is recorded as true unconditionally. This line runs only if the port returned,
        // so a thrown exception leaves no audit entry from this method.
        auditLogger.logWalletOperation(clientId, requestId, "create_mint_quote",
                request.amount(), request.unit(), true);

        // A new quote answers 201 Created, while every other wallet endpoint answers 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Gets the status of a mint quote.
     *
     * <p>GET /api/v1/wallet/mint/quote/{quoteId}
     *
     * @param quoteId the quote ID
     * @return the quote status
     */
    @GetMapping("/mint/quote/{quoteId}")
    public ResponseEntity<MintQuoteResponse> getMintQuote(
            @PathVariable("quoteId") String quoteId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.debug("get_mint_quote_request client_id={} quote_id={}",
                clientId, quoteId);

        MintQuoteResponse response = walletPort.getMintQuote(quoteId);
        return ResponseEntity.ok(response);
    }

    /**
     * Mints Cashu tokens for a quote.
     *
     * <p>POST /api/v1/wallet/mint/{quoteId}
     *
     * @param quoteId the quote ID to mint
     * @param requestId optional request ID
     * @return the minted tokens
     */
    @PostMapping("/mint/{quoteId}")
    public ResponseEntity<MintTokensResponse> mintTokens(
            @PathVariable("quoteId") String quoteId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("mint_tokens_request client_id={} quote_id={} request_id={}",
                clientId, quoteId, requestId);

        // The request carries only the quote id, so the audited amount and unit must come from the
        // minted response.
        MintTokensResponse response = walletPort.mintTokens(quoteId);

        auditLogger.logWalletOperation(clientId, requestId, "mint_tokens",
                response.amount(), response.unit(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Sends Cashu tokens.
     *
     * <p>POST /api/v1/wallet/send
     *
     * @param request the send request
     * @param requestId optional request ID
     * @return the send result
     */
    @PostMapping("/send")
    public ResponseEntity<SendResponse> send(
            @Valid @RequestBody SendRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("send_request client_id={} amount={} unit={} method={} request_id={}",
                clientId, request.amount(), request.unit(), request.method(), requestId);

        SendResponse response = walletPort.send(request);

        // The success flag depends on the returned status. Only the exact string "SUCCESS" counts;
        // any other value, including null, is audited as a failure.
        auditLogger.logWalletOperation(clientId, requestId, "send",
                request.amount(), request.unit(), "SUCCESS".equals(response.status()));

        return ResponseEntity.ok(response);
    }

    /**
     * Extracts token metadata.
     *
     * <p>POST /api/v1/wallet/token/metadata
     *
     * @param request the token metadata request containing the cashu token string
     * @return the token metadata
     */
    @PostMapping("/token/metadata")
    public ResponseEntity<TokenMetadataResponse> getTokenMetadata(
            @Valid @RequestBody TokenMetadataRequest request) {

        // Only a 20-character prefix of the token is logged, so the full token string is never
        // written by this method.
        LOGGER.debug("get_token_metadata_request token_preview={}",
                truncateToken(request.token()));

        TokenMetadataResponse response = walletPort.getTokenMetadata(request.token());
        return ResponseEntity.ok(response);
    }

    /**
     * Validates a token without importing.
     *
     * <p>POST /api/v1/wallet/token/validate
     *
     * @param request the token validation request containing the token to validate
     * @return the validation result
     */
    @PostMapping("/token/validate")
    public ResponseEntity<TokenValidateResponse> validateToken(
            @Valid @RequestBody TokenValidateRequest request) {

        LOGGER.debug("validate_token_request token_preview={}",
                truncateToken(request.token()));

        TokenValidateResponse response = walletPort.validateToken(request.token());
        return ResponseEntity.ok(response);
    }

    /**
     * Imports a Cashu token.
     *
     * <p>POST /api/v1/wallet/receive
     *
     * @param request the receive request containing the token to import
     * @param requestId optional request ID
     * @return the imported token details
     */
    @PostMapping("/receive")
    public ResponseEntity<ReceiveResponse> receive(
            @Valid @RequestBody ReceiveRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        // The token prefix is logged at info level here, unlike the debug-level metadata and
        // validate calls.
        LOGGER.info("receive_request client_id={} token_preview={} request_id={}",
                clientId, truncateToken(request.token()), requestId);

        ReceiveResponse response = walletPort.receive(request);

        // The amount and unit are known only after the import, so they are read from the response
        // rather than the request.
        auditLogger.logWalletOperation(clientId, requestId, "receive",
                response.amount(), response.unit(), true);

        return ResponseEntity.ok(response);
    }

    /**
     * Melts tokens to Lightning.
     *
     * <p>POST /api/v1/wallet/melt
     *
     * @param request the melt request
     * @param requestId optional request ID
     * @return the melt result
     */
    @PostMapping("/melt")
    public ResponseEntity<MeltResponse> melt(
            @Valid @RequestBody MeltRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("melt_request client_id={} amount={} unit={} mint_url={} request_id={}",
                clientId, request.amount(), request.unit(), request.mintUrl(), requestId);

        MeltResponse response = walletPort.melt(request);

        // As with send, the audit outcome follows the response status, and only "SUCCESS" counts
        // as success.
        auditLogger.logWalletOperation(clientId, requestId, "melt",
                request.amount(), request.unit(), "SUCCESS".equals(response.status()));

        return ResponseEntity.ok(response);
    }

    /**
     * Lists voucher transactions.
     *
     * <p>GET /api/v1/wallet/vouchers/transactions
     *
     * @param txType optional transaction type filter
     * @param voucherId optional voucher identifier filter
     * @param limit maximum number of transactions (default 50, max 100)
     * @param offset pagination offset (default 0)
     * @return paginated voucher transactions
     */
    @GetMapping("/vouchers/transactions")
    public ResponseEntity<VoucherTransactionListResponse> listVoucherTransactions(
            @RequestParam(name = "tx_type", required = false) String txType,
            @RequestParam(name = "voucher_id", required = false) String voucherId,
            @RequestParam(name = "limit", defaultValue = "50") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        // The raw, unclamped values are logged. A request for limit 500 shows 500 here, though 100
        // is what reaches the port.
        LOGGER.debug("list_voucher_transactions_request client_id={} tx_type={} voucher_id={} limit={} offset={}",
                clientId, txType, voucherId, limit, offset);

        // Enforce limits
        limit = Math.min(Math.max(1, limit), 100);
        // Negative offsets become 0. Together with the limit line above, limit 0 or -5 becomes 1,
        // 500 becomes 100, and offset -3 becomes 0.
        offset = Math.max(0, offset);

        // The port always receives a limit in the range 1..100 and an offset of at least 0.
        VoucherTransactionListResponse response = walletPort.listVoucherTransactions(txType, voucherId, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Truncates a token for logging.
     */
    private String truncateToken(String token) {
        if (token == null) {
            return "(null)";
        }
        // Tokens of up to 20 characters are logged whole. A 25-character token is logged as its
        // first 20 characters followed by "...". A null token logs as "(null)" instead of
        // throwing.
        return token.length() <= 20 ? token : token.substring(0, 20) + "...";
    }
}
