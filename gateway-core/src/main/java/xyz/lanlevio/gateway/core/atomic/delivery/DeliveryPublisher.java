package xyz.lanlevio.gateway.core.atomic.delivery;

/**
 * Delivery seam for captured voucher tokens.
 *
 * <p>Implementations publish the captured voucher token to the buyer as a NIP-17
 * private DM.
 *
 * <p>The default implementation ({@link DefaultDeliveryPublisher}) returns
 * {@code CLAIM_REQUIRED} outcome until the real NIP-17 path is wired.
 */
public interface DeliveryPublisher {

    /**
     * Callers branch on the result's outcome. With the default bean it is always CLAIM_REQUIRED.
     */
    PublishResult publish(PublishRequest request);

    /**
     * Request to publish a captured voucher token to the buyer.
     *
     * @param purchaseId          internal purchase identifier
     * @param buyerPubkey         buyer's Nostr public key (hex)
     * @param token               serialized Cashu token string
     * @param voucherId           voucher identifier
     */
    record PublishRequest(
            String purchaseId,
            String buyerPubkey,
            String token,
            String voucherId
    ) {
        /**
         * Only purchaseId is checked. buyerPubkey, token and voucherId may be null or blank when
         * the record is built.
         */
        public PublishRequest {
            if (purchaseId == null || purchaseId.isBlank()) {
                throw new IllegalArgumentException("purchaseId is required");
            }
        }
    }

    /**
     * Outcome of a publish attempt.
     *
     * @param outcome      DELIVERED when the DM was published on-relay; CLAIM_REQUIRED
     *                     when durable delivery is not available; ERROR
     *                     on unrecoverable failure
     * @param dmEventId    relay-assigned DM event identifier, present only on DELIVERED
     * @param relayUrls    relay URLs that acknowledged the publish,
     *                     present only on DELIVERED
     * @param errorCode    short machine-readable code on ERROR outcome
     * @param errorMessage human-readable description on ERROR outcome
     */
    record PublishResult(
            Outcome outcome,
            String dmEventId,
            String relayUrls,
            String errorCode,
            String errorMessage
    ) {

        public enum Outcome {
            /** DM published on-relay. {@code dmEventId} and {@code relayUrls} are set. */
            DELIVERED,
            /** Durable delivery not available; the buyer must claim the token. */
            CLAIM_REQUIRED,
            /** Unrecoverable failure during publish attempt. */
            ERROR
        }

        /**
         * Each factory sets only the fields its outcome uses and leaves the rest null. For
         * example, delivered leaves errorCode and errorMessage null.
         */
        public static PublishResult delivered(String dmEventId, String relayUrls) {
            return new PublishResult(Outcome.DELIVERED, dmEventId, relayUrls, null, null);
        }

        public static PublishResult claimRequired() {
            return new PublishResult(Outcome.CLAIM_REQUIRED, null, null, null, null);
        }

        public static PublishResult error(String errorCode, String errorMessage) {
            return new PublishResult(Outcome.ERROR, null, null, errorCode, errorMessage);
        }

        /**
         * For results built by the factories, exactly one of the three checks is true. A null
         * outcome makes all three false.
         */
        public boolean isDelivered() {
            return outcome == Outcome.DELIVERED;
        }

        public boolean isClaimRequired() {
            return outcome == Outcome.CLAIM_REQUIRED;
        }

        public boolean isError() {
            return outcome == Outcome.ERROR;
        }
    }
}
