package xyz.lanlevio.gateway.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.core.push.PushSubscriptionEntity;
import xyz.lanlevio.gateway.core.push.PushSubscriptionRepository;

/**
 * High-level service for sending voucher-related push notifications.
 *
 * <p>This service provides domain-specific methods for sending notifications
 * about voucher events (received, expired, etc.) to user devices subscribed
 * via Web Push.</p>
 *
 * <h3>Supported Events</h3>
 * <ul>
 *   <li>{@link #notifyVoucherReceived} - When a recipient receives a new voucher</li>
 *   <li>{@link #notifyVoucherClaimed} - When a voucher is claimed by a recipient</li>
 *   <li>{@link #notifyVoucherExpiring} - When a voucher is about to expire</li>
 * </ul>
 *
 * <h3>Async Execution</h3>
 * <p>All notification methods are annotated with {@link Async} to avoid
 * blocking the caller. Failures are logged but do not propagate.</p>
 *
 * <h3>Transient Subscription Handling</h3>
 * <p>When sending fails with 410 Gone, the associated subscription is
 * automatically deactivated to prevent repeated failures.</p>
 *
 * @see WebPushService
 * @see PushSubscriptionRepository
 */
@Service
public class PushNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PushNotificationService.class);

    private final WebPushService webPushService;
    private final PushSubscriptionRepository subscriptionRepository;
    private final ObjectMapper objectMapper;

    /**
     * Creates a new push notification service.
     *
     * @param webPushService          the Web Push sending service
     * @param subscriptionRepository  the subscription repository
     * @param objectMapper            JSON serializer for payloads
     */
    public PushNotificationService(
            WebPushService webPushService,
            PushSubscriptionRepository subscriptionRepository,
            ObjectMapper objectMapper) {
        this.webPushService = webPushService;
        this.subscriptionRepository = subscriptionRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * Notifies a recipient that they have received a new voucher.
     *
     * @param recipientPubkey the recipient's hex-encoded Nostr public key
     * @param senderName      the sender's name or NIP-05 identifier
     * @param faceValue       the voucher's face value
     * @param faceUnit        the currency unit (e.g., "sats", "USD")
     * @param merchantName    the merchant name (if any, may be null)
     * @param memo            optional memo from sender (may be null)
     */
    @Async
    public void notifyVoucherReceived(
            String recipientPubkey,
            String senderName,
            BigDecimal faceValue,
            String faceUnit,
            String merchantName,
            String memo) {

        // This is checked first, so no subscription query runs when Web Push is not configured.
        if (!webPushService.isConfigured()) {
            LOGGER.debug("Push notifications not configured, skipping voucher received notification");
            return;
        }

        List<PushSubscriptionEntity> subscriptions =
                subscriptionRepository.findActiveVoucherReceivedSubscriptions(recipientPubkey);

        if (subscriptions.isEmpty()) {
            LOGGER.debug("No active subscriptions for voucher received notification to {}",
                    truncate(recipientPubkey));
            return;
        }

        String formattedValue = formatCurrency(faceValue, faceUnit);
        String title = "Voucher Received";
        String body;

        // A blank merchant selects the shorter body. However, the data map below still includes
        // any non-null merchant, even a blank one.
        if (merchantName != null && !merchantName.isBlank()) {
            body = String.format("You received a %s voucher for %s from %s",
                    formattedValue, merchantName, senderName);
        } else {
            body = String.format("You received a %s voucher from %s",
                    formattedValue, senderName);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "voucher_received");
        // The data map carries the raw faceValue, which formatCurrency treats as minor units. For
        // example, 1234 with USD is shown as "$12.34" but sent as 1234.
        data.put("face_value", faceValue);
        data.put("face_unit", faceUnit);
        data.put("sender", senderName);
        if (merchantName != null) {
            data.put("merchant", merchantName);
        }
        if (memo != null) {
            data.put("memo", memo);
        }

        NotificationPayload payload = new NotificationPayload(title, body, "voucher_received", data);
        sendToSubscriptions(subscriptions, payload);
    }

    /**
     * Notifies a sender that their voucher was claimed.
     *
     * @param senderPubkey    the sender's (issuer) hex-encoded Nostr public key
     * @param recipientName   the recipient's display name (if known)
     * @param faceValue       the voucher's face value (if known)
     * @param faceUnit        the voucher's face unit
     * @param merchantName    the merchant name (if any)
     * @param merchantNip05   the merchant NIP-05 identifier (if any)
     */
    @Async
    public void notifyVoucherClaimed(
            String senderPubkey,
            String recipientName,
            BigDecimal faceValue,
            String faceUnit,
            String merchantName,
            String merchantNip05) {

        if (!webPushService.isConfigured()) {
            return;
        }

        List<PushSubscriptionEntity> subscriptions =
                subscriptionRepository.findActiveVoucherClaimedSubscriptions(senderPubkey);

        if (subscriptions.isEmpty()) {
            return;
        }

        String title = "Voucher Claimed";
        // A missing or blank recipient name is shown as "Someone" and is left out of the data map.
        String who = recipientName != null && !recipientName.isBlank()
                ? recipientName
                : "Someone";

        String merchantLabel = buildMerchantLabel(merchantName, merchantNip05);
        String body;
        // formatCurrency throws on a null value, so only this method checks faceValue before
        // calling it. The other notify methods need a non-null faceValue.
        if (faceValue != null) {
            String formattedValue = formatCurrency(faceValue, faceUnit);
            if (merchantLabel != null) {
                body = String.format("%s claimed your %s voucher for %s", who, formattedValue, merchantLabel);
            } else {
                body = String.format("%s claimed your %s voucher", who, formattedValue);
            }
        } else {
            body = String.format("%s claimed your voucher", who);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "voucher_claimed");
        data.put("url", "/voucher/home.html");
        if (faceValue != null) {
            data.put("face_value", faceValue);
        }
        if (faceUnit != null && !faceUnit.isBlank()) {
            data.put("face_unit", faceUnit);
        }
        if (recipientName != null && !recipientName.isBlank()) {
            data.put("recipient", recipientName);
        }
        if (merchantName != null && !merchantName.isBlank()) {
            data.put("merchant", merchantName);
        }
        if (merchantNip05 != null && !merchantNip05.isBlank()) {
            data.put("merchant_nip05", merchantNip05);
        }

        NotificationPayload payload = new NotificationPayload(title, body, "voucher_claimed", data);
        sendToSubscriptions(subscriptions, payload);
    }

    /**
     * Examples: ("Shop", "a@b") gives "Shop (a@b)", (null, "a@b") gives "a@b", and two blank
     * values give null, which selects the body without "for".
     */
    private static String buildMerchantLabel(String merchantName, String merchantNip05) {
        boolean hasName = merchantName != null && !merchantName.isBlank();
        boolean hasNip05 = merchantNip05 != null && !merchantNip05.isBlank();

        if (hasName && hasNip05) {
            return merchantName + " (" + merchantNip05 + ")";
        }
        if (hasName) {
            return merchantName;
        }
        if (hasNip05) {
            return merchantNip05;
        }
        return null;
    }

    /**
     * Notifies a user that their voucher is about to expire.
     *
     * @param ownerPubkey  the voucher owner's hex-encoded Nostr public key
     * @param faceValue    the voucher's face value
     * @param faceUnit     the currency unit (e.g., "sats", "USD")
     * @param merchantName the merchant name (if any, may be null)
     * @param hoursLeft    the number of hours until expiration
     */
    @Async
    public void notifyVoucherExpiring(
            String ownerPubkey,
            BigDecimal faceValue,
            String faceUnit,
            String merchantName,
            int hoursLeft) {

        if (!webPushService.isConfigured()) {
            return;
        }

        List<PushSubscriptionEntity> subscriptions =
                subscriptionRepository.findActiveVoucherExpiredSubscriptions(ownerPubkey);

        if (subscriptions.isEmpty()) {
            return;
        }

        String formattedValue = formatCurrency(faceValue, faceUnit);
        String title;
        String body;

        // 0 or fewer hours means expired, 1 to 24 means expiring soon, and more than 24 sends
        // nothing. The subscription query above still runs in that last case.
        if (hoursLeft <= 0) {
            title = "Voucher Expired";
            if (merchantName != null && !merchantName.isBlank()) {
                body = String.format("Your %s voucher for %s has expired",
                        formattedValue, merchantName);
            } else {
                body = String.format("Your %s voucher has expired", formattedValue);
            }
        } else if (hoursLeft <= 24) {
            title = "Voucher Expiring Soon";
            if (merchantName != null && !merchantName.isBlank()) {
                body = String.format("Your %s voucher for %s expires in %d hours",
                        formattedValue, merchantName, hoursLeft);
            } else {
                body = String.format("Your %s voucher expires in %d hours",
                        formattedValue, hoursLeft);
            }
        } else {
            // More than 24 hours - don't send yet
            return;
        }

        Map<String, Object> data = new HashMap<>();
        // The type is derived from the same hoursLeft test as the title, so the data type and the
        // payload type always agree.
        data.put("type", hoursLeft <= 0 ? "voucher_expired" : "voucher_expiring");
        data.put("face_value", faceValue);
        data.put("face_unit", faceUnit);
        data.put("hours_left", hoursLeft);
        if (merchantName != null) {
            data.put("merchant", merchantName);
        }

        NotificationPayload payload = new NotificationPayload(
                title, body, hoursLeft <= 0 ? "voucher_expired" : "voucher_expiring", data);
        sendToSubscriptions(subscriptions, payload);
    }

    /**
     * Sends a generic notification to a user's devices.
     *
     * @param pubkey  the recipient's public key
     * @param title   notification title
     * @param body    notification body
     * @param type    notification type identifier
     * @param data    additional data payload
     */
    @Async
    public void sendNotification(
            String pubkey,
            String title,
            String body,
            String type,
            Map<String, Object> data) {

        if (!webPushService.isConfigured()) {
            return;
        }

        List<PushSubscriptionEntity> subscriptions =
                subscriptionRepository.findByPubkeyAndActiveTrue(pubkey);

        if (subscriptions.isEmpty()) {
            return;
        }

        NotificationPayload payload = new NotificationPayload(title, body, type, data);
        sendToSubscriptions(subscriptions, payload);
    }

    /**
     * Sends the notification payload to all given subscriptions.
     */
    private void sendToSubscriptions(
            List<PushSubscriptionEntity> subscriptions,
            NotificationPayload payload) {

        String payloadJson;
        try {
            // The payload is serialized once and the same JSON goes to every subscription. If
            // serialization fails, no device is sent anything.
            payloadJson = objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to serialize notification payload", e);
            return;
        }

        for (PushSubscriptionEntity subscription : subscriptions) {
            // Sends are not awaited. If a send future completes exceptionally, handleSendResult is
            // not called and the subscription is not updated.
            webPushService.sendNotification(subscription, payloadJson)
                    .thenAccept(result -> handleSendResult(subscription, result));
        }
    }

    /**
     * Handles the result of a notification send attempt.
     */
    @Transactional
    protected void handleSendResult(
            PushSubscriptionEntity subscription,
            WebPushService.PushResult result) {

        if (result.success()) {
            subscription.recordSuccess();
            subscriptionRepository.save(subscription);
            LOGGER.debug("Push notification sent successfully to subscription {}", subscription.getId());
        } else if (result.isNotImplemented()) {
            // Not an actual failure - just log
            LOGGER.debug("Subscription {} skipped: {}", subscription.getId(), result.message());
        } else {
            // Every real failure increments the failure record, but only 410 Gone deactivates the
            // subscription. Other errors leave it active for the next send.
            subscription.recordFailure();

            if (result.isGone()) {
                subscription.deactivate("Push service returned 410 Gone");
                LOGGER.info("Deactivated subscription {} - endpoint no longer valid", subscription.getId());
            }

            subscriptionRepository.save(subscription);
            LOGGER.warn("Push notification failed for subscription {}: {} - {}",
                    subscription.getId(), result.statusCode(), result.message());
        }
    }

    static String formatCurrency(BigDecimal value, String unit) {
        if (unit == null || unit.isBlank()) {
            // With no unit the value is printed as is with " sats", e.g. 1500 gives "1500 sats". A
            // unit of "sats" instead takes the default branches below.
            return value.toPlainString() + " sats";
        }

        String symbol = switch (unit.toUpperCase()) {
            case "USD" -> "$";
            case "EUR" -> "€";
            case "GBP" -> "£";
            case "JPY" -> "¥";
            case "KES" -> "KSh";
            default -> unit + " ";
        };

        // Currencies without minor units
        int decimals = switch (unit.toUpperCase()) {
            // Only JPY among these has a symbol; the others are prefixed by their code, e.g. 500
            // UGX gives "UGX 500".
            case "JPY", "KRW", "VND", "CLP", "ISK", "UGX", "RWF", "GNF", "XOF", "XAF" -> 0;
            default -> 2;
        };

        // The value is treated as minor units: 1999 USD gives "$19.99", 5 EUR gives "€0.05", and
        // 1234 JPY gives "¥1234".
        BigDecimal major = value.movePointLeft(decimals);
        return symbol + major.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    private String truncate(String pubkey) {
        // Values shorter than 12 characters are logged whole; otherwise the first 8 characters are
        // kept.
        if (pubkey == null || pubkey.length() < 12) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    /**
     * Notification payload structure.
     *
     * @param title the notification title
     * @param body  the notification body
     * @param type  the notification type identifier
     * @param data  additional data payload
     */
    public record NotificationPayload(
            String title,
            String body,
            String type,
            Map<String, Object> data
    ) {}
}
