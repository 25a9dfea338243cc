/*
 * Builds the Spring beans that send and receive wallet tokens as encrypted Nostr direct messages,
 * and applies only when a NostrGatewayService bean exists. The crypto, codec, chunking settings,
 * metrics and received-token store are made first, and tokenDmTransferPort combines them with the
 * relay list into one TokenDmTransferAdapter. The DM service and the adapter each ask the same
 * IdentityKeyService for the identity, so the sender key and the adapter's own pubkey come from
 * one source. Optional collaborators (MeterRegistry, DataSource, ObjectMapper, caching gateway,
 * SSE manager) are looked up through ObjectProvider, so when one is absent a fallback or null is
 * used and startup does not fail.
 */
package xyz.lanlevio.gateway.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.HexFormat;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.customer.adapter.IncomingNotificationPublisher;
import xyz.lanlevio.gateway.customer.adapter.TokenDmChunkingMetrics;
import xyz.lanlevio.gateway.customer.adapter.TokenDmTransferAdapter;
import xyz.lanlevio.gateway.customer.adapter.dm.InMemoryReceivedTokenDmStore;
import xyz.lanlevio.gateway.customer.adapter.dm.JdbcReceivedTokenDmStore;
import xyz.lanlevio.gateway.customer.adapter.dm.ReceivedTokenDmStore;
import xyz.lanlevio.gateway.customer.sse.SseEmitterManager;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.GatewayDmAdapter;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmConfig;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;
import xyz.lanlevio.wallet.infra.nip17.Nip17DmService;
import xyz.lanlevio.wallet.infra.nip44.DmCryptoNip44;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Wires the NIP-17 / NIP-44-based wallet-token DM stack.
 *
 * <p>Beans:</p>
 * <ul>
 *   <li>{@link DmCrypto44} — {@link DmCryptoNip44}.</li>
 *   <li>{@link TokenCodec} — {@link TokenV4Codec}.</li>
 *   <li>{@link DmService} — {@link Nip17DmService} backed by
 *       {@link GatewayDmAdapter}.</li>
 *   <li>{@link TokenDmTransferPort} — {@link TokenDmTransferAdapter}.</li>
 * </ul>
 *
 * <p>Every bean backs off via {@code @ConditionalOnMissingBean}, so a
 * context that already defines one keeps its own.</p>
 *
 * <p>The whole configuration only applies when a
 * {@link NostrGatewayService} bean is present.</p>
 */
@Configuration
@ConditionalOnBean(NostrGatewayService.class)
public class TokenDmConfiguration {

    /**
     * Startup decisions are logged as key=value lines so the chosen implementations can be found
     * in the logs.
     */
    private static final Logger log = LoggerFactory.getLogger(TokenDmConfiguration.class);

