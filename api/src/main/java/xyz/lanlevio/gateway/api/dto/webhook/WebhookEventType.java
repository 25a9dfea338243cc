/*
 * Maps each webhook event kind to its dotted wire string, such as "quote.paid", and back again
 * through a linear search over the constants.
 */
package xyz.lanlevio.gateway.api.dto.webhook;

/**
 * Enum representing supported webhook event types.
 */
public enum WebhookEventType {
    // Balance events
    WALLET_BALANCE_CHANGED("wallet.balance_changed"),

    // Token events
    WALLET_TOKENS_MINTED("wallet.tokens_minted"),
    WALLET_TOKENS_SENT("wallet.tokens_sent"),
    WALLET_TOKENS_RECEIVED("wallet.tokens_received"),
    WALLET_TOKENS_MELTED("wallet.tokens_melted"),

    // Voucher events
    VOUCHER_CREATED("voucher.created"),
    VOUCHER_REDEEMED("voucher.redeemed"),
    VOUCHER_REVOKED("voucher.revoked"),
    VOUCHER_EXPIRED("voucher.expired"),

    // Mint events
    MINT_ADDED("mint.added"),
    MINT_REMOVED("mint.removed"),
    MINT_UNREACHABLE("mint.unreachable"),

    // Quote events
    QUOTE_CREATED("quote.created"),
    QUOTE_PAID("quote.paid"),
    QUOTE_EXPIRED("quote.expired"),

    // Nutzap events
    NUTZAP_RECEIVED("nutzap.received"),
    NUTZAP_REDEEMED("nutzap.redeemed"),
    NUTZAP_SENT("nutzap.sent");

    /**
     * Dotted wire name, set once per constant in the constructor.
     */
    private final String value;

    WebhookEventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose string matches exactly;
     * matching is case-sensitive, so "Quote.paid" is rejected.
     */
    public static WebhookEventType fromValue(String value) {
        for (WebhookEventType type : values()) {
            // Calling equals on the constant's string means a null argument matches nothing, so it
            // reaches the exception below rather than throwing NullPointerException.
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Any string not among the eighteen values, including null, ends here.
        throw new IllegalArgumentException("Unknown webhook event type: " + value);
    }
}
