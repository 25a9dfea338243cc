package xyz.lanlevio.gateway.customer.internal;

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

import xyz.lanlevio.gateway.customer.persistence.ServiceCredentialRepository;

/**
 * Seeds service credentials at startup.
 *
 * <p>For each known caller the provisioner reads the plaintext credential from
 * an env var ({@code CUSTOMER_WALLET_SVC_CRED_<SVC>}), hashes it with
 * the {@link PasswordEncoder}, and upserts the row. The filter
 * verifies presented tokens against the stored hash with
 * {@code passwordEncoder.matches(plaintext, hash)}, so this provisioner must
 * use the same encoder as the filter.
 *
 * <p>Callers with no env var set are skipped and logged at INFO — they cannot
 * authenticate.
 */
public class ServiceCredentialProvisioner implements ApplicationRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCredentialProvisioner.class);

    private static final int DEFAULT_VALID_DAYS = 90;

    /**
     * Keys are env var suffixes. Map.of iteration order is unspecified, so the processing and log
     * order may vary between runs.
     */
    private static final Map<String, CallerDefinition> CALLERS = Map.of(
            "ATOMIC_OPS",       new CallerDefinition("atomic-ops",        List.of("/internal/v1/wallet/")),
            "MERCHANT_PORTAL",  new CallerDefinition("merchant-portal",   List.of("/internal/v1/wallet/")),
            "MERCHANT_SERVICE", new CallerDefinition("merchant-service",  List.of("/internal/v1/wallet/"))
    );

    private final ServiceCredentialRepository repository;
    private final PasswordEncoder passwordEncoder;
    private final Environment environment;

    public ServiceCredentialProvisioner(final ServiceCredentialRepository repository,
                                        final PasswordEncoder passwordEncoder,
                                        final Environment environment) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
        this.environment = environment;
    }

    @Override
    public void run(final ApplicationArguments args) {
        int provisioned = 0;
        int skipped = 0;

        // Computed once per run, so every credential provisioned on a start expires at the same
        // instant, 90 days after that start.
        final Instant validUntil = Instant.now().plus(DEFAULT_VALID_DAYS, ChronoUnit.DAYS);

        for (final Map.Entry<String, CallerDefinition> entry : CALLERS.entrySet()) {
            final String envSuffix = entry.getKey();
            final CallerDefinition def = entry.getValue();
            final String envVar = "CUSTOMER_WALLET_SVC_CRED_" + envSuffix;

            // Resolved through the Spring Environment, so any property source with this name
            // supplies the value, not only OS env vars.
            final String plaintext = environment.getProperty(envVar);
            // An unset caller is not touched: a row from an earlier run stays with its old hash
            // and expiry.
            if (plaintext == null || plaintext.isBlank()) {
                LOGGER.info("service_credential_provisioner skipped service_id={} env={} reason=not_set",
                        def.serviceId(), envVar);
                skipped++;
                continue;
            }

            // Re-hashed on every start. The upsert replaces the hash, allowed paths and expiry for
            // this service id.
            final String hash = passwordEncoder.encode(plaintext);
            repository.upsert(def.serviceId(), hash, def.allowedPaths(), validUntil);

            LOGGER.info("service_credential_provisioner provisioned service_id={} valid_until={}",
                    def.serviceId(), validUntil);
            provisioned++;
        }

        LOGGER.info("service_credential_provisioner complete provisioned={} skipped={}",
                provisioned, skipped);
    }

    private record CallerDefinition(String serviceId, List<String> allowedPaths) {}
}