    /**
     * The instance returned here, or a DmCrypto44 already in the context, is the one injected into
     * dmService.
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
    DmCrypto44 dmCrypto44() {
        return new DmCryptoNip44();
    }

    /**
     * Consumed by tokenDmTransferPort, which hands it to the adapter.
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
    TokenCodec tokenCodec() {
        log.info("token_codec_created type=TokenV4Codec source=TokenDmConfiguration");
        return new TokenV4Codec();
    }

    /**
     * Returns a Nip17DmService that already has its sender identity set, so callers never receive
     * a service without keys. The public key hex must have at least 8 characters, or the substring
     * in the log line throws and bean creation fails.
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
    DmService dmService(IdentityKeyService identityKeyService,
                        NostrGatewayService nostrGatewayService,
                        DmCrypto44 dmCrypto44) {
        IdentityKey identity = identityKeyService.loadOrCreate();
        String pubkeyHex = identity.publicKeyHex();
        // HexFormat.of() writes lowercase hex with no separators; for example, the bytes 0x0a and
        // 0xff become "0aff". Only the public key prefix is logged, never this value.
        String privkeyHex = HexFormat.of().formatHex(identity.privateKeyEncoded());
        // GatewayDmAdapter lets the DM service send and receive through the shared
        // NostrGatewayService.
        Nip17DmService service = new Nip17DmService(new GatewayDmAdapter(nostrGatewayService), dmCrypto44);
        // The identity is set after construction and before the bean is published, so no other
        // bean sees the service without it.
        service.setIdentity(pubkeyHex, privkeyHex);
        log.info("dm_service_created type=Nip17DmService pubkey={}...", pubkeyHex.substring(0, 8));
        return service;
    }

    /**
     * Active chunked-DM configuration. Honours
     * {@code gateway.customer-wallet.token-dm.chunking.enabled} (default
     * {@code false}); when off, {@link ChunkedDmConfig#disabled()} is used.
     *
     * <p>When enabled, every limit is taken from
     * {@link ChunkedDmConfig#defaults()}; only
     * {@code require-compatible-recipient} comes from configuration.
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
    ChunkedDmConfig chunkedDmConfig(
            @Value("${gateway.customer-wallet.token-dm.chunking.enabled:false}") boolean enabled,
            @Value("${gateway.customer-wallet.token-dm.chunking.require-compatible-recipient:false}")
            boolean requireCompatibleRecipient) {
        // Whether the property is missing or false, the require-compatible-recipient flag is
        // ignored and the fully disabled config is returned.
        if (!enabled) {
            log.info("chunked_dm_config_disabled reason=property_gate");
            return ChunkedDmConfig.disabled();
        }
        ChunkedDmConfig defaults = ChunkedDmConfig.defaults();
        // Arguments are positional and must follow the constructor's order. Only the first two
        // differ from the defaults: enabled is fixed to true and the recipient-compatibility flag
        // comes from the property.
        ChunkedDmConfig config = new ChunkedDmConfig(
                true,
                requireCompatibleRecipient,
                defaults.compatibleRecipientPubkeys(),
                defaults.directSendLimitBytes(),
                defaults.chunkPayloadChars(),
                defaults.maxChunks(),
                defaults.maxReassembledBytes(),
                defaults.assemblyTtl(),
                defaults.completedTransferTtl(),
                defaults.catchupLimit(),
                defaults.compression());
        // Logs the effective limits so an operator can confirm what chunking will use.
        log.info("chunked_dm_config_enabled direct_limit_bytes={} chunk_payload_chars={} max_chunks={} require_compatible_recipient={}",
                config.directSendLimitBytes(), config.chunkPayloadChars(), config.maxChunks(),
                config.requireCompatibleRecipient());
        return config;
    }

    /**
     * Chunked-transfer observability counters/timer.
     * Always returns a usable instance: a {@link TokenDmChunkingMetrics#noop()}
     * when no {@link MeterRegistry} is available, so a missing registry never
     * breaks context startup.
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
    TokenDmChunkingMetrics tokenDmChunkingMetrics(ObjectProvider<MeterRegistry> meterRegistryProvider) {
        // getIfAvailable returns null when no MeterRegistry bean exists, and that null is the case
        // that selects the no-op metrics.
        MeterRegistry registry = meterRegistryProvider.getIfAvailable();
        if (registry == null) {
            return TokenDmChunkingMetrics.noop();
        }
        return new TokenDmChunkingMetrics(registry);
    }

    /**
     * Selects {@link JdbcReceivedTokenDmStore} when a
     * {@link DataSource} is available, falling back to
     * {@link InMemoryReceivedTokenDmStore} otherwise.
     *
     * @param dataSourceProvider optional DataSource
     * @param objectMapperProvider optional ObjectMapper (for the JDBC store)
     * @return the store implementation
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
    ReceivedTokenDmStore receivedTokenDmStore(ObjectProvider<DataSource> dataSourceProvider,
                                              ObjectProvider<ObjectMapper> objectMapperProvider) {
        // Without a DataSource the in-memory store is chosen and the ObjectMapper is never looked
        // up.
        DataSource dataSource = dataSourceProvider.getIfAvailable();
        if (dataSource == null) {
            log.info("received_token_dm_store_wired type=in_memory reason=no_datasource");
            return new InMemoryReceivedTokenDmStore();
        }
        // The JDBC store always receives a non-null mapper: the context's mapper when present,
        // otherwise a fresh default one.
        ObjectMapper mapper = objectMapperProvider.getIfAvailable();
        if (mapper == null) {
            // Fallback: a default ObjectMapper when none is in the context.
            mapper = new ObjectMapper();
        }
        log.info("received_token_dm_store_wired type=jdbc");
        return new JdbcReceivedTokenDmStore(dataSource, mapper);
    }

    /**
     * The back-off is keyed on TokenDmTransferPort itself, so any bean of that type replaces this
     * adapter. The core URL, service id and token properties fall back to environment variables,
     * and the URL and token fall back further to an empty string.
     */
    @Bean
    @org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean(TokenDmTransferPort.class)
    TokenDmTransferPort tokenDmTransferPort(DmService dmService,
                                             TokenCodec tokenCodec,
                                             IdentityKeyService identityKeyService,
                                             ChunkedDmConfig chunkedDmConfig,
                                             TokenDmChunkingMetrics chunkingMetrics,
                                             ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
                                             ReceivedTokenDmStore receivedTokensStore,
                                             ObjectProvider<SseEmitterManager> sseEmitterManagerProvider,
                                             @Value("${gateway.customer-wallet.nostr.relays:wss://relay.gateway.example}")
                                             String relaysCsv,
                                             @Value("${gateway.customer-wallet.notify.core-base-url:${GATEWAY_CORE_BASE_URL:}}")
                                             String coreBaseUrl,
                                             @Value("${gateway.customer-wallet.notify.service-id:${GATEWAY_CUSTOMER_SERVICE_ID:customer-wallet}}")
                                             String notifyServiceId,
                                             @Value("${gateway.customer-wallet.notify.service-token:${GATEWAY_CUSTOMER_SERVICE_TOKEN:}}")
                                             String notifyServiceToken) {
        /**
         * The same identity source as dmService, so the adapter's self pubkey matches the DM
         * sender. The 8-character prefix used in the log below needs a key of at least that
         * length.
         */
        String selfPubkeyHex = identityKeyService.loadOrCreate().publicKeyHex();
        /**
         * The comma-separated relay setting becomes the adapter's default relay list, and its size
         * and contents are logged below.
         */
        List<String> defaultRelays = RelayListParser.parse(relaysCsv);
        /**
         * Either of these may be null, and the adapter is built with that null; the log reports
         * each missing one as a noop.
         */
        CachingNostrGatewayDecorator cachingGateway = cachingGatewayProvider.getIfAvailable();
        SseEmitterManager sseEmitterManager = sseEmitterManagerProvider.getIfAvailable();
        /**
         * The store is reported by class name, which shows whether the JDBC or the in-memory store
         * was wired.
         */
        log.info("token_dm_transfer_port_created self_pubkey={}... relays={} relays_urls={} publish_mirror={} sse_fanout={} store={}",
                selfPubkeyHex.substring(0, 8),
                defaultRelays.size(),
                defaultRelays,
                cachingGateway != null ? "active" : "noop_no_caching_gateway",
                sseEmitterManager != null ? "active" : "noop_no_sse_manager",
                receivedTokensStore.getClass().getSimpleName());
        /**
         * The adapter is built without a notification publisher; one can only be attached
         * afterwards through the setter.
         */
        TokenDmTransferAdapter adapter = new TokenDmTransferAdapter(
                dmService, tokenCodec, selfPubkeyHex, defaultRelays, chunkedDmConfig, chunkingMetrics,
                cachingGateway, receivedTokensStore, sseEmitterManager);
        // Arm the incoming-token notification only when the publisher reports
        // itself enabled; a base URL without a service token would have every
        // publish rejected with 401.
        IncomingNotificationPublisher notifier =
                new IncomingNotificationPublisher(new RestTemplate(), coreBaseUrl, notifyServiceId, notifyServiceToken);
        /**
         * When the publisher is not enabled the setter is skipped and the adapter keeps no
         * publisher.
         */
        if (notifier.isEnabled()) {
            adapter.setIncomingNotificationPublisher(notifier);
        }
        /**
         * The readiness value only chooses the log line; whether notifications are wired was
         * already decided by isEnabled above.
         */
        IncomingNotificationPublisher.Readiness notify = notifier.readiness();
        /**
         * ACTIVE and NO_CORE_BASE_URL log at info, and NO_SERVICE_TOKEN warns because that is a
         * configuration mistake rather than a deliberate opt-out.
         */
        switch (notify) {
            case ACTIVE ->
                    log.info("token_dm_incoming_notifications={} core_base_url={}", notify.logValue(), coreBaseUrl);
            case NO_SERVICE_TOKEN -> log.warn(
                    "token_dm_incoming_notifications={} core_base_url={} detail=a core base URL is set but no service token, "
                            + "so every publish would be rejected with 401; notifications are disabled rather than silently failing "
                            + "remedy=set_GATEWAY_CUSTOMER_SERVICE_TOKEN",
                    notify.logValue(), coreBaseUrl);
            case NO_CORE_BASE_URL -> log.info("token_dm_incoming_notifications={}", notify.logValue());
            // Any other readiness value logs nothing.
            default -> {
            }
        }
        /**
         * The adapter is returned whether or not a notifier was attached.
         */
        return adapter;
    }
}
