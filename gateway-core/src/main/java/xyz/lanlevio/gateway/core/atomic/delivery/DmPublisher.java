package xyz.lanlevio.gateway.core.atomic.delivery;

/**
 * Nostr delivery seam for outbound sends.
 *
 * <p>Implementations publish a NIP-17 DM carrying the serialized send token to
 * the recipient's Nostr key. The default implementation ({@link DefaultDmPublisher})
 * returns an {@code ERROR} outcome so sends remain recoverable until a
 * real publisher bean is wired.
 */
public interface DmPublisher {

    /**
     * Failure comes back as an ERROR result. Sends have no claim fallback.
     */
    PublishResult publish(PublishRequest request);

    /**
     * Request to publish a send token via NIP-17 DM.
     *
     * @param sendId          internal send identifier
     * @param senderPubkey    sender's Nostr public key (hex)
     * @param recipientPubkey recipient's Nostr public key (hex)
     * @param sendToken       serialized Cashu token string
     * @param memo            optional recipient-visible note
     * @param faceValue          face value for recipient-visible send context
     * @param faceUnit           face-value unit
     * @param faceDecimals       decimals exponent paired with the faceUnit
     * @param tokenAmount        serialized token amount
     * @param issuerId           issuer/mint identity
     * @param expiresAt          optional expiry
     * @param bundleId            chunked DM bundle identifier; null for unchunked DMs
     * @param bundleTotal         chunked DM bundle total
     * @param bundlePartIndex     chunked DM part index
     * @param bundlePartCount     chunked DM part count
     * @param bundlePartId        chunked DM part identifier
     * @param bundleAttempt       chunked DM bundle attempt
     * @param sentVoucherId       optional sent voucher identifier
     * @param paymentRequestId    optional payment request correlation ID; null for ordinary sends
     */
    record PublishRequest(
            String sendId,
            String senderPubkey,
            String recipientPubkey,
            String sendToken,
            String memo,
            Long faceValue,
            String faceUnit,
            Integer faceDecimals,
            Long tokenAmount,
            String issuerId,
            Long expiresAt,
            String bundleId,
            Long bundleTotal,
            Integer bundlePartIndex,
            Integer bundlePartCount,
            String bundlePartId,
            Integer bundleAttempt,
            String sentVoucherId,
            String paymentRequestId
    ) {
        /**
         * Runs for every constructor below, since each one chains into the canonical form.
         * senderPubkey, memo and all amount and bundle fields may be null.
         */
        public PublishRequest {
            if (sendId == null || sendId.isBlank()) {
                throw new IllegalArgumentException("sendId is required");
            }
            if (recipientPubkey == null || recipientPubkey.isBlank()) {
                throw new IllegalArgumentException("recipientPubkey is required");
            }
            // Blank counts as missing, so a whitespace-only token is rejected just like null.
            if (sendToken == null || sendToken.isBlank()) {
                throw new IllegalArgumentException("sendToken is required");
            }
        }

        /**
         * Passes 18 arguments, so it resolves to the 18-argument constructor, which adds a null
         * paymentRequestId. Face, issuer, expiry and bundle fields stay null.
         */
        public PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                              String sendToken, String memo) {
            this(sendId, senderPubkey, recipientPubkey, sendToken, memo,
                    null, null, null, null, null, null, null, null, null, null, null, null, null);
        }

        /**
         * Chains the same way: 9 given values plus 9 nulls reach the 18-argument constructor.
         */
        public PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                              String sendToken, String memo, Long faceValue, String faceUnit,
                              Integer faceDecimals, Long tokenAmount) {
            this(sendId, senderPubkey, recipientPubkey, sendToken, memo,
                    faceValue, faceUnit, faceDecimals, tokenAmount,
                    null, null, null, null, null, null, null, null, null);
        }

        /**
         * 10 given values plus 8 nulls, again through the 18-argument constructor.
         */
        public PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                              String sendToken, String memo, Long faceValue, String faceUnit,
                              Integer faceDecimals, Long tokenAmount, String issuerId) {
            this(sendId, senderPubkey, recipientPubkey, sendToken, memo,
                    faceValue, faceUnit, faceDecimals, tokenAmount, issuerId,
                    null, null, null, null, null, null, null, null);
        }

        /**
         * 11 given values plus 7 nulls. expiresAt is the last field filled.
         */
        public PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                              String sendToken, String memo, Long faceValue, String faceUnit,
                              Integer faceDecimals, Long tokenAmount, String issuerId, Long expiresAt) {
            this(sendId, senderPubkey, recipientPubkey, sendToken, memo,
                    faceValue, faceUnit, faceDecimals, tokenAmount, issuerId, expiresAt,
                    null, null, null, null, null, null, null);
        }

        /**
         * The only overload that calls the canonical constructor directly. Every shorter form ends
         * here, so paymentRequestId is null unless the canonical constructor is used.
         */
        public PublishRequest(String sendId, String senderPubkey, String recipientPubkey,
                              String sendToken, String memo, Long faceValue, String faceUnit,
                              Integer faceDecimals, Long tokenAmount, String issuerId, Long expiresAt,
                              String bundleId, Long bundleTotal, Integer bundlePartIndex,
                              Integer bundlePartCount, String bundlePartId, Integer bundleAttempt,
                              String sentVoucherId) {
            this(sendId, senderPubkey, recipientPubkey, sendToken, memo,
                    faceValue, faceUnit, faceDecimals, tokenAmount, issuerId, expiresAt,
                    bundleId, bundleTotal, bundlePartIndex, bundlePartCount,
                    bundlePartId, bundleAttempt, sentVoucherId, null);
        }
    }

    /**
     * Outcome of a DM publish attempt.
     *
     * @param outcome      PUBLISHED when the DM was successfully published on-relay;
     *                     ERROR when the attempt failed. There is no
     *                     CLAIM_REQUIRED outcome for Nostr: a failed send is
     *                     visibly ERROR for self-recovery via RECLAIM_FROM_DM_ERROR.
     * @param dmEventId    relay-assigned DM event identifier, present only on PUBLISHED
     * @param relayUrls    relay URLs that acknowledged the publish,
     *                     present only on PUBLISHED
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

        /**
         * Only two outcomes: either a send reached relays, or it is ERROR and the sender can
         * recover it.
         */
        public enum Outcome {
            /** DM published on-relay. {@code dmEventId} and {@code relayUrls} are set. */
            PUBLISHED,
            /** The publish attempt failed; send is visibly ERROR. */
            ERROR
        }

        /**
         * Leaves errorCode and errorMessage null. error, in turn, leaves dmEventId and relayUrls
         * null.
         */
        public static PublishResult published(String dmEventId, String relayUrls) {
            return new PublishResult(Outcome.PUBLISHED, dmEventId, relayUrls, null, null);
        }

        public static PublishResult error(String errorCode, String errorMessage) {
            return new PublishResult(Outcome.ERROR, null, null, errorCode, errorMessage);
        }

        /**
         * Results from the factories make exactly one of these true. A null outcome makes both
         * false.
         */
        public boolean isPublished() {
            return outcome == Outcome.PUBLISHED;
        }

        public boolean isError() {
            return outcome == Outcome.ERROR;
        }
    }
}
