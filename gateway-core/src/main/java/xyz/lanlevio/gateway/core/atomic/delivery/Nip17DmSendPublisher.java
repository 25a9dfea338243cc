/*
 * Delivers a send token to a recipient by POSTing a JSON body to the wallet service's internal
 * send endpoint, then turns the response or an HTTP, connection or runtime failure into a
 * PublishResult. publish builds the body from the request's fields, adding optional ones only when
 * present. It sends the body with an idempotency key derived from the send id. The response goes
 * to interpretSuccess and a status error to interpretStatusError, while connection and other
 * runtime failures map to fixed codes. After the call, recordMetrics counts and times the attempt
 * under a published or error tag, and adds a per-error-code counter for errors.
 */
package xyz.lanlevio.gateway.core.atomic.delivery;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * REST-backed implementation of {@link DmPublisher} that POSTs the send-token DM to
 * {@code customer-wallet}'s internal endpoint ({@code
 * /internal/v1/wallet/dm/tokens/send}).
 *
 * <p>Timeout and retry policy inherit from the injected {@link RestTemplate}.
 */
public class Nip17DmSendPublisher implements DmPublisher {

  private static final Logger log = LoggerFactory.getLogger(Nip17DmSendPublisher.class);

  /**
   * Appended to the base URL without a slash check, which is why the constructor strips one
   * trailing slash.
   */
  private static final String SEND_PATH = "/internal/v1/wallet/dm/tokens/send";

  private final RestTemplate restTemplate;
  private final String customerWalletBaseUrl;
  private final Counter attemptsPublished;
  private final Counter attemptsError;
  private final Timer durationPublished;
  private final Timer durationError;
  private final MeterRegistry meterRegistry;

  public Nip17DmSendPublisher(
      RestTemplate restTemplate, String customerWalletBaseUrl, MeterRegistry meterRegistry) {
    this.restTemplate = restTemplate;
    // A null base URL becomes the empty string, so the target URI is then just this path.
    this.customerWalletBaseUrl = stripTrailingSlash(customerWalletBaseUrl);
    this.meterRegistry = meterRegistry;
    // Each counter and timer pair shares one meter name and differs only by the outcome tag. All
    // four are registered once here and reused on every call.
    this.attemptsPublished =
        Counter.builder("gateway.atomic.send.dm.attempts")
            .tag("outcome", "published")
            .register(meterRegistry);
    this.attemptsError =
        Counter.builder("gateway.atomic.send.dm.attempts")
            .tag("outcome", "error")
            .register(meterRegistry);
    this.durationPublished =
        Timer.builder("gateway.atomic.send.dm.duration")
            .tag("outcome", "published")
            .register(meterRegistry);
    this.durationError =
        Timer.builder("gateway.atomic.send.dm.duration")
            .tag("outcome", "error")
            .register(meterRegistry);
  }

  @Override
  public PublishResult publish(PublishRequest request) {
    // nanoTime is monotonic, so the measured duration is unaffected by wall-clock changes.
    long started = System.nanoTime();
    // Only the first eight characters of the recipient key go to the log.
    log.info(
        "nip17_send_attempt send_id={} recipient_preview={} base_url={}",
        request.sendId(),
        truncatePubkey(request.recipientPubkey()),
        customerWalletBaseUrl);

    // Insertion order keeps the JSON keys in a fixed order. Recipient, token and announce_incoming
    // (always false) are always present. Each optional field is added only when it is non-null
    // and, for strings, not blank, so the receiver sees a missing key rather than null or empty
    // text.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("recipient_pubkey", request.recipientPubkey());
    body.put("token", request.sendToken());
    body.put("announce_incoming", false);
    if (request.sentVoucherId() != null && !request.sentVoucherId().isBlank()) {
      body.put("voucher_id", request.sentVoucherId());
    }
    if (request.senderPubkey() != null && !request.senderPubkey().isBlank()) {
      body.put("sender_pubkey", request.senderPubkey());
    }
    if (request.memo() != null && !request.memo().isBlank()) {
      body.put("memo", request.memo());
    }
    if (request.faceValue() != null) {
      body.put("face_value", request.faceValue());
    }
    if (request.faceUnit() != null && !request.faceUnit().isBlank()) {
      body.put("face_unit", request.faceUnit());
    }
    if (request.faceDecimals() != null) {
      body.put("face_decimals", request.faceDecimals());
    }
    if (request.tokenAmount() != null) {
      body.put("token_amount", request.tokenAmount());
    }
    if (request.issuerId() != null && !request.issuerId().isBlank()) {
      body.put("issuer_id", request.issuerId());
    }
    if (request.expiresAt() != null) {
      body.put("expires_at", request.expiresAt());
    }
    if (request.paymentRequestId() != null && !request.paymentRequestId().isBlank()) {
      body.put("payment_request_id", request.paymentRequestId());
    }
    if (request.bundleId() != null && !request.bundleId().isBlank()) {
      body.put("bundle_id", request.bundleId());
    }
    if (request.bundleTotal() != null) {
      body.put("bundle_total", request.bundleTotal());
    }
    if (request.bundlePartIndex() != null) {
      body.put("bundle_part_index", request.bundlePartIndex());
    }
    if (request.bundlePartCount() != null) {
      body.put("bundle_part_count", request.bundlePartCount());
    }
    if (request.bundlePartId() != null && !request.bundlePartId().isBlank()) {
      body.put("bundle_part_id", request.bundlePartId());
    }
    if (request.bundleAttempt() != null) {
      body.put("bundle_attempt", request.bundleAttempt());
    }

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    // The key depends only on sendId, so a repeated publish of the same send carries the same key;
    // for example, sendId 42 gives send:42.
    headers.set("Idempotency-Key", "send:" + request.sendId());

    HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);
    URI uri = URI.create(customerWalletBaseUrl + SEND_PATH);

