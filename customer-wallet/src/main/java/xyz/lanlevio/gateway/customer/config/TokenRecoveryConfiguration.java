/*
 * Wires token recovery into the Spring context: a Postgres-backed challenge repository built from
 * the application DataSource, and a recovery port that combines it with the NIP-05 port.
 */
package xyz.lanlevio.gateway.customer.config;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.port.TokenRecoveryPort;
import xyz.lanlevio.gateway.customer.persistence.PostgresRecoveryChallengeRepository;
import xyz.lanlevio.gateway.customer.persistence.RecoveryChallengeRepository;
import xyz.lanlevio.gateway.customer.service.TokenRecoveryService;
import xyz.lanlevio.identity.api.ports.Nip05Port;

@Configuration
public class TokenRecoveryConfiguration {

    @Bean
    RecoveryChallengeRepository recoveryChallengeRepository(DataSource dataSource) {
        return new PostgresRecoveryChallengeRepository(dataSource);
    }

    /**
     * Created only when a Nip05Port bean exists; the repository above is registered either way.
     */
    @Bean
    @ConditionalOnBean(Nip05Port.class)
    TokenRecoveryPort tokenRecoveryPort(Nip05Port nip05Port, RecoveryChallengeRepository repository) {
        return new TokenRecoveryService(nip05Port, repository);
    }
}
