package xyz.lanlevio.gateway.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Spring Boot entry point for the gateway core; scans components, JPA repositories
 * and entities under {@code xyz.lanlevio.gateway.core}.
 */
@SpringBootApplication(scanBasePackages = "xyz.lanlevio.gateway.core")
@EnableJpaRepositories(basePackages = "xyz.lanlevio.gateway.core")
@EntityScan(basePackages = "xyz.lanlevio.gateway.core")
public class GatewayCoreApplication {
    /**
     * Repositories and entities are scanned from the same base package as components, so JPA types
     * outside it are never registered.
     */
    public static void main(String[] args) {
        // BottinNip05Manager and Nip05ResolutionService name the NIP-05 domain in the Host header,
        // which java.net.http refuses unless allowed before its first use.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
        SpringApplication.run(GatewayCoreApplication.class, args);
    }
}
