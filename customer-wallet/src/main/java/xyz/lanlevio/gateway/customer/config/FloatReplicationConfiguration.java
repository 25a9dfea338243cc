package xyz.lanlevio.gateway.customer.config;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.HexFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.customer.app.scheduled.FloatReplicationJob;
import xyz.lanlevio.gateway.customer.relay.FloatReplicaIngestPump;
import xyz.lanlevio.gateway.customer.wallet.FloatReplicaReader;
import xyz.lanlevio.gateway.customer.wallet.FloatReplicationMetrics;
import xyz.lanlevio.gateway.customer.wallet.FloatReplicationService;
import xyz.lanlevio.gateway.customer.wallet.FloatRestoreService;
import xyz.lanlevio.gateway.customer.wallet.MintSpentStateOracle;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.nip60.Nip60EncryptionService;
import xyz.lanlevio.wallet.nip60.Nip60FloatReplicator;
import xyz.lanlevio.wallet.nip60.Nip60FloatRestorer;
import xyz.lanlevio.wallet.nip60.Nip60ProofPublisher;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Wires the float replication mechanism: the {@link Nip60FloatReplicator} over the customer
 * service's own Nostr client, the {@link FloatReplicationService} holding the customer
 * identity key, the {@link FloatReplicationJob}, and the restore side.
 */