    PublishResult result;
    try {
      // The raw Map type leaves the payload untyped, which is why values are later read with
      // toString.
      ResponseEntity<Map> response = restTemplate.postForEntity(uri, entity, Map.class);
      result = interpretSuccess(request, response);
    } catch (HttpStatusCodeException e) {
      result = interpretStatusError(request, e);
    } catch (ResourceAccessException e) {
      log.warn("nip17_send_error send_id={} code=CONNECT_FAILED message={}",
          request.sendId(), e.getMessage());
      result = PublishResult.error("CONNECT_FAILED", e.getMessage());
    } catch (RuntimeException e) {
      log.warn("nip17_send_error send_id={} code=INTERNAL message={}",
          request.sendId(), e.getMessage());
      result = PublishResult.error("INTERNAL", e.getMessage());
    }

    // Metrics are recorded for every result produced in the try block, using the time elapsed
    // since before the attempt log line.
    recordMetrics(result, Duration.ofNanos(System.nanoTime() - started));
    return result;
  }

  private PublishResult interpretSuccess(PublishRequest request, ResponseEntity<Map> response) {
    Map<?, ?> payload = response.getBody();
    // The snake_case key is tried first; a blank value counts as missing and falls through to the
    // camelCase key.
    String eventId = payload != null ? asString(payload.get("event_id")) : null;
    if (eventId == null || eventId.isBlank()) {
      // Fallback to the camelCase key.
      eventId = payload != null ? asString(payload.get("eventId")) : null;
    }
    if (eventId == null || eventId.isBlank()) {
      log.warn("nip17_send_error send_id={} code=MALFORMED_RESPONSE message=missing_event_id",
          request.sendId());
      return PublishResult.error("INTERNAL", "response missing event_id");
    }

    // payload is non-null here, because a null payload leaves eventId null and returns above.
    // Relays must arrive as a non-empty list: ["r1","r2"] becomes "r1,r2", while a plain string or
    // an empty list yields "" and falls back to relayUrls.
    String relaysCsv = joinRelays(payload.get("relays_published"));
    if (relaysCsv.isEmpty()) {
      relaysCsv = joinRelays(payload.get("relayUrls"));
    }

    // A 200 that reports no published relays is treated as a failed delivery.
    if (relaysCsv.isEmpty()) {
      log.warn(
          "nip17_send_error send_id={} code=RELAY_PUBLISH_FAILED event_id={} "
              + "message=customer_wallet_returned_empty_relays_published",
          request.sendId(), eventId);
      return PublishResult.error("RELAY_PUBLISH_FAILED",
          "customer-wallet returned 200 with empty relays_published "
              + "(contract violation — expected length ≥ 1 or 502)");
    }

    log.info("nip17_send_published send_id={} event_id={} relays={}",
        request.sendId(), eventId, relaysCsv);
    return PublishResult.published(eventId, relaysCsv);
  }

  private PublishResult interpretStatusError(PublishRequest request, HttpStatusCodeException e) {
    HttpStatusCode status = e.getStatusCode();
    String errorCode = extractErrorCode(e);       // try to parse body for "error_code"
    String message = extractErrorMessage(e);
    // A code parsed from the body wins. Only when none is found does the status decide, so a 404
    // with no error_code becomes CLIENT_ERROR.
    String code = errorCode != null ? errorCode : fallbackCodeForStatus(status.value());
    log.warn("nip17_send_error send_id={} code={} status={} message={}",
        request.sendId(), code, status.value(), message);
    return PublishResult.error(code, message);
  }

  /**
   * Checks run in order, so 401 and 403 become AUTH before the generic 4xx rule. 502 and 504
   * become RELAY_PUBLISH_FAILED, while 500 and 503 become INTERNAL. Anything below 400, such as a
   * 3xx, becomes UNEXPECTED_STATUS.
   */
  private static String fallbackCodeForStatus(int status) {
    if (status == 401 || status == 403) return "AUTH";
    if (status >= 400 && status < 500) return "CLIENT_ERROR";
    // 502/504 are reported as a relay publish failure.
    if (status == 502 || status == 504) return "RELAY_PUBLISH_FAILED";
    if (status >= 500) return "INTERNAL";
    return "UNEXPECTED_STATUS";
  }

  private void recordMetrics(PublishResult result, Duration elapsed) {
    // Any outcome other than these two records no metrics.
    switch (result.outcome()) {
      case PUBLISHED -> {
        attemptsPublished.increment();
        durationPublished.record(elapsed);
      }
      case ERROR -> {
        attemptsError.increment();
        durationError.record(elapsed);
        if (result.errorCode() != null) {
          // Each error is also counted in a separate per-error-code series, kept under its own name
          // so its tag keys do not clash with the attempts series. The registry returns the existing
          // meter on later registrations with the same tags.
          Counter.builder("gateway.atomic.send.dm.errors")
              .tag("outcome", "error")
              .tag("error_code", result.errorCode())
              .register(meterRegistry)
              .increment();
        }
      }
      default -> {}
    }
  }

  /**
   * Only one slash is removed, so a base ending in two slashes keeps one.
   */
  private static String stripTrailingSlash(String url) {
    if (url == null) return "";
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  private static String asString(Object o) {
    return o == null ? null : o.toString();
  }

  private static String joinRelays(Object relaysObj) {
    // Null list elements are appended as the text null.
    if (relaysObj instanceof List<?> list && !list.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (Object r : list) {
        if (sb.length() > 0) sb.append(',');
        sb.append(r);
      }
      return sb.toString();
    }
    return "";
  }

  private static String truncatePubkey(String pubkey) {
    // A null key, or one shorter than eight characters, is logged unchanged.
    if (pubkey == null || pubkey.length() < 8) return pubkey;
    return pubkey.substring(0, 8) + "...";
  }

  private static String extractErrorCode(HttpStatusCodeException e) {
    try {
      String json = e.getResponseBodyAsString();
      // Minimal scan for the quoted value following "error_code".
      int idx = json.indexOf("\"error_code\"");
      if (idx < 0) return null;
      int colon = json.indexOf(':', idx);
      // This takes the quoted text right after the colon, so it expects a JSON string value; any
      // other value yields null. An escaped quote inside the value cuts it short.
      int quote1 = json.indexOf('"', colon + 1);
      // Only whitespace may sit between the colon and the opening quote. For example,
      // "error_code": "RATE_LIMIT" yields RATE_LIMIT, while "error_code": 5 returns null.
      if (quote1 >= 0 && !json.substring(colon + 1, quote1).isBlank()) return null;
      int quote2 = json.indexOf('"', quote1 + 1);
      if (quote1 < 0 || quote2 < 0) return null;
      return json.substring(quote1 + 1, quote2);
    } catch (RuntimeException ex) {
      // Any runtime failure while scanning, such as a null body, yields null, so the status-based
      // code is used instead.
      return null;
    }
  }

  private static String extractErrorMessage(HttpStatusCodeException e) {
    String body = e.getResponseBodyAsString();
    // The whole response body becomes the message. A null or blank body falls back to the HTTP
    // status text.
    return body == null || body.isBlank() ? e.getStatusText() : body;
  }

}
