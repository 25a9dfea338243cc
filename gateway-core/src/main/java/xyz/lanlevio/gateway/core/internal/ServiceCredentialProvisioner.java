/*
 * At application startup, reads one plaintext token per known caller from the Spring Environment
 * and hashes it with the injected PasswordEncoder. It then hands the hash, the caller's service id
 * and its allowed paths to the repository's upsert. The fixed CALLERS table drives the loop, and
 * each map key supplies the suffix of the variable name. A caller with no value is logged and
 * counted as skipped rather than treated as an error, and a summary of both counts is logged at
 * the end.
 */
package xyz.lanlevio.gateway.core.internal;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.core.persistence.ServiceCredentialRepository;

/**
 * Provisions {@code service_credentials} rows from environment variables on startup.
 * Runs after the application context is ready.
 *
 * <p>For each known caller, the plaintext token is read from
 * {@code GATEWAY_CORE_SVC_CRED_<CALLER>} (e.g. {@code GATEWAY_CORE_SVC_CRED_CUSTOMER_WALLET}),
 * hashed with the configured {@link PasswordEncoder}, and upserted with a 90-day expiry.
 * If the environment variable is absent or blank for a caller, that caller is skipped.</p>
 *
 * <p>To rotate credentials: update the env var with a new plaintext token and restart.</p>
 */
public class ServiceCredentialProvisioner implements ApplicationRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCredentialProvisioner.class);

    /**
     * Days added to the startup time to form each row's validity end. Expiry is therefore counted
     * from the last restart, not from when the token was set.
     */
    private static final int DEFAULT_VALID_DAYS = 90;

    /**
     * Keys are the env-variable suffixes, and values hold the service id and path list stored for
     * that caller. Map.of gives no fixed iteration order, so provisioning and log order can vary
     * between runs.
     */
    private static final Map<String, CallerDefinition> CALLERS = Map.of(
            "CUSTOMER_WALLET", new CallerDefinition("customer-wallet",
                    List.of("/internal/v1/sessions/introspect",
                            "/internal/v1/apikeys/introspect",
                            "/internal/v1/incoming-notifications")),
            "ATOMIC_OPS", new CallerDefinition("atomic-ops",
                    List.of("/internal/v1/sessions/introspect",
                            "/internal/v1/apikeys/introspect")),
            "MERCHANT_PORTAL", new CallerDefinition("merchant-portal",
                    List.of("/internal/v1/sessions/introspect",
                            "/internal/v1/apikeys/introspect",
                            "/internal/v1/merchants")),
            "MERCHANT_SERVICE", new CallerDefinition("merchant-service",
                    List.of("/internal/v1/sessions/introspect",
                            "/internal/v1/apikeys/introspect"))
    );

    private final ServiceCredentialRepository repository;
    private final PasswordEncoder passwordEncoder;
    private final Environment environment;

    public ServiceCredentialProvisioner(ServiceCredentialRepository repository,
                                        PasswordEncoder passwordEncoder,
                                        Environment environment) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
        this.environment = environment;
    }

    @Override
    public void run(ApplicationArguments args) {
        int provisioned = 0;
        int skipped = 0;
        // Computed once before the loop so every row written in one run gets the same expiry
        // instant.
        Instant validUntil = Instant.now().plus(DEFAULT_VALID_DAYS, ChronoUnit.DAYS);

        for (Map.Entry<String, CallerDefinition> entry : CALLERS.entrySet()) {
            String envSuffix = entry.getKey();
            CallerDefinition def = entry.getValue();
            String envVar = "GATEWAY_CORE_SVC_CRED_" + envSuffix;
            // Environment resolves the name across Spring's property sources. A system property or
            // config entry with this exact name is therefore picked up too, not only an OS
            // environment variable.
            String plaintext = environment.getProperty(envVar);

            if (plaintext == null || plaintext.isBlank()) {
                LOGGER.info("service_credential_provisioner skipped service_id={} env={} reason=not_set",
                        def.serviceId(), envVar);
                skipped++;
                continue;
            }

            // Only the encoded form reaches the repository, and the plaintext is neither logged
            // nor passed on.
            String hash = passwordEncoder.encode(plaintext);
            repository.upsert(def.serviceId(), hash, def.allowedPaths(), validUntil);
            LOGGER.info("service_credential_provisioner provisioned service_id={} valid_until={}",
                    def.serviceId(), validUntil);
            provisioned++;
        }

        // provisioned plus skipped always equals the number of CALLERS entries.
        LOGGER.info("service_credential_provisioner complete provisioned={} skipped={}", provisioned, skipped);
    }

    private record CallerDefinition(String serviceId, List<String> allowedPaths) {}
}
