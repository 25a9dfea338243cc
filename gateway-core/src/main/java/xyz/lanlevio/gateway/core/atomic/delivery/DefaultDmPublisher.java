package xyz.lanlevio.gateway.core.atomic.delivery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Default (stub) implementation of {@link DmPublisher} used when no real
 * NIP-17 DM publisher is wired.
 *
 * <p>Returns {@link DmPublisher.PublishResult#error(String, String)} with
 * {@link #STUB_ERROR_CODE} for every call so that the sender can reclaim via
 * RECLAIM_FROM_DM_ERROR.
 */
public class DefaultDmPublisher implements DmPublisher {

    private static final Logger log = LoggerFactory.getLogger(DefaultDmPublisher.class);

    /** The stub error code surfaced when the adapter is not wired. */
    public static final String STUB_ERROR_CODE = "DM_PUBLISHER_UNAVAILABLE";

    /**
     * Always returns ERROR with STUB_ERROR_CODE, never PUBLISHED, so each send stays recoverable
     * through RECLAIM_FROM_DM_ERROR.
     */
    @Override
    public PublishResult publish(PublishRequest request) {
        // The recipient key is shortened before logging, and the send token is not logged.
        log.warn("dm_publisher_default_unavailable send_id={} recipient_pubkey_prefix={} " +
                        "reason=no_real_publisher_bean",
                request.sendId(), truncatePubkey(request.recipientPubkey()));
        return PublishResult.error(STUB_ERROR_CODE,
                "No real DM publisher is wired in the decomposed stack yet. " +
                        "Nostr publication prerequisite is pending (FR-GAP-009 upstream blocker). " +
                        "Send is visibly unavailable \u2014 sender should reclaim via RECLAIM_FROM_DM_ERROR.");
    }

    /**
     * Returns null, and keys shorter than 8 characters, unchanged. Longer keys keep their first 8
     * characters plus "...", so a 64-character hex key logs as 11 characters.
     */
    private static String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() < 8) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    /** Configuration that wires the default (error) bean only when
     * the real NIP-17 adapter is disabled (the default) and no other
     * {@link DmPublisher} bean exists.
     */
    @Configuration
    public static class DefaultDmPublisherConfiguration {

        /**
         * Uses the atomic-send property, not the atomic-purchase one that controls
         * DefaultDeliveryPublisher. Absent or "false" enables this bean.
         */
        @Bean
        @ConditionalOnMissingBean(DmPublisher.class)
        @ConditionalOnProperty(name = "gateway.atomic-send.delivery.nip17.enabled",
                havingValue = "false", matchIfMissing = true)
        public DmPublisher defaultDmPublisher() {
            log.info("dm_publisher_registered type=DefaultDmPublisher reason=no_real_publisher_bean");
            return new DefaultDmPublisher();
        }
    }
}
