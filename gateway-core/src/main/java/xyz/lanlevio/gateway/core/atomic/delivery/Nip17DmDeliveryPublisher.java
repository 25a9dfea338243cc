/*
 * Delivers a purchased token to its buyer by POSTing a JSON body to the customer wallet and
 * turning the reply into a PublishResult. Each publish call first loads the persisted purchase
 * row, then builds the body from the request plus that row. When the body still lacks face_unit
 * and an atomic-service base URL is set, it asks that service for face metadata. It then sends the
 * body and maps the response or exception to an outcome. Last, it records an attempt counter and a
 * duration timer for that outcome, taking the time from before the lookup.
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
import java.util.Optional;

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

import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;

/**
 * {@link DeliveryPublisher} that POSTs to customer-wallet's internal
 * {@code POST /internal/v1/wallet/dm/tokens/send} endpoint.
 *
 * <p>Outcome mapping:
 *
 * <ul>
 *   <li>2xx with {@code event_id} → {@link DeliveryPublisher.PublishResult#delivered}</li>
 *   <li>2xx without {@code event_id} → ERROR with {@code INTERNAL}.</li>
 *   <li>401 → {@link DeliveryPublisher.PublishResult#error} AUTH.</li>
 *   <li>Other 4xx → CLAIM_REQUIRED.</li>
 *   <li>5xx with {@code error_code=NOT_IMPLEMENTED} or
 *       {@code error_code=ENCRYPTION_FAILED}, or status 501 → CLAIM_REQUIRED.</li>
 *   <li>Other 5xx → ERROR with the wire-supplied {@code error_code},
 *       or {@code INTERNAL} if absent.</li>
 *   <li>IO failure → ERROR with {@code CONNECT_FAILED}.</li>
 *   <li>Any other failure → ERROR with {@code INTERNAL}.</li>
 * </ul>
 *
 * <h2>Observability</h2>
 *
 * Adds {@code gateway.atomic.delivery.attempts} counter (tagged by outcome) +
 * {@code gateway.atomic.delivery.duration} timer. Logs structured lines such as:
 *
 * <pre>nip17_delivery_attempt purchase_id=... voucher_id=... base_url=...
 * nip17_delivery_delivered purchase_id=... event_id=... relays=...
 * nip17_delivery_claim_required purchase_id=... status=... reason=...
 * nip17_delivery_error purchase_id=... code=... status=...</pre>
 *
 * <p>The publisher does NOT log {@code request.token()} in any form.
 */
public class Nip17DmDeliveryPublisher implements DeliveryPublisher {

    private static final Logger log = LoggerFactory.getLogger(Nip17DmDeliveryPublisher.class);

    /**
     * Appended to the stripped wallet base URL, so a configured base of "base/" or "base" both
     * yield "base/internal/v1/wallet/dm/tokens/send".
     */
    private static final String SEND_PATH = "/internal/v1/wallet/dm/tokens/send";
    /**
     * Ends with a slash because the purchase id is appended directly, e.g. purchase "p1" gives
     * "<atomic base>/api/v1/atomic/p1".
     */
    private static final String ATOMIC_GET_PATH = "/api/v1/atomic/";

    private final RestTemplate restTemplate;
    private final String customerWalletBaseUrl;
    private final String atomicServiceBaseUrl;
    private final VoucherPurchaseJdbcRepository purchaseRepo;

    /**
     * The six meters share two names and differ only by the outcome tag; they are registered once
     * here so recordMetrics only increments or records.
     */
    private final Counter attemptsDelivered;
    private final Counter attemptsClaimRequired;
    private final Counter attemptsError;
    private final Timer   durationDelivered;
    private final Timer   durationClaimRequired;
    private final Timer   durationError;
    /**
     * Kept so the per-error-code counter can be registered while recording, since its tag values
     * are not known up front.
     */
    private final MeterRegistry meterRegistry;

