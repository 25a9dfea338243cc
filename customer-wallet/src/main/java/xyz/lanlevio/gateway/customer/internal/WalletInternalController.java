/*
 * Exposes HTTP endpoints under /internal/v1/wallet that turn JSON bodies, headers and query
 * parameters into calls on three injected ports, and map the ports' exceptions to status codes
 * with a shared error body. Swap, mint and melt check a configuration flag first and answer 501
 * when it is off. Swap and melt also parse a witness header and install it in
 * RequestScopedWitnessSigner around the wallet call, clearing it afterwards. The DM send endpoint
 * adds idempotency: a cache of finished responses plus a set of keys being processed, checked both
 * before and after a key is claimed. Most body fields go through helpers that accept snake_case or
 * camelCase keys and coerce values from their string form.
 */
package xyz.lanlevio.gateway.customer.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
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

import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmRequest;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MeltRequest;
import xyz.lanlevio.gateway.api.dto.wallet.MeltResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintTokensResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveResponse;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.adapter.IncomingNotificationSuppression;
import xyz.lanlevio.gateway.customer.witness.RequestScopedWitnessSigner;

/**
 * Internal API wrapping the merchant's own Cashu wallet capabilities.
 * <ul>
 *   <li>Slice C (swap) — delegates to {@link WalletPort#receive} when
 *       {@code wallet_state.enabled} is {@code true}, returns scaffold 501 otherwise</li>
 *   <li>Slice B (mint) — delegates to {@link WalletPort#mintTokens} when
 *       {@code wallet_state.enabled} is {@code true}, returns scaffold 501 otherwise</li>
 *   <li>Slice D (melt) — delegates to {@link WalletPort#melt} when
 *       {@code wallet_state.enabled} is {@code true}, returns scaffold 501 otherwise</li>
 *   <li>DM transfer — {@code GET /dm/tokens/received} + {@code POST /dm/tokens/send}
 *       delegate to {@link TokenDmTransferPort}</li>
 *   <li>Vouchers — lookup via {@link WalletPort#getVoucher} and burn intents via {@link BurnPort}</li>
 * </ul>
 */
@RestController
@RequestMapping("/internal/v1/wallet")
public class WalletInternalController {

    /**
     * Shared by every request to parse the witness header; a Jackson ObjectMapper can be reused
     * across threads for reads once it is configured, so one static instance is enough.
     */
    private static final ObjectMapper WITNESS_MAPPER = new ObjectMapper();

