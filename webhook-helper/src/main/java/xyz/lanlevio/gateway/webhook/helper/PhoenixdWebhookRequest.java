/*
 * Holds webhook payload fields as a Lombok @Data bean, so getters, setters, equals and hashCode
 * are generated.
 */
package xyz.lanlevio.gateway.webhook.helper;

import lombok.Data;

@Data
public class PhoenixdWebhookRequest implements WebhookRequest {
    private String type;
    private Integer amountSat;
    private String paymentHash;
    private String externalId;
}
