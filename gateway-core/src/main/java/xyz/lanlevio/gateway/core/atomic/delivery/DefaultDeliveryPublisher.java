package xyz.lanlevio.gateway.core.atomic.delivery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Default (stub) implementation of {@link DeliveryPublisher} used when no real
 * NIP-17 delivery publisher is wired.
 *
 * <p>Returns {@link DeliveryPublisher.PublishResult#claimRequired()} for every
 * call.
 */
public class DefaultDeliveryPublisher implements DeliveryPublisher {

    private static final Logger log = LoggerFactory.getLogger(DefaultDeliveryPublisher.class);

    /**
     * Never publishes anything. Every request, whatever its buyer or token, yields CLAIM_REQUIRED,
     * so the buyer claims the token instead.
     */
    @Override
    public PublishResult publish(PublishRequest request) {
        // Logs only identifiers, never the token.
        log.info("delivery_default_claim_required purchase_id={} voucher_id={}",
                request.purchaseId(), request.voucherId());
        return PublishResult.claimRequired();
    }

    /**
     * Configuration that wires the CLAIM_REQUIRED default bean only when
     * the real NIP-17 delivery path is disabled (the default). When
     * {@code gateway.atomic-purchase.delivery.nip17.enabled=true},
     * {@link Nip17DmDeliveryConfiguration} registers the real NIP-17 publisher
     * instead.
     */
    @Configuration
    public static class DefaultDeliveryPublisherConfiguration {

        /**
         * Registered when the property is absent or "false" and no other DeliveryPublisher bean
         * exists. "true" activates Nip17DmDeliveryConfiguration instead.
         */
        @Bean
        @ConditionalOnMissingBean(DeliveryPublisher.class)
        @ConditionalOnProperty(name = "gateway.atomic-purchase.delivery.nip17.enabled",
                havingValue = "false", matchIfMissing = true)
        public DeliveryPublisher defaultDeliveryPublisher() {
            log.info("delivery_publisher_registered type=DefaultDeliveryPublisher reason=no_real_publisher_bean");
            return new DefaultDeliveryPublisher();
        }
    }
}
