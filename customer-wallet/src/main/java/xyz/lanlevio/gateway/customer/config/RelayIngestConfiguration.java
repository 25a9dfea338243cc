package xyz.lanlevio.gateway.customer.config;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Locale;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.customer.relay.RecipientRelaySubscriptions;
import xyz.lanlevio.gateway.customer.relay.RelayIngestPump;
import xyz.lanlevio.gateway.customer.sse.SseEmitterManager;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Wires the background relay-ingest pump.
 *
 * <p>Only enabled when the {@link CachingNostrGatewayDecorator} is present, i.e. when a
 * direct {@link xyz.lanlevio.wallet.core.nostr.NostrGatewayService} is configured. In
 * local-only deployments there is no relay to pull from, so no pump is created.
 */
@Configuration
@ConditionalOnBean(CachingNostrGatewayDecorator.class)
public class RelayIngestConfiguration {

    /**
     * Another RelayIngestPump bean takes the place of this one.
     */
    @Bean
    @ConditionalOnMissingBean
    public RelayIngestPump relayIngestPump(CachingNostrGatewayDecorator cachingGateway,
                                           IdentityKeyService identityKeyService,
                                           ObjectProvider<MeterRegistry> meterRegistryProvider,
                                           ObjectProvider<SseEmitterManager> sseEmitterManagerProvider) {
        // loadOrCreate may create the identity key during startup. The hex key is lowercased so
        // the pump always receives one canonical form.
        String selfPubkeyHex = identityKeyService.loadOrCreate().publicKeyHex().toLowerCase(Locale.ROOT);
        // The registry and the SSE manager are both optional here; the pump receives null for a
        // missing one.
        MeterRegistry meterRegistry = meterRegistryProvider.getIfAvailable();
        SseEmitterManager sseEmitterManager = sseEmitterManagerProvider.getIfAvailable();
        return new RelayIngestPump(cachingGateway, selfPubkeyHex, meterRegistry, sseEmitterManager);
    }

    /**
     * Owns the per-recipient inbound relay subscriptions and wires them to the
     * {@link SseEmitterManager}, which receives the inbound events.
     *
     * <p>Only available when the {@link CachingNostrGatewayDecorator} is present (i.e. a direct
     * relay gateway is configured) — in local-only deployments there is no relay to subscribe to.
     */
    @Bean
    @ConditionalOnMissingBean
    public RecipientRelaySubscriptions recipientRelaySubscriptions(CachingNostrGatewayDecorator cachingGateway,
                                                                   SseEmitterManager sseEmitterManager) {
        // Unlike the pump, this bean needs an SseEmitterManager bean, and startup fails without
        // one. Inbound events go to dispatchInboundEvent on that manager.
        RecipientRelaySubscriptions subscriptions = new RecipientRelaySubscriptions(
                cachingGateway, sseEmitterManager::dispatchInboundEvent);
        // The manager gets a back-reference to these subscriptions before the bean is returned, so
        // the link exists as soon as the bean does.
        sseEmitterManager.setRecipientSubscriptions(subscriptions);
        return subscriptions;
    }
}
