/*
 * Wires the gateway to a bunker: one connection manager built from GatewayBunkerProperties,
 * adapters for identities, policies, tokens, signing, payments and profiles layered on it, and use
 * cases that each wrap one or more of those ports. Every bunker-backed bean carries the same
 * condition, so the whole group is created when gateway.bunker.mock is absent or false and is
 * skipped for any other value. The NIP-05 resolver, password encoder and audit logger are always
 * registered. Spring orders construction from the method parameters, so the manager and ports
 * exist before the use cases that take them.
 */
package xyz.lanlevio.gateway.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.api.port.Nip05ResolutionPort;
import xyz.lanlevio.gateway.api.port.PaymentSigningPort;
import xyz.lanlevio.gateway.core.service.Nip05ResolutionService;
import xyz.lanlevio.gateway.core.service.PaymentSigningService;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.application.usecases.bunker.CreateBunkerIdentityUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.DecryptMessageUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.DeleteBunkerIdentityUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.EncryptMessageUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.ImportIdentityToBunkerUseCase;
import xyz.lanlevio.identity.application.usecases.bunker.SignEventWithBunkerUseCase;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.application.usecases.policy.UpdatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase;
import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerIdentityRepositoryAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerPolicyAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerSigningAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerTokenAdapter;
import xyz.lanlevio.identity.infrastructure.nostr.NostrProfileAdapter;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/**
 * Besides marking this as a bean source, the annotation binds the four listed property classes and
 * registers them as beans, which is how GatewayBunkerProperties and PaymentSigningProperties reach
 * the factory methods below.
 */
@Configuration
@EnableConfigurationProperties({
        GatewayBunkerProperties.class,
        GatewayApiKeyProperties.class,
        GatewaySecurityApiKeysProperties.class,
        PaymentSigningProperties.class
})
public class GatewayCoreConfiguration {

