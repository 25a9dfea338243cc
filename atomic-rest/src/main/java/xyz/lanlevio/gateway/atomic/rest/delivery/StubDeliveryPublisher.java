package xyz.lanlevio.gateway.atomic.rest.delivery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Fallback {@link DeliveryPublisher} that always returns
 * {@link DeliveryPublisher.PublishResult#claimRequired()}.
 *
 * <p>This stub is registered only when no other
 * {@link DeliveryPublisher} bean exists.</p>
 *
 * <p>Applications wire a real publisher by registering a
 * {@link DeliveryPublisher} bean \u2014 the {@code @ConditionalOnMissingBean}
 * check below backs off cleanly.</p>
 */
public class StubDeliveryPublisher implements DeliveryPublisher {

    /**
     * This is static so the nested configuration can log through it too.
     */
    private static final Logger log = LoggerFactory.getLogger(StubDeliveryPublisher.class);

    @Override
    public PublishResult publish(PublishRequest request) {
        // Only the two ids are logged; the token and the buyer key are left out.
        log.info("delivery_stub_claim_required purchase_id={} voucher_id={}",
                request.purchaseId(), request.voucherId());
        // Callers always get CLAIM_REQUIRED, so no bytes are ever delivered while this stub is the
        // wired publisher.
        return PublishResult.claimRequired();
    }

    /**
     * Registers the stub only when no other {@link DeliveryPublisher} bean
     * is already defined.
     */
    @Configuration
    public static class StubDeliveryPublisherConfiguration {

        /**
         * The condition sees only the bean definitions registered before this one is evaluated.
         */
        @Bean
        @ConditionalOnMissingBean(DeliveryPublisher.class)
        public DeliveryPublisher stubDeliveryPublisher() {
            log.info("delivery_publisher_registered type=StubDeliveryPublisher reason=no_real_publisher_bean");
            return new StubDeliveryPublisher();
        }
    }
}
