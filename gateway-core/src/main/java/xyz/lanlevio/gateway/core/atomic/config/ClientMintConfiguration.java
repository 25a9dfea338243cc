/*
 * Builds the mint quote verifier bean from two millisecond timeout properties. When the
 * client-side mint flag is true, it also builds a boot guard and runs it before the application
 * context finishes starting. The guard reads the active profiles and the ENVIRONMENT property from
 * the Spring Environment. Its verify method throws IllegalStateException, which stops bean
 * creation and so the boot, unless three things hold: no active profile is a production marker,
 * ENVIRONMENT names one of the allowed non-production environments, and a mint URL is set. The two
 * marker sets are package-visible statics that the nested guard reads directly.
 */
package xyz.lanlevio.gateway.core.atomic.config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import xyz.lanlevio.gateway.core.atomic.service.MintQuoteVerifier;

/**
 * Registers {@link MintQuoteVerifier} unconditionally.
 *
 * <p>When {@code gateway.atomic-purchase.client-side-mint-enabled}
 * is {@code true}, a {@link ClientMintBootGuard} additionally
 * verifies the deployment is non-production and that a mint URL is
 * configured before allowing boot.
 */
@Configuration
public class ClientMintConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ClientMintConfiguration.class);

    /**
     * Profiles are trimmed and lower-cased with Locale.ROOT before the lookup, so a profile
     * written as " Prod " still counts as production.
     */
    static final Set<String> PRODUCTION_MARKERS = Set.of("prod", "production");
    /**
     * This works as an allow-list: an unset ENVIRONMENT becomes the empty string, which is not in
     * the set, so the guard refuses rather than assuming non-production.
     */
    static final Set<String> NON_PRODUCTION_ENVIRONMENTS =
            Set.of("staging", "test", "local", "dev");

    /**
     * Connect/read timeouts are read from
     * {@code gateway.atomic-purchase.client-mint-verify.*}, defaulting to
     * 3 s connect / 5 s read.
     */
    @Bean
    public MintQuoteVerifier mintQuoteVerifier(
            @Value("${gateway.atomic-purchase.client-mint-verify.connect-timeout-ms:3000}") long connectTimeoutMs,
            @Value("${gateway.atomic-purchase.client-mint-verify.read-timeout-ms:5000}") long readTimeoutMs) {
        // Both values are taken as milliseconds, so a configured 2500 becomes a 2.5 s Duration.
        return new MintQuoteVerifier(
                Duration.ofMillis(connectTimeoutMs),
                Duration.ofMillis(readTimeoutMs));
    }

    /**
     * The non-prod boot guard is registered only when the client-mint
     * flag is on.
     */
    @Bean
    @ConditionalOnProperty(
            name = "gateway.atomic-purchase.client-side-mint-enabled",
            havingValue = "true")
    public ClientMintBootGuard clientMintBootGuard(
            Environment environment,
            @Value("${gateway.bottin.mint-url:}") String mintUrl) {
        // verify runs inside bean creation, so its exception aborts context startup instead of
        // surfacing on the first purchase.
        ClientMintBootGuard guard = new ClientMintBootGuard(environment, mintUrl);
        guard.verify();
        return guard;
    }

    public static final class ClientMintBootGuard {

        private final Environment environment;
        private final String mintUrl;

        ClientMintBootGuard(Environment environment, String mintUrl) {
            this.environment = environment;
            this.mintUrl = mintUrl;
        }

        void verify() {
            String[] profiles = environment.getActiveProfiles();
            // Null profile entries are skipped rather than dereferenced.
            boolean productionProfile = Arrays.stream(profiles)
                    .anyMatch(p -> p != null
                            && PRODUCTION_MARKERS.contains(p.trim().toLowerCase(Locale.ROOT)));
            String deployEnv = environment.getProperty("ENVIRONMENT", "").trim().toLowerCase(Locale.ROOT);
            // Both conditions are required: active profile prod with ENVIRONMENT=staging still
            // fails, because any production profile overrides the environment name.
            boolean nonProduction =
                    !productionProfile && NON_PRODUCTION_ENVIRONMENTS.contains(deployEnv);
            if (!nonProduction) {
                throw new IllegalStateException(
                        "REFUSING TO BOOT: gateway.atomic-purchase.client-side-mint-enabled=true, "
                        + "but this deployment does not identify as non-production "
                        + "(profiles=" + String.join(",", profiles)
                        + ", ENVIRONMENT=" + (deployEnv.isEmpty() ? "(unset)" : deployEnv)
                        + "). Spec 041 FR-004a forbids the client-mint path in production "
                        + "until the production-migration spec ships. "
                        + "Either unset GATEWAY_ATOMIC_PURCHASE_CLIENT_SIDE_MINT_ENABLED, "
                        + "or set ENVIRONMENT to one of " + NON_PRODUCTION_ENVIRONMENTS + ".");
            }
            // This is reached only after the environment check passes. The property defaults to
            // empty, so an unset key lands here, and a whitespace-only URL is rejected the same
            // way.
            if (mintUrl == null || mintUrl.isBlank()) {
                // Escrow is released only after the mint confirms issuance;
                // without a mint to ask, every client-mint purchase would strand.
                throw new IllegalStateException(
                        "REFUSING TO BOOT: gateway.atomic-purchase.client-side-mint-enabled=true "
                        + "but gateway.bottin.mint-url is unset. The gateway releases escrow on a "
                        + "client-mint purchase only after that mint confirms issuance "
                        + "(imani-gateway-core#92); with no mint to ask, every client-mint purchase "
                        + "would strand. Set GATEWAY_BOTTIN_MINT_URL.");
            }
            // Logged only when both checks pass; the configured mint URL appears in the log line.
            log.info("client_mint_boot_guard_passed mint_url={} environment={}",
                    mintUrl, deployEnv);
        }
    }
}
