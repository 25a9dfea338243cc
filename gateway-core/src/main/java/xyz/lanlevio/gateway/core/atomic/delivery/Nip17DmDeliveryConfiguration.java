/*
 * Registers the NIP-17 delivery publisher only when the purchase-delivery nip17 flag is exactly
 * "true", the opposite of the condition on the CLAIM_REQUIRED default bean, so at most one of the
 * two configurations supplies a DeliveryPublisher. The single bean method builds a RestTemplate
 * from timeout and service-identity properties, then passes it with both base URLs, the purchase
 * repository and the meter registry to the publisher.
 */
package xyz.lanlevio.gateway.core.atomic.delivery;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;

/**
 * Wires the NIP-17 DM delivery lane ({@link Nip17DmDeliveryPublisher}) as the
 * {@link DeliveryPublisher} bean when
 * {@code gateway.atomic-purchase.delivery.nip17.enabled=true}.
 *
 * <p>When {@code enabled=false} (the default), no bean is provided here, and
 * {@link DefaultDeliveryPublisher} is used instead (CLAIM_REQUIRED).
 */
@Configuration
@ConditionalOnProperty(name = "gateway.atomic-purchase.delivery.nip17.enabled",
        havingValue = "true")
public class Nip17DmDeliveryConfiguration {

    private static final Logger log = LoggerFactory.getLogger(Nip17DmDeliveryConfiguration.class);

    /**
     * Unset keys fall back to their defaults: the customer wallet URL to a fixed internal host,
     * the service id to atomic-ops and the timeout to 15000 ms, while the atomic service URL and
     * service token default to empty strings.
     */
    @Bean
    public DeliveryPublisher nip17DmDeliveryPublisher(
            RestTemplateBuilder builder,
            VoucherPurchaseJdbcRepository purchaseRepo,
            MeterRegistry meterRegistry,
            @Value("${gateway.atomic-purchase.delivery.nip17.customer-wallet-base-url:"
                    + "http://customer-wallet:8082}")
            String baseUrl,
            @Value("${gateway.atomic-purchase.delivery.nip17.atomic-service-base-url:}")
            String atomicBaseUrl,
            @Value("${gateway.atomic-purchase.delivery.nip17.service-id:atomic-ops}")
            String serviceId,
            @Value("${gateway.atomic-purchase.delivery.nip17.service-token:}")
            String serviceToken,
            @Value("${gateway.atomic-purchase.delivery.nip17.timeout-ms:15000}")
            long timeoutMs) {
        // One timeoutMs bounds both connect and read, so 15000 gives 15 seconds for each, and both
        // service headers are attached to every request made through this template.
        RestTemplate restTemplate = builder
                .setConnectTimeout(Duration.ofMillis(timeoutMs))
                .setReadTimeout(Duration.ofMillis(timeoutMs))
                .defaultHeader("X-Service-Id", serviceId)
                .defaultHeader("X-Service-Token", serviceToken)
                .build();
        // The service token is left out of the log, and an empty atomic service URL is shown as
        // <unset>.
        log.info("delivery_publisher_registered type=Nip17DmDeliveryPublisher "
                        + "customer_wallet_url={} atomic_service_url={} timeout_ms={}",
                baseUrl, atomicBaseUrl.isEmpty() ? "<unset>" : atomicBaseUrl, timeoutMs);
        return new Nip17DmDeliveryPublisher(
                restTemplate, baseUrl, atomicBaseUrl, purchaseRepo, meterRegistry);
    }
}
