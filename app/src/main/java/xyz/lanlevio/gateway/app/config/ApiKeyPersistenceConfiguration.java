package xyz.lanlevio.gateway.app.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.app.persistence.PostgresApiKeyRepository;
import xyz.lanlevio.gateway.app.persistence.PostgresApiKeyStore;
import xyz.lanlevio.gateway.app.security.ConfigurableApiKeyStore;
import xyz.lanlevio.gateway.app.security.SecureApiKeyStore;
import xyz.lanlevio.gateway.rest.apikey.ApiKeyRepository;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Configures database persistence for API keys.
 * This configuration sets up Flyway migrations and the PostgreSQL-backed API key store
 * when API key database persistence is enabled via configuration property.
 */
@Configuration
public class ApiKeyPersistenceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyPersistenceConfiguration.class);

    /**
     * Creates and configures the HikariCP DataSource for API key persistence.
     *
     * @param properties the API key properties
     * @return configured DataSource
     */
    @Bean(name = "apiKeyDataSource")
    @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
    public DataSource apiKeyDataSource(final GatewayApiKeyProperties properties) {
        final GatewayApiKeyProperties.Database dbProps = properties.getDatabase();
        // Only the URL is logged. The username and password are passed to the pool below and are
        // not logged.
        LOGGER.info("api_key_persistence configuring_datasource url={}", dbProps.getUrl());

        final HikariConfig config = new HikariConfig();
        config.setJdbcUrl(dbProps.getUrl());
        config.setUsername(dbProps.getUsername());
        config.setPassword(dbProps.getPassword());
        config.setMaximumPoolSize(dbProps.getMaximumPoolSize());
        // Hikari takes milliseconds. For example, a 30-second Duration becomes 30000.
        config.setConnectionTimeout(dbProps.getConnectionTimeout().toMillis());
        config.setPoolName("ApiKeyPool");

        // Enable prepared statement caching
        config.addDataSourceProperty("cachePrepStmts", "true");
        // These driver properties cache up to 250 prepared statements per connection, each with
        // SQL text of up to 2048 characters.
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        // Building the data source from a config starts the pool right away, so a bad URL or bad
        // credentials show up during startup.
        return new HikariDataSource(config);
    }

    /**
     * Creates and configures a Flyway instance for API key database migrations.
     *
     * <p>Migrations are always run on startup when persistence is enabled.</p>
     *
     * @param apiKeyDataSource the API key DataSource
     * @param properties the API key properties
     * @return configured and migrated Flyway instance
     */
    @Bean(name = "apiKeyFlyway")
    @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
    public Flyway apiKeyFlyway(final DataSource apiKeyDataSource,
            final GatewayApiKeyProperties properties) {
        LOGGER.info("api_key_persistence running_flyway_migrations location={}",
                properties.getDatabase().getMigrationLocations());

        // baselineOnMigrate with version "0" lets an existing schema that has no history table be
        // baselined below every real migration, so all of them still apply. outOfOrder lets a
        // migration with a lower version than the latest applied one still run.
        final Flyway flyway = Flyway.configure()
                .dataSource(apiKeyDataSource)
                .locations(properties.getDatabase().getMigrationLocations())
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .outOfOrder(true)
                .load();

        // The migration runs during bean creation, so a failing migration fails context startup.
        flyway.migrate();
        LOGGER.info("api_key_persistence flyway_migrations_complete");

        return flyway;
    }

    /**
     * Creates the PostgreSQL API key repository.
     *
     * @param apiKeyDataSource the API key DataSource
     * @param apiKeyFlyway the Flyway instance (ensures migrations run before repository is created)
     * @return API key repository
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
    public ApiKeyRepository postgresApiKeyRepository(
            final DataSource apiKeyDataSource,
            final Flyway apiKeyFlyway) {
        // The apiKeyFlyway parameter is not used in the body. Keeping it makes Spring build and
        // migrate Flyway before the repository exists, so it must not be removed.
        return new PostgresApiKeyRepository(apiKeyDataSource);
    }

    /**
     * Creates the PostgreSQL-backed API key store.
     *
     * @param apiKeyRepository the API key repository
     * @param passwordEncoder the password encoder for API key secrets
     * @param properties the API key properties
     * @return API key store
     */
    @Bean
    @Primary
    @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
    public ApiKeyStore postgresApiKeyStore(final ApiKeyRepository apiKeyRepository,
            final PasswordEncoder passwordEncoder,
            final GatewayApiKeyProperties properties) {
        LOGGER.info("api_key_persistence creating_postgres_store");
        // @Primary makes this store the one injected whenever more than one ApiKeyStore bean is
        // present.
        return new PostgresApiKeyStore(apiKeyRepository, passwordEncoder, properties.getMasterKey());
    }

    /**
     * Provides an in-memory API key store.
     * This is the default implementation when no other API key store is defined.
     *
     * @param properties the API key properties
     * @param passwordEncoder the password encoder for API key secrets
     * @return in-memory API key store
     */
    @Bean
    @ConditionalOnMissingBean(ApiKeyStore.class)
    public ConfigurableApiKeyStore inMemoryApiKeyStore(final GatewayApiKeyProperties properties,
            final PasswordEncoder passwordEncoder) {
        LOGGER.info("api_key_persistence creating_in_memory_store");
        // This bean is created only when no ApiKeyStore bean exists. Its return type is
        // ConfigurableApiKeyStore, so ApiKeyInitializer can register configured keys into it.
        return new SecureApiKeyStore(properties.getMasterKey(), passwordEncoder);
    }
}