@Configuration
public class FloatReplicationConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(FloatReplicationConfiguration.class);

    /**
     * Source of the replication outcome counters.
     *
     * <p>Absent the meter registry, this returns {@code null} and the consumers receive no
     * metrics; replication keeps working but its health stays invisible.
     */
    @Bean
    FloatReplicationMetrics floatReplicationMetrics(ObjectProvider<MeterRegistry> registryProvider) {
        // Spring returns null here when no MeterRegistry bean exists. Returning null registers no
        // usable bean, so every getIfAvailable() on this type also yields null.
        MeterRegistry registry = registryProvider.getIfAvailable();
        if (registry == null) {
            LOGGER.warn("float_replication metrics_unavailable reason=no_meter_registry"
                    + " outcome=replication_health_will_not_be_visible_in_grafana");
            return null;
        }
        return new FloatReplicationMetrics(registry);
    }

    /**
     * Builds the replicator and the replication service. The identity key is loaded (or
     * created) once here.
     */
    @Bean
    FloatReplicationService floatReplicationService(H2WalletService walletService,
                                                    NostrGatewayService nostrGateway,
                                                    IdentityKeyService identityKeyService,
                                                    ObjectProvider<FloatReplicationMetrics> metricsProvider,
                                                    @Value("${gateway.customer-wallet.float-replication.enabled:false}") boolean enabled,
                                                    @Value("${gateway.customer-wallet.float-replication.wallet-d-tag:gateway-float}") String walletDTag,
                                                    @Value("${gateway.customer-wallet.float-replication.batch-size:50}") int batchSize,
                                                    @Value("${gateway.customer-wallet.float-replication.max-event-bytes:65536}") int maxEventBytes,
                                                    @Value("${gateway.customer-wallet.nostr.relays:}") String relaysCsv) {
        // The ingest pump and restore beans call loadOrCreate() themselves. The reader decrypts
        // with the key it loads, so all of them have to resolve the same identity or published
        // events cannot be read back.
        IdentityKey identity = identityKeyService.loadOrCreate();
        List<String> relays = RelayListParser.parse(relaysCsv);
        // The replicator is built even when replication is disabled; the enabled flag is handed to
        // the service instead, so the bean graph is the same either way.
        Nip60FloatReplicator replicator = new Nip60FloatReplicator(
                new Nip60ProofPublisher(nostrGateway, new Nip60EncryptionService()),
                batchSize,
                maxEventBytes);
        // This is logged at WARN because anything published to relays cannot be withdrawn once
        // this is on.
        if (enabled) {
            LOGGER.warn("float_replication enabled=true relays={} d_tag={} batch_size={} max_event_bytes={}"
                            + " detail=the gateway float will be published to relays as NIP-44 encrypted"
                            + " NIP-60 events; relay writes cannot be retracted",
                    relays, walletDTag, batchSize, maxEventBytes);
        } else {
            LOGGER.info("float_replication enabled=false detail=the float exists only in the local"
                    + " database, and its loss would be unrecoverable remedy=set_gateway.customer-wallet.float-replication.enabled");
        }
        // HexFormat.of() writes lowercase hex, two characters per key byte. A 32-byte key becomes
        // 64 characters.
        return new FloatReplicationService(
                walletService,
                replicator,
                walletDTag,
                HexFormat.of().formatHex(identity.privateKeyEncoded()),
                identity.publicKeyHex(),
                relays,
                enabled,
                metricsProvider.getIfAvailable());
    }

    /**
     * Feeds this gateway's own published NIP-60 events into the
     * {@link CachingNostrGatewayDecorator} cache. The pump is always created and started; it is
     * active only when replication is enabled and a caching gateway is available.
     */
    @Bean
    FloatReplicaIngestPump floatReplicaIngestPump(ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
                                                  IdentityKeyService identityKeyService,
                                                  @Value("${gateway.customer-wallet.float-replication.enabled:false}") boolean enabled) {
        // This is null when no caching gateway is wired.
        CachingNostrGatewayDecorator cachingGateway = cachingGatewayProvider.getIfAvailable();
        FloatReplicaIngestPump pump = new FloatReplicaIngestPump(cachingGateway,
                identityKeyService.loadOrCreate().publicKeyHex(),
                enabled && cachingGateway != null);
        if (enabled && cachingGateway == null) {
            LOGGER.warn("float_replica_ingest unavailable reason=no_caching_gateway"
                    + " outcome=restores_will_query_relays_directly");
        }
        // The pump is started before it is returned, so it runs from bean creation. With the
        // active flag false it is started anyway.
        pump.start();
        return pump;
    }

    /** Builds the job that republishes the float. */
    @Bean
    FloatReplicationJob floatReplicationJob(FloatReplicationService replicationService,
                                            @Value("${gateway.customer-wallet.float-replication.unit:sat}") String unit,
                                            @Value("${gateway.customer-wallet.state.mint-url:}") String mintUrl) {
        return new FloatReplicationJob(replicationService, unit, mintUrl);
    }

    /**
     * Restore side: the reader-wired {@link FloatRestoreService} that rebuilds the float from
     * relays and the mint's spent state.
     *
     * <p>Built regardless of the {@code enabled} switch. The reader depends on
     * {@link CachingNostrGatewayDecorator}; without it there is no source from which to fetch
     * the encrypted events, so the bean is null and reconstruction is unavailable.
     */
    @Bean
    FloatRestoreService floatRestoreService(H2WalletService walletService,
                                            ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
                                            IdentityKeyService identityKeyService,
                                            MintApi mintApi,
                                            ObjectProvider<FloatReplicationMetrics> metricsProvider,
                                            @Value("${gateway.customer-wallet.float-replication.wallet-d-tag:gateway-float}") String walletDTag,
                                            @Value("${gateway.customer-wallet.state.mint-url:}") String mintUrl) {
        // Without the caching gateway the reader has nowhere to fetch events from, so no restore
        // service is built.
        CachingNostrGatewayDecorator cachingGateway = cachingGatewayProvider.getIfAvailable();
        if (cachingGateway == null) {
            return null;
        }
        IdentityKey identity = identityKeyService.loadOrCreate();
        // The reader filters on the same d-tag property and default as the replication service.
        // Changing one default but not the other would make restore miss what was published.
        FloatReplicaReader reader = new FloatReplicaReader(
                cachingGateway,
                new Nip60EncryptionService(),
                HexFormat.of().formatHex(identity.privateKeyEncoded()),
                identity.publicKeyHex(),
                walletDTag);
        return new FloatRestoreService(
                walletService,
                reader,
                new Nip60FloatRestorer(),
                new MintSpentStateOracle(mintApi, mintUrl),
                metricsProvider.getIfAvailable());
    }
}
