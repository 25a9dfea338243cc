package xyz.lanlevio.gateway.model.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Lightning payment the gateway accepts as received, built from a validated provider webhook.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GatewayPayment {
    private String paymentHash;
    private long amountSat;
    /**
     * The caller's own reference for the invoice, as echoed by the provider; may be null.
     */
    private String externalId;
}
