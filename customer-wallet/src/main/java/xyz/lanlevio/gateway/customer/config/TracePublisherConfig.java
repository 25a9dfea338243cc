package xyz.lanlevio.gateway.customer.config;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HexFormat;
import java.util.List;

import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

import xyz.lanlevio.cashu.ledger.trace.publisher.InMemoryOperationIdRegistry;
import xyz.lanlevio.cashu.ledger.trace.publisher.OperationIdRegistry;
import xyz.lanlevio.cashu.ledger.trace.publisher.TraceabilityPublisher;
import xyz.lanlevio.wallet.core.trace.WalletTraceProducer;

/**
 * Configures the gateway-side traceability publisher pipeline. The
 * fail-open / required-at-boot decision lives in a single place:
 *
 * <ol>
 *   <li>{@link InitStatus} — single fail-open decision: when config
 *       is disabled or incomplete, produce a failed InitStatus carrying the
 *       reason, or throw when {@code requiredAtBoot} is set.</li>
 *   <li>{@link OperationIdRegistry} — an in-memory registry shared by the
 *       producer.</li>
 *   <li>{@link WalletTraceProducer walletTraceProducer} — always returns a
 *       bean: when init OK and a {@link TraceabilityPublisher} is available,
 *       wires the real publisher; otherwise returns the no-op producer from
 *       {@link WalletTraceProducer#WalletTraceProducer()}.</li>
 * </ol>
 */
