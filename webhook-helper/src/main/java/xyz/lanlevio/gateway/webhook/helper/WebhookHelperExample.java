package xyz.lanlevio.gateway.webhook.helper;

import xyz.lanlevio.gateway.model.entity.GatewayPayment;
import xyz.lanlevio.gateway.webhook.helper.validator.PhoenixdWebhookValidator;
import xyz.lanlevio.gateway.webhook.helper.validator.WebhookValidator;

/**
 * Example: validates a phoenixd payment webhook given on the command line.
 *
 * <p>Usage: {@code WebhookHelperExample [type amountSat paymentHash [externalId]]}; without
 * arguments a sample {@code payment_received} webhook is used.</p>
 */
public final class WebhookHelperExample {

    private WebhookHelperExample() {
    }

    public static void main(String[] args) {
        PhoenixdWebhookRequest request = new PhoenixdWebhookRequest();
        request.setType(args.length > 0 ? args[0] : PhoenixdWebhookValidator.PAYMENT_RECEIVED);
        request.setAmountSat(args.length > 1 ? Integer.valueOf(args[1]) : 2100);
        request.setPaymentHash(args.length > 2 ? args[2] : "0f".repeat(32));
        request.setExternalId(args.length > 3 ? args[3] : "order-1");

        WebhookValidator validator = new PhoenixdWebhookValidator(request);
        try {
            GatewayPayment payment = validator.validate();
            System.out.println("accepted " + payment);
        } catch (IllegalArgumentException e) {
            System.out.println("rejected: " + e.getMessage());
            System.exit(1);
        }
    }
}
