package xyz.lanlevio.gateway.customer.rest.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.validation.Valid;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.dm.ClaimTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmRequest;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.customer.relay.RelayResolutionService;
import xyz.lanlevio.gateway.customer.rest.push.PushNotificationTrigger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmSendException;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.OversizeDirectMessageException;

/**
 * REST controller for Token DM operations.
 *
 * <p>Provides endpoints for sending ecash tokens via Direct Messages,
 * listing received tokens, claiming tokens into the wallet, and rejecting tokens.
 * All operations are delegated to the TokenDmTransferPort.
 *
 * <p>This controller is only available when the TokenDmTransferPort bean is present.
 *
 * <p>All endpoints except send require NIP-98 authentication and operate on the
 * authenticated caller's own tokens.
 *
 * @see TokenDmTransferPort
 * @see SendTokenDmRequest
 */
@RestController
@RequestMapping("/api/v1/dm/tokens")
@ConditionalOnBean(TokenDmTransferPort.class)
public class TokenDmController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDmController.class);

    private final TokenDmTransferPort tokenDmPort;
    private final RelayResolutionService relayResolutionService;
    private final PushNotificationTrigger pushTrigger;

    // ─────────────────────── deprecation state ───────────────────────

    /** Minimum interval between WARN-level deprecation messages per (method, caller). */
    private static final Duration DEPRECATION_WARN_THROTTLE = Duration.ofMinutes(5);

    /**
     * Per-(method, caller) deprecation-warn state. Tracks total call count and the wall-clock
     * of the last WARN emission so the caller can throttle log volume during high-rate
     * scenarios. Bounded to 10000 entries with 1-hour expiry after write; see
     * {@link #deprecationWarnState}.
     */
    private static final class DeprecationStats {
        final AtomicLong totalCalls = new AtomicLong();
        volatile Instant lastWarnAt = Instant.EPOCH;
    }

    /**
     * Entries expire one hour after creation even while calls continue, because mutating the stats
     * object is not a cache write. The call counter then restarts at 1 and the next call warns
     * again. Past 10000 keys, Caffeine evicts entries, which also resets their counters.
     */
    private final Cache<String, DeprecationStats> deprecationWarnState = Caffeine.newBuilder()
        .maximumSize(10000L)
        .expireAfterWrite(Duration.ofHours(1))
        .build();

    /**
     * Counts a call to a deprecated endpoint and decides whether a WARN should be emitted.
     *
     * @return the total call count, positive if a WARN is due, negative if it is suppressed
     */
    private long maybeLogDeprecation(String method, String callerPubkey) {
        // The key combines method name and full caller pubkey. Each deprecated endpoint is
        // therefore throttled separately for each caller, and one caller's traffic never
        // suppresses another caller's WARN.
        String key = method + ":" + callerPubkey;
        DeprecationStats stats = deprecationWarnState.get(key, k -> new DeprecationStats());
        long total = stats.totalCalls.incrementAndGet();
        Instant now = Instant.now();
        // The inclusive >= means a call exactly DEPRECATION_WARN_THROTTLE after the last WARN
        // warns again. A new entry starts at Instant.EPOCH, so the first call per key always
        // warns, since the gap is decades.
        if (Duration.between(stats.lastWarnAt, now).compareTo(DEPRECATION_WARN_THROTTLE) >= 0) {
            stats.lastWarnAt = now;
            return total;
        }
        // The sign carries the warn decision and the magnitude carries the count. Because the
        // counter was just incremented, total is at least 1, so the result is never zero. For
        // example, the third call inside the window returns -3.
        return -total;
    }

    /**
     * Constructs the controller with the required port dependencies.
     *
     * @param tokenDmPort             port providing Token DM operations (never null)
     * @param relayResolutionService  resolves relay URLs for token DM delivery (never null)
     * @param pushTrigger             push delivery collaborator; may be null —
     *                                substituted with a no-op implementation
     */
    public TokenDmController(TokenDmTransferPort tokenDmPort,
                              RelayResolutionService relayResolutionService,
                              @Nullable PushNotificationTrigger pushTrigger) {
        this.tokenDmPort = tokenDmPort;
        this.relayResolutionService = relayResolutionService;
        // With NOOP substituted, sendToken and claimToken call pushTrigger without null checks.
        this.pushTrigger = pushTrigger != null ? pushTrigger : PushNotificationTrigger.NOOP;
    }

    /**
     * Sends an ecash token via Direct Message to a recipient.
     *
     * <p>Returns HTTP 200 with the send response on success, HTTP 400 for an invalid
     * recipient or token, HTTP 413 if the payload is too large, and HTTP 502 if
     * publishing to relays fails.
     *
     * @param request the send token request; must not be null
     * @return HTTP 200 with {@link SendTokenDmResponse}
     */
    @PostMapping("/send")
    public ResponseEntity<SendTokenDmResponse> sendToken(@Valid @RequestBody SendTokenDmRequest request) {
        LOGGER.info("token_dm_controller send_token recipient={}",
            truncatePubkey(request.recipientPubkey()));

        try {
            // The request is rebuilt field by field so that relayUrls can be replaced with the
            // resolved relays. Any field added to SendTokenDmRequest must also be copied here, or
            // it is dropped before reaching the port.
            SendTokenDmRequest resolvedRequest = SendTokenDmRequest.builder()
                .recipientPubkey(request.recipientPubkey())
                .token(request.token())
                .memo(request.memo())
                .voucherId(request.voucherId())
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .faceDecimals(request.faceDecimals())
                .tokenAmount(request.tokenAmount())
                .backingStrategy(request.backingStrategy())
                .issuerId(request.issuerId())
                .senderPubkey(request.senderPubkey())
                .paymentRequestId(request.paymentRequestId())
                .expiresAt(request.expiresAt())
                .relayUrls(relayResolutionService.resolvePeerWriteRelays(
                    request.recipientPubkey(), request.relayUrls()))
                .build();
            SendTokenDmResponse response = tokenDmPort.sendToken(resolvedRequest);
            // Fire push only after a successful send, and only when both parties are known.
            if (response.senderPubkey() != null && response.recipientPubkey() != null) {
                // Runs only after sendToken returns normally. A missing amount is sent as 0 rather
                // than skipping the push.
                pushTrigger.notifyTokenReceived(
                    response.recipientPubkey(),
                    response.senderPubkey(),
                    response.amount() != null ? response.amount().longValue() : 0L,
                    response.unit(),
                    response.memo());
            }
            return ResponseEntity.ok(response);
        } catch (TokenDmTransferPort.InvalidRecipientException e) {
            LOGGER.warn("token_dm_controller invalid_recipient pubkey={}", e.getPubkey());
            return ResponseEntity.badRequest().build();
        } catch (TokenDmTransferPort.InvalidTokenException e) {
            LOGGER.warn("token_dm_controller invalid_token error={}", e.getMessage());
            return ResponseEntity.badRequest().build();
        } catch (OversizeDirectMessageException e) {
            // Payload exceeds the chunking ceiling.
            LOGGER.warn("token_dm_controller payload_too_large recipient={} reason={}",
                truncatePubkey(request.recipientPubkey()), e.getReason());
            // Size rejection maps to 413 so the client can tell it apart from a malformed token,
            // which gets 400.
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).build();
        } catch (ChunkedDmSendException e) {
            // Per-chunk publish failure -- surface 502.
            LOGGER.error("token_dm_controller chunked_send_failed transfer_id={} published_chunks={}",
                e.getTransferId(), e.getPublishedChunks());
            // The transfer ID and published chunk count are logged because chunks already
            // published stay on the relays.
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).build();
        } catch (TokenDmTransferPort.RelayPublishException e) {
            LOGGER.error("token_dm_controller relay_publish_failed relays={}", e.getFailedRelays());
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).build();
        }
    }

    /**
     * Lists received token DMs for the authenticated caller (paginated).
     *
     * @deprecated Callers should use {@code /api/v1/nostr/query} instead. Each call
     *     increments a per-(method, caller) counter and logs a throttled WARN.
     *
     * @param status optional status filter
     * @param limit  maximum number of tokens to return (default 20)
     * @param offset number of tokens to skip for pagination (default 0)
     * @return HTTP 200 with {@link TokenDmListResponse}
     */
    @Deprecated(forRemoval = false)
    @GetMapping
    public ResponseEntity<TokenDmListResponse> listReceivedTokens(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "20") int limit,
            @RequestParam(defaultValue = "0") int offset) {
        String callerPubkey = requirePubkey();
        // One WARN per (method, caller) per DEPRECATION_WARN_THROTTLE window; counters always
        // increment and suppressed calls are still logged at DEBUG.
        long signal = maybeLogDeprecation("listReceivedTokens", callerPubkey);
        // A positive signal means a WARN is due and carries the running count. Otherwise the count
        // is negated back for the DEBUG line.
        if (signal > 0) {
            LOGGER.warn("tokens_endpoint_call_deprecated method=listReceivedTokens caller={} status={} limit={} offset={} total_calls_seen={} throttle={} (spec-038 FR-009 \u2014 use /api/v1/nostr/query instead)",
                truncatePubkey(callerPubkey), status, limit, offset,
                signal, DEPRECATION_WARN_THROTTLE);
        } else {
            LOGGER.debug("tokens_endpoint_call_deprecated method=listReceivedTokens caller={} status={} limit={} offset={} total_calls_seen={} (suppressed \u2014 within {} of last WARN)",
                truncatePubkey(callerPubkey), status, limit, offset,
                -signal, DEPRECATION_WARN_THROTTLE);
        }

        TokenDmListResponse response =
            tokenDmPort.listReceivedTokens(callerPubkey, status, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Returns the received token content for the authenticated caller.
     *
     * <p>Returns HTTP 200 with {@link ReceivedTokenDm} if found, or HTTP 404 if not.
     *
     * @param eventId the Nostr event ID of the token DM
     * @return HTTP 200 with {@link ReceivedTokenDm} or HTTP 404
     */
    @GetMapping("/{eventId}")
    public ResponseEntity<ReceivedTokenDm> getReceivedToken(@PathVariable String eventId) {
        String callerPubkey = requirePubkey();
        LOGGER.debug("token_dm_controller get_token event_id={} caller={}", eventId,
            truncatePubkey(callerPubkey));

        // The lookup is scoped to the caller. Another user's event ID produces the same 404 as a
        // missing one.
        return tokenDmPort.getReceivedToken(callerPubkey, eventId)
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Claims a received token into the authenticated caller's wallet.
     *
     * @deprecated Retained only as a chunked-DM fallback; new callers should not use it.
     *     Counter + throttled-WARN behaviour matches
     *     {@link #listReceivedTokens(String, int, int)}.
     *
     * @param eventId the Nostr event ID of the token to claim
     * @return HTTP 200 with {@link ClaimTokenDmResponse}, HTTP 404 if not found,
     *         HTTP 409 if already claimed, HTTP 410 if expired, or HTTP 422 on other failures
     */
    @Deprecated(forRemoval = false)
    @PostMapping("/{eventId}/claim")
    public ResponseEntity<ClaimTokenDmResponse> claimToken(@PathVariable String eventId) {
        String callerPubkey = requirePubkey();
        // This is the same per-(method, caller) throttle as listReceivedTokens, but it is keyed
        // separately under "claimToken".
        long signal = maybeLogDeprecation("claimToken", callerPubkey);
        if (signal > 0) {
            LOGGER.warn("tokens_endpoint_call_deprecated method=claimToken event_id={} caller={} total_calls_seen={} throttle={} (spec-038 FR-009 \u2014 chunked-DM fallback only; new callers prohibited)",
                eventId, truncatePubkey(callerPubkey),
                signal, DEPRECATION_WARN_THROTTLE);
        } else {
            LOGGER.debug("tokens_endpoint_call_deprecated method=claimToken event_id={} caller={} total_calls_seen={} (suppressed \u2014 within {} of last WARN)",
                eventId, truncatePubkey(callerPubkey),
                -signal, DEPRECATION_WARN_THROTTLE);
        }

        try {
            ClaimTokenDmResponse response = tokenDmPort.claimToken(callerPubkey, eventId);
            // Fire push only after a successful claim with a known sender.
            if (response.senderPubkey() != null) {
                // The push goes to the sender, with the recipient passed second. This is the
                // reverse of the argument order in sendToken. A missing amount is sent as 0.
                pushTrigger.notifyTokenClaimed(
                    response.senderPubkey(),
                    response.recipientPubkey(),
                    response.amountClaimed() != null ? response.amountClaimed().longValue() : 0L,
                    response.unit());
            }
            return ResponseEntity.ok(response);
        } catch (TokenDmTransferPort.TokenDmNotFoundException e) {
            LOGGER.warn("token_dm_controller token_not_found event_id={}", eventId);
            return ResponseEntity.notFound().build();
        } catch (TokenDmTransferPort.TokenAlreadyClaimedException e) {
            LOGGER.warn("token_dm_controller already_claimed event_id={}", eventId);
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        } catch (TokenDmTransferPort.TokenExpiredException e) {
            LOGGER.warn("token_dm_controller token_expired event_id={}", eventId);
            return ResponseEntity.status(HttpStatus.GONE).build();
        } catch (TokenDmTransferPort.TokenClaimFailedException e) {
            LOGGER.error("token_dm_controller claim_failed event_id={} reason={}", eventId, e.getReason());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        }
    }

    /**
     * Rejects a received token (without claiming it into the wallet).
     *
     * <p>Returns HTTP 204 on success, or HTTP 404 if not found.
     *
     * @param eventId the Nostr event ID of the token to reject
     * @return HTTP 204 on success or HTTP 404 if not found
     */
    @PostMapping("/{eventId}/reject")
    public ResponseEntity<Void> rejectToken(@PathVariable String eventId) {
        String callerPubkey = requirePubkey();
        LOGGER.info("token_dm_controller reject_token event_id={} caller={}", eventId,
            truncatePubkey(callerPubkey));

        try {
            tokenDmPort.rejectToken(callerPubkey, eventId);
            return ResponseEntity.noContent().build();
        } catch (TokenDmTransferPort.TokenDmNotFoundException e) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Deletes a received token.
     *
     * <p>Returns HTTP 204 on success, or HTTP 404 if not found.
     *
     * @param eventId the Nostr event ID of the token to delete
     * @return HTTP 204 on success or HTTP 404 if not found
     */
    @DeleteMapping("/{eventId}")
    public ResponseEntity<Void> deleteToken(@PathVariable String eventId) {
        String callerPubkey = requirePubkey();
        LOGGER.info("token_dm_controller delete_token event_id={} caller={}", eventId,
            truncatePubkey(callerPubkey));

        try {
            tokenDmPort.deleteToken(callerPubkey, eventId);
            return ResponseEntity.noContent().build();
        } catch (TokenDmTransferPort.TokenDmNotFoundException e) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Returns the Token DM auto-claim and send-acknowledgment settings.
     *
     * @return HTTP 200 with a JSON object containing {@code auto_claim} (boolean)
     *     and {@code send_acknowledgments} (boolean)
     */
    @GetMapping("/settings")
    public ResponseEntity<Map<String, Object>> getSettings() {
        String callerPubkey = requirePubkey();
        LOGGER.debug("token_dm_controller get_settings caller={}", truncatePubkey(callerPubkey));

        // No caller pubkey is passed to the port, so every authenticated caller sees the same
        // values.
        return ResponseEntity.ok(Map.of(
            "auto_claim", tokenDmPort.isAutoClaimEnabled(),
            "send_acknowledgments", tokenDmPort.isSendAcknowledgmentsEnabled()
        ));
    }

    /**
     * Updates Token DM auto-claim and/or send-acknowledgment settings.
     *
     * <p>Only callers with the INTERNAL_SERVICE role may update settings; others get HTTP 403.
     * Accepts a JSON object where keys are optional. Only provided keys are
     * updated; omitted keys are left unchanged. Example:
     * <pre>{@code {"auto_claim": true}}</pre>
     *
     * @param settings JSON object with optional keys: {@code auto_claim} (boolean)
     *     and {@code send_acknowledgments} (boolean)
     * @return HTTP 200 with the updated settings
     */
    @PutMapping("/settings")
    public ResponseEntity<Map<String, Object>> updateSettings(
            @RequestBody Map<String, Object> settings) {
        String callerPubkey = requirePubkey();
        // The role check runs before the body is inspected, so a caller without the role cannot
        // change any setting or trigger a type error.
        if (!isInternalService()) {
            LOGGER.warn("token_dm_controller update_settings_denied caller={} reason=not_internal_service",
                truncatePubkey(callerPubkey));
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        LOGGER.info("token_dm_controller update_settings caller={} keys={}",
            truncatePubkey(callerPubkey), settings.keySet());

        Object autoClaimValue = settings.get("auto_claim");
        // Keys are applied one at a time. If auto_claim is a valid boolean but
        // send_acknowledgments is not, auto_claim has already been changed when the exception is
        // thrown. A JSON null is treated the same as an omitted key.
        if (autoClaimValue instanceof Boolean autoClaim) {
            tokenDmPort.setAutoClaim(autoClaim);
        } else if (autoClaimValue != null) {
            throw new IllegalArgumentException("auto_claim must be a boolean");
        }

        Object ackValue = settings.get("send_acknowledgments");
        if (ackValue instanceof Boolean sendAck) {
            tokenDmPort.setSendAcknowledgments(sendAck);
        } else if (ackValue != null) {
            throw new IllegalArgumentException("send_acknowledgments must be a boolean");
        }

        // The values are read back from the port instead of being echoed from the request, so
        // omitted keys show their current value.
        return ResponseEntity.ok(Map.of(
            "auto_claim", tokenDmPort.isAutoClaimEnabled(),
            "send_acknowledgments", tokenDmPort.isSendAcknowledgmentsEnabled()
        ));
    }

    /**
     * Returns true if the current authentication has the INTERNAL_SERVICE role.
     */
    private boolean isInternalService() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The authority string must match exactly, including Spring's ROLE_ prefix. No
        // authentication at all yields false.
        return auth != null && auth.getAuthorities().stream()
                .anyMatch(a -> "ROLE_INTERNAL_SERVICE".equals(a.getAuthority()));
    }

    private String requirePubkey() {
        // Throws when the security context holds no NIP-98 pubkey. Every endpoint except send
        // calls this first, so each port call is scoped to that pubkey.
        return SecurityContext.getCurrentNostrPubkey()
            .orElseThrow(() -> new IllegalStateException("NIP-98 authentication required"));
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() >= 12) {
            // Only the first 8 characters are logged. A 64-character hex pubkey becomes 8
            // characters plus "...". Values shorter than 12 characters and null are returned
            // unchanged.
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
