package xyz.lanlevio.gateway.atomic.rest.delivery;

/**
 * Port interface for delivering the bearer voucher bytes to a buyer.
 *
 * <p>Possible outcomes:</p>
 * <ul>
 *   <li>{@link PublishResult#delivered} — bytes were delivered to the
 *       buyer; {@code dmEventId} identifies the outbound delivery.</li>
 *   <li>{@link PublishResult#claimRequired} — bytes were NOT delivered;
 *       the bearer has to be claimed another way.</li>
 *   <li>{@link PublishResult#error} — bytes were NOT delivered; an error
 *       code and message describe the failure.</li>
 * </ul>
 */
public interface DeliveryPublisher {

    /**
     * Publish a bearer voucher to the target buyer.
     *
     * @param request the publish request
     * @return a result indicating success, claim-required, or failure
     */
    PublishResult publish(PublishRequest request);

    /**
     * Only purchaseId is checked. buyerPubkey, token and voucherId may be null or blank.
     */
    record PublishRequest(String purchaseId, String buyerPubkey, String token, String voucherId) {

        /**
         * isBlank also rejects whitespace-only ids such as "  ".
         */
        public PublishRequest(String purchaseId, String buyerPubkey, String token, String voucherId) {
            if (purchaseId == null || purchaseId.isBlank()) {
                throw new IllegalArgumentException("purchaseId is required");
            }
            this.purchaseId = purchaseId;
            this.buyerPubkey = buyerPubkey;
            this.token = token;
            this.voucherId = voucherId;
        }
    }

    /**
     * Result of a publication attempt.
     */
    record PublishResult(PublishResult.Outcome outcome, String dmEventId,
                         String relayUrls, String errorCode,
                         String errorMessage) {

        public enum Outcome { DELIVERED, CLAIM_REQUIRED, ERROR }

        /**
         * Each factory fills only its own outcome's fields and nulls the rest. The public
         * canonical constructor does not enforce that pairing.
         */
        public static PublishResult delivered(String dmEventId, String relayUrls) {
            return new PublishResult(Outcome.DELIVERED, dmEventId, relayUrls, null, null);
        }

        /**
         * A claim-required result carries no ids and no error details.
         */
        public static PublishResult claimRequired() {
            return new PublishResult(Outcome.CLAIM_REQUIRED, null, null, null, null);
        }

        public static PublishResult error(String errorCode, String errorMessage) {
            return new PublishResult(Outcome.ERROR, null, null, errorCode, errorMessage);
        }

        /**
         * For a non-null outcome, exactly one of the three is* checks is true.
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
