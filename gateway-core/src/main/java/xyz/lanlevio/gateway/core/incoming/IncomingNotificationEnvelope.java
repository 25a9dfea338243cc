/*
 * Jackson record tree for one incoming-payment notification: the top-level record carries version,
 * kind, state and timestamps, and nests correlation, sender, recipient, currency, total amount and
 * per-part records. Every level is marked NON_NULL, so null optional fields are left out of the
 * JSON, while primitive fields such as v, decimals and minorUnits are always written.
 */
package xyz.lanlevio.gateway.core.incoming;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Wire-format envelope for an incoming-payment notification.
 *
 * <p>This envelope contains NO key material. Sender display fields ({@code npub},
 * {@code displayName}) are public.
 *
 * <p>Intentionally has no {@code memo} field.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record IncomingNotificationEnvelope(
    int v,
    String kind,
    String notificationId,
    String state,
    String createdAt,
    String updatedAt,
    String detectedAt,
    Correlation correlation,
    Sender sender,
    Recipient recipient,
    Currency currency,
    Amount total,
    List<Part> parts) {

  /**
   * buildPendingEnvelope fills v, kind and state from these three constants.
   */
  public static final int VERSION = 1;

  public static final String KIND = "incoming_payment_notification";

  public static final String STATE_PENDING = "pending";

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Correlation(
      String bundleId,
      String deliveryEventId,
      String fallbackWindowId,
      String paymentRequestId,
      Long bundleTotal,
      Integer bundlePartCount) {

    /** 4-arg constructor: builds a Correlation with no client-declared bundle shape. */
    public Correlation(String bundleId,
                       String deliveryEventId,
                       String fallbackWindowId,
                       String paymentRequestId) {
      // The two null shape fields are then dropped by NON_NULL, so the JSON carries no bundle
      // shape.
      this(bundleId, deliveryEventId, fallbackWindowId, paymentRequestId, null, null);
    }
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Sender(String pubkeyHex, String npub, String displayName) {}

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Recipient(String pubkeyHex, String npub) {}

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Currency(String unit, int decimals) {}

  /**
   * display is derived from minorUnits and the unit's decimals, e.g. 50000 with 2 decimals gives
   * "500.00 usd".
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Amount(long minorUnits, String display) {}

  /**
   * bundlePartIndex is boxed so a null index is left out of the JSON.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Part(
      String partId,
      String deliveryEventId,
      Integer bundlePartIndex,
      Amount amount,
      String state) {}
}
