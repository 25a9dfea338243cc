/*
 * Builds the identity application's object graph from bunker settings. When gateway.bunker.mock is
 * false or absent, the five port beans (connection, identity repository, policy, token, signing)
 * are created here as bunker-backed adapters; with any other value they are not created by this
 * class. The policy and token adapters share one BunkerConnectionManager and reach it through a
 * supplier that connects on demand and returns the admin client, so no connection is forced at
 * startup. Every use case bean is then a plain construction over port interfaces.
 */
package xyz.lanlevio.gateway.app.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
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

/**
 * Binding these three classes makes them injectable beans; ApiKeyInitializer and
 * ApiKeyPersistenceConfiguration take GatewaySecurityApiKeysProperties and GatewayApiKeyProperties
 * as parameters and rely on this registration.
 */
@Configuration
@EnableConfigurationProperties({GatewayBunkerProperties.class, GatewayApiKeyProperties.class,
    GatewaySecurityApiKeysProperties.class})
public class GatewayAppConfiguration {

    // matchIfMissing makes the real bunker the default. The return type is the concrete
    // BunkerConnectionManager, not the port, because policyPort and tokenPort inject that concrete
    // type to call isConnected, connect and getAdminClient.
    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    BunkerConnectionManager bunkerConnectionPort(final GatewayBunkerProperties properties) {
        BunkerConnectionManager manager = new BunkerConnectionManager(
            properties.getBunkerPubkey(),
            properties.getAdminPrivateKey(),
            properties.getRelays()
        );
        // These two setters take the admin-client timeouts; the separate signer timeouts go to the
        // signing adapter instead.
        manager.setConnectionTimeout(properties.getConnectTimeout());
        manager.setRequestTimeout(properties.getRequestTimeout());
        return manager;
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    BunkerIdentityRepository bunkerIdentityRepository(final BunkerConnectionPort connectionPort) {
        return new BunkerIdentityRepositoryAdapter(connectionPort);
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    PolicyPort policyPort(final BunkerConnectionManager connectionManager) {
        // The adapter gets a supplier rather than a client, so a connection is attempted only when
        // the supplier is called, and again on a later call if the manager has disconnected.
        return new BunkerPolicyAdapter(() -> {
            try {
                if (!connectionManager.isConnected()) {
                    // join blocks the calling thread until the connect attempt finishes; a failed
                    // future throws, which the catch below turns into null.
                    connectionManager.connect().join();
                }
                // An empty Optional from getAdminClient, as well as any exception, yields null, so
                // BunkerPolicyAdapter receives null rather than an exception when no admin client
                // is available.
                return connectionManager.getAdminClient().orElse(null);
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    TokenPort tokenPort(final BunkerConnectionManager connectionManager) {
        // Same connect-then-fetch logic as policyPort, written out separately, so a change to how
        // the admin client is obtained must be made in both suppliers.
        return new BunkerTokenAdapter(() -> {
            try {
                if (!connectionManager.isConnected()) {
                    connectionManager.connect().join();
                }
                return connectionManager.getAdminClient().orElse(null);
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Bean
    @ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "false", matchIfMissing = true)
    SigningPort signingPort(final GatewayBunkerProperties properties) {
        // Signing uses its own client key and signer timeouts and does not go through the shared
        // BunkerConnectionManager.
        return new BunkerSigningAdapter(
            properties.getClientPrivateKey(),
            properties.getSignerConnectTimeout(),
            properties.getSignerRequestTimeout()
        );
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // Also injected into the API key stores in ApiKeyPersistenceConfiguration, so stored API
        // key secrets are BCrypt hashes.
        return new BCryptPasswordEncoder();
    }

    @Bean
    AuditLogger auditLogger() {
        return new AuditLogger();
    }

    // Not conditional on gateway.bunker.mock, so in mock mode a SigningPort and a
    // BunkerIdentityRepository bean must still exist for this one to be created.
    @Bean
    ProfilePort profilePort(
        final GatewayBunkerProperties properties,
        final SigningPort signingPort,
        final BunkerIdentityRepository identityRepository
    ) {
        // The supplier blocks on findAll and takes the first identity in the list; an empty list
        // gives an empty Optional.
        return new NostrProfileAdapter(
            properties.getRelays(),
            signingPort,
            () -> identityRepository.findAll().join().stream().findFirst()
        );
    }

    // This and the following use case beans are unconditional and depend only on port interfaces,
    // so they work with whichever port implementations are present.
    @Bean
    CreateBunkerIdentityUseCase createBunkerIdentityUseCase(
        final BunkerConnectionPort connectionPort,
        final BunkerIdentityRepository identityRepository
    ) {
        return new CreateBunkerIdentityUseCase(connectionPort, identityRepository);
    }

    @Bean
    ImportIdentityToBunkerUseCase importIdentityToBunkerUseCase(
        final BunkerConnectionPort connectionPort,
        final BunkerIdentityRepository identityRepository
    ) {
        return new ImportIdentityToBunkerUseCase(connectionPort, identityRepository);
    }

    @Bean
    DeleteBunkerIdentityUseCase deleteBunkerIdentityUseCase(
        final BunkerConnectionPort connectionPort,
        final BunkerIdentityRepository identityRepository
    ) {
        return new DeleteBunkerIdentityUseCase(connectionPort, identityRepository);
    }

    @Bean
    CreatePolicyUseCase createPolicyUseCase(final PolicyPort policyPort) {
        return new CreatePolicyUseCase(policyPort);
    }

    @Bean
    UpdatePolicyUseCase updatePolicyUseCase(final PolicyPort policyPort) {
        return new UpdatePolicyUseCase(policyPort);
    }

    @Bean
    DeletePolicyUseCase deletePolicyUseCase(final PolicyPort policyPort) {
        return new DeletePolicyUseCase(policyPort);
    }

    @Bean
    ListPoliciesUseCase listPoliciesUseCase(final PolicyPort policyPort) {
        return new ListPoliciesUseCase(policyPort);
    }

    @Bean
    CreateAccessTokenUseCase createAccessTokenUseCase(
        final TokenPort tokenPort,
        final BunkerConnectionPort connectionPort,
        final PolicyPort policyPort
    ) {
        // Token creation is the only use case here that needs three ports: token, connection and
        // policy.
        return new CreateAccessTokenUseCase(tokenPort, connectionPort, policyPort);
    }

    @Bean
    ListAccessTokensUseCase listAccessTokensUseCase(final TokenPort tokenPort) {
        return new ListAccessTokensUseCase(tokenPort);
    }

    @Bean
    RevokeAccessTokenUseCase revokeAccessTokenUseCase(final TokenPort tokenPort) {
        return new RevokeAccessTokenUseCase(tokenPort);
    }

    @Bean
    GetTokenStatsUseCase getTokenStatsUseCase(final TokenPort tokenPort) {
        return new GetTokenStatsUseCase(tokenPort);
    }

    // Signing, encryption and decryption all pair the SigningPort with the identity repository.
    @Bean
    SignEventWithBunkerUseCase signEventWithBunkerUseCase(
        final SigningPort signingPort,
        final BunkerIdentityRepository identityRepository
    ) {
        return new SignEventWithBunkerUseCase(signingPort, identityRepository);
    }

    @Bean
    EncryptMessageUseCase encryptMessageUseCase(
        final SigningPort signingPort,
        final BunkerIdentityRepository identityRepository
    ) {
        return new EncryptMessageUseCase(signingPort, identityRepository);
    }

    @Bean
    DecryptMessageUseCase decryptMessageUseCase(
        final SigningPort signingPort,
        final BunkerIdentityRepository identityRepository
    ) {
        return new DecryptMessageUseCase(signingPort, identityRepository);
    }
}
