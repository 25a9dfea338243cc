package xyz.lanlevio.gateway.customer.rest.push;

/**
 * Triggers push notifications for Cashu token events.
 *
 * <p>{@link #notifyTokenReceived} notifies a recipient that a token was
 * created for them; {@link #notifyTokenClaimed} notifies a sender that
 * their token was claimed.</p>
 */
public interface PushNotificationTrigger {

    /**
     * Notify a recipient that a Cashu token has been created for them.
     *
     * @param recipientPubkey hex-encoded Nostr public key of the recipient
     * @param senderPubkey    hex-encoded Nostr public key of the sender
     * @param amount          transfer amount
     * @param unit            currency unit (e.g. "sat", "usd")
     * @param memo            optional memo from the sender (may be null)
     */
    void notifyTokenReceived(String recipientPubkey, String senderPubkey,
                             long amount, String unit, String memo);

    /**
     * Notify a sender that their token has been claimed by the recipient.
     *
     * @param senderPubkey    hex-encoded Nostr public key of the sender
     * @param recipientPubkey hex-encoded Nostr public key of the recipient
     * @param amount          transfer amount
     * @param unit            currency unit (e.g. "sat", "usd")
     */
    void notifyTokenClaimed(String senderPubkey, String recipientPubkey,
                            long amount, String unit);

    /**
     * No-op implementation that sends no notifications.
     */
    PushNotificationTrigger NOOP = new PushNotificationTrigger() {
        // The shared stateless instance ignores every argument, so null keys, zero amounts and
        // null memos never fail here.
        @Override
        public void notifyTokenReceived(String recipientPubkey, String senderPubkey,
                                        long amount, String unit, String memo) {
            // No-op
        }

        // Like notifyTokenReceived, this never throws and has no side effects.
        @Override
        public void notifyTokenClaimed(String senderPubkey, String recipientPubkey,
                                       long amount, String unit) {
            // No-op
        }
    };
}
