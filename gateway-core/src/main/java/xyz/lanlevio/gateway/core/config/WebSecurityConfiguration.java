package xyz.lanlevio.gateway.core.config;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.core.persistence.PostgresUserRepository;
import xyz.lanlevio.gateway.core.security.GatewayUserDetailsService;
import xyz.lanlevio.gateway.core.service.UserService;
import xyz.lanlevio.gateway.core.persistence.UserRepository;

/**
 * Web UI user store for the form login of the web fallback chain
 * ({@link GatewaySecurityConfiguration}). Active when gateway.web.enabled=true.
 */
@Configuration
@ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true", matchIfMissing = false)
public class WebSecurityConfiguration {

    /**
     * Creates the authentication provider using user details service.
     */
    @Bean
    public DaoAuthenticationProvider authenticationProvider(
            GatewayUserDetailsService userDetailsService,
            PasswordEncoder passwordEncoder) {
        DaoAuthenticationProvider authProvider = new DaoAuthenticationProvider();
        authProvider.setUserDetailsService(userDetailsService);
        authProvider.setPasswordEncoder(passwordEncoder);
        return authProvider;
    }

    /**
     * Creates PostgreSQL user repository for web UI user management.
     * Active when gateway.web.enabled=true.
     *
     * @param dataSource Database data source
     * @param flywayProvider Provider for the Flyway bean
     * @return PostgreSQL-backed user repository
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true")
    public UserRepository postgresUserRepository(DataSource dataSource, ObjectProvider<Flyway> flywayProvider) {
        // Ensure Flyway migrations run before we use the database
        flywayProvider.getIfAvailable();
        return new PostgresUserRepository(dataSource);
    }

    /**
     * Creates UserService for user management operations.
     * Active when gateway.web.enabled=true.
     *
     * @param userRepository  User repository for data access
     * @param passwordEncoder Password encoder for password operations
     * @return user service
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true")
    public UserService userService(UserRepository userRepository, PasswordEncoder passwordEncoder) {
        return new UserService(userRepository, passwordEncoder);
    }

    /**
     * Creates UserDetailsService for Spring Security integration.
     * Active when gateway.web.enabled=true.
     *
     * @param userService User service for authentication
     * @return user details service
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true")
    public GatewayUserDetailsService gatewayUserDetailsService(UserService userService) {
        return new GatewayUserDetailsService(userService);
    }
}
