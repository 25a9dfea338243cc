package xyz.lanlevio.gateway.atomic.rest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Atomic Operations Service. Calls customer-wallet-service for wallet operations via HTTP.
 */
@SpringBootApplication(scanBasePackages = {
    "xyz.lanlevio.gateway.atomic",
    "xyz.lanlevio.gateway.security"
})
@ConfigurationPropertiesScan(basePackages = "xyz.lanlevio.gateway.atomic.rest.config")
@EnableScheduling
public class AtomicOperationsApplication {

    /**
     * Entry point for the Atomic Operations API service.
     */
    public static void main(String[] args) {
        // Component scanning covers both the atomic and the security packages, but
        // configuration-properties scanning is limited to the config package that holds
        // AtomicPurchaseProperties.
        SpringApplication.run(AtomicOperationsApplication.class, args);
    }
}
