/*
 * Registers NAP beans only when nap.enabled is true. JDBC-backed challenge, session and ACL stores
 * are built on the application DataSource. MerchantAclService is built from the ACL store,
 * permission registry, Nostr query port and ObjectMapper, and is also published as the
 * AclResolver. The replay guard delegates each check to a NIP-98 event-id cache sized by the
 * configured time window.
 */
package xyz.lanlevio.gateway.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.core.service.MerchantAclService;
import xyz.lanlevio.gateway.security.filter.Nip98EventIdCache;
import xyz.lanlevio.nap.core.AclStore;
import xyz.lanlevio.nap.core.ChallengeStore;
import xyz.lanlevio.nap.core.SessionStore;
import xyz.lanlevio.nap.jdbc.JdbcAclStore;
import xyz.lanlevio.nap.jdbc.JdbcChallengeStore;
import xyz.lanlevio.nap.jdbc.JdbcSessionStore;
import xyz.lanlevio.nap.server.AclResolver;
import xyz.lanlevio.nap.server.EventReplayGuard;
import xyz.lanlevio.nap.server.acl.PermissionRegistry;

/**
 * Spring wiring for the NAP library (NIP-98 replay guard, ACL store,
 * AclResolver) plus the JDBC-backed {@link ChallengeStore} / {@link SessionStore}.
 *
 * <p>NAP infrastructure is only activated when {@code nap.enabled=true}.
 */
@Configuration
@ConditionalOnProperty(prefix = "nap", name = "enabled", havingValue = "true")
public class NapConfiguration {

    /**
     * Each of the three stores receives the same injected DataSource bean.
     */
    @Bean
    ChallengeStore challengeStore(DataSource dataSource) {
        return new JdbcChallengeStore(dataSource);
    }

    @Bean
    SessionStore sessionStore(DataSource dataSource) {
        return new JdbcSessionStore(dataSource);
    }

    @Bean
    AclStore aclStore(DataSource dataSource) {
        return new JdbcAclStore(dataSource);
    }

    @Bean
    MerchantAclService merchantAclService(AclStore aclStore,
                                          PermissionRegistry registry,
                                          NostrQueryPort nostrQueryPort,
                                          ObjectMapper objectMapper) {
        return new MerchantAclService(aclStore, registry, nostrQueryPort, objectMapper);
    }

    /** Expose MerchantAclService as AclResolver (NAP interface). */
    @Bean
    AclResolver aclResolver(MerchantAclService merchantAclService) {
        // Returns the injected bean instead of constructing a new one, so AclResolver and
        // MerchantAclService resolve to one object.
        return merchantAclService;
    }

    /**
     * NIP-98 replay guard, delegating to the replay cache obtained from
     * {@link GatewaySecurityConfiguration} for the configured time window.
     */
    @Bean
    EventReplayGuard eventReplayGuard(
            @Value("${gateway.security.nip98.time-window-seconds:60}") long nip98TimeWindowSeconds) {
        // The window property defaults to 60; for example, 60 becomes Duration.ofSeconds(60)
        // before being passed to replayCacheFor.
        Nip98EventIdCache eventIdCache =
                GatewaySecurityConfiguration.replayCacheFor(Duration.ofSeconds(nip98TimeWindowSeconds));
        // The method reference makes every guard check call tryAcquire on the cache obtained
        // above.
        return eventIdCache::tryAcquire;
    }
}
