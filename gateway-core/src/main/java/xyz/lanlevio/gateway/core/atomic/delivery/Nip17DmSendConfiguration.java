/*
 * Builds a RestTemplate that sends the configured service id and token headers on every request
 * and uses one timeout for connecting and reading. It then hands that client, the customer-wallet
 * base URL and the meter registry to a Nip17DmSendPublisher bean.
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

/**
 * Wires the {@link Nip17DmSendPublisher} as a {@link DmPublisher} when the
 * property {@code gateway.atomic-send.delivery.nip17.enabled=true} (default off).
 */
@Configuration
@ConditionalOnProperty(name = "gateway.atomic-send.delivery.nip17.enabled", havingValue = "true")
public class Nip17DmSendConfiguration {

    private static final Logger log = LoggerFactory.getLogger(Nip17DmSendConfiguration.class);

    @Bean
    public DmPublisher nip17DmSendPublisher(
            RestTemplateBuilder builder,
            MeterRegistry meterRegistry,
            @Value("${gateway.atomic-send.delivery.nip17.customer-wallet-base-url:http://customer-wallet:8082}") String baseUrl,
            @Value("${gateway.atomic-send.delivery.nip17.service-id:atomic-ops}") String serviceId,
            @Value("${gateway.atomic-send.delivery.nip17.service-token:}") String serviceToken,
            @Value("${gateway.atomic-send.delivery.nip17.timeout-ms:15000}") long timeoutMs) {
        // The same timeoutMs bounds both connecting and each read, and the service identity
        // headers go out on every call this client makes.
        RestTemplate rt = builder
                .setConnectTimeout(Duration.ofMillis(timeoutMs))
                .setReadTimeout(Duration.ofMillis(timeoutMs))
                .defaultHeader("X-Service-Id", serviceId)
                .defaultHeader("X-Service-Token", serviceToken)
                .build();
        log.info("dm_publisher_registered type=Nip17DmSendPublisher base_url={} timeout_ms={}",
                baseUrl, timeoutMs);
        // Any trailing slash in the base URL is passed through as configured; this class does not
        // strip it.
        return new Nip17DmSendPublisher(rt, baseUrl, meterRegistry);
    }
}
