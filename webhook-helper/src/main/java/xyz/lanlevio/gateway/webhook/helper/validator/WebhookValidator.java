/*
 * Declares one no-argument method that implementations use to produce a GatewayPayment.
 */
package xyz.lanlevio.gateway.webhook.helper.validator;

import xyz.lanlevio.gateway.model.entity.GatewayPayment;

public interface WebhookValidator {

    GatewayPayment validate();
}
