package xyz.lanlevio.gateway.portal.rest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring Boot main class for the merchant portal. Scans components, JPA repositories
 * and entities under {@code xyz.lanlevio.gateway.portal.rest} and enables scheduled
 * tasks (the cashback expiry sweep).
 */
@SpringBootApplication(scanBasePackages = "xyz.lanlevio.gateway.portal.rest")
@EnableJpaRepositories(basePackages = "xyz.lanlevio.gateway.portal.rest")
@EntityScan(basePackages = "xyz.lanlevio.gateway.portal.rest")
@EnableScheduling
public class PortalApplication {
    public static void main(String[] args) {
        SpringApplication.run(PortalApplication.class, args);
    }
}