    /**
     * Status code and body of a finished DM send, stored so a repeat request with the same
     * Idempotency-Key gets the same answer without sending again.
     */
    private record CachedResponse(int status, Object body) {}

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletInternalController.class);

    private final WalletPort walletPort;
    private final TokenDmTransferPort tokenDmPort;
    private final BurnPort burnPort;
    /**
     * Bound from gateway.customer-wallet.state.enabled, default false; only swap, mint and melt
     * read it, while the DM and voucher endpoints ignore it.
     */
    private final boolean walletStateEnabled;
    /**
     * Finished DM send responses keyed by Idempotency-Key; entries expire 24 hours after being
     * written, and Caffeine evicts entries once the count passes 10,000, so a replay is only
     * guaranteed within those limits.
     */
    private final Cache<String, CachedResponse> dmSendIdempotencyCache;
    /**
     * Keys whose DM send is running right now; a concurrent set, so add() returning false tells a
     * second caller that another thread already owns the key.
     */
    private final Set<String> dmSendInFlight = ConcurrentHashMap.newKeySet();

    public WalletInternalController(
            WalletPort walletPort,
            TokenDmTransferPort tokenDmPort,
            BurnPort burnPort,
            @Value("${gateway.customer-wallet.state.enabled:false}") boolean walletStateEnabled) {
        this.walletPort = walletPort;
        this.tokenDmPort = tokenDmPort;
        this.burnPort = burnPort;
        this.walletStateEnabled = walletStateEnabled;
        this.dmSendIdempotencyCache = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofHours(24))
                .maximumSize(10_000)
                .build();
    }

    /**
     * Swap: receive a presented Cashu token into the wallet.
     *
     * Slice C: delegates to {@link WalletPort#receive}. Returns HTTP 400 for missing or invalid tokens,
     * HTTP 501 when wallet state is disabled.
     */
    @PostMapping("/swap")
    public ResponseEntity<?> swap(
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Cashu-Witnesses", required = false) String witnessesJson,
            @RequestBody(required = false) Map<String, Object> body) {
        // With the flag off the method returns before the body is read, so even an empty or
        // malformed body gets 501 here rather than 400.
        if (!walletStateEnabled) {
            LOGGER.info("internal_wallet_swap_stub idempotency_key_present={}", idempotencyKey != null);
            return notImplemented("swap", "C");
        }
        // A null body also lands in the 400 branch below, because extractStringField returns null
        // for a null map.
        String token = extractStringField(body, "token");
        if (token == null || token.isBlank()) {
            LOGGER.warn("internal_wallet_swap_missing_token idempotency_key_present={}", idempotencyKey != null);
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_TOKEN",
                    "Request body must contain a non-blank \"token\" field",
                    "swap"));
        }
        // Optional; passed through as null when neither mint_url nor mintUrl is present.
        String mintUrl = extractStringField(body, "mint_url");
        LOGGER.info("internal_wallet_swap_request token_preview={} idempotency_key_present={}",
                truncateToken(token), idempotencyKey != null);
        try {
            // install sits inside the try so the finally block pairs every install with a clear,
            // whether receive returns, throws a mapped exception, or throws something uncaught.
            RequestScopedWitnessSigner.install(parseWitnesses(witnessesJson));
            ReceiveResponse response = walletPort.receive(new ReceiveRequest(token, mintUrl));
            LOGGER.info("internal_wallet_swap_success imported_amount={} unit={} imported_count={}",
                    response.amount(), response.unit(), response.importedCount());
            return ResponseEntity.ok(response);
        } catch (WalletPort.InvalidTokenException e) {
            LOGGER.info("internal_wallet_swap_invalid_token reason={}", e.getMessage());
            return ResponseEntity.badRequest().body(errorBody(
                    "INVALID_TOKEN",
                    e.getMessage(),
                    "swap"));
        } catch (UnsupportedOperationException e) {
            LOGGER.warn("internal_wallet_swap_unsupported reason={}", e.getMessage());
            return notImplemented("swap", "C");
        } finally {
            // Runs on every exit path from the try, including the two caught exceptions and any
            // exception that propagates to the caller.
            RequestScopedWitnessSigner.clear();
        }
    }

    /** Parses the X-Cashu-Witnesses JSON header (map of key → witness strings), or returns empty on absence/failure. */
    private static Map<String, List<String>> parseWitnesses(String witnessesJson) {
        // A missing header and a malformed one both give an empty map, so the wallet call still
        // runs; a bad header never fails the request by itself.
        if (witnessesJson == null || witnessesJson.isBlank()) {
            return Map.of();
        }
        try {
            // The header must be a JSON object whose values are string arrays, for example
            // {"k":["w1","w2"]}; the TypeReference target is inferred from the return type.
            return WITNESS_MAPPER.readValue(witnessesJson, new TypeReference<>() {});
        } catch (Exception e) {
            LOGGER.warn("internal_wallet_witnesses_unparseable error={} — proceeding unsigned", e.getMessage());
            return Map.of();
        }
    }

    /**
     * Mint: redeem a paid quote into tokens.
     *
     * Slice B: delegates to {@link WalletPort#mintTokens}. Returns HTTP 404 when the quote
     * is unknown, HTTP 409 when the quote has not been paid, HTTP 501 when wallet state
     * is disabled.
     */
    @PostMapping("/mint")
    public ResponseEntity<?> mint(
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestBody(required = false) Map<String, Object> body) {
        // Mint uses no witness header; only swap and melt install witnesses.
        if (!walletStateEnabled) {
            LOGGER.info("internal_wallet_mint_stub idempotency_key_present={}", idempotencyKey != null);
            return notImplemented("mint", "B");
        }
        // extractQuoteId accepts quote_id or quoteId and returns the value's string form, so a
        // numeric id such as 42 becomes "42".
        String quoteId = extractQuoteId(body);
        if (quoteId == null || quoteId.isBlank()) {
            LOGGER.warn("internal_wallet_mint_missing_quote_id idempotency_key_present={}", idempotencyKey != null);
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_QUOTE_ID",
                    "Request body must contain a non-blank \"quote_id\" field",
                    "mint"));
        }
        LOGGER.info("internal_wallet_mint_request quote_id={} idempotency_key_present={}", quoteId, idempotencyKey != null);
        // Port exceptions map to 404 for an unknown quote, 409 for an unpaid quote and 501 for an
        // unsupported operation; any other exception propagates.
        try {
            MintTokensResponse response = walletPort.mintTokens(quoteId);
            LOGGER.info("internal_wallet_mint_success quote_id={} amount={} unit={}",
                    quoteId, response.amount(), response.unit());
            return ResponseEntity.ok(response);
        } catch (WalletPort.QuoteNotFoundException e) {
            LOGGER.info("internal_wallet_mint_quote_not_found quote_id={}", quoteId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(errorBody(
                    "QUOTE_NOT_FOUND",
                    e.getMessage(),
                    "mint"));
        } catch (WalletPort.QuoteNotPaidException e) {
            LOGGER.info("internal_wallet_mint_quote_not_paid quote_id={}", quoteId);
            return ResponseEntity.status(HttpStatus.CONFLICT).body(errorBody(
                    "QUOTE_NOT_PAID",
                    e.getMessage(),
                    "mint"));
        } catch (UnsupportedOperationException e) {
            LOGGER.warn("internal_wallet_mint_unsupported quote_id={} reason={}", quoteId, e.getMessage());
            return notImplemented("mint", "B");
        }
    }

    /**
     * Melt: pay a Lightning invoice from the wallet.
     *
     * Slice D: delegates to {@link WalletPort#melt}. Returns HTTP 400 for missing fields,
     * HTTP 502 for wallet-side failures, HTTP 501 when wallet state is disabled.
     */
    @PostMapping("/melt")
    public ResponseEntity<?> melt(
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Cashu-Witnesses", required = false) String witnessesJson,
            @RequestBody(required = false) Map<String, Object> body) {
        if (!walletStateEnabled) {
            LOGGER.info("internal_wallet_melt_stub idempotency_key_present={}", idempotencyKey != null);
            return notImplemented("melt", "D");
        }
        // The four fields are checked in order (invoice, amount, unit, mint_url) and the first
        // failure returns, so a body lacking all four reports only the invoice.
        String invoice = extractStringField(body, "invoice");
        if (invoice == null || invoice.isBlank()) {
            LOGGER.warn("internal_wallet_melt_missing_invoice idempotency_key_present={}", idempotencyKey != null);
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD",
                    "Request body must contain a non-blank \"invoice\" field",
                    "melt"));
        }
        // A non-numeric amount such as "abc" parses to null and gets the same 400 as a missing
        // one; 0 or a negative number is rejected too.
        Long amount = extractLongField(body, "amount");
        if (amount == null || amount <= 0) {
            LOGGER.warn("internal_wallet_melt_missing_amount idempotency_key_present={}", idempotencyKey != null);
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD",
                    "Request body must contain a positive \"amount\" field",
                    "melt"));
        }
        String unit = extractStringField(body, "unit");
        if (unit == null || unit.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD", "Request body must contain a non-blank \"unit\" field", "melt"));
        }
        String mintUrl = extractStringField(body, "mint_url");
        if (mintUrl == null || mintUrl.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD", "Request body must contain a non-blank \"mint_url\" field", "melt"));
        }
        LOGGER.info("internal_wallet_melt_request amount={} unit={} mint_url={} invoice_preview={} idempotency_key_present={}",
                amount, unit, mintUrl, truncateToken(invoice), idempotencyKey != null);
        try {
            // Same install-in-try, clear-in-finally pairing as swap, so the signer is cleared even
            // if melt throws something other than the two caught types.
            RequestScopedWitnessSigner.install(parseWitnesses(witnessesJson));
            MeltResponse response = walletPort.melt(
                    MeltRequest.builder()
                            .invoice(invoice)
                            .amount(amount)
                            .unit(unit)
                            .mintUrl(mintUrl)
                            .build());
            LOGGER.info("internal_wallet_melt_success amount={} unit={} status={}",
                    response.amount(), response.unit(), response.status());
            return ResponseEntity.ok(response);
        } catch (UnsupportedOperationException e) {
            LOGGER.warn("internal_wallet_melt_unsupported reason={}", e.getMessage());
            return notImplemented("melt", "D");
        } catch (WalletPort.WalletOperationException e) {
            LOGGER.warn("internal_wallet_melt_failed reason={}", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(errorBody(
                    "MELT_FAILED", e.getMessage(), "melt"));
        } finally {
            RequestScopedWitnessSigner.clear();
        }
    }

    // ── DM token transfer ────────────────────────────────────────────────

    /**
     * GET /dm/tokens/received — list Cashu tokens received by the specified merchant.
     *
     * <p>Delegates to {@link TokenDmTransferPort#listReceivedTokens}.</p>
     *
     * <p>Returns HTTP 400 when {@code merchant_pubkey} is absent.</p>
     *
     * @param merchantPubkey public key of the merchant (required)
     * @param status         optional status filter forwarded to the port
     * @param limit          maximum records to return (default 200; clamped to [1, 500])
     * @param offset         zero-based pagination offset (default 0; negative values become 0)
     * @return HTTP 200 with {@link TokenDmListResponse JSON}; HTTP 400 if merchant_pubkey absent
     */
    @GetMapping("/dm/tokens/received")
    public ResponseEntity<?> listReceivedTokens(
            @RequestParam("merchant_pubkey") String merchantPubkey,
            @RequestParam(value = "status",  required = false) String status,
            @RequestParam(value = "limit",   defaultValue = "200") int limit,
            @RequestParam(value = "offset",  defaultValue = "0")   int offset) {
        // Spring already answers a missing merchant_pubkey parameter before this method runs; this
        // check catches a present but empty or blank value such as merchant_pubkey=.
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD",
                    "merchant_pubkey query parameter is required",
                    "dm_tokens_received"));
        }
        // Clamps paging before the port call: limit=0 becomes 1, limit=900 becomes 500, offset=-5
        // becomes 0.
        if (limit < 1) limit = 1;
        if (limit > 500) limit = 500;
        if (offset < 0) offset = 0;

        LOGGER.info("internal_wallet_dm_tokens_received merchant_pubkey_preview={} status={} limit={} offset={}",
                truncateToken(merchantPubkey), status, limit, offset);
        // Any exception from the port is not caught here and propagates to the caller.
        TokenDmListResponse response = tokenDmPort.listReceivedTokens(merchantPubkey, status, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * POST /dm/tokens/send — send a Cashu token to a recipient via a Nostr DM.
     *
     * <p>Delegates to {@link TokenDmTransferPort#sendToken}. Maps DM-transfer exceptions
     * to HTTP error codes.</p>
     *
     * <p>Honours the {@code Idempotency-Key} header — on a repeat request with the same key
     * within 24 h, the cached result is returned without re-sending.</p>
     *
     * @param body the send request as a JSON map (snake_case fields)
     * @return HTTP 200 with delivery acknowledgement; 400 on validation error; 502 on relay failure
     */
    @PostMapping("/dm/tokens/send")
    public ResponseEntity<?> sendTokenDm(
            @RequestBody(required = false) Map<String, Object> body,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey) {
        // A null body is rejected before any cache lookup, so it is never cached or replayed, even
        // with a key.
        if (body == null) {
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD", "Request body is required", "dm_tokens_send"));
        }
        // Replay a cached result for this idempotency key, if any.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            // Fast path taken before any validation: a cached 200 or 4xx for this key is replayed
            // as stored, whatever the new body says.
            CachedResponse cached = dmSendIdempotencyCache.getIfPresent(idempotencyKey);
            if (cached != null) {
                LOGGER.info("internal_wallet_dm_send_idempotent_hit key={} status={}", idempotencyKey, cached.status());
                return ResponseEntity.status(cached.status()).body(cached.body());
            }
        }
        // Validation failures for recipient_pubkey and token return before the caching code below,
        // so these 400s are not stored and a corrected retry with the same key is still processed.
        String recipientPubkey = extractStringField(body, "recipient_pubkey");
        String token = extractStringField(body, "token");
        if (recipientPubkey == null || recipientPubkey.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD", "recipient_pubkey is required", "dm_tokens_send"));
        }
        if (token == null || token.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody(
                    "MISSING_FIELD", "token is required", "dm_tokens_send"));
        }

        // All remaining fields are optional and stay null when absent; numeric fields are also
        // null when their value does not parse as a whole number.
        String purchaseId          = extractStringField(body, "purchase_id");
        String voucherId           = extractStringField(body, "voucher_id");
        String senderPubkey        = extractStringField(body, "sender_pubkey");
        String memo                = extractStringField(body, "memo");
        Long   faceValue           = extractLongField(body, "face_value");
        String faceUnit            = extractStringField(body, "face_unit");
        Integer faceDecimals       = extractIntField(body, "face_decimals");
        Long   tokenAmount         = extractLongField(body, "token_amount");
        String backingStrategy     = extractStringField(body, "backing_strategy");
        String issuerId            = extractStringField(body, "issuer_id");
        String bundleId            = extractStringField(body, "bundle_id");
        Long   bundleTotal         = extractLongField(body, "bundle_total");
        Integer bundlePartIndex    = extractIntField(body, "bundle_part_index");
        Integer bundlePartCount    = extractIntField(body, "bundle_part_count");
        String bundlePartId        = extractStringField(body, "bundle_part_id");
        Integer bundleAttempt      = extractIntField(body, "bundle_attempt");
        String paymentRequestId    = extractStringField(body, "payment_request_id");

        // Only 12 characters of bundle_id and 16 of each pubkey are logged, while the full
        // Idempotency-Key is logged.
        LOGGER.info("internal_wallet_dm_send_request purchase_id={} recipient_preview={} sender_preview={} idempotency_key={} bundle_id={}",
                purchaseId, truncateToken(recipientPubkey), truncateToken(senderPubkey), idempotencyKey,
                bundleId != null ? bundleId.substring(0, Math.min(12, bundleId.length())) : null);

        SendTokenDmRequest dmRequest = SendTokenDmRequest.builder()
                .recipientPubkey(recipientPubkey)
                .token(token)
                .memo(memo)
                .voucherId(voucherId)
                .senderPubkey(senderPubkey)
                .faceValue(faceValue)
                .faceUnit(faceUnit)
                .faceDecimals(faceDecimals)
                .tokenAmount(tokenAmount)
                .backingStrategy(backingStrategy)
                .issuerId(issuerId)
                .paymentRequestId(paymentRequestId)
                .bundleId(bundleId)
                .bundleTotal(bundleTotal)
                .bundlePartIndex(bundlePartIndex)
                .bundlePartCount(bundlePartCount)
                .bundlePartId(bundlePartId)
                .bundleAttempt(bundleAttempt)
                .build();
        // A key is claimed only when present and non-blank; requests without one skip both the
        // in-flight set and the cache.
        boolean claimed = idempotencyKey != null && !idempotencyKey.isBlank();
        // If another thread holds the key, the request gets 409 without touching the set, so the
        // owner's claim stays in place.
        if (claimed && !dmSendInFlight.add(idempotencyKey)) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(errorBody(
                    "IDEMPOTENCY_KEY_IN_PROGRESS", "A request with this Idempotency-Key is still in progress", "dm_tokens_send"));
        }
        // Second lookup after claiming: a request with the same key may have finished between the
        // first lookup and the claim, and this replays its result instead of sending the token
        // twice.
        CachedResponse completed = claimed ? dmSendIdempotencyCache.getIfPresent(idempotencyKey) : null;
        if (completed != null) {
            // The claim is released before replaying because no send happens on this path.
            dmSendInFlight.remove(idempotencyKey);
            return ResponseEntity.status(completed.status()).body(completed.body());
        }
        ResponseEntity<?> result = null;
        try {
            // Only an explicit false, as a boolean or the string "false" in any case, routes the
            // send through IncomingNotificationSuppression; absent, true or any other value calls
            // the port directly.
            SendTokenDmResponse response = Boolean.FALSE.equals(extractBooleanField(body, "announce_incoming"))
                    ? IncomingNotificationSuppression.suppressed(() -> tokenDmPort.sendToken(dmRequest))
                    : tokenDmPort.sendToken(dmRequest);
            LOGGER.info("internal_wallet_dm_send_success purchase_id={} event_id_preview={}",
                    purchaseId, truncateToken(response != null ? response.eventId() : null));
            result = ResponseEntity.ok(response);
        } catch (TokenDmTransferPort.InvalidRecipientException e) {
            result = ResponseEntity.badRequest().body(errorBody(
                    "INVALID_RECIPIENT", e.getMessage(), "dm_tokens_send"));
        } catch (TokenDmTransferPort.InvalidTokenException e) {
            result = ResponseEntity.badRequest().body(errorBody(
                    "INVALID_TOKEN", e.getMessage(), "dm_tokens_send"));
        } catch (TokenDmTransferPort.TokenExpiredException e) {
            result = ResponseEntity.status(HttpStatus.GONE).body(errorBody(
                    "TOKEN_EXPIRED", e.getMessage(), "dm_tokens_send"));
        } catch (TokenDmTransferPort.RelayConnectionException e) {
            result = ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(errorBody(
                    "RELAY_PUBLISH_FAILED", e.getMessage(), "dm_tokens_send"));
        } catch (TokenDmTransferPort.RelayPublishException e) {
            LOGGER.warn("internal_wallet_dm_send_relay_publish_failed purchase_id={} error={}",
                    purchaseId, e.getMessage());
            result = ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(errorBody(
                    "RELAY_PUBLISH_FAILED", e.getMessage(), "dm_tokens_send"));
        } catch (UnsupportedOperationException e) {
            result = ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).body(errorBody(
                    "NOT_IMPLEMENTED", e.getMessage(), "dm_tokens_send"));
        } catch (RuntimeException e) {
            // Unexpected runtime failures return a random error id instead of the exception
            // message; the same id is logged with the stack trace so the two can be matched.
            String errorId = UUID.randomUUID().toString();
            LOGGER.warn("internal_wallet_dm_send_error purchase_id={} error_id={} error={}",
                    purchaseId, errorId, e.getMessage(), e);
            result = ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorBody(
                    "INTERNAL_ERROR", "internal error (error_id=" + errorId + ")", "dm_tokens_send"));
        } finally {
            // result is still null here only when something outside the catches above escaped,
            // such as an Error; releasing the claim then stops the key staying blocked, since the
            // code below never runs.
            if (result == null && claimed) {
                dmSendInFlight.remove(idempotencyKey);
            }
        }

        // Cache 2xx and 4xx responses except 401; 5xx responses are not cached so they can be retried.
        int status = result.getStatusCode().value();
        // Cached: 2xx, and 4xx other than 401, which here means 400 and 410. Not cached: 500, 501
        // and 502, so a relay failure (502) retried with the same key sends again, while an
        // expired token (410) replays 410.
        boolean cacheable = idempotencyKey != null && !idempotencyKey.isBlank()
                && (status < 300 || (status >= 400 && status < 500 && status != 401));
        if (cacheable) {
            // The body object is stored as is, and a replay returns that same object.
            dmSendIdempotencyCache.put(idempotencyKey, new CachedResponse(status, result.getBody()));
        }
        if (claimed) {
            // The claim is released only after the cache write, so a request that claims the key
            // next finds the result in its second lookup.
            dmSendInFlight.remove(idempotencyKey);
        }
        return result;
    }

    // ── Vouchers ─────────────────────────────────────────────────────────

    /**
     * GET /vouchers/{voucherId} — look up a voucher by ID.
     * Returns 404 if the voucher is not found.
     */
    @GetMapping("/vouchers/{voucherId}")
    public ResponseEntity<?> getVoucher(@PathVariable String voucherId) {
        LOGGER.debug("internal_get_voucher voucher_id={}", voucherId);
        // The explicit ResponseEntity<?> type argument lets the mapped 200 branch and the 404
        // fallback share one result type.
        return walletPort.getVoucher(voucherId)
                .<ResponseEntity<?>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                        errorBody("VOUCHER_NOT_FOUND", "No voucher with id " + voucherId, "get_voucher")));
    }

    /**
     * POST /vouchers/{voucherId}/burn-intent — create a burn intent for a voucher.
     * Returns 202 Accepted on success, 502 when the burn port fails.
     */
    @PostMapping("/vouchers/{voucherId}/burn-intent")
    public ResponseEntity<?> createBurnIntent(
            @PathVariable String voucherId,
            @RequestBody(required = false) Map<String, Object> body) {
        // Fields are checked in order (mint_url, amount, unit, merchant_pubkey) and the first
        // missing one returns 400; voucherId from the path is passed on unchecked.
        if (body == null) {
            return ResponseEntity.badRequest().body(errorBody("MISSING_FIELD", "Request body is required", "burn_intent"));
        }
        String mintUrl = extractStringField(body, "mint_url");
        if (mintUrl == null || mintUrl.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody("MISSING_FIELD", "mint_url is required", "burn_intent"));
        }
        Long amount = extractLongField(body, "amount");
        if (amount == null || amount <= 0) {
            return ResponseEntity.badRequest().body(errorBody("MISSING_FIELD", "amount must be a positive number", "burn_intent"));
        }
        String unit = extractStringField(body, "unit");
        if (unit == null || unit.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody("MISSING_FIELD", "unit is required", "burn_intent"));
        }
        String merchantPubkey = extractStringField(body, "merchant_pubkey");
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return ResponseEntity.badRequest().body(errorBody("MISSING_FIELD", "merchant_pubkey is required", "burn_intent"));
        }

        LOGGER.info("internal_wallet_burn_intent voucher_id={} mint_url={} amount={} unit={} merchant={}",
                voucherId, mintUrl, amount, unit, truncateToken(merchantPubkey));

        try {
            // Any exception from the port, checked or unchecked, becomes 502 with its message;
            // success returns 202 with a fixed PENDING status body.
            burnPort.createBurnIntent(voucherId, mintUrl, amount, unit, merchantPubkey);
            return ResponseEntity.accepted().body(Map.of(
                    "voucher_id", voucherId,
                    "status", "PENDING",
                    "message", "Burn intent created"));
        } catch (Exception e) {
            LOGGER.warn("internal_wallet_burn_intent_failed voucher_id={} error={}", voucherId, e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(errorBody(
                    "BURN_FAILED", e.getMessage(), "burn_intent"));
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private ResponseEntity<Map<String, Object>> notImplemented(String operation, String slice) {
        // Shared 501 body for swap, mint and melt; operation and slice are echoed back as
        // operation and pending_slice.
        return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED).body(Map.of(
                "error_code", "NOT_IMPLEMENTED",
                "error_message", "Internal wallet " + operation + " endpoint is a scaffold. "
                        + "Wallet service layer is pending FR-GAP-004 Slice " + slice
                        + " implementation.",
                "operation", operation,
                "pending_slice", slice));
    }

    private static Map<String, Object> errorBody(String code, String message, String operation) {
        // A LinkedHashMap keeps the JSON key order error_code, error_message, operation and,
        // unlike Map.of, accepts a null message, which e.getMessage() can return.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_code", code);
        body.put("error_message", message);
        body.put("operation", operation);
        return body;
    }

    private static String extractQuoteId(Map<String, Object> body) {
        if (body == null) {
            return null;
        }
        // Checks quote_id first and falls back to quoteId only when the first is absent or mapped
        // to null.
        Object value = body.get("quote_id");
        if (value == null) {
            value = body.get("quoteId");
        }
        return value == null ? null : value.toString();
    }

    /**
     * Reads a string field from the body by snake_case key, falling back to the corresponding
     * camelCase variant (e.g. "payment_request_id" → "paymentRequestId") so clients using
     * either naming convention are accepted.
     */
    private static String extractStringField(Map<String, Object> body, String snakeCaseKey) {
        if (body == null) {
            return null;
        }
        Object value = body.get(snakeCaseKey);
        if (value == null) {
            // Builds the camelCase key only when the snake_case key gives null: each underscore is
            // dropped and the next character is upper-cased, so mint_url becomes mintUrl and a__b
            // becomes aB.
            StringBuilder camel = new StringBuilder();
            boolean upperNext = false;
            for (int i = 0; i < snakeCaseKey.length(); i++) {
                char c = snakeCaseKey.charAt(i);
                if (c == '_') {
                    upperNext = true;
                } else {
                    camel.append(upperNext ? Character.toUpperCase(c) : c);
                    upperNext = false;
                }
            }
            value = body.get(camel.toString());
        }
        // Non-string values are returned through toString(), so a JSON number 5 comes back as "5"
        // and a nested object as its map text.
        return value == null ? null : value.toString();
    }

    /** Truncates a token to its first 16 characters for safe logging (no bearer exposure). */
    private static String truncateToken(String token) {
        // Returns the text "null" rather than null, so log lines always show a value.
        if (token == null) {
            return "null";
        }
        // Inputs of 16 characters or fewer are returned whole; a 20-character value becomes its
        // first 16 characters plus "...".
        return token.length() > 16 ? token.substring(0, 16) + "..." : token;
    }

    /**
     * Extracts a long from the body by snake_case key, falling back to the camelCase variant.
     * Returns {@code null} when the key is absent or the value is not a valid long.
     */
    private static Long extractLongField(Map<String, Object> body, String snakeCaseKey) {
        // Reuses the string lookup, so the camelCase fallback and toString() conversion apply here
        // too.
        String raw = extractStringField(body, snakeCaseKey);
        if (raw == null) return null;
        try {
            // Whitespace is trimmed first, so " 42 " parses to 42; a decimal such as 12.5 or a
            // value outside the long range throws NumberFormatException and gives null.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer extractIntField(Map<String, Object> body, String snakeCaseKey) {
        // The parsed long is narrowed with Long.intValue().
        Long value = extractLongField(body, snakeCaseKey);
        return value != null ? value.intValue() : null;
    }

    /**
     * Extracts a boolean from the body by snake_case key. Returns null when the key is absent
     * or the value kind is unsupported.
     */
    private static Boolean extractBooleanField(Map<String, Object> body, String snakeCaseKey) {
        // Unlike the other extractors this one has no camelCase fallback and no null check on the
        // map; its only caller, sendTokenDm, has already rejected a null body.
        Object raw = body.get(snakeCaseKey);
        if (raw instanceof Boolean b) return b;
        if (raw instanceof String s) {
            // String values are trimmed and compared without case, so " FALSE " counts as false,
            // while other text such as "no" or "0" gives null.
            if ("true".equalsIgnoreCase(s.trim())) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(s.trim())) return Boolean.FALSE;
        }
        return null;
    }
}
