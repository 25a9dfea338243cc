/*
 * Registers the internal service credential beans only when
 * gateway.internal-service-credentials.enabled is true or absent. These are a PostgreSQL-backed
 * credential repository, a filter and a provisioner. The filter and provisioner share that one
 * repository and the PasswordEncoder from GatewayCoreConfiguration.
 */
package xyz.lanlevio.gateway.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.core.internal.InternalServiceAuthFilter;
import xyz.lanlevio.gateway.core.internal.ServiceCredentialProvisioner;
import xyz.lanlevio.gateway.core.persistence.PostgresServiceCredentialRepository;
import xyz.lanlevio.gateway.core.persistence.ServiceCredentialRepository;

/** Wires the internal service auth surface when {@code gateway.internal-service-credentials.enabled} is true (default). */
@Configuration
@ConditionalOnProperty(name = "gateway.internal-service-credentials.enabled", havingValue = "true", matchIfMissing = true)
public class InternalServiceAuthConfiguration {

    /**
     * The repository works through the application's DataSource, and both beans below receive this
     * same instance.
     */
    @Bean
    public ServiceCredentialRepository serviceCredentialRepository(DataSource dataSource) {
        return new PostgresServiceCredentialRepository(dataSource);
    }

    /**
     * The filter takes the repository, the shared PasswordEncoder and the ObjectMapper; each must
     * exist as a bean or startup fails.
     */
    @Bean
    public InternalServiceAuthFilter internalServiceAuthFilter(ServiceCredentialRepository repository,
                                                               PasswordEncoder passwordEncoder,
                                                               ObjectMapper objectMapper) {
        return new InternalServiceAuthFilter(repository, passwordEncoder, objectMapper);
    }

    /**
     * The provisioner shares the repository and encoder with the filter and also receives the
     * Environment.
     */
    @Bean
    public ServiceCredentialProvisioner serviceCredentialProvisioner(ServiceCredentialRepository repository,
                                                                     PasswordEncoder passwordEncoder,
                                                                     Environment environment) {
        return new ServiceCredentialProvisioner(repository, passwordEncoder, environment);
    }
}
