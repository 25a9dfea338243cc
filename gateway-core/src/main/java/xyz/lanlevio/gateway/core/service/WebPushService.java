package xyz.lanlevio.gateway.core.service;

import com.interaso.webpush.VapidKeys;
import com.interaso.webpush.WebPush;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.push.PushSubscriptionEntity;

/**
 * Sends Web Push messages (RFC 8030) with VAPID authentication (RFC 8292) and an aes128gcm
 * encrypted payload (RFC 8291). The VAPID key pair is the base64url form that browsers use:
 * {@code push.vapid.public-key} (the one {@code /api/v1/push/vapid-key} hands out) and
 * {@code push.vapid.private-key}. Without both, pushes are skipped.
 */
@Service
public class WebPushService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebPushService.class);

    /** Seconds the push service keeps an undelivered message. */
    private static final int TTL_SECONDS = 86_400;

    private final WebPush webPush;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public WebPushService(@Value("${push.vapid.public-key:}") String publicKey,
                          @Value("${push.vapid.private-key:}") String privateKey,
                          @Value("${push.vapid.subject:mailto:admin@localhost}") String subject) {
        if (publicKey.isBlank() || privateKey.isBlank()) {
            LOGGER.info("web_push_not_configured reason=missing_vapid_keys");
            this.webPush = null;
        } else {
            this.webPush = new WebPush(subject, VapidKeys.fromUncompressedBytes(publicKey, privateKey));
        }
    }

    public boolean isConfigured() {
        return webPush != null;
    }

    /**
     * Encrypts the JSON payload for the subscription's keys and posts it to its endpoint.
     */
    public CompletableFuture<PushResult> sendNotification(PushSubscriptionEntity subscription, String json) {
        if (webPush == null) {
            return CompletableFuture.completedFuture(
                    new PushResult(false, PushResult.NOT_IMPLEMENTED, "Web Push is not configured"));
        }
        HttpRequest.Builder request;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            byte[] body = webPush.getBody(json.getBytes(StandardCharsets.UTF_8),
                    decoder.decode(subscription.getP256dh()), decoder.decode(subscription.getAuth()));
            request = HttpRequest.newBuilder(URI.create(subscription.getEndpoint()))
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            webPush.getHeaders(subscription.getEndpoint(), TTL_SECONDS, null, null)
                    .forEach(request::header);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(new PushResult(false, 0, e.getMessage()));
        }
        return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> new PushResult(
                        response.statusCode() / 100 == 2, response.statusCode(), response.body()))
                .exceptionally(e -> new PushResult(false, 0, e.getMessage()));
    }

    /**
     * Outcome of one push: the push service's status code and its answer.
     */
    public record PushResult(boolean success, int statusCode, String message) {

        static final int NOT_IMPLEMENTED = 501;

        /** The subscription no longer exists at the push service. */
        public boolean isGone() {
            return statusCode == 410;
        }

        /** Nothing was sent because Web Push is not set up here. */
        public boolean isNotImplemented() {
            return statusCode == NOT_IMPLEMENTED;
        }
    }
}
