package xyz.lanlevio.gateway.core.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.core.persistence.ApiKeyRepository;
import xyz.lanlevio.gateway.core.persistence.PostgresApiKeyRepository;
import xyz.lanlevio.gateway.core.persistence.PostgresApiKeyStore;
import xyz.lanlevio.gateway.core.security.ConfigurableApiKeyStore;
import xyz.lanlevio.gateway.core.security.SecureApiKeyStore;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Configuration for API Key Database Persistence.
 *
 * <p>
 * This configuration handles the Spring wiring for the JDBC-based persistence layer.
 * The database beans are only activated when {@code gateway.api-keys.database.enabled=true};
 * otherwise an in-memory store is provided.
 * </p>
 *
 * <p>
 * <b>Requirements:</b>
 * </p>
 * <ul>
 *   <li>{@code gateway.api-keys.database} properties must be configured.</li>
 * </ul>
 */
@Configuration
public class ApiKeyPersistenceConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyPersistenceConfiguration.class);

  /**
   * Creates the DataSource for API Keys.
   *
   * @param properties DB configuration
   * @return HikariDataSource
   */
  @Bean(name = "apiKeyDataSource")
  @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
  public DataSource apiKeyDataSource(GatewayApiKeyProperties properties) {
    // The database section must be present whenever the flag is true, because every getter below
    // reads from it.
    GatewayApiKeyProperties.Database dbProps = properties.getDatabase();

    // Only the URL is logged. The username and password never reach the log.
    LOGGER.info("api_key_persistence configuring_datasource url={}", dbProps.getUrl());

    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbProps.getUrl());
    config.setUsername(dbProps.getUsername());
    config.setPassword(dbProps.getPassword());
    config.setMaximumPoolSize(dbProps.getMaximumPoolSize());
    // HikariConfig takes the timeout as milliseconds, so a 30-second Duration becomes 30000.
    config.setConnectionTimeout(dbProps.getConnectionTimeout().toMillis());
    config.setPoolName("ApiKeyPool");

    // Basic optimizations
    config.addDataSourceProperty("cachePrepStmts", "true");
    // Hikari hands these data source properties to the JDBC driver unchanged. Whether they take
    // effect depends on the driver.
    config.addDataSourceProperty("prepStmtCacheSize", "250");
    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

    return new HikariDataSource(config);
  }

  /**
   * Creates the JDBC-backed API key repository on the API key DataSource.
   * Depends on the "flyway" bean so the schema is migrated first.
   */
  @Bean
  @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
  @DependsOn("flyway")
  public ApiKeyRepository postgresApiKeyRepository(DataSource apiKeyDataSource) {
    // @DependsOn makes the bean named "flyway" initialize first, so the schema exists before
    // repository use. If no bean has that name, the context fails to start. The parameter name
    // matches the apiKeyDataSource bean, which Spring uses to choose between several DataSource
    // beans.
    return new PostgresApiKeyRepository(apiKeyDataSource);
  }

  /**
   * Creates the PostgresApiKeyStore.
   */
  @Bean
  @Primary
  @ConditionalOnProperty(name = "gateway.api-keys.database.enabled", havingValue = "true")
  public ApiKeyStore postgresApiKeyStore(
      ApiKeyRepository apiKeyRepository,
      PasswordEncoder passwordEncoder,
      GatewayApiKeyProperties properties) {

    LOGGER.info("api_key_persistence creating_postgres_store");

    // @Primary makes this store win wherever a single ApiKeyStore is injected, including
    // ApiKeyInitializer.
    return new PostgresApiKeyStore(
        apiKeyRepository,
        passwordEncoder,
        properties.getMasterKey());
  }

  /**
   * Provides the default In-Memory implementation.
   *
   * <p>
   * This bean is created only if no other {@link ApiKeyStore} bean is defined
   * ({@code @ConditionalOnMissingBean}).
   * </p>
   *
   * @param properties              API key configuration properties
   * @param passwordEncoder         PasswordEncoder for hashing
   * @return        configured SecureApiKeyStore (in-memory)
   */
  @Bean
  @ConditionalOnMissingBean(ApiKeyStore.class)
  public ConfigurableApiKeyStore inMemoryApiKeyStore(
      GatewayApiKeyProperties properties,
      PasswordEncoder passwordEncoder) {

    LOGGER.info("api_key_persistence creating_in_memory_store");

    // Both stores take the same master key setting. Keys kept here last only until restart, and
    // configured keys are registered again on each start.
    return new SecureApiKeyStore(
        properties.getMasterKey(),
        passwordEncoder);
  }
}