    public Nip17DmDeliveryPublisher(RestTemplate restTemplate,
                                    String customerWalletBaseUrl,
                                    VoucherPurchaseJdbcRepository purchaseRepo,
                                    MeterRegistry meterRegistry) {
        // Passes a null atomic-service URL, which stripTrailingSlash turns into an empty string,
        // so the face-metadata fallback in publish never runs for publishers built this way.
        this(restTemplate, customerWalletBaseUrl, null, purchaseRepo, meterRegistry);
    }

    public Nip17DmDeliveryPublisher(RestTemplate restTemplate,
                                    String customerWalletBaseUrl,
                                    String atomicServiceBaseUrl,
                                    VoucherPurchaseJdbcRepository purchaseRepo,
                                    MeterRegistry meterRegistry) {
        this.restTemplate = restTemplate;
        // Only one trailing slash is removed; the path constants start with "/", so without this
        // the request URI would contain a double slash.
        this.customerWalletBaseUrl = stripTrailingSlash(customerWalletBaseUrl);
        this.atomicServiceBaseUrl = stripTrailingSlash(atomicServiceBaseUrl);
        this.purchaseRepo = purchaseRepo;
        this.meterRegistry = meterRegistry;

        this.attemptsDelivered = Counter.builder("gateway.atomic.delivery.attempts")
                .tag("outcome", "delivered").register(meterRegistry);
        this.attemptsClaimRequired = Counter.builder("gateway.atomic.delivery.attempts")
                .tag("outcome", "claim_required").register(meterRegistry);
        this.attemptsError = Counter.builder("gateway.atomic.delivery.attempts")
                .tag("outcome", "error").register(meterRegistry);
        this.durationDelivered = Timer.builder("gateway.atomic.delivery.duration")
                .tag("outcome", "delivered").register(meterRegistry);
        this.durationClaimRequired = Timer.builder("gateway.atomic.delivery.duration")
                .tag("outcome", "claim_required").register(meterRegistry);
        this.durationError = Timer.builder("gateway.atomic.delivery.duration")
                .tag("outcome", "error").register(meterRegistry);
    }

