package xyz.lanlevio.gateway.rest.webhook;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.webhook.WebhookEventType;

/**
 * Listener for wallet events that triggers webhook dispatches.
 *
 * <p>This component receives wallet-related events and dispatches them to
 * all subscribed webhook endpoints. The events include balance changes,
 * token operations, vouchers, mints, payment quotes and Nutzaps.
 *
 * @see WebhookEventType
 * @see WebhookDispatcher
 */
@Component
public class WalletEventListener {

    /**
     * Debug lines use key=value pairs after a fixed event name, matching the dispatcher's log
     * format.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WalletEventListener.class);

    private final WebhookDispatcher webhookDispatcher;

    /**
     * Constructs a new WalletEventListener.
     *
     * @param webhookDispatcher the webhook dispatcher
     */
    public WalletEventListener(WebhookDispatcher webhookDispatcher) {
        this.webhookDispatcher = webhookDispatcher;
    }

    // ==================== Balance Events ====================

    /**
     * Called when wallet balance changes.
     *
     * @param mintUrl the mint URL
     * @param unit the currency unit
     * @param newBalance the new balance
     * @param change the change amount (positive or negative)
     */
    public void onBalanceChanged(String mintUrl, String unit, long newBalance, long change) {
        LOGGER.debug("wallet_event_balance_changed mint_url={} unit={} new_balance={} change={}",
                mintUrl, unit, newBalance, change);

        // Keys are snake_case and form the payload's data object; amounts are longs, so they
        // serialize as JSON integers.
        Map<String, Object> data = new HashMap<>();
        data.put("mint_url", mintUrl);
        data.put("unit", unit);
        data.put("new_balance", newBalance);
        data.put("change", change);
        // Taken when the listener builds the map; the dispatcher stamps its own createdAt at each
        // delivery attempt, so the two can differ.
        data.put("timestamp", Instant.now().toString());

        // dispatchEvent is marked @Async, so when async execution is enabled this returns without
        // waiting for any delivery or retry.
        webhookDispatcher.dispatchEvent(WebhookEventType.WALLET_BALANCE_CHANGED.getValue(), data);
    }

    // ==================== Token Events ====================

    /**
     * Called when tokens are minted.
     *
     * @param quoteId the mint quote ID
     * @param mintUrl the mint URL
     * @param amount the minted amount
     * @param unit the currency unit
     */
    public void onTokensMinted(String quoteId, String mintUrl, long amount, String unit) {
        LOGGER.debug("wallet_event_tokens_minted quote_id={} mint_url={} amount={} unit={}",
                quoteId, mintUrl, amount, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("quote_id", quoteId);
        data.put("mint_url", mintUrl);
        data.put("amount", amount);
        data.put("unit", unit);
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.WALLET_TOKENS_MINTED.getValue(), data);
    }

    /**
     * Called when tokens are sent.
     *
     * @param mintUrl the mint URL
     * @param amount the sent amount
     * @param unit the currency unit
     * @param token the token identifier
     * @param memo optional memo
     */
    public void onTokensSent(String mintUrl, long amount, String unit, String token, String memo) {
        // Only mint, amount and unit are logged; memo stays out of the log and goes only into the
        // payload.
        LOGGER.debug("wallet_event_tokens_sent mint_url={} amount={} unit={}",
                mintUrl, amount, unit);

        // The token argument is not put into the map, so it never reaches subscribers.
        Map<String, Object> data = new HashMap<>();
        data.put("mint_url", mintUrl);
        data.put("amount", amount);
        data.put("unit", unit);
        // Optional keys are left out entirely rather than sent as null, so consumers must treat a
        // missing key as no value.
        if (memo != null) {
            data.put("memo", memo);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.WALLET_TOKENS_SENT.getValue(), data);
    }

