/*
 * Checks that the phoenixd validator turns a well-formed payment_received webhook into a
 * GatewayPayment, and that it throws on a wrong event type, a non-positive amount, a malformed
 * hash or a null request.
 */
package xyz.lanlevio.gateway.webhook.helper.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.gateway.model.entity.GatewayPayment;
import xyz.lanlevio.gateway.webhook.helper.PhoenixdWebhookRequest;

class PhoenixdWebhookValidatorTest {

    /**
     * Upper-case hex, so the first test also shows that the hash is lower-cased: "AB" repeated 32
     * times is 64 characters and comes back as "ab" repeated.
     */
    private static final String HASH = "AB".repeat(32);

    @Test
    void receivedPaymentBecomesAGatewayPayment() {
        WebhookValidator validator = new PhoenixdWebhookValidator(request("payment_received", 2100, HASH));
        assertEquals(new GatewayPayment("ab".repeat(32), 2100, "order-7"), validator.validate());
    }

    @Test
    void refusesOtherEventsAmountsAndHashes() {
        assertThrows(IllegalArgumentException.class,
                () -> new PhoenixdWebhookValidator(request("payment_sent", 2100, HASH)).validate());
        assertThrows(IllegalArgumentException.class,
                () -> new PhoenixdWebhookValidator(request("payment_received", 0, HASH)).validate());
        assertThrows(IllegalArgumentException.class,
                () -> new PhoenixdWebhookValidator(request("payment_received", 2100, "abc")).validate());
        // The null case is expected from the constructor itself, before validate ever runs.
        assertThrows(NullPointerException.class, () -> new PhoenixdWebhookValidator(null));
    }

    /**
     * Every request built here carries externalId "order-7", which the expected payment must echo
     * unchanged.
     */
    private static PhoenixdWebhookRequest request(String type, Integer amountSat, String hash) {
        PhoenixdWebhookRequest request = new PhoenixdWebhookRequest();
        request.setType(type);
        request.setAmountSat(amountSat);
        request.setPaymentHash(hash);
        request.setExternalId("order-7");
        return request;
    }
}
