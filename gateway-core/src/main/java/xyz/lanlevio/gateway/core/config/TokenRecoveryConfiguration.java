/*
 * Builds a Postgres-backed store for recovery challenges from the application DataSource, then
 * hands it to the recovery service along with NIP-05 lookup and token create and revoke use cases,
 * exposed as TokenRecoveryPort.
 */
package xyz.lanlevio.gateway.core.config;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.port.TokenRecoveryPort;
import xyz.lanlevio.gateway.core.persistence.PostgresRecoveryChallengeRepository;
import xyz.lanlevio.gateway.core.persistence.RecoveryChallengeRepository;
import xyz.lanlevio.gateway.core.service.TokenRecoveryService;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;

/**
 * Wires NIP-05 based token recovery ({@link TokenRecoveryService}), which registers the
 * recovery endpoints. Sorted after the configurations that declare its NIP-05 and token beans.
 */
@Configuration
public class TokenRecoveryConfiguration {

    /**
     * Unconditional, so the challenge repository exists whenever this configuration loads, even if
     * the port below is skipped; it needs a DataSource bean to start.
     */
    @Bean
    RecoveryChallengeRepository recoveryChallengeRepository(DataSource dataSource) {
        return new PostgresRecoveryChallengeRepository(dataSource);
    }

    /**
     * When any of the three listed beans is absent, no TokenRecoveryPort is defined, and anything
     * that injects the port would then fail to start.
     */
    @Bean
    @ConditionalOnBean({Nip05Port.class, CreateAccessTokenUseCase.class, RevokeAccessTokenUseCase.class})
    TokenRecoveryPort tokenRecoveryPort(Nip05Port nip05Port,
                                        RecoveryChallengeRepository challengeRepository,
                                        RevokeAccessTokenUseCase revokeTokenUseCase,
                                        CreateAccessTokenUseCase createTokenUseCase) {
        return new TokenRecoveryService(nip05Port, challengeRepository, revokeTokenUseCase, createTokenUseCase);
    }
}
