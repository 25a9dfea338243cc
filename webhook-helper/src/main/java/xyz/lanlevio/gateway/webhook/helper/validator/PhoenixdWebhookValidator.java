package xyz.lanlevio.gateway.webhook.helper.validator;

import java.util.regex.Pattern;

import xyz.lanlevio.gateway.model.entity.GatewayPayment;
import xyz.lanlevio.gateway.webhook.helper.PhoenixdWebhookRequest;

/**
 * Validates a phoenixd {@code payment_received} webhook and turns it into a {@link GatewayPayment}.
 */
public class PhoenixdWebhookValidator extends BaseWebhookValidator {

    public static final String PAYMENT_RECEIVED = "payment_received";

    private static final Pattern PAYMENT_HASH = Pattern.compile("^[0-9a-fA-F]{64}$");

    public PhoenixdWebhookValidator(PhoenixdWebhookRequest webhookRequest) {
        super(webhookRequest);
    }

    /**
     * @throws IllegalArgumentException when the event is not a received payment, the amount is not
     *                                  positive, or the payment hash is not 32 bytes of hex
     */
    @Override
    public GatewayPayment validate() {
        PhoenixdWebhookRequest request = (PhoenixdWebhookRequest) getWebhookRequest();
        if (!PAYMENT_RECEIVED.equals(request.getType())) {
            throw new IllegalArgumentException("Unsupported webhook type: " + request.getType());
        }
        if (request.getAmountSat() == null || request.getAmountSat() <= 0) {
            throw new IllegalArgumentException("amountSat must be positive");
        }
        if (request.getPaymentHash() == null || !PAYMENT_HASH.matcher(request.getPaymentHash()).matches()) {
            throw new IllegalArgumentException("paymentHash must be 64 hex characters");
        }
        return new GatewayPayment(request.getPaymentHash().toLowerCase(), request.getAmountSat(),
                request.getExternalId());
    }
}
