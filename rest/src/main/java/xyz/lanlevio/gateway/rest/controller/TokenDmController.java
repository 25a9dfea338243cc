package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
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
import xyz.lanlevio.gateway.rest.push.PushNotificationTrigger;

/**
 * REST controller for token DMs.
 *
 * <p>Provides endpoints for sending and managing token DMs:</p>
 * <ul>
 *   <li>Send a token via DM</li>
 *   <li>List received token DMs</li>
 *   <li>Get details of a specific token DM</li>
 *   <li>Claim a pending token</li>
 *   <li>Reject a pending token</li>
 *   <li>Delete a token record</li>
 *   <li>Read and update token DM settings</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/dm/tokens")
@ConditionalOnBean(TokenDmTransferPort.class)
public class TokenDmController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDmController.class);

    private final TokenDmTransferPort tokenDmPort;
    private final PushNotificationTrigger pushTrigger;

    public TokenDmController(TokenDmTransferPort tokenDmPort,
                             @Nullable PushNotificationTrigger pushTrigger) {
        this.tokenDmPort = tokenDmPort;
        this.pushTrigger = pushTrigger != null ? pushTrigger : PushNotificationTrigger.NOOP;
    }

    /**
     * Sends a token to a recipient via DM.
     *
     * @param request Send request with recipient pubkey, amount, and unit
     * @return 200 OK with send result, 400 on invalid recipient or token, 502 if relay publishing fails
     */
    @PostMapping("/send")
    public ResponseEntity<SendTokenDmResponse> sendToken(@Valid @RequestBody SendTokenDmRequest request) {
        LOGGER.info("token_dm_controller send_token recipient={}",
                truncatePubkey(request.recipientPubkey()));

        try {
            SendTokenDmResponse response = tokenDmPort.sendToken(request);

            // Fire push notification (recipient is sender's counterparty — the recipient gets notified)
            if (response.senderPubkey() != null && response.recipientPubkey() != null) {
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
        } catch (TokenDmTransferPort.RelayPublishException e) {
            LOGGER.error("token_dm_controller relay_publish_failed relays={}", e.getFailedRelays());
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).build();
        }
    }

    /**
     * Lists received token DMs with pagination.
     *
     * <p>GET /api/v1/dm/tokens?status=pending&limit=20&offset=0</p>
     *
     * @param status Optional filter by status
     * @param limit  Maximum results (default 20)
     * @param offset Pagination offset (default 0)
     * @return 200 OK with paginated list
     */
    @GetMapping
    public ResponseEntity<TokenDmListResponse> listReceivedTokens(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "20") int limit,
            @RequestParam(defaultValue = "0") int offset) {

        LOGGER.debug("token_dm_controller list_tokens status={} limit={} offset={}", status, limit, offset);

        TokenDmListResponse response = tokenDmPort.listReceivedTokens(status, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Gets details of a specific received token DM.
     *
     * <p>GET /api/v1/dm/tokens/{event_id}</p>
     *
     * @param eventId The event ID
     * @return 200 OK with token details or 404 if not found
     */
    @GetMapping("/{eventId}")
    public ResponseEntity<ReceivedTokenDm> getReceivedToken(@PathVariable String eventId) {
        LOGGER.debug("token_dm_controller get_token event_id={}", eventId);

        return tokenDmPort.getReceivedToken(eventId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Claims a pending token DM.
     *
     * <p>POST /api/v1/dm/tokens/{event_id}/claim</p>
     *
     * @param eventId The event ID
     * @return 200 OK with claim result, 404 if not found, 409 if already claimed,
     *         410 if expired, 422 if the claim failed
     */
    @PostMapping("/{eventId}/claim")
    public ResponseEntity<ClaimTokenDmResponse> claimToken(@PathVariable String eventId) {
        LOGGER.info("token_dm_controller claim_token event_id={}", eventId);

        try {
            ClaimTokenDmResponse response = tokenDmPort.claimToken(eventId);

            // Fire push notification to the token sender (the original sender, not us)
            if (response.senderPubkey() != null) {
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
     * Rejects a pending token DM.
     *
     * <p>POST /api/v1/dm/tokens/{event_id}/reject</p>
     *
     * @param eventId The event ID
     * @return 204 No Content on success, 404 if not found
     */
    @PostMapping("/{eventId}/reject")
    public ResponseEntity<Void> rejectToken(@PathVariable String eventId) {
        LOGGER.info("token_dm_controller reject_token event_id={}", eventId);

        try {
            tokenDmPort.rejectToken(eventId);
            return ResponseEntity.noContent().build();
        } catch (TokenDmTransferPort.TokenDmNotFoundException e) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Deletes a token DM record.
     *
     * <p>DELETE /api/v1/dm/tokens/{event_id}</p>
     *
     * @param eventId The event ID
     * @return 204 No Content on success, 404 if not found
     */
    @DeleteMapping("/{eventId}")
    public ResponseEntity<Void> deleteToken(@PathVariable String eventId) {
        LOGGER.info("token_dm_controller delete_token event_id={}", eventId);

        try {
            tokenDmPort.deleteToken(eventId);
            return ResponseEntity.noContent().build();
        } catch (TokenDmTransferPort.TokenDmNotFoundException e) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Gets token DM settings.
     *
     * <p>GET /api/v1/dm/tokens/settings</p>
     *
     * @return 200 OK with settings
     */
    @GetMapping("/settings")
    public ResponseEntity<Map<String, Object>> getSettings() {
        LOGGER.debug("token_dm_controller get_settings");

        return ResponseEntity.ok(Map.of(
                "auto_claim", tokenDmPort.isAutoClaimEnabled(),
                "send_acknowledgments", tokenDmPort.isSendAcknowledgmentsEnabled()
        ));
    }

    /**
     * Updates token DM settings.
     *
     * <p>PUT /api/v1/dm/tokens/settings</p>
     *
     * @param settings Settings to update
     * @return 200 OK with updated settings
     */
    @PutMapping("/settings")
    public ResponseEntity<Map<String, Object>> updateSettings(@RequestBody Map<String, Object> settings) {
        LOGGER.info("token_dm_controller update_settings");

        if (settings.containsKey("auto_claim")) {
            boolean autoClaim = Boolean.parseBoolean(settings.get("auto_claim").toString());
            tokenDmPort.setAutoClaim(autoClaim);
        }
        if (settings.containsKey("send_acknowledgments")) {
            boolean sendAck = Boolean.parseBoolean(settings.get("send_acknowledgments").toString());
            tokenDmPort.setSendAcknowledgments(sendAck);
        }

        return ResponseEntity.ok(Map.of(
                "auto_claim", tokenDmPort.isAutoClaimEnabled(),
                "send_acknowledgments", tokenDmPort.isSendAcknowledgmentsEnabled()
        ));
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() < 12) return pubkey;
        return pubkey.substring(0, 8) + "...";
    }
}