    // --- NsecBunker Creation Beans ---

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    BunkerConnectionManager bunkerConnectionPort(GatewayBunkerProperties properties) {
        // The manager is built from the bunker public key, the admin private key and the relay
        // list; policyPort and tokenPort receive it by its concrete type.
        BunkerConnectionManager manager = new BunkerConnectionManager(
                properties.getBunkerPubkey(),
                properties.getAdminPrivateKey(),
                properties.getRelays()
        );
        // Both timeouts are set after construction but before the method returns, so any bean that
        // receives the manager gets it with them already applied.
        manager.setConnectionTimeout(properties.getConnectTimeout());
        manager.setRequestTimeout(properties.getRequestTimeout());
        return manager;
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    BunkerIdentityRepository bunkerIdentityRepository(BunkerConnectionPort connectionPort) {
        // The create, import, delete, profile, sign, encrypt and decrypt beans all share this one
        // repository instance.
        return new BunkerIdentityRepositoryAdapter(connectionPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    PolicyPort policyPort(BunkerConnectionManager connectionManager) {
        // The adapter is handed a supplier instead of a client, so the connection is made when the
        // supplier is called, not while the context starts.
        return new BunkerPolicyAdapter(() -> {
            try {
                // Connects only when not already connected; join blocks the calling thread until
                // the connect future completes and rethrows a failure as an unchecked exception,
                // which the catch below absorbs.
                if (!connectionManager.isConnected()) {
                    connectionManager.connect().join();
                }
                // An absent admin client becomes null; the cast narrows whatever getAdminClient
                // holds to the admin client type the adapter expects.
                return (NsecBunkerAdminClient) connectionManager.getAdminClient().orElse(null);
            } catch (Exception e) {
                // Any failure, from connecting or from the cast, is turned into null, so the
                // adapter sees the same value as for an absent client.
                return null;
            }
        });
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    TokenPort tokenPort(BunkerConnectionManager connectionManager) {
        // Same connect-then-get supplier as in policyPort, written out separately; the two copies
        // share no code, so keeping them alike means editing both.
        return new BunkerTokenAdapter(() -> {
            try {
                if (!connectionManager.isConnected()) {
                    connectionManager.connect().join();
                }
                return (NsecBunkerAdminClient) connectionManager.getAdminClient().orElse(null);
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    SigningPort signingPort(GatewayBunkerProperties properties) {
        // Unlike the policy and token adapters, signing does not use the connection manager: it
        // gets its own client private key and separate signer connect and request timeouts.
        return new BunkerSigningAdapter(
                properties.getClientPrivateKey(),
                properties.getSignerConnectTimeout(),
                properties.getSignerRequestTimeout()
        );
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    PaymentSigningPort paymentSigningPort(
            BunkerConnectionPort bunkerConnectionPort,
            SigningPort signingPort,
            PaymentSigningProperties properties,
            ObjectMapper objectMapper) {
        // Payment signing combines the connection port and the signing port with its own
        // properties and the shared ObjectMapper.
        return new PaymentSigningService(
                bunkerConnectionPort,
                signingPort,
                properties,
                objectMapper
        );
    }

    @Bean
    Nip05ResolutionPort nip05ResolutionPort(Optional<Nip05Port> nip05Port, ObjectMapper objectMapper) {
        // Injecting Optional lets startup succeed when no Nip05Port bean exists; the service then
        // receives null instead of a port. This bean is not gated by the mock property.
        return new Nip05ResolutionService(nip05Port.orElse(null), objectMapper);
    }

    // --- Security Beans ---

    @Bean
    PasswordEncoder passwordEncoder() {
        // BCrypt with the library's default strength; the internal service credential beans inject
        // this encoder.
        return new BCryptPasswordEncoder();
    }

    @Bean
    AuditLogger auditLogger() {
        return new AuditLogger();
    }

    // --- Use Cases ---

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    ProfilePort profilePort(
            GatewayBunkerProperties properties,
            SigningPort signingPort,
            BunkerIdentityRepository identityRepository) {
        // The adapter gets the same relay list as the connection manager; its supplier blocks on
        // findAll and takes the first result, so identities [A, B] yield A and none yields an
        // empty Optional.
        return new NostrProfileAdapter(
                properties.getRelays(),
                signingPort,
                () -> identityRepository.findAll().join().stream().findFirst()
        );
    }

    // Create, import and delete each take the connection port and the identity repository, so all
    // three act on the same connection and identity store.
    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    CreateBunkerIdentityUseCase createBunkerIdentityUseCase(BunkerConnectionPort connectionPort, BunkerIdentityRepository identityRepository) {
        return new CreateBunkerIdentityUseCase(connectionPort, identityRepository);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    ImportIdentityToBunkerUseCase importIdentityToBunkerUseCase(BunkerConnectionPort connectionPort, BunkerIdentityRepository identityRepository) {
        return new ImportIdentityToBunkerUseCase(connectionPort, identityRepository);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    DeleteBunkerIdentityUseCase deleteBunkerIdentityUseCase(BunkerConnectionPort connectionPort, BunkerIdentityRepository identityRepository) {
        return new DeleteBunkerIdentityUseCase(connectionPort, identityRepository);
    }

    // The four policy use cases depend only on PolicyPort, so they inherit its connect-on-use
    // supplier.
    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    CreatePolicyUseCase createPolicyUseCase(PolicyPort policyPort) {
        return new CreatePolicyUseCase(policyPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    UpdatePolicyUseCase updatePolicyUseCase(PolicyPort policyPort) {
        return new UpdatePolicyUseCase(policyPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    DeletePolicyUseCase deletePolicyUseCase(PolicyPort policyPort) {
        return new DeletePolicyUseCase(policyPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    ListPoliciesUseCase listPoliciesUseCase(PolicyPort policyPort) {
        return new ListPoliciesUseCase(policyPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    CreateAccessTokenUseCase createAccessTokenUseCase(TokenPort tokenPort, BunkerConnectionPort connectionPort, PolicyPort policyPort, GatewayBunkerProperties bunkerProperties) {
        // Token creation takes the token, connection and policy ports plus the default policy id,
        // which is read from properties once, when this bean is created.
        return new CreateAccessTokenUseCase(tokenPort, connectionPort, policyPort, bunkerProperties.getDefaultPolicyId());
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    ListAccessTokensUseCase listAccessTokensUseCase(TokenPort tokenPort) {
        return new ListAccessTokensUseCase(tokenPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    RevokeAccessTokenUseCase revokeAccessTokenUseCase(TokenPort tokenPort) {
        return new RevokeAccessTokenUseCase(tokenPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    GetTokenStatsUseCase getTokenStatsUseCase(TokenPort tokenPort) {
        return new GetTokenStatsUseCase(tokenPort);
    }

    // Signing, encryption and decryption each pair the signing port with the identity repository,
    // so they use the signer's own key and timeouts rather than the admin connection.
    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    SignEventWithBunkerUseCase signEventWithBunkerUseCase(SigningPort signingPort, BunkerIdentityRepository identityRepository) {
        return new SignEventWithBunkerUseCase(signingPort, identityRepository);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    EncryptMessageUseCase encryptMessageUseCase(SigningPort signingPort, BunkerIdentityRepository identityRepository) {
        return new EncryptMessageUseCase(signingPort, identityRepository);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    DecryptMessageUseCase decryptMessageUseCase(SigningPort signingPort, BunkerIdentityRepository identityRepository) {
        return new DecryptMessageUseCase(signingPort, identityRepository);
    }
}
