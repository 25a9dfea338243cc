package xyz.lanlevio.gateway.customer.adapter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Publisher that POSTs a notification payload to Core's internal
 * endpoint {@code /internal/v1/incoming-notifications/publish} on
 * TOKEN DM arrival.
 *
 * <p>Authenticates with {@code X-Service-Id} + {@code X-Service-Token}
 * headers when configured.
 *
 * <h2>What goes on the wire</h2>
 * <ul>
 *   <li>{@code recipientPubkey}</li>
 *   <li>{@code senderPubkey} — when present on the DM</li>
 *   <li>{@code deliveryEventId} — Nostr event id</li>
 *   <li>{@code currencyUnit}</li>
 *   <li>{@code currencyDecimals} — defaults to 2 when absent</li>
 *   <li>{@code minorUnits}</li>
 *   <li>{@code bundleId}, and {@code bundleTotal} + {@code bundlePartCount}
 *       when all three are present</li>
 * </ul>
 *
 * <h2>Failure contract</h2>
 * <p>Notification POST failure must not block or fail inbound TOKEN
 * delivery. Any runtime exception from the HTTP call is logged and
 * swallowed.
 *
 * <h2>Default-off posture</h2>
 * <p>When {@code coreBaseUrl} or {@code serviceToken} is blank the
 * publisher reports {@link #isEnabled()} {@code == false} and makes no
 * network call.
 */
public class IncomingNotificationPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingNotificationPublisher.class);

    /**
     * Path for the Core publish endpoint.
     */
    private static final String PUBLISH_PATH = "/internal/v1/incoming-notifications/publish";

    private final RestTemplate restTemplate;
    private final String coreBaseUrl;
    private final String serviceId;
    private final String serviceToken;

    public IncomingNotificationPublisher(RestTemplate restTemplate,
                                         String coreBaseUrl,
                                         String serviceId,
                                         String serviceToken) {
        this.restTemplate = restTemplate;
        this.coreBaseUrl = stripTrailingSlash(coreBaseUrl);
        this.serviceId = serviceId;
        this.serviceToken = serviceToken;
    }

    /**
     * Reports why the publisher is enabled / disabled, with a value
     * suitable for log lines.
     */
    public enum Readiness {
        /** Both base URL and token configured; calls go on the wire. */
        ACTIVE("active"),
        /** Core base URL blank. */
        NO_CORE_BASE_URL("noop_no_core_base_url"),
        /** Service token blank. */
        NO_SERVICE_TOKEN("disabled_no_service_token");

        private final String logValue;
        Readiness(String logValue) { this.logValue = logValue; }
        public String logValue() { return logValue; }
        public boolean isActive() { return this == ACTIVE; }
    }

    public Readiness readiness() {
        // The URL is checked first, so when both values are blank the result is NO_CORE_BASE_URL.
        if (coreBaseUrl == null || coreBaseUrl.isBlank()) return Readiness.NO_CORE_BASE_URL;
        if (serviceToken == null || serviceToken.isBlank()) return Readiness.NO_SERVICE_TOKEN;
        return Readiness.ACTIVE;
    }

    public boolean isEnabled() {
        return readiness().isActive();
    }

    /**
     * POSTs a single notification payload describing an inbound TOKEN
     * DM. Skips silently when {@link #isEnabled()} is {@code false}.
     * Bundle total and part count are left unset.
     */
    public void notifyPending(String recipientPubkey,
                              String senderPubkey,
                              String deliveryEventId,
                              String faceUnit,
                              Integer faceDecimals,
                              Long minorUnits,
                              String bundleId) {
        notifyPending(recipientPubkey, senderPubkey, deliveryEventId,
                faceUnit, faceDecimals, minorUnits, bundleId, null, null);
    }

    /**
     * Overload populating the bundle-multiplicity fields. They are sent
     * only when {@code bundleId}, {@code bundleTotal} and
     * {@code bundlePartCount} are all non-null.
     */
    public void notifyPending(String recipientPubkey,
                              String senderPubkey,
                              String deliveryEventId,
                              String faceUnit,
                              Integer faceDecimals,
                              Long minorUnits,
                              String bundleId,
                              Long bundleTotal,
                              Integer bundlePartCount) {
        // A disabled publisher returns before validation, so no insufficient_detail line is logged
        // while off.
        if (!isEnabled()) return;
        // These four values are required. senderPubkey, faceDecimals and bundleId may be null.
        if (recipientPubkey == null || deliveryEventId == null
                || faceUnit == null || minorUnits == null) {
            LOGGER.debug("incoming_notif_skipped reason=insufficient_detail recipient={} unit={}",
                    truncate(recipientPubkey), faceUnit);
            return;
        }
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("recipientPubkey", recipientPubkey);
            // HashMap accepts null values, so a missing sender still leaves a senderPubkey entry
            // in the body.
            body.put("senderPubkey", senderPubkey);
            body.put("deliveryEventId", deliveryEventId);
            body.put("currencyUnit", faceUnit);
            // With no decimals given, minorUnits is described with 2 decimals, so 150 reads as
            // 1.50 of the unit.
            body.put("currencyDecimals", faceDecimals == null ? 2 : faceDecimals);
            body.put("minorUnits", minorUnits);
            // bundleId is nullable on the wire.
            body.put("bundleId", bundleId);
            // Bundle multiplicity only travels together with a bundleId.
            if (bundleId != null && bundleTotal != null && bundlePartCount != null) {
                body.put("bundleTotal", bundleTotal);
                body.put("bundlePartCount", bundlePartCount);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // X-Service-Id is optional. The token header is always set once isEnabled() passed,
            // since that requires a non-blank token.
            if (serviceId != null && !serviceId.isBlank()) {
                headers.set("X-Service-Id", serviceId);
            }
            if (serviceToken != null && !serviceToken.isBlank()) {
                headers.set("X-Service-Token", serviceToken);
            }

            // The response body is discarded. RestTemplate's default error handler raises a
            // RuntimeException on a 4xx or 5xx status, and the catch below absorbs it.
            restTemplate.postForEntity(
                    coreBaseUrl + PUBLISH_PATH,
                    new HttpEntity<>(body, headers),
                    Void.class);
            LOGGER.info("incoming_notif_published recipient={} unit={} minor_units={} event_id={}",
                    truncate(recipientPubkey), faceUnit, minorUnits, deliveryEventId);
        } catch (RuntimeException e) {
            // Notification loss must not block or fail delivery.
            LOGGER.warn("incoming_notif_publish_failed recipient={} reason={} outcome=delivery_unaffected",
                    truncate(recipientPubkey), e.getMessage());
        }
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) return null;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String truncate(String pubkey) {
        // Unlike DmTokenInboxWriter, this keeps 8 chars with no "..." and leaves keys of up to 8
        // chars whole.
        if (pubkey == null || pubkey.length() <= 8) return pubkey;
        return pubkey.substring(0, 8);
    }
}
