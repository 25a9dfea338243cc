package xyz.lanlevio.gateway.atomic.rest.delivery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Fallback {@link DmPublisher} that always returns a visible failure.
 *
 * <p>This stub is registered only when no other {@link DmPublisher} bean
 * exists. Every publish returns an error with {@link #STUB_ERROR_CODE}
 * rather than silently dropping the send.</p>
 *
 * <p>To wire a real DM-publisher: register a {@link DmPublisher} bean \u2014
 * the {@code @ConditionalOnMissingBean} check here backs off cleanly.</p>
 */
public class StubDmPublisher implements DmPublisher {

    private static final Logger log = LoggerFactory.getLogger(StubDmPublisher.class);

    /**
     * This is public so callers can recognise this stub's failure by its code.
     */
    public static final String STUB_ERROR_CODE = "DM_PUBLISHER_UNAVAILABLE";

    @Override
    public PublishResult publish(PublishRequest request) {
        // This logs at warn rather than info because every call is a failed send. Only a prefix of
        // the recipient key is logged.
        log.warn("dm_publisher_stub_unavailable send_id={} recipient_pubkey_prefix={} reason=no_real_publisher_bean",
                request.sendId(), truncatePubkey(request.recipientPubkey()));
        // The message points the sender to a reclaim path rather than leaving the send unresolved.
        return PublishResult.error(
                STUB_ERROR_CODE,
                "No real DM publisher is wired in the decomposed stack yet. "
                + "Nostr publication prerequisite is pending (FR-GAP-009 upstream blocker). "
                + "Send is visibly unavailable \u2014 sender should reclaim via RECLAIM_FROM_DM_ERROR.");
    }

    /**
     * Null and keys shorter than 8 chars come back unchanged. Longer keys keep 8 chars plus "...",
     * so a 64-char key logs as 11 chars.
     */
    private static String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() < 8) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    /**
     * Registers the stub only when no other {@link DmPublisher} bean is
     * already defined.
     */
    @Configuration
    public static class StubDmPublisherConfiguration {

        @Bean
        @ConditionalOnMissingBean(DmPublisher.class)
        public DmPublisher stubDmPublisher() {
            // This is logged once at bean creation, so the startup logs show the stub is active.
            log.info("dm_publisher_registered type=StubDmPublisher reason=no_real_publisher_bean");
            return new StubDmPublisher();
        }
    }
}
