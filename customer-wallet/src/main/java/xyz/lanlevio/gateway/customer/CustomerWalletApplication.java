package xyz.lanlevio.gateway.customer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring Boot main class for the Customer Wallet server. Scans components,
 * JPA repositories and entities under {@code xyz.lanlevio.gateway.customer}
 * and enables scheduled tasks.
 */
@SpringBootApplication(scanBasePackages = "xyz.lanlevio.gateway.customer")
@EnableJpaRepositories(basePackages = "xyz.lanlevio.gateway.customer")
@EntityScan(basePackages = "xyz.lanlevio.gateway.customer")
@EnableScheduling
public class CustomerWalletApplication {
    public static void main(String[] args) {
        // All three scans are limited to xyz.lanlevio.gateway.customer, so components,
        // repositories or entities outside that package are not picked up. Scheduled methods run
        // only because of @EnableScheduling.
        SpringApplication.run(CustomerWalletApplication.class, args);
    }
}
