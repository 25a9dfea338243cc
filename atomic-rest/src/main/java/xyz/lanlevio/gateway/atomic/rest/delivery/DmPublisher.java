package xyz.lanlevio.gateway.atomic.rest.delivery;

/**
 * Port interface for publishing a send token to a recipient via a DM.
 *
 * <p>Implementations return either the published event identifiers or a
 * failure with an error code and message.</p>
 */
public interface DmPublisher {

    /**
     * Publish a send token to the target recipient.
     *
     * @param request the publish request
     * @return a result indicating success with event id(s) or failure
     */
    PublishResult publish(PublishRequest request);

    /**
     * Unlike the delivery request, three fields are mandatory here. senderPubkey and memo may be
     * null.
     */
    record PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                          String sendToken, String memo) {

        public PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                              String sendToken, String memo) {
            // The checks run in this order, so when several fields are bad, only the first one is
            // reported.
            if (sendId == null || sendId.isBlank()) {
                throw new IllegalArgumentException("sendId is required");
            }
            if (recipientPubkey == null || recipientPubkey.isBlank()) {
                throw new IllegalArgumentException("recipientPubkey is required");
            }
            if (sendToken == null || sendToken.isBlank()) {
                throw new IllegalArgumentException("sendToken is required");
            }
            this.sendId = sendId;
            this.senderPubkey = senderPubkey;
            this.recipientPubkey = recipientPubkey;
            this.sendToken = sendToken;
            this.memo = memo;
        }
    }

    /**
     * Result of a DM publication attempt.
     */
    record PublishResult(PublishResult.Outcome outcome, String dmEventId,
                         String relayUrls, String errorCode,
                         String errorMessage) {

        /**
         * There is no claim-required outcome: a DM is either published or an error.
         */
        public enum Outcome { PUBLISHED, ERROR }

        /**
         * relayUrls is a single string, not a list, and errorCode and errorMessage stay null.
         */
        public static PublishResult published(String dmEventId, String relayUrls) {
            return new PublishResult(Outcome.PUBLISHED, dmEventId, relayUrls, null, null);
        }

        public static PublishResult error(String errorCode, String errorMessage) {
            return new PublishResult(Outcome.ERROR, null, null, errorCode, errorMessage);
        }

        public boolean isPublished() {
            return outcome == Outcome.PUBLISHED;
        }

        /**
         * With only two outcomes, isError() is the negation of isPublished() for any non-null
         * outcome.
         */
        public boolean isError() {
            return outcome == Outcome.ERROR;
        }
    }
}
