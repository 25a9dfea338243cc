// Stand-in for the NAP library (xyz.lanlevio.nap.spring.config): see the README's stubs section.
package xyz.lanlevio.nap.spring.config;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import xyz.lanlevio.nap.core.ChallengeStore;
import xyz.lanlevio.nap.core.SessionStore;
import xyz.lanlevio.nap.server.AclResolver;
import xyz.lanlevio.nap.server.EventReplayGuard;
import xyz.lanlevio.nap.spring.web.NapAuthController;

/**
 * Binds {@link NapProperties} in every app that has NAP on its class path, and serves the sign-in
 * endpoints once the app provides the stores, the resolver and the replay guard.
 */
@AutoConfiguration
@EnableConfigurationProperties(NapProperties.class)
public class NapAutoConfiguration {

    @Bean
    @ConditionalOnWebApplication
    @ConditionalOnBean({ChallengeStore.class, SessionStore.class, AclResolver.class, EventReplayGuard.class})
    NapAuthController napAuthController(ChallengeStore challengeStore, SessionStore sessionStore,
                                        AclResolver aclResolver, EventReplayGuard replayGuard,
                                        NapProperties properties) {
        return new NapAuthController(challengeStore, sessionStore, aclResolver, replayGuard, properties);
    }
}