    @Override
    public PublishResult publish(PublishRequest request) {
        // Taken before the database lookup and the optional fallback GET, so every recorded
        // duration includes both of them as well as the wallet call.
        long started = System.nanoTime();

        // Load the persisted purchase row for the merchant pubkey and face metadata.
        Optional<VoucherPurchaseJdbcRepository.VoucherPurchase> purchase =
                lookupPurchase(request.purchaseId());
        // Null when no row exists or the lookup failed; the body then carries no sender_pubkey.
        String merchantPubkey = purchase.map(VoucherPurchaseJdbcRepository.VoucherPurchase::merchantPubkey)
                                        .orElse(null);

        log.info("nip17_delivery_attempt purchase_id={} voucher_id={} base_url={}",
                request.purchaseId(), request.voucherId(), customerWalletBaseUrl);

        // Insertion-ordered so the JSON fields keep the order they are put in.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("purchase_id",      request.purchaseId());
        body.put("recipient_pubkey", request.buyerPubkey());
        // The token goes only into the request body; none of the log lines here include it.
        body.put("token",            request.token());
        if (request.voucherId() != null) {
            body.put("voucher_id", request.voucherId());
        }
        if (merchantPubkey != null) {
            body.put("sender_pubkey", merchantPubkey);
        }
        // Face metadata and token_amount with the proportional backing strategy.
        purchase.ifPresent(p -> {
            if (p.faceValue() != null) {
                body.put("face_value", p.faceValue());
            }
            if (p.faceUnit() != null) {
                body.put("face_unit", p.faceUnit());
            }
            if (p.faceDecimals() != null) {
                body.put("face_decimals", p.faceDecimals());
            }
            if (p.amountSats() != null) {
                body.put("token_amount", p.amountSats());
            }
            // Set whenever a row exists, even when amountSats is null and token_amount is left
            // out.
            body.put("backing_strategy", "PROPORTIONAL");
            body.put("unit", "sat");
        });

        // Fall back to atomic-service for face metadata when the purchase row has no face_unit.
        if (!body.containsKey("face_unit")
                && atomicServiceBaseUrl != null && !atomicServiceBaseUrl.isEmpty()) {
            // Also runs when a row exists but its faceUnit is null; any non-null field from the
            // projection then overwrites the value taken from the row.
            Optional<PurchaseFaceProjection> fallback = fetchFaceUnitFromAtomicService(request.purchaseId());
            fallback.ifPresent(p -> {
                log.info("nip17_delivery_face_unit_fallback purchase_id={} face_unit={} source=atomic-service",
                        request.purchaseId(), p.faceUnit());
                if (p.faceValue() != null) {
                    body.put("face_value", p.faceValue());
                }
                if (p.faceUnit() != null) {
                    body.put("face_unit", p.faceUnit());
                }
                if (p.faceDecimals() != null) {
                    body.put("face_decimals", p.faceDecimals());
                }
                if (p.amountSats() != null) {
                    body.put("token_amount", p.amountSats());
                }
                // putIfAbsent keeps the values already set from a found row and adds them only
                // when no row was found.
                body.putIfAbsent("backing_strategy", "PROPORTIONAL");
                body.putIfAbsent("unit", "sat");
            });
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Built only from the purchase id, so each attempt for the same purchase sends the same
        // key, e.g. "delivery:p1".
        headers.set("Idempotency-Key", "delivery:" + request.purchaseId());

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);
        URI uri = URI.create(customerWalletBaseUrl + SEND_PATH);

        PublishResult result;
        // HttpStatusCodeException and ResourceAccessException extend RuntimeException, so they
        // must be caught before the final catch or they would all become INTERNAL.
        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(uri, entity, Map.class);
            result = interpretSuccess(request, response);
        } catch (HttpStatusCodeException e) {
            result = interpretStatusError(request, e);
        } catch (ResourceAccessException e) {
            log.warn("nip17_delivery_error purchase_id={} code=CONNECT_FAILED message={}",
                    request.purchaseId(), e.getMessage());
            result = PublishResult.error("CONNECT_FAILED", e.getMessage());
        } catch (RuntimeException e) {
            log.warn("nip17_delivery_error purchase_id={} code=INTERNAL message={}",
                    request.purchaseId(), e.getMessage());
            result = PublishResult.error("INTERNAL", e.getMessage());
        }

