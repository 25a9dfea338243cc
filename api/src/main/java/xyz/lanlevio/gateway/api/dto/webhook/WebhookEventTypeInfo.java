/*
 * Turns a WebhookEventType into a serializable description made of its dotted value, a category
 * taken from that value's first segment, and a fixed English sentence chosen per constant. The
 * from factory derives the value and category, then delegates the sentence to generateDescription;
 * the record holds no other logic.
 */
package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response DTO for webhook event type information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WebhookEventTypeInfo(
        @JsonProperty("event_type")
        String eventType,

        @JsonProperty("category")
        String category,

        @JsonProperty("description")
        String description
) {

    /**
     * Creates event type info from a WebhookEventType.
     *
     * @param type the event type
     * @return the info
     */
    public static WebhookEventTypeInfo from(WebhookEventType type) {
        // The type must be non-null, since getValue is called on it before anything else.
        String value = type.getValue();
        // split takes a regular expression, so the dot is escaped; a value of the form "x.y.z"
        // gives category "x", and a value with no dot gives the whole value as its category.
        String category = value.split("\\.")[0]; // Extract category prefix
        String description = generateDescription(type);

        return new WebhookEventTypeInfo(value, category, description);
    }

    /**
     * The switch expression has no default branch, so it must name every WebhookEventType constant
     * to compile; adding a constant to the enum means adding its sentence here, and a null type
     * throws NullPointerException.
     */
    private static String generateDescription(WebhookEventType type) {
        return switch (type) {
            case WALLET_BALANCE_CHANGED ->
                "Triggered when the wallet balance changes";
            case WALLET_TOKENS_MINTED ->
                "Triggered when new tokens are minted";
            case WALLET_TOKENS_SENT ->
                "Triggered when tokens are sent to another party";
            case WALLET_TOKENS_RECEIVED ->
                "Triggered when tokens are received from another party";
            case WALLET_TOKENS_MELTED ->
                "Triggered when tokens are melted (exchanged for Lightning)";
            case VOUCHER_CREATED ->
                "Triggered when a new voucher is created";
            case VOUCHER_REDEEMED ->
                "Triggered when a voucher is redeemed";
            case VOUCHER_REVOKED ->
                "Triggered when a voucher is revoked";
            case VOUCHER_EXPIRED ->
                "Triggered when a voucher expires";
            case MINT_ADDED ->
                "Triggered when a new mint is added to the wallet";
            case MINT_REMOVED ->
                "Triggered when a mint is removed from the wallet";
            case MINT_UNREACHABLE ->
                "Triggered when a mint becomes unreachable";
            case QUOTE_CREATED ->
                "Triggered when a new quote is created";
            case QUOTE_PAID ->
                "Triggered when a quote is paid";
            case QUOTE_EXPIRED ->
                "Triggered when a quote expires";
            case NUTZAP_RECEIVED ->
                "Triggered when a Nutzap is received from another Nostr user";
            case NUTZAP_REDEEMED ->
                "Triggered when a received Nutzap is redeemed to wallet balance";
            case NUTZAP_SENT ->
                "Triggered when a Nutzap is sent to another Nostr user";
        };
    }
}
