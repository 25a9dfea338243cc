package xyz.lanlevio.gateway.api.dto.merchant;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for the merchant check-payment endpoint.
 *
 * @param fulfillments list of paid fulfillments
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CheckPaymentResponse(
        @JsonProperty("fulfillments") List<Fulfillment> fulfillments
) {
    /**
     * A single paid payment record.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Fulfillment(
            @JsonProperty("payment_id") String paymentId,
            @JsonProperty("amount") long amount,
            @JsonProperty("unit") String unit,
            @JsonProperty("sender_pubkey") String senderPubkey,
            @JsonProperty("send_id") String sendId,
            @JsonProperty("received_at") long receivedAt
    ) {}
}
