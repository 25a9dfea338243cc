package xyz.lanlevio.gateway.app.config;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.web.cors.CorsConfigurationSource;

import xyz.lanlevio.gateway.app.persistence.PostgresUserRepository;
import xyz.lanlevio.gateway.app.security.GatewayUserDetails;
import xyz.lanlevio.gateway.app.security.GatewayUserDetailsService;
import xyz.lanlevio.gateway.app.service.UserService;
import xyz.lanlevio.gateway.rest.user.UserRepository;

/**
 * Web UI security configuration with session-based authentication.
 * Active when gateway.web.enabled=true.
 *
 * <p>Uses form login for traditional web UI authentication.</p>
 */
@Configuration
@EnableWebSecurity
@ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true", matchIfMissing = false)
public class WebSecurityConfiguration {

    /**
     * Security filter chain for web UI endpoints.
     * Uses session-based authentication with form login.
     * Order 1 to take precedence over other filter chains.
     *
     * @param http                   HttpSecurity builder
     * @param userDetailsService     User details service for authentication
     * @param passwordEncoder        Password encoder for credential verification
     * @param corsConfigurationSource CORS configuration
     * @return security filter chain
     */
    @Bean
    @Order(1)
    public SecurityFilterChain webSecurityFilterChain(
            HttpSecurity http,
            GatewayUserDetailsService userDetailsService,
            PasswordEncoder passwordEncoder,
            CorsConfigurationSource corsConfigurationSource) throws Exception {

        http
            // Only apply to web UI paths
            .securityMatcher("/web/**", "/login", "/register", "/logout", "/css/**", "/js/**", "/images/**")

            // Enable CORS for frontend auth requests
            .cors(cors -> cors.configurationSource(corsConfigurationSource))

            // CSRF protection for session-based form submissions
            .csrf(Customizer.withDefaults())

            // Authorize requests
            .authorizeHttpRequests(auth -> auth
                // Public endpoints
                .requestMatchers("/login", "/register", "/css/**", "/js/**", "/images/**").permitAll()
                // Protected web UI endpoints
                .requestMatchers("/web/**").authenticated()
            )

            // Form login configuration
            .formLogin(form -> form
                .loginPage("/login")
                .loginProcessingUrl("/login")
                .defaultSuccessUrl("/web/dashboard", true)
                .failureUrl("/login?error=true")
                .usernameParameter("email")
                .passwordParameter("password")
                .successHandler(loginSuccessHandler())
            )

            // Logout configuration
            .logout(logout -> logout
                .logoutUrl("/logout")
                .logoutSuccessUrl("/login?logout=true")
                .invalidateHttpSession(true)
                .deleteCookies("JSESSIONID")
            )

            .authenticationProvider(authenticationProvider(userDetailsService, passwordEncoder));

        return http.build();
    }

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
     * Authentication manager for programmatic authentication.
     */
    @Bean
    public AuthenticationManager authenticationManager(
            AuthenticationConfiguration config) throws Exception {
        return config.getAuthenticationManager();
    }

    /**
     * Handles successful login by redirecting to the dashboard.
     */
    @Bean
    public AuthenticationSuccessHandler loginSuccessHandler() {
        return (request, response, authentication) -> {
            var principal = authentication.getPrincipal();
            if (principal instanceof GatewayUserDetails userDetails) {
            }
            response.sendRedirect("/web/dashboard");
        };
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