        // Each branch above assigns result, so every call records exactly one attempt under its
        // outcome before returning.
        recordMetrics(result, Duration.ofNanos(System.nanoTime() - started));
        return result;
    }

    @SuppressWarnings("unchecked")
    private PublishResult interpretSuccess(PublishRequest request, ResponseEntity<Map> response) {
        Map<?, ?> payload = response.getBody();
        // Uses toString, so a numeric event_id is accepted; a null body or a missing or blank
        // event_id all end in the INTERNAL error below.
        String eventId = payload != null ? asString(payload.get("event_id")) : null;
        if (eventId == null || eventId.isBlank()) {
            log.warn("nip17_delivery_error purchase_id={} code=MALFORMED_RESPONSE message=missing_event_id",
                    request.purchaseId());
            // The log line says MALFORMED_RESPONSE but the returned code is INTERNAL, so metrics
            // count it under INTERNAL.
            return PublishResult.error("INTERNAL", "response missing event_id");
        }
        // For relays_published ["r1","r2"] this gives "r1,r2"; a missing or empty list gives "".
        String relaysCsv = joinRelays(payload.get("relays_published"));
        log.info("nip17_delivery_delivered purchase_id={} event_id={} relays={}",
                request.purchaseId(), eventId, relaysCsv);
        return PublishResult.delivered(eventId, relaysCsv);
    }

    @SuppressWarnings("unchecked")
    private PublishResult interpretStatusError(PublishRequest request, HttpStatusCodeException e) {
        HttpStatusCode status = e.getStatusCode();
        // Both values come from the error response body, so a 4xx or 5xx reply with an empty body
        // gives a null code and the status text as message.
        String errorCode = extractErrorCode(e);
        String message = extractErrorMessage(e);

        // Case A: explicit 4xx — surface AUTH for 401, CLAIM_REQUIRED for others.
        if (status.is4xxClientError()) {
            if (status.value() == 401) {
                log.warn("nip17_delivery_error purchase_id={} code=AUTH status=401 message={}",
                        request.purchaseId(), message);
                return PublishResult.error("AUTH", message);
            }
            // Other 4xx — the wallet rejected the body.
            log.info("nip17_delivery_claim_required purchase_id={} status={} reason={}",
                    request.purchaseId(), status.value(), errorCode);
            // Reached for every 4xx except 401, e.g. 400, 404 or 422; the logged reason is null
            // when the body has no error_code.
            return PublishResult.claimRequired();
        }

        // Case B: 5xx — NOT_IMPLEMENTED, ENCRYPTION_FAILED and 501 are CLAIM_REQUIRED.
        // Other 5xx → ERROR.
        if (status.is5xxServerError()) {
            // For example, a 503 whose body has error_code ENCRYPTION_FAILED, or a 501 with no
            // body at all, becomes CLAIM_REQUIRED; a plain 500 does not.
            if ("NOT_IMPLEMENTED".equals(errorCode)
                    || "ENCRYPTION_FAILED".equals(errorCode)
                    || status.value() == 501) {
                log.info("nip17_delivery_claim_required purchase_id={} status={} reason={}",
                        request.purchaseId(), status.value(),
                        errorCode != null ? errorCode : "NOT_IMPLEMENTED");
                return PublishResult.claimRequired();
            }
            // A 500 with no error_code yields error INTERNAL; a 502 whose body has error_code "X"
            // yields error "X".
            String code = errorCode != null ? errorCode : "INTERNAL";
            log.warn("nip17_delivery_error purchase_id={} code={} status={} message={}",
                    request.purchaseId(), code, status.value(), message);
            return PublishResult.error(code, message);
        }

        // Case C: anything else — surface as ERROR with INTERNAL.
        log.warn("nip17_delivery_error purchase_id={} code=UNEXPECTED_STATUS status={} message={}",
                request.purchaseId(), status.value(), message);
        // Reached only for statuses outside the 4xx and 5xx ranges.
        return PublishResult.error("INTERNAL", message);
    }

    /**
     * Best-effort lookup of the persisted purchase row. Lookup failures are
     * logged at WARN and yield empty.
     */
    private Optional<VoucherPurchaseJdbcRepository.VoucherPurchase> lookupPurchase(String purchaseId) {
        try {
            // Yields empty when no row matches, which publish handles the same way as a failed
            // lookup.
            return purchaseRepo.findById(purchaseId);
        } catch (RuntimeException e) {
            log.warn("nip17_delivery_purchase_lookup_failed purchase_id={} error={}",
                    purchaseId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Face metadata projected from atomic-service's purchase response, used
     * when the local purchase row carries no {@code face_unit}.
     */
    record PurchaseFaceProjection(Long faceValue,
                                  String faceUnit,
                                  Integer faceDecimals,
                                  Long amountSats) {}

    /**
     * Fetch face metadata from atomic-service's
     * {@code GET /api/v1/atomic/{purchase_id}} endpoint. Failures are logged
     * at WARN and yield empty, so the caller omits the {@code face_unit} hint.
     */
    private Optional<PurchaseFaceProjection> fetchFaceUnitFromAtomicService(String purchaseId) {
        // Built from the stripped base URL; publish calls this only when that base is non-empty.
        URI uri = URI.create(atomicServiceBaseUrl + ATOMIC_GET_PATH + purchaseId);
        try {
            ResponseEntity<Map> resp = restTemplate.getForEntity(uri, Map.class);
            Map<?, ?> body = resp.getBody();
            if (body == null) {
                return Optional.empty();
            }
            // Pull face_unit from voucher first, then quote.
            PurchaseFaceProjection fromVoucher = extractFaceProjection(body.get("voucher"));
            if (fromVoucher != null && fromVoucher.faceUnit() != null) {
                return Optional.of(fromVoucher);
            }
            PurchaseFaceProjection fromQuote = extractFaceProjection(body.get("quote"));
            if (fromQuote != null && fromQuote.faceUnit() != null) {
                return Optional.of(fromQuote);
            }
            return Optional.empty();
        } catch (HttpStatusCodeException e) {
            log.warn("nip17_delivery_atomic_fallback_http_error purchase_id={} status={}",
                    purchaseId, e.getStatusCode().value());
            return Optional.empty();
        } catch (RuntimeException e) {
            log.warn("nip17_delivery_atomic_fallback_failed purchase_id={} error={}",
                    purchaseId, e.getMessage());
            return Optional.empty();
        }
    }

    private static PurchaseFaceProjection extractFaceProjection(Object nested) {
        // Any non-map value (missing key, list or string) yields null, so the caller moves on to
        // the next source.
        if (nested instanceof Map<?, ?> m) {
            return new PurchaseFaceProjection(
                    asLong(m.get("face_value")),
                    asString(m.get("face_unit")),
                    asInteger(m.get("face_decimals")),
                    asLong(m.get("amount_sats")));
        }
        return null;
    }

    private static Long asLong(Object v) {
        // Numbers are truncated to long, e.g. 2.9 becomes 2; strings are trimmed first, so " 42 "
        // becomes 42 and "abc" becomes null.
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof String s && !s.isBlank()) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static Integer asInteger(Object v) {
        if (v instanceof Number n) {
            // Narrows any Number to int, dropping fractions and high-order bits of large values.
            return n.intValue();
        }
        if (v instanceof String s && !s.isBlank()) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private void recordMetrics(PublishResult result, Duration elapsed) {
        // Each outcome updates its own counter and timer, so the delivered, claim_required and
        // error series add up to the number of publish calls.
        switch (result.outcome()) {
            case DELIVERED -> {
                attemptsDelivered.increment();
                durationDelivered.record(elapsed);
            }
            case CLAIM_REQUIRED -> {
                attemptsClaimRequired.increment();
                durationClaimRequired.record(elapsed);
            }
            case ERROR -> {
                attemptsError.increment();
                durationError.record(elapsed);
                if (result.errorCode() != null) {
                    // Registered on each error; Micrometer returns the existing meter for the same
                    // name and tags, so there is one series per distinct error code.
                    Counter.builder("gateway.atomic.delivery.errors")
                            .tag("outcome", "error")
                            .tag("error_code", result.errorCode())
                            .register(meterRegistry).increment();
                }
            }
        }
    }

    private static String stripTrailingSlash(String url) {
        // A null URL becomes an empty string, which the fallback check in publish treats as not
        // configured.
        if (url == null) return "";
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    private static String joinRelays(Object value) {
        // Elements are appended with their string form, so a null entry shows up as "null";
        // anything that is not a non-empty list gives "".
        if (value instanceof List<?> list && !list.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object r : list) {
                if (sb.length() > 0) sb.append(',');
                sb.append(r);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Scans the raw text rather than parsing JSON; for {"error_code":"NOT_IMPLEMENTED"} it finds
     * the key, the colon and the two quotes around the value and returns NOT_IMPLEMENTED.
     */
    private static String extractErrorCode(HttpStatusCodeException e) {
        try {
            String json = e.getResponseBodyAsString();
            // Cheap targeted extraction of the error_code string value.
            int idx = json.indexOf("\"error_code\"");
            if (idx < 0) return null;
            int colon = json.indexOf(':', idx);
            int quote1 = json.indexOf('"', colon + 1);
            // Text other than whitespace between the colon and the next quote means the value is
            // not a string, e.g. "error_code": null, so no code is returned.
            if (quote1 >= 0 && !json.substring(colon + 1, quote1).isBlank()) return null;
            int quote2 = json.indexOf('"', quote1 + 1);
            if (quote1 < 0 || quote2 < 0) return null;
            return json.substring(quote1 + 1, quote2);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String extractErrorMessage(HttpStatusCodeException e) {
        String body = e.getResponseBodyAsString();
        // The whole response body becomes the message and is logged as is; only an empty or blank
        // body falls back to the HTTP status text.
        return body != null && !body.isBlank() ? body : e.getStatusText();
    }
}
