/*
 * Builds the pieces that authenticate internal service calls against stored credentials. One
 * BCrypt encoder and one Postgres-backed repository are shared by the verifier filter and the
 * provisioner, so a hash the provisioner writes is one the filter can match. The whole class is
 * skipped only when the enable property is present with a value other than true.
 */
package xyz.lanlevio.gateway.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.customer.internal.InternalServiceAuthFilter;
import xyz.lanlevio.gateway.customer.internal.ServiceCredentialProvisioner;
import xyz.lanlevio.gateway.customer.persistence.PostgresServiceCredentialRepository;
import xyz.lanlevio.gateway.customer.persistence.ServiceCredentialRepository;

/**
 * Wires the internal service-credential registry, its verifier filter and its provisioner.
 * Enabled unless {@code customer.internal-service-credentials.enabled} is set to something
 * other than {@code true}.
 */
@Configuration
@ConditionalOnProperty(name = "customer.internal-service-credentials.enabled", havingValue = "true",
        matchIfMissing = true)
public class InternalServiceAuthConfiguration {

    @Bean
    public PasswordEncoder internalServicePasswordEncoder() {
        // Cost 12 means 2^12 rounds per encode and per match, so raising it slows every request
        // check; stored BCrypt hashes carry their own cost, so older hashes still match after a
        // change.
        return new BCryptPasswordEncoder(12);
    }

    @Bean
    public ServiceCredentialRepository serviceCredentialRepository(DataSource dataSource) {
        // The repository runs over the application's shared DataSource rather than a pool of its
        // own.
        return new PostgresServiceCredentialRepository(dataSource);
    }

    @Bean
    public InternalServiceAuthFilter internalServiceAuthFilter(ServiceCredentialRepository repository,
                                                               PasswordEncoder internalServicePasswordEncoder,
                                                               ObjectMapper objectMapper) {
        // The parameter name matches the encoder bean's name, which Spring can use to choose this
        // encoder if other PasswordEncoder beans exist.
        return new InternalServiceAuthFilter(repository, internalServicePasswordEncoder, objectMapper);
    }

    @Bean
    public ServiceCredentialProvisioner serviceCredentialProvisioner(ServiceCredentialRepository repository,
                                                                     PasswordEncoder internalServicePasswordEncoder,
                                                                     Environment environment) {
        // The provisioner gets the whole Environment instead of bound values, so the properties it
        // reads are decided inside it.
        return new ServiceCredentialProvisioner(repository, internalServicePasswordEncoder, environment);
    }
}
