package xyz.lanlevio.gateway.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.port.AccountRegistrationPort;
import xyz.lanlevio.gateway.core.bottin.BottinNip05Manager;
import xyz.lanlevio.gateway.core.bottin.BottinRecordClient;
import xyz.lanlevio.gateway.core.service.AccountRegistrationService;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.application.usecases.nip05.CheckNip05AvailabilityUseCase;
import xyz.lanlevio.identity.application.usecases.nip05.CreateNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.DeleteNip05UseCase;
import xyz.lanlevio.identity.application.usecases.nip05.LookupNip05UseCase;
import xyz.lanlevio.identity.infrastructure.bunker.Nip05Adapter;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Manager;

/**
 * Configuration for NIP-05 and account registration components.
 * <p>
 * This configuration defines:
 * <ul>
 *   <li>{@link Nip05Manager} for interacting with the Bottin identity service</li>
 *   <li>{@link AccountRegistrationService} to orchestrate bunker creation and NIP-05 provisioning</li>
 * </ul>
 */
@Configuration
@EnableConfigurationProperties(BottinProperties.class)
public class AccountConfiguration {

    /**
     * Bean definition for {@link Nip05Manager} that interacts with the Bottin identity service.
     * This bean is only created when 'gateway.bunker.mock' is false or missing.
     *
     * @param properties the Bottin configuration properties
     * @param objectMapper the JSON object mapper for serialization
     * @return a configured Nip05Manager instance
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    Nip05Manager nip05Manager(BottinProperties properties, ObjectMapper objectMapper) {
        // Mock mode is off when gateway.bunker.mock is false or absent. Any other value, such as
        // "true", leaves no Nip05Manager bean here.
        return new BottinNip05Manager(properties, objectMapper);
    }

    /**
     * Bean definition for {@link BottinRecordClient} that provides access to Bottin records.
     *
     * @param properties the Bottin configuration properties
     * @param objectMapper the JSON object mapper for serialization
     * @return a configured BottinRecordClient instance
     */
    @Bean
    BottinRecordClient bottinRecordClient(BottinProperties properties, ObjectMapper objectMapper) {
        // This bean has no mock condition, so it is created in mock mode too and BottinProperties
        // must bind in every mode.
        return new BottinRecordClient(properties, objectMapper);
    }

    /**
     * Creates a Nip05Port adapter.
     * This is only created when using the real Bottin service (not in mock mode).
     *
     * @param nip05Manager the NIP-05 manager from nsec-bunker
     * @param connectionPort the bunker connection port
     * @return a Nip05Port implementation bridging to nsec-bunker
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    Nip05Port nip05Port(Nip05Manager nip05Manager, BunkerConnectionPort connectionPort) {
        // This carries the same condition as nip05Manager because it injects a Nip05Manager. If
        // only one condition changed, this bean would have nothing to inject.
        return new Nip05Adapter(nip05Manager, connectionPort);
    }

    /**
     * Bean definition for {@link AccountRegistrationService}.
     * Only created when Nip05Port is available.
     *
     * @param connectionPort the bunker connection port
     * @param nip05Port the NIP-05 port
     * @param properties the Bottin configuration properties
     * @param bottinRecordClient the client writing NIP-05 records to Bottin
     * @return a configured AccountRegistrationService instance
     */
    @Bean
    @ConditionalOnBean(Nip05Port.class)
    AccountRegistrationPort accountRegistrationPort(
            BunkerConnectionPort connectionPort,
            Nip05Port nip05Port,
            BottinProperties properties,
            BottinRecordClient bottinRecordClient) {
        // In mock mode this bean, and the use cases below, exist only if some other configuration
        // supplies a Nip05Port. @ConditionalOnBean only sees beans registered before this class is
        // evaluated.
        return new AccountRegistrationService(connectionPort, nip05Port, properties, bottinRecordClient);
    }

    /**
     * Creates the Create NIP-05 use case.
     *
     * @param nip05Port the NIP-05 port
     * @return a configured CreateNip05UseCase instance
     */
    @Bean
    @ConditionalOnBean(Nip05Port.class)
    CreateNip05UseCase createNip05UseCase(Nip05Port nip05Port) {
        // All four NIP-05 use cases share the same Nip05Port bean and appear or disappear
        // together.
        return new CreateNip05UseCase(nip05Port);
    }

    /**
     * Creates the Check NIP-05 availability use case.
     *
     * @param nip05Port the NIP-05 port
     * @return a configured CheckNip05AvailabilityUseCase instance
     */
    @Bean
    @ConditionalOnBean(Nip05Port.class)
    CheckNip05AvailabilityUseCase checkNip05AvailabilityUseCase(Nip05Port nip05Port) {
        return new CheckNip05AvailabilityUseCase(nip05Port);
    }

    /**
     * Creates the Lookup NIP-05 use case.
     *
     * @param nip05Port the NIP-05 port
     * @return a configured LookupNip05UseCase instance
     */
    @Bean
    @ConditionalOnBean(Nip05Port.class)
    LookupNip05UseCase lookupNip05UseCase(Nip05Port nip05Port) {
        return new LookupNip05UseCase(nip05Port);
    }

    /**
     * Creates the Delete NIP-05 use case.
     *
     * @param nip05Port the NIP-05 port
     * @return a configured DeleteNip05UseCase instance
     */
    @Bean
    @ConditionalOnBean(Nip05Port.class)
    DeleteNip05UseCase deleteNip05UseCase(Nip05Port nip05Port) {
        return new DeleteNip05UseCase(nip05Port);
    }
}