@Configuration
@EnableConfigurationProperties(TracePublisherConfig.Properties.class)
public class TracePublisherConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(TracePublisherConfig.class);

    /**
     * Bound from cashu.trace.publisher.*. By default the publisher is off and not required, so an
     * empty config falls open. privacyMode and overflowPolicy are plain strings that are not
     * checked in this class.
     */
    @ConfigurationProperties(prefix = "cashu.trace.publisher")
    public static class Properties {
        private boolean enabled = false;
        private boolean requiredAtBoot = false;
        private String mintUrl;
        private String privateKeyHex;
        private List<String> relays;
        private String outboxJdbcUrl;
        private String privacyMode = "HASHED";
        private String redactionKeyHex;
        private String redactionKeyId;
        private List<String> relayAllowlist;
        private String overflowPolicy = "BLOCK_AND_ALERT";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public boolean isRequiredAtBoot() { return requiredAtBoot; }
        public void setRequiredAtBoot(boolean requiredAtBoot) { this.requiredAtBoot = requiredAtBoot; }

        public String getMintUrl() { return mintUrl; }
        public void setMintUrl(String mintUrl) { this.mintUrl = mintUrl; }

        public String getPrivateKeyHex() { return privateKeyHex; }
        public void setPrivateKeyHex(String privateKeyHex) { this.privateKeyHex = privateKeyHex; }

        public List<String> getRelays() { return relays; }
        public void setRelays(List<String> relays) { this.relays = relays; }

        public String getOutboxJdbcUrl() { return outboxJdbcUrl; }
        public void setOutboxJdbcUrl(String outboxJdbcUrl) { this.outboxJdbcUrl = outboxJdbcUrl; }

        public String getPrivacyMode() { return privacyMode; }
        public void setPrivacyMode(String privacyMode) { this.privacyMode = privacyMode; }

        public String getRedactionKeyHex() { return redactionKeyHex; }
        public void setRedactionKeyHex(String redactionKeyHex) { this.redactionKeyHex = redactionKeyHex; }

        public String getRedactionKeyId() { return redactionKeyId; }
        public void setRedactionKeyId(String redactionKeyId) { this.redactionKeyId = redactionKeyId; }

        public List<String> getRelayAllowlist() { return relayAllowlist; }
        public void setRelayAllowlist(List<String> relayAllowlist) { this.relayAllowlist = relayAllowlist; }

        public String getOverflowPolicy() { return overflowPolicy; }
        public void setOverflowPolicy(String overflowPolicy) { this.overflowPolicy = overflowPolicy; }
    }

    /**
     * Outcome of the gateway-side fail-open decision. When
     * {@code initialised == false}, the {@link #getReason()} carries the
     * cause that is logged when the producer is disabled.
     */
    public static class InitStatus {
        private final boolean initialised;
        private final String reason;

        InitStatus(boolean initialised, String reason) {
            this.initialised = initialised;
            this.reason = reason;
        }

        public boolean isInitialised() { return initialised; }
        public String getReason() { return reason; }

        /**
         * An ok status always carries a null reason; only failed statuses have one.
         */
        public static InitStatus ok() { return new InitStatus(true, null); }
        public static InitStatus failed(String reason) { return new InitStatus(false, reason); }
    }

    @Bean
    PrivateRelayAllowlist privateRelayAllowlist(Properties props) {
        // This same instance checks the relay list in tracePublisherInitStatus.
        PrivateRelayAllowlist allowlist = new PrivateRelayAllowlist(props.getRelayAllowlist());
        LOGGER.info("[nostr][trace] private-relay-allowlist configured suffixes={}",
                allowlist.suffixes());
        return allowlist;
    }

    @Bean
    Gauge tracePublisherInitStatusGauge(ObjectProvider<MeterRegistry> registryProvider,
                                        InitStatus initStatus,
                                        Environment env) {
        // Without a MeterRegistry no gauge is registered and the method returns null.
        MeterRegistry registry = registryProvider.getIfAvailable();
        if (registry == null) {
            return null;
        }
        // The gauge reads the status on each scrape: 1.0 when initialised, 0.0 after fall-open.
        // strongReference stops Micrometer's default weak reference from letting the InitStatus be
        // collected. The environment tag falls back to "local" when ENVIRONMENT is unset.
        return Gauge.builder("gateway_trace_publisher_init_status", initStatus, status ->
                        status.isInitialised() ? 1.0 : 0.0)
                .description("1 when the trace publisher initialised, 0 when it fell open")
                .tag("environment", env.getProperty("ENVIRONMENT", "local"))
                .strongReference(true)
                .register(registry);
    }

    @Bean
    @Primary
    InitStatus tracePublisherInitStatus(Properties props,
                                        PrivateRelayAllowlist allowlist,
                                        Environment env) {
        // The disabled branch returns failed without looking at requiredAtBoot, so a disabled
        // publisher never stops boot.
        if (!props.isEnabled()) {
            // The EnvironmentPostProcessor may have force-disabled the property
            // and carried a richer failure reason. Honour that reason so the
            // status names the actual cause.
            String failOpenReason = env.getProperty(
                    "cashu.trace.publisher.failOpenReason");
            // A blank reason is ignored and the generic disabled message is used instead.
            if (failOpenReason != null && !failOpenReason.isBlank()) {
                return InitStatus.failed(failOpenReason);
            }
            return InitStatus.failed("disabled by config (cashu.trace.publisher.enabled=false)");
        }
        // These checks run in the same order as the post-processor's firstFailureReason, so both
        // report the same first failure. Only the first failing check is reported.
        if (isBlank(props.getPrivateKeyHex())) {
            return failOrThrow(props, "missing privateKeyHex");
        }
        // The redaction key is required at startup; a missing key is
        // reported here with a clear reason string.
        if (isBlank(props.getRedactionKeyHex())) {
            return failOrThrow(props, "redactionKeyHex is required for initiatorPubkey pseudonymization (FR-028a)");
        }
        if (isBlank(props.getRedactionKeyId())) {
            return failOrThrow(props, "missing redactionKeyId");
        }
        if (isBlank(props.getMintUrl())) {
            return failOrThrow(props, "missing mintUrl");
        }
        // A null result means every relay passed the allowlist.
        String relayFailure = allowlist.firstFailureReason(props.getRelays());
        if (relayFailure != null) {
            return failOrThrow(props, relayFailure);
        }
        return InitStatus.ok();
    }

    /**
     * In-memory {@link OperationIdRegistry} shared by the producer.
     * Operation-id state is not kept across restarts.
     */
    @Bean
    OperationIdRegistry traceOperationIdRegistry() {
        LOGGER.info("[nostr][trace] operation-id-registry type=in-memory (FIXME: spec-048 T018 follow-up swap to SqliteOperationIdRegistry)");
        return new InMemoryOperationIdRegistry();
    }

    /**
     * The public port bean consumed by wallet-core-sdk.
     *
     * <ul>
     *   <li>Init failed → return the {@link WalletTraceProducer#WalletTraceProducer()
     *       no-op constructor}.</li>
     *   <li>Init OK but the {@link TraceabilityPublisher} bean is missing
     *       → return a no-op producer + WARN log so the miss is loud,
     *       not silent.</li>
     *   <li>Init OK + publisher present → wire the real producer with the
     *       configured redactionKey + the operation-id registry.</li>
     * </ul>
     */
    @Bean
    WalletTraceProducer walletTraceProducer(Properties props,
                                            InitStatus initStatus,
                                            OperationIdRegistry operationIdRegistry,
                                            ObjectProvider<TraceabilityPublisher> publisherProvider) {
        // Init status is checked first, so a failed config never asks for the publisher bean.
        if (!initStatus.isInitialised()) {
            LOGGER.warn("[nostr][trace] producer disabled — reason={}", initStatus.getReason());
            return new WalletTraceProducer();
        }
        // getIfAvailable returns null when no publisher bean is defined, so the producer falls
        // back to no-op instead of failing startup.
        TraceabilityPublisher publisher = publisherProvider.getIfAvailable();
        if (publisher == null) {
            // Loud WARN so a missing publisher dependency is visible in logs.
            LOGGER.warn("[nostr][trace] producer disabled — InitStatus OK but no "
                    + "TraceabilityPublisher bean (SDK auto-config did not run; "
                    + "check cashu-ledger-trace-publisher on the classpath)");
            return new WalletTraceProducer();
        }
        // The initiatorPubkey pseudonym is derived from the same private key
        // the publisher is configured with.
        String producerPubkey = deriveSchnorrPublicKey(props.getPrivateKeyHex());
        // Only the first and last 8 hex characters are logged. For a 32-byte key (64 hex
        // characters) that shows 16 of them.
        LOGGER.info("[nostr][trace] producer LIVE mintUrl={} privacyMode={} producerPubkey={}...{}",
                props.getMintUrl(), props.getPrivacyMode(),
                producerPubkey.substring(0, 8), producerPubkey.substring(producerPubkey.length() - 8));
        // The pubkey passed here comes from the same private key the publisher is configured with.
        return new WalletTraceProducer(
                publisher, operationIdRegistry,
                props.getMintUrl(),
                producerPubkey,
                props.getRedactionKeyHex(),
                props.getRedactionKeyId());
    }

    /**
     * Derive the Schnorr public key (hex) from the producer's private key.
     *
     * @throws IllegalStateException if the private key is blank or invalid
     */
    private static String deriveSchnorrPublicKey(String privateKeyHex) {
        if (privateKeyHex == null || privateKeyHex.isBlank()) {
            // InitStatus should have caught this; defence-in-depth.
            throw new IllegalStateException(
                    "deriveSchnorrPublicKey called with blank privateKeyHex "
                            + "— InitStatus should have caught this");
        }
        try {
            // Only SchnorrException is wrapped. An IllegalArgumentException from parseHex on
            // odd-length or non-hex input passes through unchanged.
            byte[] priv = HexFormat.of().parseHex(privateKeyHex.toLowerCase());
            byte[] pub = Schnorr.genPubKey(priv);
            // HexFormat.of() formats in lowercase, so the result is always lowercase hex.
            return HexFormat.of().formatHex(pub);
        } catch (SchnorrException e) {
            throw new IllegalStateException(
                    "[nostr][trace] producer pubkey derivation failed: " + e.getMessage(), e);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * This is the single place where requiredAtBoot turns a config failure into a startup
     * exception. The message matches the one the post-processor throws.
     */
    private static InitStatus failOrThrow(Properties props, String reason) {
        if (props.isRequiredAtBoot()) {
            throw new IllegalStateException("[nostr][trace] required-at-boot failed: "
                    + reason + " (FR-030 / FR-031)");
        }
        return InitStatus.failed(reason);
    }
}