    /**
     * Called when tokens are received.
     *
     * @param mintUrl the mint URL
     * @param amount the received amount
     * @param unit the currency unit
     * @param memo optional memo
     */
    public void onTokensReceived(String mintUrl, long amount, String unit, String memo) {
        LOGGER.debug("wallet_event_tokens_received mint_url={} amount={} unit={}",
                mintUrl, amount, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("mint_url", mintUrl);
        data.put("amount", amount);
        data.put("unit", unit);
        if (memo != null) {
            data.put("memo", memo);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.WALLET_TOKENS_RECEIVED.getValue(), data);
    }

    /**
     * Called when tokens are melted (payment made).
     *
     * @param mintUrl the mint URL
     * @param amount the melted amount
     * @param unit the currency unit
     * @param paymentRequest the payment request
     * @param paymentPreimage the payment preimage
     */
    public void onTokensMelted(String mintUrl, long amount, String unit,
                               String paymentRequest, String paymentPreimage) {
        // The log leaves out the payment request and preimage; both go only into the payload.
        LOGGER.debug("wallet_event_tokens_melted mint_url={} amount={} unit={}",
                mintUrl, amount, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("mint_url", mintUrl);
        data.put("amount", amount);
        data.put("unit", unit);
        // Put even when null, because HashMap accepts null values; only the preimage is dropped
        // when absent.
        data.put("payment_request", paymentRequest);
        if (paymentPreimage != null) {
            data.put("payment_preimage", paymentPreimage);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.WALLET_TOKENS_MELTED.getValue(), data);
    }

    // ==================== Voucher Events ====================

    /**
     * Called when a voucher is created.
     *
     * @param voucherId the voucher ID
     * @param faceValue the face value
     * @param unit the currency unit
     * @param expiresAt the expiry time
     */
    public void onVoucherCreated(String voucherId, long faceValue, String unit, Instant expiresAt) {
        LOGGER.debug("wallet_event_voucher_created voucher_id={} face_value={} unit={}",
                voucherId, faceValue, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("voucher_id", voucherId);
        data.put("face_value", faceValue);
        data.put("unit", unit);
        // Sent as an ISO-8601 UTC string from Instant.toString, and left out when null.
        if (expiresAt != null) {
            data.put("expires_at", expiresAt.toString());
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.VOUCHER_CREATED.getValue(), data);
    }

    /**
     * Called when a voucher is redeemed.
     *
     * @param voucherId the voucher ID
     * @param faceValue the face value
     * @param unit the currency unit
     * @param redeemerId the redeemer's client ID
     */
    public void onVoucherRedeemed(String voucherId, long faceValue, String unit, String redeemerId) {
        LOGGER.debug("wallet_event_voucher_redeemed voucher_id={} face_value={} unit={}",
                voucherId, faceValue, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("voucher_id", voucherId);
        data.put("face_value", faceValue);
        data.put("unit", unit);
        // Left out when null, so the payload then carries no redeemer.
        if (redeemerId != null) {
            data.put("redeemer_id", redeemerId);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.VOUCHER_REDEEMED.getValue(), data);
    }

    /**
     * Called when a voucher is revoked.
     *
     * @param voucherId the voucher ID
     * @param faceValue the face value
     * @param unit the currency unit
     * @param reason the revocation reason
     */
    public void onVoucherRevoked(String voucherId, long faceValue, String unit, String reason) {
        // This log line carries the reason but not the face value or unit, which still go into the
        // payload.
        LOGGER.debug("wallet_event_voucher_revoked voucher_id={} reason={}", voucherId, reason);

        Map<String, Object> data = new HashMap<>();
        data.put("voucher_id", voucherId);
        data.put("face_value", faceValue);
        data.put("unit", unit);
        if (reason != null) {
            data.put("reason", reason);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.VOUCHER_REVOKED.getValue(), data);
    }

    // ==================== Mint Events ====================

    /**
     * Called when a mint is added.
     *
     * @param mintUrl the mint URL
     * @param alias the mint alias
     * @param unit the currency unit
     */
    public void onMintAdded(String mintUrl, String alias, String unit) {
        LOGGER.debug("wallet_event_mint_added mint_url={} alias={}", mintUrl, alias);

        Map<String, Object> data = new HashMap<>();
        data.put("mint_url", mintUrl);
        // Alias and unit are both optional here, unlike the other events, where unit is always
        // put.
        if (alias != null) {
            data.put("alias", alias);
        }
        if (unit != null) {
            data.put("unit", unit);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.MINT_ADDED.getValue(), data);
    }

    /**
     * Called when a mint is removed.
     *
     * @param mintUrl the mint URL
     */
    public void onMintRemoved(String mintUrl) {
        LOGGER.debug("wallet_event_mint_removed mint_url={}", mintUrl);

        Map<String, Object> data = new HashMap<>();
        data.put("mint_url", mintUrl);
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.MINT_REMOVED.getValue(), data);
    }

    // ==================== Payment Quote Events ====================

    /**
     * Called when a payment quote is created.
     *
     * @param quoteId the quote ID
     * @param mintUrl the mint URL
     * @param amount the quote amount
     * @param unit the currency unit
     * @param expiresAt the expiry time
     */
    public void onQuoteCreated(String quoteId, String mintUrl, long amount, String unit, Instant expiresAt) {
        LOGGER.debug("wallet_event_quote_created quote_id={} mint_url={} amount={}",
                quoteId, mintUrl, amount);

        Map<String, Object> data = new HashMap<>();
        data.put("quote_id", quoteId);
        data.put("mint_url", mintUrl);
        data.put("amount", amount);
        data.put("unit", unit);
        // Same rule as voucher expiry: ISO-8601 string, or no key when null.
        if (expiresAt != null) {
            data.put("expires_at", expiresAt.toString());
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.QUOTE_CREATED.getValue(), data);
    }

    /**
     * Called when a payment quote is paid.
     *
     * @param quoteId the quote ID
     * @param mintUrl the mint URL
     * @param amount the paid amount
     * @param unit the currency unit
     */
    public void onQuotePaid(String quoteId, String mintUrl, long amount, String unit) {
        LOGGER.debug("wallet_event_quote_paid quote_id={} mint_url={} amount={}",
                quoteId, mintUrl, amount);

        Map<String, Object> data = new HashMap<>();
        data.put("quote_id", quoteId);
        data.put("mint_url", mintUrl);
        data.put("amount", amount);
        data.put("unit", unit);
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.QUOTE_PAID.getValue(), data);
    }

    // ==================== Nutzap Events ====================

    /**
     * Called when a Nutzap is received.
     *
     * @param nutzapId the internal Nutzap ID
     * @param eventId the Nostr event ID
     * @param senderPubkey the sender's public key
     * @param amount the Nutzap amount
     * @param unit the currency unit
     * @param comment the optional comment
     * @param targetEventId the target event ID (if zapping a note)
     */
    public void onNutzapReceived(String nutzapId, String eventId, String senderPubkey,
                                  long amount, String unit, String comment, String targetEventId) {
        // Only the log sees the shortened key; the full key still goes into the payload below.
        LOGGER.debug("wallet_event_nutzap_received nutzap_id={} sender={} amount={} unit={}",
                nutzapId, truncatePubkey(senderPubkey), amount, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("nutzap_id", nutzapId);
        data.put("event_id", eventId);
        data.put("sender_pubkey", senderPubkey);

        data.put("amount", amount);
        data.put("unit", unit);
        // Comment and target event id are each optional and added only when non-null.
        if (comment != null) {
            data.put("comment", comment);
        }
        if (targetEventId != null) {
            data.put("target_event_id", targetEventId);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.NUTZAP_RECEIVED.getValue(), data);
    }

    /**
     * Called when a Nutzap is redeemed.
     *
     * @param nutzapId the internal Nutzap ID
     * @param eventId the Nostr event ID
     * @param senderPubkey the sender's public key
     * @param amount the Nutzap amount
     * @param unit the currency unit
     */
    public void onNutzapRedeemed(String nutzapId, String eventId, String senderPubkey,
                                  long amount, String unit) {
        // Shortened for the log only, as in onNutzapReceived.
        LOGGER.debug("wallet_event_nutzap_redeemed nutzap_id={} sender={} amount={} unit={}",
                nutzapId, truncatePubkey(senderPubkey), amount, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("nutzap_id", nutzapId);
        data.put("event_id", eventId);
        data.put("sender_pubkey", senderPubkey);

        data.put("amount", amount);
        data.put("unit", unit);
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.NUTZAP_REDEEMED.getValue(), data);
    }

    /**
     * Called when a Nutzap is sent.
     *
     * @param nutzapId the internal Nutzap ID
     * @param eventId the Nostr event ID
     * @param recipientPubkey the recipient's public key
     * @param amount the Nutzap amount
     * @param unit the currency unit
     * @param comment the optional comment
     * @param targetEventId the target event ID (if zapping a note)
     */
    public void onNutzapSent(String nutzapId, String eventId, String recipientPubkey,
                              long amount, String unit, String comment, String targetEventId) {
        // The full recipient key still goes into the payload; only the log uses the shortened
        // form.
        LOGGER.debug("wallet_event_nutzap_sent nutzap_id={} recipient={} amount={} unit={}",
                nutzapId, truncatePubkey(recipientPubkey), amount, unit);

        Map<String, Object> data = new HashMap<>();
        data.put("nutzap_id", nutzapId);
        data.put("event_id", eventId);
        data.put("recipient_pubkey", recipientPubkey);

        data.put("amount", amount);
        data.put("unit", unit);
        if (comment != null) {
            data.put("comment", comment);
        }
        if (targetEventId != null) {
            data.put("target_event_id", targetEventId);
        }
        data.put("timestamp", Instant.now().toString());

        webhookDispatcher.dispatchEvent(WebhookEventType.NUTZAP_SENT.getValue(), data);
    }

    // ==================== Helper Methods ====================

    /**
     * Truncates a pubkey for logging.
     *
     * @param pubkey the pubkey to truncate
     * @return truncated pubkey
     */
    private String truncatePubkey(String pubkey) {
        // Null and keys of up to 16 chars come back unchanged. A 64-char key keeps its first 8
        // chars plus "...", giving 11.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }
}
